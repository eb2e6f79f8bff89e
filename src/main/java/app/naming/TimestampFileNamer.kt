package app.naming

import android.graphics.Bitmap
import java.util.Random

/**
 * Default naming policy: the current time in milliseconds plus `Random().nextInt()`, with an
 * extension matching the target format.
 */
object TimestampFileNamer : FileNamer {

    override fun fileName(format: Bitmap.CompressFormat): String = StringBuilder()
            .append((System.currentTimeMillis() + Random().nextInt()).toString())
            .append(when (format) {
                Bitmap.CompressFormat.PNG -> ".png"
                Bitmap.CompressFormat.JPEG -> ".jpeg"
                Bitmap.CompressFormat.WEBP -> ".webp"
                else -> throw NoWhenBranchMatchedException()
            })
            .toString()
}
