/*
 * Drives ExportWorker through the ExportExample fixture to check four things: that two clips are
 * joined in order and published, that progress and the final notification are reported, that bad
 * input fails with its message, and that cancelling stops the export before anything is published.
 */
package net.zalrolix.videoeditor.export

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.provider.MediaStore

import androidx.work.CoroutineWorker
import androidx.work.workDataOf

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import net.zalrolix.videoeditor.export.ExportExample.Companion.context
import net.zalrolix.videoeditor.export.ExportExample.Companion.galleryUri
import net.zalrolix.videoeditor.export.ExportExample.Companion.worker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportWorkerTest {
    /**
     * associateBy keeps list order, and each clip's bytes are its own name, so the joined file
     * reads as both names in order.
     */
    private val clips = listOf("first clip", "second clip").associateBy({ Uri.parse("content://clips/$it") }, String::toByteArray)

    @Test
    fun exportsClipsInOrderToFileAndGallery() {
        val worker = worker(clips, "outputHeight" to 2160, "frameRate" to 60)

        val output = runBlocking { worker.doWork() }.outputData

        val file = File(output.getString("file")!!)
        assertEquals("first clipsecond clip", file.readText())
        assertEquals(galleryUri.toString(), output.getString("galleryUri"))
        val inserted = shadowOf(context.contentResolver).insertStatements.single().contentValues
        assertEquals(file.name, inserted.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        // Destructuring takes the first two progress entries, one per clip.
        val (half, done) = worker.progress.map { it.values }
        assertEquals(listOf<Any?>(50, 100, 136_080L), listOf(half["progress"], done["progress"], done["estimatedMs"]))
        // At the halfway point, elapsed and remaining time are expected to be equal.
        assertEquals(half["elapsedMs"], half["remainingMs"])
        val manager = context.getSystemService(NotificationManager::class.java)
        assertEquals("Export complete", shadowOf(manager).allNotifications.last().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun failuresCarryTheirMessage() = mapOf(
        ("media" to null) to "Export request was incomplete",
        ("rotationDegrees" to 45) to "Unsupported angle: 45"
    ).forEach { (input, error) ->
        val result = runBlocking { worker(clips, input).doWork() }
        // Result is compared whole, so the failure must carry exactly the error key and its
        // message.
        assertEquals(CoroutineWorker.Result.failure(workDataOf("error" to error)), result)
    }

    @Test
    fun cancelledExportFailsAndPublishesNothing() {
        // Reflection reaches the worker's private requestFromInput, so the exporter gets the same
        // request the worker would build.
        val requestFromInput = ExportWorker::class.java.getDeclaredMethod("requestFromInput").apply { isAccessible = true }
        val cancelled = CountDownLatch(1)
        val completed = LinkedBlockingQueue<Result<ExportResult>>()

        val session = VideoExporter(context).export(
            request = requestFromInput.invoke(worker(clips)) as ExportRequest,
            onProgress = { cancelled.await() },
            onComplete = { completed.put(it) }
        )
        session.cancel()
        // Releasing only after cancel guarantees the flag is set when rendering resumes.
        cancelled.countDown()

        assertTrue(completed.poll(10, TimeUnit.SECONDS)!!.isFailure)
        // No gallery insert is expected, since render publishes only after muxing finishes.
        assertTrue(shadowOf(context.contentResolver).insertStatements.isEmpty())
    }
}
