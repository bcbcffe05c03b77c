/*
 * Runs a video export as a foreground WorkManager job. It reads the export settings from the work
 * input data, hands them to VideoExporter, and turns its completion callback into the worker's
 * Result. While the export runs, each progress callback publishes progress, elapsed, estimated and
 * remaining time as work progress, and refreshes the same foreground notification. A rough upfront
 * estimate stands in for the remaining time until progress is above zero. Cancelling the work
 * cancels the export session.
 */
package net.zalrolix.videoeditor.export

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import net.zalrolix.videoeditor.R
import net.zalrolix.videoeditor.editor.ClipEdit

import org.json.JSONArray

/**
 * Takes its whole request from inputData. A success result carries "galleryUri" and "file", and a
 * failure carries "error".
 */
class ExportWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Goes foreground at 0% before parsing the input, so even a request that fails to parse
        // has already shown the notification.
        setForeground(createForegroundInfo(0, 0L))
        val request = requestFromInput() ?: return Result.failure(
            workDataOf("error" to "Export request was incomplete")
        )
        val startedAt = SystemClock.elapsedRealtime()
        val estimatedMs = estimateExportMs(request)
        // Bridges the callback-based exporter into this suspend function. The worker waits here
        // until onComplete or the catch block resumes it.
        return suspendCancellableCoroutine { continuation ->
            var sessionRef: ExportSession? = null
            try {
                // The returned session handle is kept so that cancellation can stop it. If export
                // throws, it stays null and the cancel handler does nothing.
                sessionRef = VideoExporter(applicationContext).export(
                    request = request,
                    onProgress = { progress ->
                        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
                        // Extrapolate the remaining time from the share already done
                        val remainingMs = if (progress > 0) {
                            (elapsedMs * (100 - progress) / progress).coerceAtLeast(0L)
                        } else estimatedMs
                        CoroutineScope(this@ExportWorker.coroutineContext).launch {
                            // setProgress and setForeground suspend, so they run in a coroutine
                            // built on the worker's own context. That context's job makes them
                            // children that stop when the worker is cancelled.
                            setProgress(workDataOf(
                                "progress" to progress,
                                "elapsedMs" to elapsedMs,
                                "estimatedMs" to estimatedMs,
                                "remainingMs" to remainingMs
                            ))
                            setForeground(createForegroundInfo(progress, remainingMs))
                        }
                    },
                    onComplete = { result ->
                        if (continuation.isActive) continuation.resume(
                            result.fold(
                                onSuccess = { Result.success(workDataOf("galleryUri" to it.galleryUri.toString(), "file" to it.file.absolutePath)) },
                                onFailure = { Result.failure(workDataOf("error" to (it.message ?: "Export failed"))) }
                            )
                        )
                    }
                )
            } catch (throwable: Throwable) {
                // Both here and in onComplete, the isActive check keeps the continuation from
                // being resumed twice or after cancellation.
                if (continuation.isActive) continuation.resume(
                    Result.failure(workDataOf("error" to (throwable.message ?: "Export could not start")))
                )
            }
            // Ties work cancellation to the exporter, so a cancelled job stops rendering instead
            // of running on unobserved.
            continuation.invokeOnCancellation { sessionRef?.cancel() }
        }
    }

    // Rough duration guess: a base time per clip, scaled by output height and frame rate
    private fun estimateExportMs(request: ExportRequest): Long {
        // For example, 2 clips at 2160p and 60 fps give 36,000 × 2.8 × 1.35 = 136,080 ms. An empty
        // media list still counts as one clip.
        val clipMs = 18_000L * request.media.size.coerceAtLeast(1)
        // A null outputHeight is estimated as 1080p. requestFromInput maps any value of 0 or less
        // to null.
        val height = request.outputHeight ?: 1080
        // The bands are checked from highest down, so each height takes the first band it reaches:
        // 1440 gives 1.8 and 720 gives 0.9.
        val resolutionFactor = when {
            height >= 4320 -> 4.8
            height >= 2160 -> 2.8
            height >= 1440 -> 1.8
            height >= 1080 -> 1.35
            else -> 0.9
        }
        // A rate of 90 falls in the 60 band and gets 1.35, and 24 or 30 get 1.0.
        val fpsFactor = when {
            request.frameRate >= 120 -> 2.0
            request.frameRate >= 60 -> 1.35
            else -> 1.0
        }
        return (clipMs * resolutionFactor * fpsFactor).toLong().coerceAtLeast(10_000L)
    }

    /**
     * Returns null only when no media URI is left after parsing. Every other key falls back to a
     * default when it is absent.
     */
    private fun requestFromInput(): ExportRequest? {
        // The media value is a comma-separated URI list. Empty pieces, such as those from "a,,b"
        // or a trailing comma, are dropped before parsing.
        val media = inputData.getString("media")?.split(',')?.filter { it.isNotBlank() }?.map(Uri::parse).orEmpty()
        if (media.isEmpty()) return null
        // JSON that fails to parse as an array yields an empty list of clip edits rather than
        // failing the export.
        val clipEdits = inputData.getString("clipEdits")
            ?.let { json -> runCatching { JSONArray(json) }.getOrNull() }
            ?.let { array ->
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // Missing fields default to zero trims, speed 1.0 and transition "None".
                    ClipEdit(
                        trimStartMs = item.optLong("trimStartMs"),
                        trimEndMs = item.optLong("trimEndMs"),
                        speed = item.optDouble("speed", 1.0).toFloat(),
                        transition = item.optString("transition", "None")
                    )
                }
            }
            .orEmpty()
        return ExportRequest(
            media = media,
            trimStartMs = inputData.getLong("trimStartMs", 0L),
            trimEndMs = inputData.getLong("trimEndMs", 0L),
            watermarkText = inputData.getString("text").orEmpty(),
            reverse = inputData.getBoolean("reverse", false),
            speedRamp = inputData.getString("speedRamp") ?: "Normal",
            keyframeCount = inputData.getInt("keyframeCount", 0),
            blendMode = inputData.getString("blendMode") ?: "Normal",
            chromaEnabled = inputData.getBoolean("chromaEnabled", false),
            chromaColor = inputData.getLong("chromaColor", 0xFF00FF00),
            canvasBackground = inputData.getString("canvasBackground") ?: "Black",
            includeWatermark = inputData.getBoolean("includeWatermark", true),
            videoMimeType = inputData.getString("videoMimeType") ?: MediaFormat.MIMETYPE_VIDEO_AVC,
            outputHeight = inputData.getInt("outputHeight", 1080).takeIf { it > 0 },
            aspect = inputData.getFloat("aspect", 0f).takeIf { it > 0f },
            filterId = inputData.getString("filterId") ?: "original",
            filterIntensity = inputData.getFloat("filterIntensity", 0.8f),
            musicUri = inputData.getString("musicUri")?.takeIf { it.isNotBlank() }?.let(Uri::parse),
            musicAssetPath = inputData.getString("musicAssetPath")?.takeIf { it.isNotBlank() },
            videoVolume = inputData.getFloat("videoVolume", 1f),
            musicVolume = inputData.getFloat("musicVolume", 0.8f),
            voiceOverUri = inputData.getString("voiceOverUri")?.takeIf { it.isNotBlank() }?.let(Uri::parse),
            voiceOverVolume = inputData.getFloat("voiceOverVolume", 1f),
            stabilizationEnabled = inputData.getBoolean("stabilizationEnabled", false),
            clipEdits = clipEdits,
            musicOffsetMs = inputData.getLong("musicOffsetMs", 0L),
            fadeInMs = inputData.getLong("fadeInMs", 0L),
            fadeOutMs = inputData.getLong("fadeOutMs", 0L),
            container = inputData.getString("container").orEmpty(),
            frameRate = inputData.getInt("frameRate", 30),
            textAnimationId = inputData.getString("textAnimationId") ?: "none",
            captionText = inputData.getString("captionText").orEmpty(),
            captionStyleId = inputData.getString("captionStyleId") ?: "clean",
            stickers = inputData.getString("stickers")?.split(',')?.filter { it.isNotBlank() }.orEmpty(),
            overlayImageUri = inputData.getString("overlayImageUri")?.takeIf { it.isNotBlank() },
            graphicScale = inputData.getFloat("graphicScale", 1f),
            graphicRotation = inputData.getFloat("graphicRotation", 0f),
            rotationDegrees = inputData.getInt("rotationDegrees", 0),
            cropMode = inputData.getString("cropMode").orEmpty(),
            captionStartMs = inputData.getLong("captionStartMs", 0L),
            captionEndMs = inputData.getLong("captionEndMs", 3_000L),
        )
    }

    /**
     * Called with 0 and 0 at start and then on every progress update. Reusing NOTIFICATION_ID
     * makes each call replace the same notification rather than add a new one.
     */
    private fun createForegroundInfo(progress: Int, remainingMs: Long): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists leaves it unchanged, so repeating this on each
        // update is allowed.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Video exports", NotificationManager.IMPORTANCE_LOW)
        )
        // The first call passes 0 ms, so no ETA is shown until an estimate has been computed from
        // progress.
        val eta = if (remainingMs > 0L) " • about ${formatEta(remainingMs)} left" else ""
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("K-Video Editor export")
            .setContentText(if (progress >= 100) "Export complete" else "Rendering video — $progress%$eta")
            .setProgress(100, progress.coerceIn(0, 100), false)
            .setOngoing(progress < 100)
            .build()
        // Declares the media-processing foreground service type for the long-running encode.
        return ForegroundInfo(
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        )
    }

    /**
     * Under a minute shows whole seconds with a floor of 1, so 500 gives "1s" and 45,500 gives
     * "45s". Otherwise it shows minutes and leftover seconds, so 125,000 gives "2m 5s".
     */
    private fun formatEta(ms: Long): String = if (ms < 60_000L) "${(ms / 1_000).coerceAtLeast(1L)}s" else "${ms / 60_000}m ${(ms / 1_000) % 60}s"

    companion object {
        const val CHANNEL = ""
        /**
         * Kept fixed so that every foreground update for this worker targets one notification.
         */
        const val NOTIFICATION_ID = 4203
    }
}
