package com.lorriro.utils;

import java.io.File;

public class LocalFile {

	/**
	 * Makes the folder and its parents if missing; true when the folder exists afterwards.
	 */
	public static boolean CreateDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
