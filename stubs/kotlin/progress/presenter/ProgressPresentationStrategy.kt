// Stand-in for the progress presenter of the sdsplogger logging library that the project uses; only the members the project calls.
package progress.presenter

enum class ProgressPresentationStrategy {
    /** Step 3 of 10 reads "3/10". */
    TOTAL_AND_LATEST {
        override fun present(step: Int, total: Int) = "$step/$total"
    };

    abstract fun present(step: Int, total: Int): String
}
