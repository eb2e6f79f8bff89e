package handle

import android.graphics.Bitmap
import app.request.FileRequest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One compression run (made by HandleFactory, set up by ImageCompressor.setHandle): scales the
 * image down to fit maxWidth x maxHeight (aspect kept when preserveAspect), writes it to outFile in
 * format and quality, and reports through the listener on the main thread.
 */
class Handle : FileRequest() {

    private var maxWidthPx = 0f
    private var maxHeightPx = 0f

    fun setMaxWidth(maxWidth: Float): Handle {
        maxWidthPx = maxWidth
        return this
    }

    fun setMaxHeight(maxHeight: Float): Handle {
        maxHeightPx = maxHeight
        return this
    }

    /**
     * Compresses on a background thread: onStart, then onSuccess(file) or onError(throwable).
     */
    fun launch() {
        sendStart()
        Thread {
            try {
                sendSuccess(compress())
            } catch (e: Throwable) {
                sendError(e)
            }
        }.start()
    }

    private fun compress(): File {
        val source = imageSource ?: throw IllegalStateException("no image to compress")
        val out = outFile ?: throw IllegalStateException("no output file")
        updateSize()
        if (width <= 0 || height <= 0) throw IOException("unreadable image")
        var scaleX = if (maxWidthPx > 0 && width > maxWidthPx) maxWidthPx / width else 1f
        var scaleY = if (maxHeightPx > 0 && height > maxHeightPx) maxHeightPx / height else 1f
        if (preserveAspect) {
            scaleX = min(scaleX, scaleY)
            scaleY = scaleX
        }
        val targetWidth = max(1, (width * scaleX).roundToInt())
        val targetHeight = max(1, (height * scaleY).roundToInt())
        var sampleSize = 1
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2
        }
        val decoded = source.decode(sampleSize) ?: throw IOException("unreadable image")
        val scaled = if (decoded.width == targetWidth && decoded.height == targetHeight) decoded
        else Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { stream ->
            if (!scaled.compress(format, quality, stream)) throw IOException("compress failed")
        }
        return out
    }
}
