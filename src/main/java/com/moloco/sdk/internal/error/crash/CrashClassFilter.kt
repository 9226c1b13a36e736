/*
 * Both checks are plain case-sensitive startsWith tests on fully qualified class names, so a name
 * only matches if its dots and capitals match a prefix exactly.
 */
package com.moloco.sdk.internal.error.crash

/**
 * Class-name prefix tests telling SDK code and the crash-reporting package apart.
 */
internal object CrashClassFilter {

    private val sdkPackagePrefixes = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco",
    )

    val maxFrames: Int = 8

    /**
     * True when any prefix in the list matches; the list order does not affect the result.
     */
    fun isSdkClassName(className: String): Boolean = sdkPackagePrefixes.any { className.startsWith(it) }

    fun isCrashPackageClass(className: String): Boolean = className.startsWith("com.moloco.sdk.internal.error.crash")
}
