/*
 * Every export setting in one value, read by VideoExporter.render; media gives the clip order, and
 * clipEdits is matched to it by index.
 */
package net.zalrolix.videoeditor.export

import android.net.Uri

import net.zalrolix.videoeditor.editor.ClipEdit

/**
 * trimStartMs and trimEndMs apply to clips without a ClipEdit, and a trimEndMs of zero or less
 * means each track runs to its end; container "webm" picks WebM and any other value MP4, and
 * rotationDegrees becomes the muxer's orientation hint.
 */
data class ExportRequest(
    val media: List<Uri>,
    val trimStartMs: Long,
    val trimEndMs: Long,
    val watermarkText: String,
    val reverse: Boolean,
    val speedRamp: String,
    val keyframeCount: Int,
    val blendMode: String,
    val chromaEnabled: Boolean,
    val chromaColor: Long,
    val canvasBackground: String,
    val includeWatermark: Boolean,
    val videoMimeType: String,
    val outputHeight: Int?,
    val aspect: Float?,
    val filterId: String,
    val filterIntensity: Float,
    val musicUri: Uri?,
    val musicAssetPath: String?,
    val videoVolume: Float,
    val musicVolume: Float,
    val voiceOverUri: Uri?,
    val voiceOverVolume: Float,
    val stabilizationEnabled: Boolean,
    val clipEdits: List<ClipEdit>,
    val musicOffsetMs: Long,
    val fadeInMs: Long,
    val fadeOutMs: Long,
    val container: String,
    val frameRate: Int,
    val textAnimationId: String,
    val captionText: String,
    val captionStyleId: String,
    val stickers: List<String>,
    val overlayImageUri: String?,
    val graphicScale: Float,
    val graphicRotation: Float,
    val rotationDegrees: Int,
    val cropMode: String,
    val captionStartMs: Long,
    val captionEndMs: Long
)
