/*
 * Collects device, app, storage, battery and identity values into a shared string map, then
 * renames them into request header maps. initialize succeeds once: it restores persisted values
 * from the "tr_orca_params" preferences and asks for the advertising and app-set ids.
 * collectDeviceInfo fills the mostly static device fields. buildHeaders refreshes the changing
 * ones (battery, storage, network, orientation) and returns a copy of the header map. params holds
 * raw keys; nativeHeaders holds the same values under header names, copied across by
 * syncNativeHeaders. Most failures are posted to RemoteLog with a code and otherwise swallowed.
 */
package app.params

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.WebSettings
import app.bridge.MinoLinSdk
import app.diagnostics.ActivityUtils
import app.diagnostics.AppInfo
import app.diagnostics.DeviceUtils
import app.diagnostics.NetworkUtils
import app.diagnostics.RemoteLog
import app.diagnostics.SdkVersion
import app.diagnostics.StorageStats
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ParameterStorage {
    /**
     * Keys are lower snake-case parameter names and every value is a string, with flags stored as
     * "1"/"0" and numbers stored as their decimal text.
     */
    internal val params = HashMap<String, String>()
    /**
     * Header-named mirror of params plus credential headers. buildHeaders clears it and rebuilds
     * it from params, so a value survives that rebuild only if it is also in params;
     * setCredentials and setUserIdentifier write both maps.
     */
    private val nativeHeaders = HashMap<String, String>()

    /**
     * Set only after the whole initialize path gets through storage collection. Any earlier return
     * leaves it false, so the next buildHeaders call runs initialize again.
     */
    private var initialized = false
    // One receiver for every registration: buildHeaders drops it before registering it again, so
    // at most one stays registered.
    private val headsetPlugReceiver = HeadsetPlugReceiver()

    /**
     * Runs its steps in order: install time, notch flag, advertising id, vendor id, storage. Each
     * call through buildHeaders is a no-op once initialized is true. It can block the calling
     * thread on the advertising id lookup and for up to 250 ms on the app set id.
     */
    fun initialize(context: Context) {
        try {
            if (initialized) return
            val sharedPreferences = context.getSharedPreferences(
                "tr_orca_params",
                Context.MODE_PRIVATE
            )

            // first install time
            if (sharedPreferences.contains("first_install_time")) {
                // The key is written once and read back on every later run, so the install time
                // stays fixed across launches. The getLong default is never reached because
                // contains was checked first.
                params["first_install_time"] = sharedPreferences.getLong(
                    "first_install_time",
                    System.currentTimeMillis()
                ).toString()
            } else {
                // First run: now is persisted asynchronously with apply, and params gets the
                // current time as well.
                sharedPreferences.edit().putLong(
                    "first_install_time",
                    System.currentTimeMillis()
                ).apply()
                params["first_install_time"] = System.currentTimeMillis().toString()
            }

            // has notch
            if (sharedPreferences.contains("has_notch")) {
                // Restored only if setHasNotch saved a value earlier; otherwise has_notch is
                // absent from params and from the headers.
                params["has_notch"] = sharedPreferences.getString(
                    "has_notch",
                    "0",
                ).toString()
            }

            // advertising id
            params["device_identifier"] = getAdvertisingId(context) ?: "na"
        } catch (t: Throwable) {
            // Any failure in the block above stops initialize before the vendor id and storage
            // steps and leaves initialized false.
            RemoteLog.postEvent(TAG, "failed-102", t)
            return
        }
        // vendor identifier
        val vendorId: String? = try {
            // A timeout, a task failure, or a call made on the main thread makes Tasks.await
            // throw. That yields a null id, so vendor_identifier simply stays unset.
            val client = AppSet.getClient(context)
            val task = client.appSetIdInfo
            // wait at most 250 ms for the app set id
            Tasks.await(task, 250, TimeUnit.MILLISECONDS)
            task.result?.id
        } catch (t: Throwable) {
            null
        }
        if (vendorId != null) {
            try {
                params["vendor_identifier"] = vendorId
            } catch (t: Throwable) {
                RemoteLog.postEvent(TAG, "failed-102", t)
                return
            }
        }
        // storage info
        try {
            // Storage figures are gathered here once and again on every buildHeaders call.
            collectStorageInfo(context)
            initialized = true
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-102", t)
            return
        }
    }

    // Predictable device info
    fun collectDeviceInfo(context: Context) {
        // Not guarded by initialized, so each call recomputes and overwrites these keys. A throw
        // part-way keeps the keys already set, skips the rest, and still reaches
        // syncNativeHeaders.
        try {
            // Device
            params["device_name"] = Build.MODEL.replace(' ', '-')
            // Spaces become hyphens in model and brand, e.g. "Pixel 7" becomes "Pixel-7".
            params["device_brand"] = Build.MANUFACTURER.replace(' ', '-')
            params["is_emulator"] = if (isEmulator()) "1" else "0"
            params["supported_abis"] = try {
                // The list's toString with spaces removed, e.g. [arm64-v8a, armeabi-v7a] becomes
                // "[arm64-v8a,armeabi-v7a]".
                Build.SUPPORTED_ABIS.asList().toString().replace(" ", "")
            } catch (_: Throwable) {
                ""
            }
            // SDK
            params["sdk_platform"] = "android"
            params["sdk_version"] = "3.7.1--beta03"
            // App Layer
            val isUnity = try {
                // Unity is detected by the presence of this class and checked first, so an app
                // carrying both Unity and React classes reports "unity".
                Class.forName("com.unity3d.player.UnityPlayer")
                true
            } catch (_: ClassNotFoundException) {
                false
            }
            val isReact = if (isUnity) {
                false
            } else {
                try {
                    // React Native is recognised by either of two bridge classes; if neither
                    // loads, dev_platform falls back to "android".
                    Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
                    true
                } catch (_: ClassNotFoundException) {
                    try {
                        Class.forName("com.minolin.tapsdk.TapsdkPackage")
                        true
                    } catch (_: ClassNotFoundException) {
                        false
                    }
                }

            }
            params["dev_platform"] = if (isUnity) {
                "unity"
            } else if (isReact) {
                "react"
            } else {
                "android"
            }
            params["dev_version"] = SdkVersion.getSdkVersion()
            // Pixel Size
            val metrics = Resources.getSystem().displayMetrics
            // Uses system-wide display metrics, not the context's, e.g. "1080x2400".
            params["pixel_size"] = "${metrics.widthPixels}x${metrics.heightPixels}"
            // Locale
            params["locale"] = Locale.getDefault().language
            // Android Version
            params["os_version"] = Build.VERSION.SDK_INT.toString()
            // Screen Scale
            params["screen_scale_string"] = metrics.density.toString()
            // Application ID
            params["pkg_name"] = context.packageName
            // Target SDK Version
            params["target_sdk_version"] =
                context.applicationInfo.targetSdkVersion.toString()
            // Device Orientation
            params["orientation"] =
                if (metrics.heightPixels >= metrics.widthPixels) "portrait" else "landscape"
            // Device Type
            val isTablet = try {
                // If the resource lookup fails, the device counts as a phone.
                context.resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (t: Throwable) {
                false
            }
            params["device_type"] = if (isTablet) "tablet" else "phone"

            // App Version
            AppInfo.getAppVersion(context).let {
                // A null app version leaves both version keys absent.
                if (it != null) {
                    params["app_version_name"] = it.versionName
                    params["app_version_number"] = it.versionNumber.toString()
                }
            }

            // User Agent
            params["user_agent"] = try {
                // Stored URL-encoded in params; syncNativeHeaders decodes it again, so only the
                // header carries the raw user agent string.
                URLEncoder.encode(
                    WebSettings.getDefaultUserAgent(context),
                    "UTF-8"
                )
            } catch (t: Throwable) {
                ""
            }

            // Connection Type
            params["connection_type"] = NetworkUtils.getNetworkType(context)

            // Carrier
            params["carrier"] = try {
                (context.getSystemService(Context.TELEPHONY_SERVICE)
                        as TelephonyManager?)?.networkOperatorName ?: ""
            } catch (_: Throwable) {
                ""
            }

            // AID
            params["aid"] = try {
                // ANDROID_ID bytes are Base64-encoded URL-safe with no line breaks. A null id
                // throws at toByteArray and, like any other failure, ends as "na".
                Base64.encodeToString(
                    Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    ).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP
                )
            } catch (t: Throwable) {
                null
            } ?: "na"

            try {
                // Registration errors are ignored here; buildHeaders unregisters and registers the
                // same receiver again on every call.
                context.registerReceiver(
                    headsetPlugReceiver,
                    IntentFilter(Intent.ACTION_HEADSET_PLUG)
                )
            } catch (t: Throwable) {

            }
            // Battery fields are first set here and refreshed by every buildHeaders.
            collectBatteryInfo(context)

            params["display_dimensions"] = DeviceUtils.getScreenSize(context)
        } catch (t: Throwable) {
            // failed-103 covers any failure in the device collection above.
            RemoteLog.postEvent(TAG, "failed-103", t)
        }
        // Runs even after a failure, so the keys set before it still reach nativeHeaders.
        syncNativeHeaders()
    }

    fun buildHeaders(): HashMap<String, String> {
        // Without an application context there is nothing to collect, so an empty map is returned.
        val context = MinoLinSdk.appContext
            ?: return HashMap()
        try {
            // Initialize retries until it fully succeeds; after that only the refresh steps below
            // do work.
            initialize(context)
            collectBatteryInfo(context)
            collectStorageInfo(context)
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; runCatching absorbs that for the first call.
                runCatching { context.unregisterReceiver(headsetPlugReceiver) }
                context.registerReceiver(
                    headsetPlugReceiver,
                    IntentFilter(Intent.ACTION_HEADSET_PLUG)
                )
            } catch (_: Throwable) {

            }
            params["connection_type"] = NetworkUtils.getNetworkType(context)

            val metrics = Resources.getSystem().displayMetrics
            // A square screen counts as portrait, e.g. 1080x2400 gives "portrait" and 2400x1080
            // gives "landscape".
            params["orientation"] =
                if (metrics.heightPixels >= metrics.widthPixels) "portrait" else "landscape"
            // Clearing first drops header entries whose keys are no longer in params. Credentials
            // come back because they are also stored in params.
            nativeHeaders.clear()
            syncNativeHeaders()
            // Returns a copy, so callers can change the map without touching nativeHeaders.
            return HashMap(nativeHeaders)
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-104", t)
        }
        // Reached only after a failure, which has already been posted as failed-104.
        return HashMap()
    }

    fun setHasNotch(activity: TRWebViewActivity, hasNotch: Boolean) {
        // nativeHeaders picks up the new value only at the next syncNativeHeaders, for example
        // through buildHeaders.
        val hasNotchString = if (hasNotch) "1" else "0"
        try {
            params["has_notch"] = hasNotchString
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-105", t)
        }
        // The write runs in a new IO scope that is not tied to the activity's lifecycle; the
        // activity serves only to open the preferences that initialize later reads.
        CoroutineScope(Dispatchers.IO).launch {
            val sharedPreferences = activity.getSharedPreferences(
                "tr_orca_params",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putString(
                "has_notch", hasNotchString,
            ).apply()
        }
    }

    fun setCredentials(context: Context, apiToken: String, userIdentifier: String?) {
        try {
            // A null identifier is stored as an empty string in both maps and in preferences.
            nativeHeaders[HEADER_USER_IDENTIFIER] = userIdentifier ?: ""
            params["user_identifier"] = userIdentifier ?: ""

            // The token goes under the same header name that headerNames gives api_token, so
            // direct writes and later syncs agree.
            nativeHeaders[HEADER_API_TOKEN] = apiToken
            params["api_token"] = apiToken
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-109", t)
        }

        try {
            val sharedPreferences = context.getSharedPreferences(
                "tr_orca_params",
                Context.MODE_PRIVATE
            )

            // One editor commits both keys together with apply, which writes to disk
            // asynchronously. Nothing in this object reads these two keys back from preferences.
            sharedPreferences.edit()
                .putString("api_token", apiToken)
                .putString("user_identifier", userIdentifier ?: "")
                .apply()
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-110", t)
        }
    }

    fun setUserIdentifier(context: Context, userIdentifier: String?) {
        // Holds this object's monitor for both the map updates and the preference write.
        synchronized(this) {
            try {
                nativeHeaders[HEADER_USER_IDENTIFIER] = userIdentifier ?: ""
                params["user_identifier"] = userIdentifier ?: ""
            } catch (t: Throwable) {
                RemoteLog.postEvent(TAG, "failed-111", t)
            }

            try {
                val sharedPreferences = context.getSharedPreferences(
                    "tr_orca_params",
                    Context.MODE_PRIVATE
                )

                sharedPreferences.edit()
                    .putString("user_identifier", userIdentifier ?: "")
                    .apply()
            } catch (t: Throwable) {
                RemoteLog.postEvent(TAG, "failed-112", t)
            }
        }
    }

    fun syncNativeHeaders() {
        try {
            // Merges into nativeHeaders and never removes entries. Keys are renamed through
            // headerNames, and unmapped keys keep their raw name, e.g. "device_name" becomes
            // "X-Device-Name".
            nativeHeaders.putAll(
                params.mapKeys {
                    headerNames[it.key] ?: it.key
                }.mapValues {
                    // The check runs after renaming, so it matches the header name. Example:
                    // "Mozilla%2F5.0" is decoded to "Mozilla/5.0".
                    if (it.key == HEADER_USER_AGENT) {
                        URLDecoder.decode(it.value, "UTF-8")
                    } else {
                        it.value
                    }
                }
            )
        } catch (t: Throwable) {
            // A decode failure throws before putAll, so nothing from this sync is copied.
            RemoteLog.postEvent(TAG, "failed-101", t)
        }
    }

    /**
     * Returns the cached id once one is stored. Limited ad tracking returns null without caching,
     * so later calls query again. An exception returns whatever id was reached, null if the lookup
     * itself failed.
     */
    fun getAdvertisingId(context: Context): String? {
        var id: String? = null
        return try {
            val sharedPreferences = context.getSharedPreferences(
                "tr_orca_params",
                Context.MODE_PRIVATE
            )
            // A stored id is returned on every later call without contacting Play services again.
            if (sharedPreferences.contains("device_id")) return sharedPreferences.getString(
                "device_id",
                "na"
            )

            // Blocking Play services call; it throws when run on the main thread, and the catch
            // below turns that into a null result.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (adInfo.isLimitAdTrackingEnabled) return null
            id = adInfo.id
            id?.let {
                sharedPreferences.edit().putString("device_id", id).apply()
            }
            id
        } catch (e: Exception) {
            id
        }
    }

    fun collectStorageInfo(context: Context) {
        // All four values are stored as their numeric text; any failure is posted as failed-107,
        // and keys set before it stay.
        try {
            // Free Disk Storage
            params["free_disk_storage"] = StorageStats.getAvailableSpaceMb().toString()

            // Total Disk Capacity
            params["total_disk_capacity"] = StorageStats.getTotalSpaceMb().toString()

            // Total Memory
            params["total_memory"] = ActivityUtils.getTotalMemory(context).toString()

            // Used Memory
            params["used_memory"] = ActivityUtils.getUsedMemory(context).toString()
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-107", t)
        }
    }

    fun collectBatteryInfo(context: Context) {
        try {
            // Charging state becomes "1"/"0", and capacity is stored as the integer the property
            // returns.
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            params["is_battery_charging"] =
                if (batteryManager.isCharging) "1" else "0"
            params["battery_level"] =
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    .toString()
        } catch (t: Throwable) {
            RemoteLog.postEvent(TAG, "failed-108", t)
        }
    }

    fun isEmulator(): Boolean {
        // Case-sensitive substring tests on build fields; from Android S onward a product name
        // containing "sdk" also counts.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.PRODUCT.contains("sdk")
                    || Build.HARDWARE.contains("goldfish")
                    || Build.HARDWARE.contains("ranchu")
        } else {
            Build.HARDWARE.contains("goldfish")
                    || Build.HARDWARE.contains("ranchu")
        }
    }

    /**
     * The only public header constant; setCredentials and setUserIdentifier write it directly into
     * nativeHeaders.
     */
    const val HEADER_USER_IDENTIFIER = "X-User-Identifier"

    private const val HEADER_APP_VERSION_NAME = "X-App-Version-Name"
    private const val HEADER_APP_VERSION_NUMBER = "X-App-Version-Number"
    private const val HEADER_PKG_NAME = "X-Pkg-Name"
    private const val HEADER_AID = "X-Android-Id"

    private const val HEADER_DEV_PLATFORM = "X-Dev-Platform"
    private const val HEADER_DEV_VERSION = "X-Dev-Version"

    private const val HEADER_SDK_PLATFORM = "X-SDK-Platform"
    private const val HEADER_SDK_VERSION = "X-SDK-Version"

    private const val HEADER_SUPPORTED_ABIS = "X-Supported-Abis"

    private const val HEADER_FIRST_INSTALL_TIME = "X-First-Install-Time"
    private const val HEADER_HAS_NOTCH = "X-Has-Notch"
    private const val HEADER_LOCALE = "X-User-Locale"
    private const val HEADER_OS_VERSION = "X-OS-Version"
    private const val HEADER_SCREEN_SCALE_STRING = "X-Screen-Scale"
    private const val HEADER_USER_AGENT = "X-User-Agent"
    private const val HEADER_ORIENTATION = "X-Orientation"
    private const val HEADER_DEVICE_TYPE = "X-Device-Type"
    private const val HEADER_DEVICE_IDENTIFIER = "X-Device-Identifier"
    private const val HEADER_VENDOR_IDENTIFIER = "X-Vendor-Identifier"
    private const val HEADER_DEVICE_BRAND = "X-Device-Brand"
    private const val HEADER_DEVICE_NAME = "X-Device-Name"
    private const val HEADER_PIXEL_SIZE = "X-Pixel-Size"
    private const val HEADER_TARGET_SDK_VERSION = "X-Target-SDK-Version"
    private const val HEADER_CONNECTION_TYPE = "X-Connection-Type"
    private const val HEADER_CARRIER = "X-Carrier"
    private const val HEADER_DISPLAY_DIMENSIONS = "X-Display-Dimensions"

    private const val HEADER_IS_EMULATOR = "X-Is-Emulator"

    private const val HEADER_IS_BATTERY_CHARGING = "X-Is-Battery-Charging"
    private const val HEADER_BATTERY_LEVEL = "X-Battery-Level"
    private const val HEADER_FREE_DISK_STORAGE = "X-Free-Disk-Storage"
    private const val HEADER_TOTAL_DISK_CAPACITY = "X-Total-Disk-Capacity"
    private const val HEADER_TOTAL_MEMORY = "X-Total-Memory"
    private const val HEADER_USED_MEMORY = "X-Used-Memory"

    /**
     * Written directly by setCredentials and also mapped from api_token in headerNames, so both
     * paths fill the same header.
     */
    private const val HEADER_API_TOKEN = "X-Api-Token"

    // Maps parameter keys to the header names sent natively
    private val headerNames = mutableMapOf(
        "aid" to HEADER_AID,
        "api_token" to HEADER_API_TOKEN,
        "app_version_name" to HEADER_APP_VERSION_NAME,
        "app_version_number" to HEADER_APP_VERSION_NUMBER,
        "battery_level" to HEADER_BATTERY_LEVEL,
        "carrier" to HEADER_CARRIER,
        "connection_type" to HEADER_CONNECTION_TYPE,
        "dev_platform" to HEADER_DEV_PLATFORM,
        "dev_version" to HEADER_DEV_VERSION,
        "device_brand" to HEADER_DEVICE_BRAND,
        "device_identifier" to HEADER_DEVICE_IDENTIFIER,
        "device_name" to HEADER_DEVICE_NAME,
        "device_type" to HEADER_DEVICE_TYPE,
        "display_dimensions" to HEADER_DISPLAY_DIMENSIONS,
        "first_install_time" to HEADER_FIRST_INSTALL_TIME,
        "free_disk_storage" to HEADER_FREE_DISK_STORAGE,
        "has_notch" to HEADER_HAS_NOTCH,
        "is_battery_charging" to HEADER_IS_BATTERY_CHARGING,
        "is_emulator" to HEADER_IS_EMULATOR,
        "orientation" to HEADER_ORIENTATION,
        "os_version" to HEADER_OS_VERSION,
        "pixel_size" to HEADER_PIXEL_SIZE,
        "pkg_name" to HEADER_PKG_NAME,
        "screen_scale_string" to HEADER_SCREEN_SCALE_STRING,
        "sdk_platform" to HEADER_SDK_PLATFORM,
        "sdk_version" to HEADER_SDK_VERSION,
        "supported_abis" to HEADER_SUPPORTED_ABIS,
        "target_sdk_version" to HEADER_TARGET_SDK_VERSION,
        "total_disk_capacity" to HEADER_TOTAL_DISK_CAPACITY,
        "total_memory" to HEADER_TOTAL_MEMORY,
        "used_memory" to HEADER_USED_MEMORY,
        "user_agent" to HEADER_USER_AGENT,
        "user_identifier" to HEADER_USER_IDENTIFIER,
        "locale" to HEADER_LOCALE,
        "vendor_identifier" to HEADER_VENDOR_IDENTIFIER
    )

    /**
     * First argument of every RemoteLog event posted here; the code string after it names the
     * failing step.
     */
    private const val TAG = "ParameterStorage"
}
