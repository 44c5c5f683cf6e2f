/*
 * Device and process helpers that describe the running app: screen size and device class, app
 * version, process name, time zone offset and network reachability. Most of them accept a nullable
 * Context and fall back to a default (empty string, "mobile", null or false) instead of throwing.
 * getDeviceType builds on getPoint and dpToPx by comparing the screen's shorter side, in pixels,
 * with 600dp.
 */
package guru.core.analytics.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StrictMode
import android.text.TextUtils
import android.util.TypedValue
import android.view.WindowManager
import androidx.annotation.Dimension
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Calendar
import kotlin.math.min

internal object AndroidUtils {
    private fun getPoint(context: Context?): Point {
        val p = Point()
        // 480x320 is kept as the size when there is no context or no WindowManager.
        p.x = 480
        p.y = 320
        val old = StrictMode.getVmPolicy()
        // The VM policy is relaxed only around the display lookup, and the previous policy is
        // restored right after it.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealSize(p)
        StrictMode.setVmPolicy(old)
        return p
    }

    fun dpToPx(c: Context, @Dimension(unit = Dimension.DP) dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), c.resources.displayMetrics
        ).toInt()
    }

    fun getAppVersion(context: Context?): String {
        if (context != null) {
            try {
                // A null versionName is reported as an empty string, the same as a missing
                // package.
                return context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    ?: ""
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        return ""
    }

    fun getDeviceType(context: Context?): String {
        if (context != null) {
            val p = getPoint(context)
            val shortestWidth = min(p.x, p.y)
            // Example: a 1080x2400 screen at density 2.75 has a 1080px short side, which is less
            // than 600dp = 1650px, so it counts as "mobile".
            if (shortestWidth >= dpToPx(context, 600)) {
                return "tablet"
            }
        }
        return "mobile"
    }

    fun getProcessName(context: Context): String? {
        // This process's command line is read first. Its NUL-separated content is trimmed of every
        // char <= ' ', which strips the trailing NULs.
        val file = File("/proc/self/cmdline")
        if (file.exists() && !file.isDirectory) {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(InputStreamReader(FileInputStream(file)))
                val line = reader.readLine()
                if (!TextUtils.isEmpty(line)) {
                    return line.toString().trim { it <= ' ' }
                }
            } catch (_: Exception) {
            } finally {
                try {
                    reader?.close()
                } catch (_: Exception) {
                }
            }
        }
        // If that fails, the code looks for its own pid among the running processes and, failing
        // that, uses the manifest's process name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes: List<ActivityManager.RunningAppProcessInfo>? = activityManager.runningAppProcesses
            if (processes != null) {
                for (p in processes) {
                    if (p.pid == android.os.Process.myPid()) {
                        return p.processName.trim { it <= ' ' }
                    }
                }
            }
        }
        return context.applicationInfo.processName
    }

    fun getWindowHeight(context: Context?): Int? {
        return context?.resources?.displayMetrics?.heightPixels
    }

    fun getWindowWidth(context: Context?): Int? {
        return context?.resources?.displayMetrics?.widthPixels
    }

    fun getZoneOffset(): Int {
        // ZONE_OFFSET is the raw offset in milliseconds without daylight saving, for example
        // 28,800,000 for UTC+8.
        return Calendar.getInstance().get(Calendar.ZONE_OFFSET)
    }

    fun isInternetAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // On API 23+, only an active network with Wi-Fi, cellular or Ethernet transport counts as
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager?.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }

        // Older releases rely on the NetworkInfo connected flag instead.
        if (manager == null) return false
        return manager.activeNetworkInfo?.isConnected ?: false
    }
}
