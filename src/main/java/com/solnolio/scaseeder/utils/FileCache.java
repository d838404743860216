/*
 * Chooses one directory for cached files and creates it if it does not exist: a folder named
 * ECOPEN on external storage when that storage is mounted, and the app cache directory otherwise.
 * Image and voice files share that directory and are named by the hash code of their url, so the
 * same url maps to the same file under either getter.
 */
package com.solnolio.scaseeder.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

	private File voiceCacheDir;
	private File imgCacheDir;

	public FileCache(Context context) {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			imgCacheDir = voiceCacheDir = new File(Environment.getExternalStorageDirectory()
					+ "/ECOPEN");
		}else{
			imgCacheDir = voiceCacheDir = context.getCacheDir();
		}
		if (imgCacheDir != null) {
			if (!imgCacheDir.exists()) {
				imgCacheDir.mkdirs();
			}
		}
		if (voiceCacheDir != null) {
			if (!voiceCacheDir.exists()) {
				voiceCacheDir.mkdirs();
			}
		}
	}

	public File getImageFile(String url) {
		// Two different urls with the same hash code map to the same file.
		String filename = String.valueOf(url.hashCode());
		return new File(imgCacheDir, filename);

	}

	public File getVoiceFile(String url) {
		String filename = String.valueOf(url.hashCode());
		return new File(voiceCacheDir, filename);

	}

	/**
	 * Deletes only the entries directly inside the directory; a subdirectory that still holds
	 * files is not removed.
	 */
	public void clear() {
		File[] files = imgCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public void clearImage(String filenamepath) {
		File f = new File(filenamepath);
		if (f.exists()) {

			f.delete();
		}
	}
}
