/*
 * Decodes Bitmaps from InputStreams with ImageDecoder. It reads the whole stream into a
 * ByteBuffer, builds a source from it, and delegates sizing and option handling to Glide's
 * BitmapImageDecoderResourceDecoder.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;

/**
 * A {@link ResourceDecoder} that decodes {@link Bitmap}s from {@link InputStream}s using Android's
 * {@link android.graphics.ImageDecoder} APIs introduced in API 28.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public final class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
  public final BitmapImageDecoderResourceDecoder decoder = new BitmapImageDecoderResourceDecoder();

  @Override
  public Resource<Bitmap> decode(
      @NonNull InputStream inputStream, int width, int height, @NonNull Options options)
      throws IOException {
    // The entire stream is copied into memory first, so memory use grows with the encoded size of
    // the image.
    ImageDecoder.Source source = ImageDecoder.createSource(ByteBufferUtil.fromStream(inputStream));
    return decoder.decode(source, width, height, options);
  }

  /**
   * Because every stream is accepted here, unreadable input is only reported when decode runs.
   */
  @Override
  public boolean handles(@NonNull InputStream source, @NonNull Options options)
      throws IOException {
    // Always claim support for InputStreams.
    return true;
  }
}
