/*
 * Publishes video moments through momentManager against the backend and checks what the server
 * then serves: the uploaded video's bytes, the moment on the square, like and unlike counts, a
 * comment with a reply, and the length limits on comments and on a moment's text. await bridges
 * the app's callbacks into the test by completing a deferred while the main looper idles. publish
 * builds a fresh video and a blank PNG cover in the cache directory, then returns the moment
 * together with the video's bytes for comparison.
 */
package com.velrito.witty.manager.moment

import android.graphics.Bitmap
import com.velrito.witty.makeVideo
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.manager.media.MediaFactory
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCommentReplies
import com.velrito.witty.net.http.getMoments
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MomentTest : BackendTest() {

    /** Waits for a completion that the app calls on the main thread, running the main looper meanwhile. */
    private fun <T> await(start: (CompletableDeferred<T>) -> Unit): T {
        val done = CompletableDeferred<T>()
        start(done)
        until { done.isCompleted }
        // getCompleted would throw on an unfinished deferred; until has already waited for
        // completion, or failed after 20 s.
        return done.getCompleted()
    }

    private fun publish(text: String): Pair<MomentModel, ByteArray> {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // bytes of its own: the app reuses the earlier upload of equal bytes, on an earlier test's backend
        val video = makeVideo(File(dir, "clip.mp4"), 12)
        // A transparent 30x40 bitmap; PNG is lossless, so the quality argument has no effect.
        val cover = File(dir, "cover.png").apply { outputStream().use { Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val (moment, error) = await<Pair<MomentModel?, String?>> { d ->
            momentManager.sendMoment(GlobalScope, MediaFactory.createForVideo(video.path), MediaFactory.createForImage(cover.path), text) { m, _, e ->
                d.complete(m to e?.localizedDescription)
            }
        }
        assertNull(error)
        return moment!! to video.readBytes()
    }

    @Test
    fun publishedFileReachesTheSquareAndTakesLikesCommentsAndReplies() {
        signIn(server, "13800000001") // the seeded family manager
        val (moment, bytes) = publish("第一次上台")
        val url = moment.contents!!.first().video!!
        // Downloads the moment's video URL directly and compares it byte for byte with the file
        // that was published.
        assertArrayEquals(bytes, OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes())

        val square = await<List<MomentModel>?> { d -> ApiHelper.INSTANCE.getMoments(GlobalScope, 1, 10) { d.complete(it.success?.data) } }
        assertEquals(true, square!!.any { it.id == moment.id })

        val liked = await<MomentModel?> { d -> momentManager.likeMoment(GlobalScope, moment) { m, _, _, _ -> d.complete(m) } }!!
        assertEquals(1, liked.info.likeInfo.count)
        // Unliking the returned model after the like must bring the count back to 0, which relies
        // on the new moment starting with no likes.
        val unliked = await<MomentModel?> { d -> momentManager.unlikeMoment(GlobalScope, liked) { m, _, _ -> d.complete(m) } }!!
        assertEquals(0, unliked.info.likeInfo.count)

        val comment = await<CommentModel?> { d -> momentManager.sendComment(GlobalScope, "真棒", moment) { _, c, _, _ -> d.complete(c) } }!!
        // Passing the comment makes this a reply; the moment's count of 2 includes both the
        // comment and the reply.
        val reply = await<MomentModel?> { d -> momentManager.sendComment(GlobalScope, "谢谢", moment, comment) { m, _, _, _ -> d.complete(m) } }!!
        assertEquals(2, reply.info.commentInfo.count)
        // Replies are fetched by the comment's id and must hold only the reply text.
        val replies = await<List<CommentModel>?> { d -> ApiHelper.INSTANCE.getCommentReplies(GlobalScope, comment.id) { d.complete(it.success) } }
        assertEquals(listOf("谢谢"), replies!!.map { it.info.content })
    }

    @Test
    fun aCommentOver200CharactersIsRefusedBeforeAnyRequest() {
        signIn(server, "13800000001") // the seeded family manager
        val (moment, _) = publish("")
        // 201 characters is one over the 200 limit that the error text states.
        val error = await<String?> { d -> momentManager.sendComment(GlobalScope, "好".repeat(201), moment) { _, _, _, e -> d.complete(e?.localizedDescription) } }
        assertEquals("评论内容不能超过200个字符", error)
        val count = await<Int?> { d -> ApiHelper.INSTANCE.getMoments(GlobalScope, 1, 10) { d.complete(it.success?.data?.first { m -> m.id == moment.id }?.info?.commentInfo?.count) } }
        // A count still at 0 shows that no comment reached the server.
        assertEquals(0, count)
    }

    @Test
    fun publishingMoreThan30CharactersIsRefused() {
        signIn(server, "13800000001") // the seeded family manager
        val error = await<String?> { d ->
            momentManager.sendMoment(GlobalScope, MediaFactory.createForVideo("/nonexistent.mp4"), MediaFactory.createForImage("/nonexistent.png"), "字".repeat(31)) { _, _, e -> d.complete(e?.localizedDescription) }
        }
        assertEquals("内容不能超过30个字符", error)
    }
}
