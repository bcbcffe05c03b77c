/*
 * One clip's trim bounds in milliseconds, its speed factor and its transition name.
 */
package net.zalrolix.videoeditor.editor

data class ClipEdit(
    val trimStartMs: Long,
    val trimEndMs: Long,
    val speed: Float,
    val transition: String
)
