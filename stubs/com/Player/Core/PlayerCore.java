/*
 * Stand-in for the camera vendor's player SDK, which no registry serves, and for the camera it
 * reaches: no device is contacted. It keeps the device's state in memory, shows a plain frame in
 * the view, writes snapshots and recordings of that frame, and logs each command that the device
 * would take (tag PlayerCore).
 *
 * States: 1 playing, 2 stopped, 3 login failed, 4 connecting, 6 paused.
 */
package com.Player.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.Player.Source.TVideoFile;
import com.bean.CanvasChnInfo;
import com.utils.UtilityCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayerCore {
	private static final String TAG = "PlayerCore";

	public String mAddress;
	public volatile boolean IsPausing = false;

	private volatile int state = 4;
	private volatile CanvasChnInfo info;
	private volatile Bitmap frame;
	private String albumPath, videoPath;
	private FileOutputStream recording;
	private boolean audioOpen, talking;

	private int startSecond; // playback: time of day at which play time counting began
	private long playedMillis, runningSince;

	public PlayerCore(Context context, int protocalType) {
		Log.d(TAG, "protocol " + protocalType);
	}

	public void SetAlbumPath(String path) {
		albumPath = path;
	}

	public void SetVideoPath(String path) {
		videoPath = path;
	}

	/** Logs in to the device at the info's address. */
	public void initParam(CanvasChnInfo info, int version) {
		this.info = info;
		mAddress = info.address;
		if (!isConnected()) {
			state = 3;
		}
		Log.i(TAG, "login " + mAddress + " version " + version + ": " + isConnected());
	}

	public boolean isConnected() {
		return !TextUtils.isEmpty(mAddress);
	}

	public int GetPlayerState() {
		return state;
	}

	public void Play(int chn, ImageView view) {
		Log.i(TAG, "Play channel " + chn);
		show(view);
	}

	public void Play(TVideoFile file, ImageView view) {
		Log.i(TAG, "Play file of channel " + file.Channel);
		startSecond = file.shour * 3600 + file.sminute * 60 + file.ssecond;
		playedMillis = 0;
		show(view);
	}

	/** The main stream (type 0) gives a larger frame than the sub stream. */
	private void show(ImageView view) {
		CanvasChnInfo current = info;
		boolean main = current != null && current.streamType == 0;
		Bitmap bitmap = Bitmap.createBitmap(main ? 640 : 320, main ? 360 : 180,
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 90, 140));
		frame = bitmap;
		view.setImageBitmap(bitmap);
		start();
	}

	private synchronized void start() {
		IsPausing = false;
		runningSince = SystemClock.uptimeMillis();
		state = 1;
	}

	private synchronized void halt(int newState) {
		if (state == 1) {
			playedMillis += SystemClock.uptimeMillis() - runningSince;
		}
		state = newState;
	}

	public void Pause() {
		halt(6);
		IsPausing = true;
	}

	public void Resume() {
		start();
	}

	public void Stop() {
		halt(2);
	}

	public void StopandRelease() {
		Stop();
		frame = null;
	}

	/** Playback: the file's start time of day in seconds plus the seconds played. */
	public synchronized int GetCurrentPlayTime() {
		long played = playedMillis + (state == 1 ? SystemClock.uptimeMillis() - runningSince : 0);
		return startSecond + (int) (played / 1000);
	}

	public synchronized void SeekVideoFile(UtilityCommon.Owsp_DATE date, UtilityCommon.Owsp_TIME time,
			int offset) {
		startSecond = time.hour * 3600 + time.minute * 60 + time.second + offset;
		playedMillis = 0;
		runningSince = SystemClock.uptimeMillis();
	}

	/** Writes the current frame as a new JPEG into the album folder. */
	public boolean SetSnapPicture(boolean snap) {
		Bitmap current = frame;
		if (!snap || current == null) {
			return false;
		}
		File file = new File(albumPath, timeStamp() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			return current.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "snapshot " + file + ": " + e);
			return false;
		}
	}

	/** Starts a recording of the frame into the video folder, or closes it. */
	public synchronized boolean SetSnapVideo(boolean start, String prefix) {
		try {
			if (start && recording == null) {
				File file = new File(videoPath, prefix + timeStamp() + ".mjpeg");
				recording = new FileOutputStream(file);
				if (frame != null) {
					frame.compress(Bitmap.CompressFormat.JPEG, 90, recording);
				}
				Log.i(TAG, "recording " + file);
			} else if (!start && recording != null) {
				recording.close();
				recording = null;
				Log.i(TAG, "recording closed");
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "recording: " + e);
			recording = null;
			return false;
		}
	}

	public synchronized boolean isRecodingVideo() {
		return recording != null;
	}

	private static String timeStamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	public void OpenAudio() {
		audioOpen = true;
		Log.i(TAG, "OpenAudio");
	}

	public void CloseAudio() {
		audioOpen = false;
		Log.i(TAG, "CloseAudio");
	}

	public void StartPPTAudio() {
		talking = true;
		Log.i(TAG, "StartPPTAudio");
	}

	public void StopPPTAudio() {
		talking = false;
		Log.i(TAG, "StopPPTAudio");
	}

	public void SetPtzEx(int cmd, int data, int chn) {
		Log.i(TAG, "SetPtzEx " + cmd + " " + data + " channel " + chn);
	}

	public void SetPtzEx(int cmd, int data) {
		Log.i(TAG, "SetPtzEx " + cmd + " " + data);
	}

	public void SetPlayModel(int model) {
		Log.i(TAG, "SetPlayModel " + model);
	}
}
