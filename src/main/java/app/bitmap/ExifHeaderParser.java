/*
 * Reads only the EXIF orientation tag through ExifInterface and never identifies the image type,
 * so both getType overloads report UNKNOWN and type detection is left to other parsers. The
 * ByteBuffer overload wraps the buffer as a stream and delegates to the stream overload.
 */
package app.bitmap;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

/** Parses EXIF data from an {@link InputStream}. */
@RequiresApi(Build.VERSION_CODES.O_MR1)
public final class ExifHeaderParser implements ImageHeaderParser {
  @NonNull
  @Override
  public ImageType getType(@NonNull ByteBuffer byteBuffer) {
    return ImageType.UNKNOWN;
  }

  @Override
  public int getOrientation(@NonNull ByteBuffer byteBuffer, @NonNull ArrayPool byteArrayPool)
      throws IOException {
    return getOrientation(ByteBufferUtil.toStream(byteBuffer), byteArrayPool);
  }

  @NonNull
  @Override
  public ImageType getType(@NonNull InputStream is) {
    return ImageType.UNKNOWN;
  }

  @Override
  public int getOrientation(@NonNull InputStream is, @NonNull ArrayPool byteArrayPool)
      throws IOException {
    ExifInterface exifInterface = new ExifInterface(is);
    int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL);
    // A missing tag yields ORIENTATION_NORMAL through the default argument. Only an explicit
    // undefined value maps to Glide's UNKNOWN_ORIENTATION, and any other value passes through
    // unchanged.
    return exifOrientation == ExifInterface.ORIENTATION_UNDEFINED ? UNKNOWN_ORIENTATION
        : exifOrientation;
  }
}
