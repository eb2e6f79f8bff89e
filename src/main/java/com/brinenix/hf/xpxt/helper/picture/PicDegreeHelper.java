/*
 * Produces an upright copy of a photo whose pixels do not match its EXIF orientation. Both
 * correctImageDegree overloads map an orientation code to a Matrix and decode the full image with
 * getCompressPhoto. They redraw it through the matrix with Bitmap.createBitmap, write the result
 * as PNG with savePhotoToSD and return the new file. If no transform applies, decoding yields null
 * or saving fails, the original file is returned unchanged.
 */
package com.brinenix.hf.xpxt.helper.picture;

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

public class PicDegreeHelper {

    /**
     * @param filePath
     * @throws java.io.IOException
     * 有些手机拍摄出的照片如果是错误角度的,
     * 那么获取到的bitmap对象或者生成本地文件对象就是被旋转了的，
     * 矫正图片,若是图片旋转则保存新的文件,返回新的文件,如果不需要进行旋转,则返回原始文件
     */
    public static File correctImageDegree(Context context, File filePath) throws IOException {
        // A missing orientation tag counts as normal. Returns a corrected copy, or the original
        // file when no change is needed or decoding or saving fails. IOException comes from reading the EXIF
        // data.
        String fatherPath = filePath.getAbsolutePath();//文件的绝对路径
        ExifInterface exifInterface = new ExifInterface(fatherPath);//Exif接口
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);//TAG_ORIENTATION：原始的角度
        Matrix matrix = null;
        // Codes outside the listed cases, ORIENTATION_UNDEFINED included, leave matrix null, and
        // the original file is returned.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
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
                // Rotating by -90 gives the same result as the 270 degrees this tag asks for.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix = new Matrix();
                matrix.setScale(-1, 1);//水平翻转
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix = new Matrix();
                matrix.setScale(1, -1);//垂直翻转
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix = new Matrix();
                matrix.setRotate(90);
                // postScale is applied after the rotation, so the image is first turned 90 degrees
                // and then mirrored left to right; TRANSVERSE does the same with -90.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix = new Matrix();
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
        }
        // Example: a 4000x3000 ROTATE_90 photo decodes at full size, and createBitmap with the 90
        // degree matrix returns a 3000x4000 bitmap.
        if (matrix != null) {
            Log.e("PicDegreeHelper", "原图带角度");
            Bitmap bmp = getCompressPhoto(fatherPath);
            if (bmp == null) return filePath;
            Log.e("PicDegreeHelper", "原图带角度1");
            //需要旋转
            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            Log.e("PicDegreeHelper", "原图带角度2");
            // savePhotoToSD recycles newBmp after writing it, so newBmp must not be used after
            // this call.
            String newFilePath = savePhotoToSD(context, newBmp, filePath.getName());
            Log.e("PicDegreeHelper", "原图带角度3");
            // A null or empty path means savePhotoToSD failed; control then falls through to the
            // final return of the original file.
            if (!TextUtils.isEmpty(newFilePath)) {
                File newFile = new File(newFilePath);//新的文件
                return newFile;
            }
        } else {
            Log.e("PicDegreeHelper", "原图不带角度");
            return filePath;
        }
        return filePath;
    }

    /**
     * @param filePath
     * @throws IOException
     * 有些手机拍摄出的照片如果是错误角度的,
     * 那么获取到的bitmap对象或者生成本地文件对象就是被旋转了的，
     * 矫正图片,若是图片旋转则保存新的文件,返回新的文件,如果不需要进行旋转,则返回原始文件
     */
    public static File correctImageDegree(Context context, File filePath, int degree) throws IOException {
        Matrix matrix;
        // degree is compared with EXIF orientation codes, not angles: passing
        // ORIENTATION_ROTATE_90 rotates by 90, while passing the number 90 reaches default and
        // leaves the file unchanged.
        switch (degree) {
            case ExifInterface.ORIENTATION_NORMAL:
                matrix = null;
                break;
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
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix = new Matrix();
                matrix.setScale(-1, 1);//水平翻转
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix = new Matrix();
                matrix.setScale(1, -1);//垂直翻转
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix = new Matrix();
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix = new Matrix();
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                matrix = null;
            break;
        }
        // From here the flow is the same as in the overload that reads EXIF data.
        if (matrix != null) {
            Log.e("PicDegreeHelper", "原图带角度");
            Bitmap bmp = getCompressPhoto(filePath.getAbsolutePath());
            if (bmp == null) return filePath;
            Log.e("PicDegreeHelper", "原图带角度1");
            //需要旋转
            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            Log.e("PicDegreeHelper", "原图带角度2");
            String newFilePath = savePhotoToSD(context, newBmp, filePath.getName());
            Log.e("PicDegreeHelper", "原图带角度3");
            if (!TextUtils.isEmpty(newFilePath)) {
                File newFile = new File(newFilePath);//新的文件
                return newFile;
            }
        } else {
            Log.e("PicDegreeHelper", "原图不带角度");
            return filePath;
        }
        return filePath;
    }

    /**
     * @param path
     * @return bitmap
     * 解码得到图片资源对象
     */
    public static Bitmap getCompressPhoto(String path) {
        //创建解码的参数配置对象
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //解码完整图片，而不只是尺寸
        opts.inJustDecodeBounds = false;
        //不缩放
        opts.inSampleSize = 1;
        // Decodes at full resolution with no sampling, so in the default ARGB_8888 config a
        // 4000x3000 photo takes 48,000,000 bytes; BitmapFactory returns null when the file cannot
        // be decoded.
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * 保存图片至sd卡   返回保存成功文件路径
     * @param bitmap
     */
    public static String savePhotoToSD(Context context, Bitmap bitmap, String fileName) {
        FileOutputStream outStream;
        String path = null;
        try {
            // Writes to a degreePics folder under the first app-specific media directory and keeps
            // the source file name, so a later correction of a file with the same name overwrites
            // the earlier copy.
            File file = context.getExternalMediaDirs()[0];
            File saveFile = new File(file.getAbsolutePath() + "/degreePics");
            if (!saveFile.exists()) saveFile.mkdirs();
            path = saveFile.getAbsolutePath() + "/" + fileName;
            outStream = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            // 关闭输出流
            outStream.close();
            // 释放bitmap
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an empty media directory array or a write error, yields null,
            // and callers then keep the original file.
            path = null;
        }
        return path;
    }
}
