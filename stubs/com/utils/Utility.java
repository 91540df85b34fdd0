/*
 * Stand-in for the camera vendor's player SDK, which no registry serves: its storage check.
 */
package com.utils;

import android.os.Environment;

public class Utility {

	public static boolean isSDCardAvaible() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
