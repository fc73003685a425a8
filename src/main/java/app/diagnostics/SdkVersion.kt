/*
 * Picks the reported version by probing for bridge classes by reflection: Unity first, then React
 * Native, falling back to a fixed string when neither is present or reading a field fails.
 */
package app.diagnostics

import android.util.Log
import app.state.LogLevel

internal object SdkVersion {

    fun getSdkVersion(): String {
        // Under Unity or React Native the bridge reports its own version
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
        } catch (t1: ClassNotFoundException) {
            try {
                Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            } catch (t2: ClassNotFoundException) {
                // TapsdkPackage alone still leads to reading ReactNativeBridgeVersion below, which
                // then throws and falls back.
                try {
                    Class.forName("com.minolin.tapsdk.TapsdkPackage")
                } catch (t3: ClassNotFoundException) {
                    return "3.7.1--beta03"
                }
            }
            // Reads a static field with get(null); a null or non-String value ends in the fallback
            // string.
            return try {
                (Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
                    .getField("VERSION").apply { isAccessible = true }
                    .get(null) ?: "3.7.1--beta03") as String
            } catch (t: Exception) {
                if (LogSettings.logLevel == LogLevel.DEBUG) Log.e("[TR] TRLog_Vers", "reactBridgeVersion(): $t", null)
                "3.7.1--beta03"
            }
        }
        // Reached only when UnityPlayer was loaded.
        return try {
            (Class.forName("com.minolin.ktunitybridge.BuildConfig")
                    .getField("TAP_UNITY_BRIDGE_VERSION").apply { isAccessible = true }
                    .get(null) ?: "3.7.1--beta03") as String
        } catch (t: Exception) {
            if (LogSettings.logLevel == LogLevel.DEBUG) Log.e("[TR] TRLog_Vers", "unityBridgeVersion(): $t", null)
            "3.7.1--beta03"
        }
    }

}
