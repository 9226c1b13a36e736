package com.ixvetia.tech

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle

/** What the loaders send about the app and the placement with each bid request. */
object GeoProviderAppLovin {

    /** [placementFlag] is true when the name came from the MAX custom parameters. */
    data class Placement(val placementName: String, val placementFlag: Boolean)

    /**
     * The placement name in the custom parameters under "placement_name"; [defaultName] when
     * there is none.
     */
    fun getPlacementName(customParameters: Bundle?, defaultName: String): Placement {
        val name = customParameters?.getString("placement_name")
        return if (name.isNullOrBlank()) Placement(defaultName, false) else Placement(name, true)
    }

    fun getAppInfo(context: Context): AppInfoAppLovin {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val applicationInfo = context.applicationInfo
        val versionCode = if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }
        return AppInfoAppLovin(
            applicationInfo.loadLabel(packageManager).toString(),
            packageInfo.versionName ?: "",
            context.packageName,
            versionCode,
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }
}
