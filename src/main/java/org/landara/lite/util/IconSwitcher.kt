package org.landara.lite.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

class IconSwitcher(private val context: Context) {

    /**
     * The alias is appended to the package name. The key is what gets stored, so renaming a key
     * makes a saved choice read back as DEFAULT.
     */
    enum class AppIcon(val alias: String, val label: String, val key: String) {
        DEFAULT(".MainActivity",     "LandaRa Lite", "default"),
        NOTE   (".AliasNote",       "Quick Notes",     "note"),
        WEATHER(".AliasWeather",    "Weather Now",     "weather"),
        MUSIC  (".AliasMusic",      "Beat Player",     "music"),
        CALC   (".AliasCalc",       "Quick Calc",      "calc");

        fun componentName(pkg: String): ComponentName =
            ComponentName(pkg, pkg + alias)
    }

    fun switchTo(icon: AppIcon) {
        val pkg = context.packageName
        val pm  = context.packageManager
        // Disable all aliases, enable the chosen one
        AppIcon.entries.forEach { entry ->
            val cn    = entry.componentName(pkg)
            // Other entries are set to DISABLED rather than DEFAULT, so the enabled flags in the
            // manifest no longer decide which one shows.
            val state = if (entry == icon)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            pm.setComponentEnabledSetting(
                cn, state, PackageManager.DONT_KILL_APP
            )
        }
        savePreference(icon)
    }

    fun getCurrentIcon(): AppIcon {
        val pkg = context.packageName
        val pm  = context.packageManager
        // Untouched components report DEFAULT, not ENABLED. Before the first switch nothing
        // matches, and the stored preference is used.
        AppIcon.entries.forEach { entry ->
            val cn    = entry.componentName(pkg)
            val state = pm.getComponentEnabledSetting(cn)
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return entry
        }
        return readPreference()
    }

    private fun savePreference(icon: AppIcon) {
        context.getSharedPreferences(
            "landara_lite_prefs", Context.MODE_PRIVATE
        ).edit().putString("app_icon", icon.key).apply()
    }

    private fun readPreference(): AppIcon {
        val key = context.getSharedPreferences(
            "landara_lite_prefs", Context.MODE_PRIVATE
        ).getString("app_icon", null)
        // A missing or unrecognised key yields DEFAULT.
        return AppIcon.entries.firstOrNull { it.key == key } ?: AppIcon.DEFAULT
    }
}
