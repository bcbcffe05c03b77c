/*
 * Joins media files into one MP4 or WebM file by copying their samples without re-encoding, then
 * publishes a copy to the MediaStore video collection. export starts render on a new thread and
 * returns an ExportSession at once. render shifts each clip's timestamps by the running offsetUs
 * so the clips play one after another, and it polls the session's flag before each sample.
 */
package net.zalrolix.videoeditor.export

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaMuxer.OutputFormat
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.nio.ByteBuffer

import kotlin.concurrent.thread

data class ExportResult(val galleryUri: Uri, val file: File)

class ExportSession {
    /**
     * Volatile so the render thread sees a cancel made on another thread.
     */
    @Volatile
    var cancelled = false

    fun cancel() {
        cancelled = true
    }
}

class VideoExporter(private val context: Context) {

    /**
     * onProgress and onComplete run on the new thread; any exception, the cancellation check
     * included, reaches onComplete as a failure.
     */
    fun export(request: ExportRequest, onProgress: (Int) -> Unit, onComplete: (Result<ExportResult>) -> Unit) =
        ExportSession().also { session -> thread { onComplete(runCatching { render(request, session, onProgress) }) } }

    // Copies the clips' samples one after another into one file
    private fun render(request: ExportRequest, session: ExportSession, onProgress: (Int) -> Unit): ExportResult {
        val webm = request.container == "webm"
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        val file = File(folder, "export_${System.currentTimeMillis()}.${if (webm) "webm" else "mp4"}")
        val muxer = MediaMuxer(file.path, if (webm) OutputFormat.MUXER_OUTPUT_WEBM else OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            muxer.setOrientationHint(request.rotationDegrees)
            val outputTracks = mutableMapOf<String, Int>()
            val buffer = ByteBuffer.allocate(4 shl 20)
            val info = MediaCodec.BufferInfo()
            var offsetUs = 0L
            request.media.forEachIndexed { index, uri ->
                val edit = request.clipEdits.getOrNull(index)
                // clipEdits is matched to media by index; without an entry the request-wide bounds
                // apply, so trimStartMs 1500 gives 1_500_000 µs.
                val startUs = (edit?.trimStartMs ?: request.trimStartMs) * 1_000
                val endUs = (edit?.trimEndMs ?: request.trimEndMs) * 1_000
                val speed = edit?.speed ?: 1f
                var clipEndUs = endUs
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(context, uri, null)
                    val formats = (0 until extractor.trackCount).map(extractor::getTrackFormat)
                    if (index == 0) {
                        // Output tracks come only from the first clip, one per kind, and
                        // muxer.start must follow every addTrack; later tracks of a kind absent
                        // here are skipped below.
                        formats.forEach { format -> kindOf(format)?.let { outputTracks.getOrPut(it) { muxer.addTrack(format) } } }
                        muxer.start()
                    }
                    formats.forEachIndexed { track, format ->
                        val outputTrack = outputTracks[kindOf(format)] ?: return@forEachIndexed
                        // With no end bound, the clip's length used for the next offset is its
                        // longest track duration.
                        if (endUs <= 0 && format.containsKey(MediaFormat.KEY_DURATION)) {
                            clipEndUs = maxOf(clipEndUs, format.getLong(MediaFormat.KEY_DURATION))
                        }
                        extractor.selectTrack(track)
                        // Seeking to the previous sync sample keeps the first copied frame
                        // decodable; samples before startUs are clamped to the clip's offset
                        // below.
                        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                        while (true) {
                            check(!session.cancelled) { "Export cancelled" }
                            buffer.clear()
                            info.size = extractor.readSampleData(buffer, 0)
                            val timeUs = extractor.sampleTime
                            // Stops at end of stream or, when an end bound is set, at the first
                            // sample reaching endUs.
                            if (info.size < 0 || (endUs > 0 && timeUs >= endUs)) break
                            // Only timestamps are scaled by speed: offset 2_000_000, start
                            // 1_000_000, sample 3_000_000 and speed 2 give 3_000_000.
                            info.presentationTimeUs = offsetUs + ((timeUs - startUs).coerceAtLeast(0L) / speed).toLong()
                            info.flags = extractor.sampleFlags
                            muxer.writeSampleData(outputTrack, buffer, info)
                            extractor.advance()
                        }
                        extractor.unselectTrack(track)
                    }
                } finally {
                    extractor.release()
                }
                // Start 1 s, end 5 s and speed 2 add 2_000_000 µs; an unbounded clip with no
                // duration adds nothing.
                offsetUs += ((clipEndUs - startUs).coerceAtLeast(0L) / speed).toLong()
                // Integer percent per finished clip, so two clips report 50 and then 100.
                onProgress((index + 1) * 100 / request.media.size)
            }
            muxer.stop()
        } finally {
            muxer.release()
        }
        // Publishing comes only after the muxer has stopped, so a failed or cancelled render
        // inserts nothing.
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, if (webm) "video/webm" else "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        }
        val galleryUri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(galleryUri)!!.use { output -> file.inputStream().use { it.copyTo(output) } }
        return ExportResult(galleryUri, file)
    }

    /**
     * Maps "video/avc" to "video"; other top-level types and a missing mime give null, so those
     * tracks are never added or copied.
     */
    private fun kindOf(format: MediaFormat) =
        format.getString(MediaFormat.KEY_MIME)?.substringBefore('/')?.takeIf { it == "video" || it == "audio" }
}
