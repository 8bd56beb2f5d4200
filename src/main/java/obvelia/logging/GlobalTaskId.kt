/*
 * Names a logging sub-task and reports its progress duration, which defaults to INSTANT.
 */
package obvelia.logging

import progress.model.ProgressDuration
import sdsplogger.SubLoggerId

data class GlobalTaskId(val name: String,
                        val progressDuration: ProgressDuration = ProgressDuration.INSTANT): SubLoggerId {
    override fun id(): String {
        return name
    }

    override fun toString(): String {
        // For example, the name "load" prints as "load_task".
        return "${name}_task"
    }

    /**
     * Equality and hash use only name, replacing the data class versions, so ids that differ only
     * in duration compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is GlobalTaskId && other.name == name
    }

    override fun hashCode(): Int {
        return name.hashCode() + 77
    }

    override fun duration(): ProgressDuration {
        return progressDuration
    }
}
