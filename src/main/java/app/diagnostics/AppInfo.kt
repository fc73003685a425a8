/*
 * Reads this package's version name and code from PackageManager and wraps them in an AppVersion,
 * returning null instead of throwing.
 */
package app.diagnostics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

internal object AppInfo {

    fun getAppVersion(context: Context): AppVersion? {
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            // API 33 and later take PackageInfoFlags; below that the Int-flag overload is used.
            val packageInfo = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            val versionName = packageInfo.versionName
            if(versionName != null) {
                // PackageInfoCompat returns the long code, which also carries the major part on
                // platforms that have one.
                val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
                AppVersion(versionName, versionCode)
            } else null
        } catch(t: Throwable) { null }
    }

}
