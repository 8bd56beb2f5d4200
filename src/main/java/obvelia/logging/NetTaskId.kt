/*
 * Identifies a sub logger by net file, ordinal and phase, so that it can serve as a key in
 * LogManager's logger map.
 */
package obvelia.logging

import java.io.File
import progress.model.ProgressDuration
import sdsplogger.SubLoggerId

class NetTaskId(
    @JvmField
    val netPath: File,
    @JvmField
    val ordinal: Short,
    val phaseName: String,
    private val progressDuration: ProgressDuration
) : SubLoggerId {
    override fun duration() = progressDuration
    /**
     * Leaves out netPath: ordinal 3 and phase "parse" give "net-3.parse" for any file, whereas
     * name gives "a.net-3.parse" for file a.net.
     */
    override fun id(): String = "net-${ordinal}.$phaseName"
    val name = netPath.name + "-$ordinal.$phaseName"
    override fun toString() = id()

    /**
     * Compares netPath, ordinal and phaseName but not the duration, so ids with equal id() strings
     * from different files stay distinct.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NetTaskId

        if (netPath != other.netPath) return false
        if (ordinal != other.ordinal) return false
        if (phaseName != other.phaseName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = netPath.hashCode()
        result = 31 * result + ordinal
        result = 31 * result + phaseName.hashCode()
        return result
    }
}
