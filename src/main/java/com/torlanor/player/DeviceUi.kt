/*
 * Answers layout questions about the screen: width in dp, whether the device behaves as a
 * television, and whether the compact layout applies. Grid column counts are passed on to
 * UiBreakpoints.
 */
package com.torlanor.player

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

internal object DeviceUi {
    fun widthDp(context: Context): Int {
        val config = context.resources.configuration
        // When the configuration reports 0, width falls back to pixels divided by density; for
        // example, 1080 px at density 3.0 gives 360 dp.
        return if (config.screenWidthDp > 0) config.screenWidthDp
        else (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density).toInt()
    }

    @Suppress("DEPRECATION")
    fun television(context: Context): Boolean {
        val packageManager = context.packageManager
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // && binds tighter than ||, so a device without a touchscreen counts as a TV only when its
        // smallest width is at least 600 dp.
        return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
            context.resources.configuration.smallestScreenWidthDp >= 600
    }

    /**
     * A TV is never compact; any other device is compact below 700 dp, so 699 is compact and 700
     * is not.
     */
    fun compact(context: Context): Boolean = !television(context) && widthDp(context) < 700

    fun homeColumns(widthDp: Int, tv: Boolean): Int =
        UiBreakpoints.homeColumns(widthDp, tv)

    fun folderColumns(widthDp: Int, tv: Boolean): Int =
        UiBreakpoints.folderColumns(widthDp, tv)

    fun preferLandscape(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
