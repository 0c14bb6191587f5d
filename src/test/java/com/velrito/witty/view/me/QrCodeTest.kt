/*
 * Checks QR codes in both directions. A code saved in the gallery and picked from the scan screen
 * must open the web page it encodes, and the code the app shows for an invite must decode back to
 * the URL it was given. ZXing encodes the URL into a bitmap, which is written as a PNG and
 * registered with MediaStore so the gallery picker can list it. decode reads a bitmap back with
 * ZXing. Each step takes the started intent from the shadow application and builds the next
 * activity from it.
 */
package com.velrito.witty.view.me

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.velrito.witty.R
import com.velrito.witty.idleUntil
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.view.common.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeTest : BackendTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun decode(bitmap: Bitmap): String {
        // getPixels fills the array row by row with a stride of one width, giving the ARGB layout
        // RGBLuminanceSource takes. The hybrid binarizer then thresholds the luminance, and decode
        // throws if no code is found.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun aCodePickedFromTheGalleryOpensItsPageAndMyCodeReadsAsTheInvite() {
        signIn(server, "13800000001")
        val url = "https://www.app.example/static/about.html"
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300)
        val code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Each true cell of the 300 by 300 matrix becomes a black pixel and every other cell a
        // white one.
        for (y in 0 until 300) for (x in 0 until 300) code.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/code.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { code.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file's path is registered with the media store so that the picker's media query can
        // find the image.
        app.contentResolver.insert(MediaStore.Files.getContentUri("external"),
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })

        val scan = Robolectric.buildActivity(ScanQrCodeActivity::class.java).setup().get()
        scan.findViewById<View>(R.id.tv_gallery).performClick()
        val pickerIntent = idleUntil { shadowOf(app).nextStartedActivity }
        // The picker class is read from the started intent, so the test follows whichever activity
        // the gallery button starts.
        val picker = Robolectric.buildActivity(Class.forName(pickerIntent.component!!.className) as Class<Activity>, pickerIntent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.picture_recycler)
        // The wait covers the grid filling in; the first cell's check button is then tapped.
        idleUntil { grid.getChildAt(0)?.findViewById<View>(R.id.btnCheck) }.performClick()
        picker.findViewById<View>(R.id.picture_tv_ok).performClick()
        // Intents for other activities are popped and skipped until the one for WebViewActivity
        // appears. Its web_url extra must equal the encoded URL.
        val page = idleUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component!!.className == WebViewActivity::class.java.name } }
        assertEquals(url, page.getStringExtra("web_url"))

        // the face-to-face invite shows the invite URL as a code
        MyQrCodeActivity.launch(scan, url)
        // launch starts the activity from scan, and the started intent, extras included, is used
        // to build it.
        val mine = Robolectric.buildActivity(MyQrCodeActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        // Waits until the ImageView holds a BitmapDrawable, then returns its bitmap for decoding.
        val shown = idleUntil { (mine.findViewById<ImageView>(R.id.iv_qrcode).drawable as? BitmapDrawable)?.bitmap }
        assertEquals(url, decode(shown))
    }
}
