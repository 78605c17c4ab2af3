package com.brilalia.dpc.admin

/**
 * Hardcoded registry of "Essential Welfare" applications that are treated as
 * permanently exempt.
 *
 * These package names cover:
 *  - Dexcom (G6, G7, ONE)
 *  - FreeStyle Libre
 *  - Medtronic MiniMed
 *  - NHS App
 *  - BrightSky
 */
object EssentialWelfareRegistry {

    private val EXEMPT_PACKAGES: Set<String> = setOf(
        // Dexcom (G6, G7, ONE)
        "com.dexcom.g6",
        "com.dexcom.g7",
        "com.dexcom.one",
        // FreeStyle Libre
        "com.freestylelibre.app.gb",
        "com.freestylelibre3.app.gb",
        "com.freestylelibre2.app.us",
        // Medtronic MiniMed
        "com.medtronic.diabetes.minimedmobile.eu",
        // NHS App
        "uk.nhs.online.nhsonline",
        // BrightSky
        "com.hestia.brightsky",
    )

    /**
     * Returns true if [packageName] is on the hardcoded Essential Welfare exemption registry.
     */
    fun isExempt(packageName: String?): Boolean {
        if (packageName == null) return false
        return EXEMPT_PACKAGES.contains(packageName)
    }

    /** Returns the full set of exempt packages. */
    fun getAllExemptPackages(): Set<String> = EXEMPT_PACKAGES
}
