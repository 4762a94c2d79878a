package app.report

/**
 * The report model; only the process record of an app event is needed here.
 */
abstract class Report {
    abstract class Session {
        abstract class Event {
            abstract class App {
                /**
                 * One running process of the app: its name, pid, importance and whether it is the
                 * app's default process. Made through builder().
                 */
                data class ProcessInfo(
                    val processName: String,
                    val pid: Int,
                    val importance: Int,
                    val isDefaultProcess: Boolean,
                ) {
                    class Builder {
                        private var processName: String? = null
                        private var pid = 0
                        private var importance = 0
                        private var defaultProcess = false

                        fun setProcessName(processName: String): Builder = apply { this.processName = processName }

                        fun setPid(pid: Int): Builder = apply { this.pid = pid }

                        fun setImportance(importance: Int): Builder = apply { this.importance = importance }

                        fun setDefaultProcess(defaultProcess: Boolean): Builder =
                            apply { this.defaultProcess = defaultProcess }

                        fun build(): ProcessInfo =
                            ProcessInfo(checkNotNull(processName) { "Missing processName" }, pid, importance, defaultProcess)
                    }

                    companion object {
                        @JvmStatic
                        fun builder(): Builder = Builder()
                    }
                }
            }
        }
    }
}
