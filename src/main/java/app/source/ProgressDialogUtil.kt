package app.source

import android.graphics.Bitmap

/**
 * The image a compression request reads (despite the name, no dialog): its size and its pixels.
 */
abstract class ProgressDialogUtil<T>(val source: T) {

    /**
     * Width and height of the image, null when they can't be read.
     */
    abstract fun size(): Pair<Int, Int>?

    /**
     * The image decoded at 1/sampleSize of its size (sampleSize a power of 2), null on failure.
     */
    abstract fun decode(sampleSize: Int): Bitmap?
}
