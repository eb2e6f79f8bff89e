/*
 * Scales bitmaps to fit inside the requested size using Glide's fitCenter, and identifies itself
 * to caches by a fixed byte string and a constant hash.
 */
package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class FitCenterTransform extends BitmapTransformation {

  /**
   * The disk cache key depends only on this fixed string, so every instance contributes identical
   * bytes to the digest.
   */
  public static final byte[] ID_BYTES =
      ("com.bumptech.glide.load.resource.bitmap.FitCenter").getBytes(Key.CHARSET);

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }

  @Override
  public Bitmap transform(
      @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
  }

  /**
   * The transform holds no state, so any two instances are equal, consistent with the constant
   * hash code and ID bytes.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof FitCenterTransform;
  }

  @Override
  public int hashCode() {
    return 1572326941;
  }
}
