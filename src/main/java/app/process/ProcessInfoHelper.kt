/*
 * Builds ProcessInfo report entries for this app's processes. getSameUidProcesses asks
 * ActivityManager for the running processes and keeps those that share the app's uid. It marks as
 * default the one whose name equals the application's process name. findCurrentProcess picks this
 * process's pid from that list. When the pid is not there, it falls back to an entry built from
 * the current process name with importance 0.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import app.report.Report.Session.Event.App.ProcessInfo

object ProcessInfoHelper {
    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefault: Boolean = false,
    ): ProcessInfo =
        ProcessInfo.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefault)
            .build()

    fun getSameUidProcesses(context: Context): List<ProcessInfo> {
        val uid = context.applicationInfo.uid
        val defaultProcessName = context.applicationInfo.processName

        // A missing ActivityManager or a null process list gives an empty list instead of an
        // error.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager)
            ?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map { process ->
                buildProcessInfo(
                    processName = process.processName,
                    pid = process.pid,
                    importance = process.importance,
                    isDefault = process.processName == defaultProcessName,
                )
            }
    }

    fun findCurrentProcess(context: Context): ProcessInfo =
        getSameUidProcesses(context)
            .firstOrNull { it.pid == Process.myPid() }
            ?: buildProcessInfo(
                getCurrentProcessName(),
                Process.myPid(),
                0,
            )

    fun getCurrentProcessName(): String =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName().orEmpty()
            else -> ""
        }

    fun createProcessInfo(
        processName: String,
        pid: Int,
        importance: Int,
    ): ProcessInfo = buildProcessInfo(processName, pid, importance)
}
