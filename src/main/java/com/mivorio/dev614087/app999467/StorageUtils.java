package com.mivorio.dev614087.app999467;

import android.os.Environment;

/** The external storage that holds the cache directory. */
public class StorageUtils {
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
