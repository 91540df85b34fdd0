package com.lorriro.fragment;

public class FgLocalPhoto {
	/** Set when a new picture is saved, so the local photo list reloads. */
	public static boolean isSnap = false;
}
