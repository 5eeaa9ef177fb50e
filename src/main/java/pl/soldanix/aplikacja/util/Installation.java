/*
 * Returns a random UUID string that is written to the file INSTALLATION in the app's files
 * directory on the first call and read back on every call, so the value stays the same across
 * restarts while that file is kept. The method is synchronized, so two threads can't both create
 * the file, and I/O errors are rethrown unchecked.
 */
package pl.soldanix.aplikacja.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per installation and kept in a file in the app's files dir.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			// The whole file is read by its length and decoded with the platform default charset.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
