/*
 * Gathers the settings for one image compression and passes them to a Handle. with() makes the
 * builder, and the setters store a listener, a file namer and an optional quality. setHandle then
 * reads these values once. It fills the handle with a file-backed image source, the quality, an
 * output file in the cache directory and the listener, and returns the handle. For that reason
 * every setter has to run before setHandle.
 */
package app.request

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.naming.FileNamer
import app.naming.TimestampFileNamer
import app.source.ProgressDialogUtil
import handle.Handle
import java.io.File

/**
 * Compresses an image file into the app's cache folder:
 * `ImageCompressor.with(ctx, file).setCompressListener(l).setRenameListener(namer).setQuality(q)
 * .setHandle(HandleFactory.instance.createHandle()).setMaxWidth(w).setMaxHeight(h).launch()`.
 */
class ImageCompressor private constructor(private val context: Context, private val file: File) {

    private var listener: ResultHandler.Listener<File>? = null
    private var fileNamer: FileNamer = TimestampFileNamer
    /**
     * Stays null until setQuality is called; until then the handle's own quality is left as it is.
     */
    private var quality: Int? = null

    fun setCompressListener(listener: ResultHandler.Listener<File>): ImageCompressor {
        this.listener = listener
        return this
    }

    fun setRenameListener(fileNamer: FileNamer): ImageCompressor {
        this.fileNamer = fileNamer
        return this
    }

    /**
     * Output quality, 0-100.
     */
    fun setQuality(quality: Int): ImageCompressor {
        this.quality = quality
        return this
    }

    /**
     * Hands the image, output file, quality and listener to the handle, which runs the compression.
     */
    fun setHandle(handle: Handle): Handle {
        handle.imageSource = FileSource(file)
        quality?.let { handle.quality = it }
        // The name is derived from the handle's current format, so any format must already be set
        // on the handle when this runs.
        handle.outFile = File(context.cacheDir, fileNamer.fileName(handle.format))
        listener?.let { handle.setListener(it) }
        return handle
    }

    /**
     * Gives the Handle the file's dimensions and its pixels at a chosen sample size.
     */
    private class FileSource(file: File) : ProgressDialogUtil<File>(file) {

        override fun size(): Pair<Int, Int>? {
            val options = BitmapFactory.Options()
            // Only the bounds are decoded: width and height are filled in and no pixels are
            // allocated. A width or height of 0 or less means the file could not be read, which
            // gives null.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(source.absolutePath, options)
            return if (options.outWidth > 0 && options.outHeight > 0) Pair(options.outWidth, options.outHeight) else null
        }

        override fun decode(sampleSize: Int): Bitmap? {
            val options = BitmapFactory.Options()
            // A sample size of 2 decodes a 4000x3000 file as 2000x1500.
            options.inSampleSize = sampleSize
            return BitmapFactory.decodeFile(source.absolutePath, options)
        }
    }

    companion object {

        @JvmStatic
        fun with(context: Context, file: File): ImageCompressor = ImageCompressor(context, file)
    }
}
