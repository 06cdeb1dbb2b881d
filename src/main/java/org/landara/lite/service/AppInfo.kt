/*
 * Holds one installed app's package name, label, system flag and optional icon.
 */
package org.landara.lite.service

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val appName: String,
    val isSystemApp: Boolean,
    val icon: Drawable?
)
