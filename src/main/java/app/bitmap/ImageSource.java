/*
 * Three interchangeable ways to read one encoded image more than once: from a ByteBuffer, a
 * ParcelFileDescriptor or an InputStream. Each implementation rewinds its source before every
 * header query or decode, so callers can ask for orientation and type and then decode without
 * reopening anything. Header questions go through ImageHeaderParserUtils with the given parser
 * list, and decoding goes to BitmapFactory with caller-supplied options. stopGrowing has an effect
 * only for the stream source.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.util.Preconditions;

public interface ImageSource {
  int getOrientation() throws IOException;

  @Nullable
  Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException;

  /**
   * Called once header reads are done; only the stream source acts on it, fixing how much of the
   * stream its rewinder keeps buffered.
   */
  void stopGrowing();

  ImageHeaderParser.ImageType getImageType() throws IOException;

  final class ByteBufferImageSource implements ImageSource {
    public final ByteBuffer buffer;
    public final List<ImageHeaderParser> parsers;
    public final ArrayPool byteArrayPool;

    public ByteBufferImageSource(
        ByteBuffer byteBuffer, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
      this.buffer = byteBuffer;
      this.parsers = parsers;
      this.byteArrayPool = byteArrayPool;
    }

    @Override
    public int getOrientation() throws IOException {
      // Rewinding first resets the position, so an earlier read of the same buffer does not leave
      // the parsers starting mid-data.
      return ImageHeaderParserUtils.getOrientation(parsers, ByteBufferUtil.rewind(buffer), byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) {
      // BitmapFactory returns null when the bytes cannot be decoded, hence the Nullable result.
      return BitmapFactory.decodeStream(openStream(), /* outPadding= */ null, options);
    }

    @Override
    public void stopGrowing() {
      // Do nothing.
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParserUtils.getType(
          parsers, ByteBufferUtil.rewind(buffer));
    }

    /**
     * Rewinds the shared buffer, then wraps it as a stream that starts at the buffer's beginning.
     */
    public final InputStream openStream() {
      return ByteBufferUtil.toStream(ByteBufferUtil.rewind(buffer));
    }
  }

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  final class FileDescriptorImageSource implements ImageSource {

    public final ParcelFileDescriptorRewinder rewinder;
    public final ArrayPool byteArrayPool;
    public final List<ImageHeaderParser> parsers;

    public FileDescriptorImageSource(
        ParcelFileDescriptor fileDescriptor, List<ImageHeaderParser> parsers,
        ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      // The rewinder returns the descriptor to its start on each rewindAndGet, letting header
      // parsing and decoding read the same file in turn.
      rewinder = new ParcelFileDescriptorRewinder(fileDescriptor);
    }

    @Override
    public int getOrientation() throws IOException {
      return ImageHeaderParserUtils.getOrientation(
          parsers, rewinder, byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
      return BitmapFactory.decodeFileDescriptor(
          rewinder.rewindAndGet().getFileDescriptor(), /* outPadding= */ null, options);
    }

    @Override
    public void stopGrowing() {
      // Do nothing.
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      // Unlike the ByteBuffer source, this passes the rewinder itself to the utility rather than
      // an already rewound stream.
      return ImageHeaderParserUtils.getType(
          parsers, rewinder, byteArrayPool);
    }
  }

  final class StreamImageSource implements ImageSource {
    public final ArrayPool byteArrayPool;
    public final List<ImageHeaderParser> parsers;
    public final InputStreamRewinder bufferedStream;

    public StreamImageSource(
        InputStream is, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      // The rewinder buffers bytes read from the stream using the shared ArrayPool, so what the
      // parsers consume can be replayed for the decode.
      bufferedStream = new InputStreamRewinder(is, byteArrayPool);
    }

    @Override
    public int getOrientation() throws IOException {
      return ImageHeaderParserUtils.getOrientation(
          parsers, bufferedStream.rewindAndGet(), byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
      return BitmapFactory.decodeStream(
          bufferedStream.rewindAndGet(), /* outPadding= */ null, options);
    }

    @Override
    public void stopGrowing() {
      // After this the buffered stream stops enlarging its mark limit, so later rewinds must stay
      // within what it already holds; call it only after all header reads.
      bufferedStream.fixMarkLimits();
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParserUtils.getType(parsers,
          bufferedStream.rewindAndGet(), byteArrayPool);
    }
  }
}
