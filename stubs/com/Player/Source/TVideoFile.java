/*
 * Stand-in for the camera vendor's player SDK, which no registry serves: a recording stored on
 * the camera, with its channel and its start and end date and time.
 */
package com.Player.Source;

public class TVideoFile {
	public int Channel;
	public int syear, smonth, sday, shour, sminute, ssecond;
	public int eyear, emonth, eday, ehour, eminute, esecond;
}
