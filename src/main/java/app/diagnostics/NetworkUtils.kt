/*
 * Queries ConnectivityManager for the active network's transport and internet capability, mapping
 * every failure to a fixed fallback value rather than throwing.
 */
package app.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal object NetworkUtils {

    fun getNetworkType(context: Context): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // "na1" is returned with no active network and "na2" when it has no capabilities; an
            // exception gives an empty string.
            val network = connectivityManager.activeNetwork ?: return "na1"
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return "na2"
            when {
                // Checked in order, so a network with several transports reports wifi before
                // cellular before ethernet.
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch(t: Throwable) { "" }
    }

    fun isInternetConnected(context: Context): Boolean {
        return try {
            return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                val nc = getNetworkCapabilities(activeNetwork) ?: return false
                nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } catch(t: Throwable) { false }
    }

}
