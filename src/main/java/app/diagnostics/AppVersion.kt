/*
 * Immutable pair of app version name and long version code.
 */
package app.diagnostics

data class AppVersion(val versionName: String, val versionNumber: Long)
