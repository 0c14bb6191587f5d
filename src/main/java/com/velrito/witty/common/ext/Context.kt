/*
 * Context and app-wide helpers: display metrics and unit conversion, permission and lifecycle
 * checks, custom toasts, app storage folders, vibration and the app settings screen. The top-level
 * properties and the JvmName-renamed functions near the end forward to the extension functions so
 * that Java callers get short static names. Temp paths are built from getTempDir, which creates
 * its folder on demand.
 */
package com.velrito.witty.common.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.velrito.witty.R
import com.velrito.witty.WittyApplication

import java.io.File

/**
 * 获取全局 App Context
 */
fun getAppContext(): WittyApplication {
    return WittyApplication.appContext
}

/**
 * 获取App是否在前台
 */
fun isAppForeground(): Boolean {
    return getAppContext().foreground
}

/**
 * 获取屏幕宽度
 */
fun getScreenWidth(): Int {
    // System resources need no Context and report the whole display's metrics.
    return Resources.getSystem().displayMetrics.widthPixels
}

/**
 * 获取屏幕高度
 */
fun getScreenHeight(): Int {
    return Resources.getSystem().displayMetrics.heightPixels
}

/**
 * 获取 App 版本号
 */
fun Context.getAppVersionName(): String {
    return try {
        // Any failure, such as an unknown package, falls back to the fixed string 1.0.0.
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        "1.0.0"
    }
}

/**
 * 获取状态栏高度
 */
fun Context.getStatusBarHeight(): Int {
    var height = 0
    // getIdentifier returns 0 when the resource does not exist, so the height stays 0.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        height = resources.getDimensionPixelSize(resourceId)
    }
    return height
}

/**
 * 获取导航栏高度
 */
fun Context.getNavigationBarHeight(): Int {
    var height = 0
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    if (resourceId > 0) {
        // getDimensionPixelOffset truncates while getDimensionPixelSize rounds, so for 47.6px this
        // returns 47 where the status bar helper would give 48.
        height = resources.getDimensionPixelOffset(resourceId)
    }
    return height
}

/**
 * 判断是否有权限
 * @param permission 权限名称
 * @return 是否有权限, true 有 false 没有
 */
fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * 判断 Context 当前是否不可用
 */
fun Context.isUnavailable(): Boolean {
    // A Context that is not an Activity is always reported as available.
    return (this is Activity && (isDestroyed || isFinishing))
}

/**
 * 依据手机分辨率从dp转成px
 */
fun Context.dip(value: Int): Int {
    // The product is truncated toward zero: 15dp at density 2.75 gives 41.25, so 41.
    return (value * resources.displayMetrics.density).toInt()
}

/**
 * 依据手机分辨率从dp转成px
 */
fun Context.dip(value: Float): Int {
    return (value * resources.displayMetrics.density).toInt()
}

/**
 * 依据手机分辨率从sp转成px
 */
fun Context.sp(value: Int): Int {
    // scaledDensity includes the user's font size setting, so the same sp value can give different
    // pixel counts on one device.
    return (value * resources.displayMetrics.scaledDensity).toInt()
}

/**
 * 依据手机分辨率从sp转成px
 */
fun Context.sp(value: Float): Int {
    return (value * resources.displayMetrics.scaledDensity).toInt()
}

/**
 * 依据手机分辨率从px(像素)转成dp
 */
fun Context.px2dip(px: Int): Float {
    // No rounding: 41px at density 2.75 gives about 14.9, so dip then px2dip need not return the
    // input.
    return px / resources.displayMetrics.density
}

/**
 * 依据手机分辨率从px(像素)转成sp
 */
fun Context.px2sp(px: Int): Float {
    return px / resources.displayMetrics.scaledDensity
}

/**
 * 显示消息提示
 */
@SuppressLint("InflateParams")
fun Context.toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    val view = LayoutInflater.from(this).inflate(R.layout.toast, null)
    view.findViewById<TextView>(R.id.message).text = text
    val toast = Toast(this)
    toast.view = view
    // FILL gravity with zero offsets stretches the toast view across the screen.
    toast.setGravity(Gravity.FILL, 0, 0)
    toast.duration = duration
    toast.show()
}

/**
 * 显示行为情况提示
 */
@SuppressLint("InflateParams")
fun Context.toastBehavior(
    behavior: String,
    icon: Int = R.drawable.svg_toast_success
) {
    val view = LayoutInflater.from(this).inflate(R.layout.toast_behavior, null)
    view.findViewById<ImageView>(R.id.icon).setImageResource(icon)
    view.findViewById<TextView>(R.id.message).text = behavior
    // run returns the configured toast so that show can be chained.
    Toast(this).run {
        this.view = view
        setGravity(Gravity.CENTER, 0, 0)
        duration = Toast.LENGTH_SHORT
        this
    }.show()
}

/**
 * 获取数据库文件目录
 */
fun Context.getDbDir(): File {
    return getDir("db", Context.MODE_PRIVATE)
}

/**
 * 获取个人主目录
 */
fun Context.getAccountDir(id: String): File {
    // The folder is not created here, unlike in getTempDir.
    return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        File(getExternalFilesDir(null), id)
    } else {
        File(filesDir, id)
    }
}

/**
 * 获取临时文件主目录
 */
fun Context.getTempDir(): File {
    return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        File(getExternalFilesDir(null), "Temp")
    } else {
        File(filesDir, "Temp")
    }.apply {
        // Creates the folder if it is missing on each call; the mkdirs result is not checked.
        if (!exists()) mkdirs()
    }
}

/**
 * 获取公用主目录
 */
fun Context.getCommonDir(): File {
    return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        // Points at the shared external storage root rather than an app-specific folder, and does
        // not create it.
        File(Environment.getExternalStorageDirectory(), "witty")
    } else {
        File(filesDir, "witty")
    }
}

/**
 * 获取图片存储目录
 */
fun Context.getGalleryDir(): File {
    // There is no mount check here; if getExternalFilesDir returns null, the !! throws a
    // NullPointerException.
    return getExternalFilesDir("gallery/Witty")!!.apply {
        if (!exists()) mkdirs()
    }
}

/**
 * 设置键盘遮挡模式
 *
 * @param softInputMode 遮挡模式
 */
fun Activity.setSoftInputMode(softInputMode: Int) {
    val attributes = window.attributes
    // The attributes are written back only when the mode actually changes.
    if (attributes.softInputMode != softInputMode) {
        attributes.softInputMode = softInputMode
        window.attributes = attributes
    }
}

/**
 * 震动手机
 *
 * @param milliseconds 时长
 */
fun Context.vibrate(milliseconds: Long = 50) {
    with(getSystemService(Service.VIBRATOR_SERVICE) as Vibrator) {
        if (hasVibrator()) {
            // API 26 and later take a one-shot VibrationEffect at default amplitude; older
            // versions use the plain duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrate(milliseconds)
            }
        }
    }
}

/**
 * 跳转到当前APP的设置
 */
fun Context.launchAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // NEW_TASK lets a non-Activity context, such as the application, start the settings screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.data = Uri.fromParts("package", packageName, null)
    startActivity(intent)
}

/**
 * The JvmName getters let Java call appContext(), screenWidth() and the others directly.
 */
val appContext: WittyApplication
    @JvmName("appContext") get() = getAppContext()

val screenWidth: Int
    @JvmName("screenWidth") get() = getScreenWidth()

val screenHeight: Int
    @JvmName("screenHeight") get() = getScreenHeight()

val Context.statusBarHeight: Int
    @JvmName("statusBarHeight") get() = getStatusBarHeight()

val Context.navigationBarHeight: Int
    @JvmName("navigationBarHeight") get() = getNavigationBarHeight()

val Context.dbDir: File
    @JvmName("dbDir") get() = getDbDir()

/**
 * Without the rename, this function and the extension would compile to the same static signature
 * in one class.
 */
@JvmName("getAppVersionNameOf")
fun getAppVersionName(context: Context): String = context.getAppVersionName()

@JvmName("isUnavailableOf")
fun isUnavailable(context: Context?): Boolean = context?.isUnavailable() ?: true

/**
 * 临时文件路径: a new name in the temp folder with the given extension.
 */
fun tempPathForExt(ext: String): String =
    tempPathForName(System.currentTimeMillis().toString() + (if (ext.isEmpty()) "" else ".$ext"))

/**
 * Going through getTempDir creates the temp folder, but not the file.
 */
fun tempPathForName(name: String): String = File(appContext.getTempDir(), name).absolutePath
