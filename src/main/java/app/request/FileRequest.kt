/*
 * Holds output settings for a request that yields a File; updateSize copies the image source's
 * reported size into width and height, leaving them unchanged when the source or size is null.
 */
package app.request

import android.graphics.Bitmap
import app.codec.CodecDefaults
import java.io.File

abstract class FileRequest : ResultHandler<File>() {

    var outFile: File? = null
    var format: Bitmap.CompressFormat = CodecDefaults.standard.format()
    var quality: Int = 75
    var preserveAspect: Boolean = true
    var width: Int = 0
    var height: Int = 0

    fun updateSize() {
        imageSource?.size()?.let {
            width = it.first
            height = it.second
        }
    }
}
