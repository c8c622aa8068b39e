/*
 * Reports the free bytes available to the app on the data partition, choosing the StatFs call by
 * API level.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * A helper class measuring current storage.
 * 
 * 
 */
public class StorageUtil {
	public static long getAvailableStorage() {
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getPath());
		return getAvailableBytes(statFs);
	}

	@SuppressLint("NewApi")
	private static long getAvailableBytes(StatFs statFs) {
		long availableBytes;
		// Before API 18 the count is free blocks times block size. Both are held as long before
		// they are multiplied, so large volumes do not overflow int. Example: 1,000,000 blocks of
		// 4096 bytes give 4,096,000,000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// New version
			availableBytes = statFs.getAvailableBytes();
		} else {
			// Old version
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			availableBytes = availableBlocks * blockSize;
		}
		return availableBytes;
	}
}
