/*
 * Checks the state of external storage and reads whole UTF-8 text files from the app's private
 * files folder.
 */
package com.mivorio.dev614087.app999467;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The app's storage: the external storage that holds the cache directory, and the app's own files. */
public class StorageUtils {
	public static boolean isWritable() {
		// Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so
		// gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The text of a file in the app's files folder; FileNotFoundException when it is missing. */
	static String readText(Context context, String fileName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// The bytes are decoded once, after the whole file is read, so a character split across
		// two 8192-byte reads stays whole.
		return bytes.toString("UTF-8");
	}
}
