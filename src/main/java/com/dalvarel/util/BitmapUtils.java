/*
 * Reads a picture file's EXIF rotation, turns a decoded bitmap by that many degrees, and writes
 * the bitmap as a JPEG within a kilobyte limit where quality allows. The three methods share no
 * state, and their results chain: the degree from readPictureDegree fits rotateBitmap's angle, and
 * rotateBitmap's bitmap fits compressImage.
 */
package com.dalvarel.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * description 图片的旋转和压缩
 */
public class BitmapUtils {

    /**
     * The picture's EXIF orientation in degrees: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) throws IOException {
        ExifInterface exifInterface = new ExifInterface(path);
        // A missing tag counts as normal, and any other value, flips included, also gives 0.
        switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The bitmap turned clockwise by angle; null (the file was no image) stays null.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        if (bitmap == null || angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 or 270 the width and height swap, so a 200x100 bitmap comes back 100x200; the
        // last argument asks for filtering while sampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a JPEG beside path, lowering the quality in steps of 10 until it is at most
     * size kilobytes or the quality is 10, and returns the new file's path. Null for a null bitmap.
     */
    public static String compressImage(Bitmap bitmap, int size, String path) throws IOException {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // With size 10 the limit is 10240 bytes; quality runs 100, 90, … 10, so there are at most
        // nine retries, and the quality-10 bytes are kept even if still over.
        while (baos.size() > size * 1024 && quality > 10) {
            quality -= 10;
            // Without reset the next pass would append to the old bytes, so the size test could
            // never pass.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        // A file of this name is overwritten; a directory here makes FileOutputStream throw
        // FileNotFoundException.
        String target = path + ".compressed.jpg";
        try (FileOutputStream fos = new FileOutputStream(target)) {
            baos.writeTo(fos);
        }
        return target;
    }
}
