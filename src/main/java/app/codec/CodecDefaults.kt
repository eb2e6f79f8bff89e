package app.codec

import android.graphics.Bitmap

/**
 * The output format a compression request starts with: JPEG.
 */
object CodecDefaults {

    val standard: Codec = Codec(Bitmap.CompressFormat.JPEG)

    class Codec(private val compressFormat: Bitmap.CompressFormat) {

        fun format(): Bitmap.CompressFormat = compressFormat
    }
}
