package com.lorriro.bean;

public class OptionInfo {
	/** Pictures taken for one capture. */
	public static int CaptureMode = 1;
}
