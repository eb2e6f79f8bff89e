/*
 * Corrects image orientation by applying the rotation or mirror that an EXIF orientation code
 * calls for, then saving the result as a new PNG. rotateImage reads the code from the file's EXIF
 * data, while rotateImageByOrientation takes it from the caller. Both map the code to a Matrix,
 * decode the file at full size with decodeBitmap, transform it and pass it to saveBitmap. When the
 * code needs no transform, decoding yields null or saving fails, the caller gets the original File
 * back.
 */
package app.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 该类主要用来修改图片的角度
 */

public class ImageRotator {
    /**
     * 矫正图片方向
     *
     * @param file 文件
     */
    public static File rotateImage(Context context, File file) throws IOException {

        // Reads the EXIF orientation. If it calls for a transform, writes a corrected copy and
        // returns it; otherwise, or when decoding or saving fails, returns the original file.
        int degree;
        Matrix matrix = null;
        String path = file.getAbsolutePath();

        ExifInterface exifInterface = new ExifInterface(path);
        // A file without an orientation tag defaults to ORIENTATION_NORMAL and skips the
        // transform, and any code not listed in the switch also leaves matrix null.
        int oritation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (oritation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                matrix = new Matrix();
                matrix.setRotate(degree);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                matrix = new Matrix();
                matrix.setRotate(degree);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A 270-degree rotation is written as -90, which gives the same result.
                degree = -90;
                matrix = new Matrix();
                matrix.setRotate(degree);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  //水平方向翻转
                matrix = new Matrix();
                matrix.setScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL: //垂直方向翻转
                matrix = new Matrix();
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE: //transpose
                matrix = new Matrix();
                matrix.setRotate(90);
                // The scale is post-applied, so the image is rotated first and mirrored second;
                // reversing the order would give a different result.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: //transverse
                matrix = new Matrix();
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                matrix = null;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
                matrix = null;
                break;
        }

        if (matrix != null) {
            Log.e("PicDegreeHelper", "原图带角度");

            Bitmap bitmap = decodeBitmap(path);
            if (bitmap == null) return file;
            // createBitmap with filtering maps the whole image through the matrix, so with
            // ROTATE_90 a 4000x3000 source becomes 3000x4000, while flips keep the size.
            Log.e("PicDegreeHelper", "原图带角度1");

            //要保存的bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            Log.e("PicDegreeHelper", "原图带角度2");

            // The copy keeps the original file name, so IMG_1.jpg is written to
            // degreePics/IMG_1.jpg under the media directory, and a later file with the same name
            // overwrites it.
            path = saveBitmap(context, bitmap, file.getName());
            Log.e("PicDegreeHelper", "原图带角度3");

            // saveBitmap returns null on failure, which falls through to returning the original
            // file.
            if (!TextUtils.isEmpty(path)) {
                return new File(path);
            }
        } else {
            Log.e("PicDegreeHelper", "原图不带角度");
        }
        return file;
    }

    /**
     * 矫正图片方向
     */
    public static File rotateImageByOrientation(Context context, File file, int oritation) throws IOException {

        // Uses the same orientation-to-matrix mapping as rotateImage, but the code comes from the
        // caller, so no EXIF data is read.
        Matrix matrix = null;
        String path = file.getAbsolutePath();
        switch (oritation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix = new Matrix();
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix = new Matrix();
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix = new Matrix();
                matrix.setRotate(-90);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  //水平方向翻转
                matrix = new Matrix();
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: //垂直方向翻转
                matrix = new Matrix();
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE: //transpose
                matrix = new Matrix();
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: //transverse
                matrix = new Matrix();
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                matrix = null;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
                matrix = null;
                break;
        }

        if (matrix != null) {
            Log.e("PicDegreeHelper", "原图带角度");

            Bitmap bitmap = decodeBitmap(path);
            if (bitmap == null) return file;
            Log.e("PicDegreeHelper", "原图带角度1");

            //要保存的bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            Log.e("PicDegreeHelper", "原图带角度2");

            path = saveBitmap(context, bitmap, file.getName());
            Log.e("PicDegreeHelper", "原图带角度3");

            if (!TextUtils.isEmpty(path)) {
                return new File(path);
            }
        } else {
            Log.e("PicDegreeHelper", "原图不带角度");
        }
        return file;
    }

    public static Bitmap decodeBitmap(String path) {
        // Turning off inJustDecodeBounds and setting inSampleSize to 1 decodes every pixel at full
        // size; decodeFile returns null when the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;

    }

    public static String saveBitmap(Context context, Bitmap b, String name) {

        String imgSaveDir;
        try {
            // Uses the first external media directory; if the array is empty or any later step
            // throws, the trace is printed and null is returned.
            imgSaveDir = context.getExternalMediaDirs()[0].getAbsolutePath() + "/degreePics";

            File saveDirFile = new File(imgSaveDir);
            if (!saveDirFile.exists()) {
                saveDirFile.mkdirs();
            }

            String path = saveDirFile.getAbsolutePath() + "/" + name;
            FileOutputStream fos = new FileOutputStream(path);
            // PNG is lossless, so the quality value has no effect; after writing, the bitmap is
            // recycled and the caller must not use it again.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            b.recycle();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
