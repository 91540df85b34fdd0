package com.lorriro.fragment;

public class FgLocalVideo {
	/** Set when a recording starts or ends, so the local video list reloads. */
	public static boolean isRecord = false;
}
