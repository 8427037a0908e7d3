package util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import net.pelrevex.display4.core.TheApp
import timber.log.Timber

/**
 * Opens other apps and the home screen for the web views' JavaScript bridge, and answers whether
 * a package is installed and which activity launches it.
 */
object PackageUtil {

    /** Starts the launch activity of [packageName]; false when it has none or the start fails. */
    @JvmStatic
    fun openApp(packageName: String?, context: Context): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Timber.tag("PackageUtil").e(e)
            false
        }
    }

    /** Starts [activity] (a class name, or one relative to the package when it starts with a dot) of [packageName]. */
    @JvmStatic
    fun openAppWithActivity(packageName: String?, activity: String?, context: Context): Boolean {
        if (packageName.isNullOrEmpty() || activity.isNullOrEmpty()) return false
        return try {
            val className = if (activity.startsWith(".")) packageName + activity else activity
            val intent = Intent(Intent.ACTION_MAIN).setComponent(ComponentName(packageName, className))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Timber.tag("PackageUtil").e(e)
            false
        }
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The package counts as installed when it has a launch intent (visible where getPackageInfo is filtered). */
    @JvmStatic
    fun isPackageInstalledFallback(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    /** Class name of the launch activity of [packageName], "" when it has none. */
    @JvmStatic
    fun getPackageActivity(packageName: String?): String {
        if (packageName.isNullOrEmpty()) return ""
        val intent = TheApp.getInstance().packageManager.getLaunchIntentForPackage(packageName)
        return intent?.component?.className ?: ""
    }

    /** Sends the user to the home screen. */
    @JvmStatic
    fun showHome(activity: Activity) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
