package pl.soldanix.aplikacja.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo files: checks, scaled decoding, saving and new file names in SettingsApp.IMAGE_DIRECTORY.
 */
public class ImageTool {

	public static boolean fileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * Decodes the file scaled down by a power of two, to no less than about width x height.
	 */
	public static Bitmap decodeResaizedFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap over path as JPEG; a null bitmap leaves the file as it is.
	 */
	public static void saveNewPhoto(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			LogTT.e("ImageTool", e);
		}
	}

	public static boolean isDirAvalieble() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Misc.createDirIfNotExist(SettingsApp.IMAGE_DIRECTORY);
	}

	public static Uri getOutputMediaFileUri() {
		return Uri.fromFile(new File(SettingsApp.IMAGE_DIRECTORY, "IMG_" + System.currentTimeMillis() + "_"
				+ System.nanoTime() + ".jpg"));
	}
}
