/* Stand-in for androidx.media3.exoplayer.mediacodec (not served here): the decoder list that the stand-in engine never uses. */
package androidx.media3.exoplayer.mediacodec

class MediaCodecInfo(val name: String, val softwareOnly: Boolean)

fun interface MediaCodecSelector {
    fun getDecoderInfos(mimeType: String, secure: Boolean, tunneling: Boolean): List<MediaCodecInfo>

    companion object {
        val DEFAULT = MediaCodecSelector { _, _, _ -> emptyList() }
    }
}
