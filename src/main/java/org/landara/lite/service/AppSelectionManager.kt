/*
 * Lists installed apps that request internet access and records which of them go through Tor. The
 * choice lives in the shared preferences file. It uses one of two string sets, picked by the
 * routing mode: an exclusion set in ALL mode and an inclusion set in SELECTED_ONLY mode. Both the
 * read and the write paths check the mode on every call. Switching modes therefore leaves the
 * other set intact, and that set takes effect again when its mode returns.
 */
package org.landara.lite.service

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import org.landara.lite.Constants

class AppSelectionManager(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
    private val packageManager = appContext.packageManager

    companion object {
        private const val TAG = "AppSelectionManager"
    }

    fun getInstalledApps(): List<AppInfo> {
        val apps = mutableListOf<AppInfo>()
        val packages = packageManager.getInstalledApplications(0)

        for (pkg in packages) {
            if (pkg.packageName == appContext.packageName) continue

            // Only apps that request network access are listed
            val info = packageManager.getPackageInfo(pkg.packageName, PackageManager.GET_PERMISSIONS)
            // requestedPermissions is null for a package that requests none; the safe calls plus
            // == true turn that case into false and skip the app.
            val hasInternet = info?.requestedPermissions?.any { it == "android.permission.INTERNET" } == true
            if (!hasInternet) continue

            val appName = try {
                pkg.loadLabel(packageManager).toString()
            } catch (_: Exception) {
                pkg.packageName
            }

            val appIcon = try {
                pkg.loadIcon(packageManager)
            } catch (_: Exception) {
                null
            }

            // Masking the FLAG_SYSTEM bit gives nonzero for apps on the system image; the sort
            // below puts false first, so user apps lead.
            val isSystem = (pkg.flags and ApplicationInfo.FLAG_SYSTEM) != 0

            apps.add(
                AppInfo(
                    packageName = pkg.packageName,
                    appName = appName,
                    isSystemApp = isSystem,
                    icon = appIcon
                )
            )
        }

        // User apps first, then by name
        return apps.sortedWith(compareBy({ it.isSystemApp }, { it.appName.lowercase() }))
    }

    fun getRoutingMode(): RoutingMode {
        val mode = prefs.getString(Constants.PREF_APP_ROUTING_MODE, null)
        // A missing value and a name that valueOf rejects with IllegalArgumentException both yield
        // ALL, e.g. a stored "NONE" reads as ALL.
        return try {
            if (mode != null) RoutingMode.valueOf(mode) else RoutingMode.ALL
        } catch (_: IllegalArgumentException) {
            RoutingMode.ALL
        }
    }

    fun setMode(mode: RoutingMode) {
        prefs.edit().putString(Constants.PREF_APP_ROUTING_MODE, mode.name).apply()
    }

    /**
     * In ALL mode an unlisted app is routed, so an empty exclusion set routes everything. In
     * SELECTED_ONLY mode an unlisted app is not routed.
     */
    fun isAppTorRouted(packageName: String): Boolean {
        return when (getRoutingMode()) {
            RoutingMode.ALL -> packageName !in getExcludedApps()
            RoutingMode.SELECTED_ONLY -> packageName in getSelectedApps()
        }
    }

    /**
     * Edits only the current mode's set; adding a present entry or removing an absent one leaves
     * it as it was.
     */
    fun setAppTorRouted(packageName: String, routed: Boolean) {
        when (getRoutingMode()) {
            RoutingMode.ALL -> {
                // Copies into a new set before editing, because the set getStringSet returns must
                // not be modified in place.
                val excluded = getExcludedApps().toMutableSet()
                if (routed) excluded.remove(packageName) else excluded.add(packageName)
                prefs.edit().putStringSet(Constants.PREF_EXCLUDED_APPS, excluded).apply()
            }
            RoutingMode.SELECTED_ONLY -> {
                val selected = getSelectedApps().toMutableSet()
                if (routed) selected.add(packageName) else selected.remove(packageName)
                prefs.edit().putStringSet(Constants.PREF_SELECTED_APPS, selected).apply()
            }
        }
    }

    fun getSelectedApps(): Set<String> {
        return prefs.getStringSet(Constants.PREF_SELECTED_APPS, emptySet()) ?: emptySet()
    }

    fun getExcludedApps(): Set<String> {
        return prefs.getStringSet(Constants.PREF_EXCLUDED_APPS, emptySet()) ?: emptySet()
    }
}
