/*
 * Stand-in for the camera vendor's player SDK, which no registry serves: the channel of a
 * camera that one canvas shows. Only the fields VideoCanvas and the player stand-in use.
 */
package com.bean;

public class CanvasChnInfo {
	public int canvasId;
	public int devChn;
	public String devName;
	public int streamType;
	public int protocalType;
	/** The device's address, which login needs. */
	public String address;

	public CanvasChnInfo() {
	}

	public CanvasChnInfo(CanvasChnInfo info) {
		canvasId = info.canvasId;
		devChn = info.devChn;
		devName = info.devName;
		streamType = info.streamType;
		protocalType = info.protocalType;
		address = info.address;
	}
}
