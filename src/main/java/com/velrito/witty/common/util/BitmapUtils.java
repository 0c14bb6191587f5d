/*
 * Decodes image bytes into a Bitmap that is scaled down toward a requested size and turned upright
 * from its EXIF orientation, with helpers to read a file's rotation and to rotate a Bitmap.
 * decodeBitmap reads the orientation first, so the sample size is chosen on the upright
 * dimensions, and then decodes, rotates and mirrors.
 */
package com.velrito.witty.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * A width or height of zero or less means no limit on that side; when both are unlimited, the
	 * image is decoded at full size.
	 */
	public static Bitmap decodeBitmap(byte[] data, int reqWidth, int reqHeight) {
		if (reqWidth <= 0)
			reqWidth = Integer.MAX_VALUE;
		if (reqHeight <= 0)
			reqHeight = Integer.MAX_VALUE;
		InputStream inputStream = null;
		int rotation = 0;
		boolean flip = false;
		try {
			inputStream = new ByteArrayInputStream(data);
			ExifInterface exifInterface = new ExifInterface(inputStream);
			int result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations become a turn plus a horizontal mirror: TRANSPOSE gives 90
			// with flip true, and FLIP_VERTICAL gives 180 with flip true.
			switch (result) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_TRANSPOSE:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					rotation = 270;
					break;
			}
			flip = result == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
					|| result == ExifInterface.ORIENTATION_FLIP_VERTICAL
					|| result == ExifInterface.ORIENTATION_TRANSPOSE
					|| result == ExifInterface.ORIENTATION_TRANSVERSE;
		} catch (IOException e) {
			// If the EXIF data cannot be read, rotation stays 0 and flip stays false, so the image
			// is decoded as stored.
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception ignore) {
				}
		}
		Bitmap bitmap = null;
		if (reqWidth >= Integer.MAX_VALUE && reqHeight >= Integer.MAX_VALUE) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Bounds are swapped for quarter turns so the limits apply to the upright image: a
			// stored 4000x3000 image with rotation 90 is sized as 3000x4000.
			int w = rotation % 180 == 0 ? options.outWidth : options.outHeight;
			int h = rotation % 180 == 0 ? options.outHeight : options.outWidth;
			options.inSampleSize = computeSampleSize(w, h, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		if (rotation != 0 || flip) {
			Matrix matrix = new Matrix();
			// The rotation is set first and the mirror is appended after it, so the mirror acts on
			// the already rotated image.
			matrix.setRotate(rotation);
			if (flip)
				matrix.postScale(-1, 1);
			Bitmap nbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = nbitmap;
		}
		return bitmap;
	}

	/**
	 * Doubles the factor while either divided side is still at or above its target: 4000x3000
	 * against 1000x1000 goes 1, 2, 4, 8, because 4000/4 equals 1000 and keeps the loop going, and
	 * returns 8.
	 */
	private static int computeSampleSize(int outWidth, int outHeight, int targetWidth, int targetHeight) {
		int inSampleSize = 1;
		if (outHeight > targetHeight || outWidth > targetWidth) {
			while (outHeight / inSampleSize >= targetHeight
					|| outWidth / inSampleSize >= targetWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * 读取图片属性：旋转的角度
	 *
	 * @param path 图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int 	orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations are not mapped and return 0, as does a read failure.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 旋转图片
	 *
	 * @param bitmap 原图
	 * @param degree 旋转角度
	 * @return 旋转后的图片
	 */
	public static Bitmap toturn(Bitmap bitmap, int degree) {
		// Returns a new Bitmap and leaves the input unrecycled.
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
	}
}
