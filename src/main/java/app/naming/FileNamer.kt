package app.naming

import android.graphics.Bitmap

/**
 * Names the file a compressed image is written to, from its format.
 */
fun interface FileNamer {

    fun fileName(format: Bitmap.CompressFormat): String
}
