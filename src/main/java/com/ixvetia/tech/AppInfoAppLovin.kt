/*
 * Immutable record grouping an app's name, package, version details and debuggable flag.
 */
package com.ixvetia.tech

data class AppInfoAppLovin(
    val appName: String,
    val versionName: String,
    val packageName: String,
    val versionCode: String,
    val isDebuggable: Boolean
)
