/*
 * Groups standalone Android helpers around one piece of shared state, the registered flag, which
 * pairs registerCallbacks with unregisterCallbacks so the shared listener is added to the
 * Application at most once until it is removed again. Each helper catches every Throwable and then
 * either logs at DEBUG level, returns null or does nothing, rather than throwing.
 */
package app.diagnostics

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.WindowManager
import app.bridge.MinoLinSdk
import app.state.LogLevel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds shared helpers for lock-screen display, memory figures, and registering
 * MinoLinSdk.listener with the Application.
 */
internal object ActivityUtils {

    /**
     * True from a successful compareAndSet in registerCallbacks until unregisterCallbacks clears
     * it.
     */
    val registered = AtomicBoolean(false)

    fun allowShowFromLockscreen(logTag: String, activity: Activity) {
        try {
            // API 27 and later expose these as Activity methods; older releases need the
            // deprecated window flags below, which also keep the screen on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(true)
                activity.setTurnScreenOn(true)
            } else {
                activity.window.apply {
                    @Suppress("DEPRECATION")
                    addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                    @Suppress("DEPRECATION")
                    addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
                }
            }
        } catch (t: Throwable) {
            // Failures are swallowed and only reach Logcat when the log level is DEBUG.
            if (LogSettings.logLevel == LogLevel.DEBUG) Log.e("[TR] $logTag", "allowShowFromLockscreen failed", t)
        }
    }

    fun getTotalMemory(context: Context?): String? {
        if (context === null) return null
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Dividing bytes by 0x100000 (1,048,576) gives MiB as a Double string, e.g. 4294967296
            // bytes becomes "4096.0".
            return (memoryInfo.totalMem.toDouble() / 0x100000).toString()
        } catch (t: Throwable) { null }
    }

    /**
     * Returns the used memory, totalMem less availMem, in MiB as a string. Returns null for a null
     * context or any failure.
     */
    fun getUsedMemory(context: Context?): String? {
        if (context === null) return null
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Example: totalMem 8589934592 and availMem 3221225472 give 8192.0 - 3072.0 =
            // "5120.0".
            return ((memoryInfo.totalMem.toDouble() / 0x100000) - (memoryInfo.availMem.toDouble() / 0x100000)).toString()
        } catch (t: Throwable) { null }
    }

    fun unregisterCallbacks(context: Context) {
        // Cleared before removal so a later registerCallbacks call can register again even if
        // removal throws.
        registered.set(false)
        try {
            (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(MinoLinSdk.listener)
            (context.applicationContext as Application).unregisterComponentCallbacks(MinoLinSdk.listener)
        } catch (t: Throwable) {}
    }

    fun registerCallbacks(context: Context)  {
        try {
            // compareAndSet lets only the first caller register, so repeated or concurrent calls
            // do not add the listener twice.
            if (registered.compareAndSet(false, true)) {
                (context.applicationContext as Application).registerActivityLifecycleCallbacks(MinoLinSdk.listener)
                (context.applicationContext as Application).registerComponentCallbacks(MinoLinSdk.listener)
            }
        } catch(t: Throwable) {}
    }

}
