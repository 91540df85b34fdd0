/*
 * Stand-in for the camera vendor's player SDK, which no registry serves: the date and the time
 * of day that a playback seek takes.
 */
package com.utils;

public class UtilityCommon {

	public static class Owsp_DATE {
		public int year, month, day;
	}

	public static class Owsp_TIME {
		public int hour, minute, second;
	}
}
