package com.velrito.witty.net

import com.google.gson.Gson
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.login
import com.velrito.witty.net.http.response.ApiResponse
import com.velrito.witty.net.http.response.UploadResultModel
import com.velrito.witty.net.http.sendLoginCode
import com.velrito.witty.net.upload.FileUploader
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class NetworkCoreTest : BackendTest() {

    private fun <T> await(start: (CompletableDeferred<T>) -> Unit): T = runBlocking {
        val done = CompletableDeferred<T>()
        start(done)
        // withTimeout throws once 20 000 ms pass without completion, which ends the test as a
        // failure.
        withTimeout(20_000) { done.await() }
    }

    @Test
    fun packagedRequestReachesTheBackendAndItsEnvelopeComesBack() {
        val phone = "13800000077"
        val success = await<Boolean> { done -> ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { done.complete(it.isSuccess) } }
        assertTrue(success)
        // the stand-in unpacked the phone from the packaged body and made a code for it
        assertNotNull(server.smsCode(phone))
    }

    @Test
    fun anErrorCodeReachesTheCallerAsFailure() {
        val phone = "13800000078"
        await<Boolean> { done -> ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { done.complete(it.isSuccess) } }
        val wrong = if (server.smsCode(phone) == "000000") "111111" else "000000"
        val result = await { done -> ApiHelper.INSTANCE.login(GlobalScope, phone, wrong, "device") { done.complete(it) } }
        assertNull(result.success)
        // The backend's error code arrives in failure.code, with success left null, rather than as
        // an exception.
        assertEquals(1006, result.failure!!.code)
    }

    @Test
    fun aFileUploadedInBlocksDownloadsWhole() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "upload.bin")
        // 20 983 865 bytes, that is twice 10 MiB plus 12 345, so the last block is a partial one;
        // seed 7 makes the content the same on every run.
        val bytes = ByteArray(10 * 1024 * 1024 * 2 + 12345).also { Random(7).nextBytes(it) }
        file.writeBytes(bytes)
        val (result, error) = await<Pair<String?, String?>> { done ->
            FileUploader().upload(file, null, null) { result, error -> done.complete(result to error) }
        }
        assertNull(error)
        // The envelope is parsed without a type for data, so data is turned back into JSON and
        // parsed again as UploadResultModel.
        val model = Gson().fromJson(result, ApiResponse::class.java).let {
            Gson().fromJson(Gson().toJson(it.data), UploadResultModel::class.java)
        }
        val downloaded = OkHttpClient().newCall(Request.Builder().url(model.downloadUrl!!).build()).execute().body!!.bytes()
        // Byte-for-byte equality shows every block arrived and was joined in order.
        assertArrayEquals(bytes, downloaded)
    }
}
