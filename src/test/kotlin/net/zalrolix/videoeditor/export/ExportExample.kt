/*
 * Registers real files from disk with Robolectric's shadow MediaExtractor, runs ExportWorker on
 * them and prints its result, the file size, the last progress and the last notification text. Its
 * companion is the fixture that ExportWorkerTest imports.
 */
package net.zalrolix.videoeditor.export

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore

import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

// The start: plays WorkManager's part under Robolectric and runs ExportWorker once on the given files, as
// mvn -q test -Dtest=ExportExample -Dmedia=clips/a.mp4,clips/b.mp4 [-DclipEdits='<json>'] [-Dcontainer=webm]
@RunWith(RobolectricTestRunner::class)
class ExportExample {
    @Test
    fun export() {
        // Each path becomes a file Uri mapped to its bytes; without the media property, split is
        // called on null and the run fails.
        val files = System.getProperty("media").split(',').associate { Uri.fromFile(File(it)) to File(it).readBytes() }
        // Unset properties are passed as pairs with null values.
        val worker = worker(files, *listOf("clipEdits", "container").map { it to System.getProperty(it) }.toTypedArray())

        val result = runBlocking { worker.doWork() }

        val size = result.outputData.getString("file")?.let { File(it).length() }
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
        println("$result\nFile size: $size bytes\nLast progress: ${worker.progress.last()}")
        println("Notification: ${notification.extras.getString(Notification.EXTRA_TEXT)}")
    }

    companion object {
        val context get() = RuntimeEnvironment.getApplication()
        /**
         * A fixed Uri with id 1, which the tests expect the first gallery insert to return.
         */
        val galleryUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)

        // Each clip is one video track; the gallery takes the published file
        fun worker(clips: Map<Uri, ByteArray>, vararg input: Pair<String, Any?>): ExportWorker {
            clips.forEach { (uri, bytes) ->
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
                // The shadow extractor serves each clip's whole byte array as its one track's
                // sample data, so the export concatenates the clips' bytes.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, bytes)
            }
            // Gives openOutputStream on galleryUri an in-memory sink.
            shadowOf(context.contentResolver).registerOutputStream(galleryUri, ByteArrayOutputStream())
            // Media Uris are joined with commas in map order, and the extra input pairs follow.
            return ExportWorker(context, WorkerParameters(workDataOf("media" to clips.keys.joinToString(","), *input)))
        }
    }
}
