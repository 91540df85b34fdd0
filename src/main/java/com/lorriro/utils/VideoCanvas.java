/*
 * Wraps one PlayerCore session in a self-built video tile: a background RelativeLayout holding the
 * video ImageView, a bottom status bar with state text and record/talk icons, and a centred
 * add/refresh button. initPlayer logs in on a worker thread and posts MSG_PLAY, MSG_PLAYBACK or
 * MSG_STOP to playHandler. updatePlayStatus starts a thread that polls the player state every 500
 * ms and posts handlerMessage to the UI thread through tvState; that call drives the text, icons,
 * playback seek bar and the three Handler.Callback listeners. The stop paths clear isStatusRun to
 * end polling and reset the overlay to Ready after one second. The fields player, m_isTalking and
 * isStatusRun are read and written from both worker and UI threads.
 */
package com.lorriro.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;
import com.bean.CanvasChnInfo;
import com.dTechx.R;
import com.utils.Utility;
import com.utils.UtilityCommon;
import com.lorriro.adapter.Imagedeal;
import com.lorriro.bean.OptionInfo;
import com.lorriro.fragment.FgLocalPhoto;
import com.lorriro.fragment.FgLocalVideo;
import com.lorriro.helper.LogOut;
import com.lorriro.helper.Show;
import com.lorriro.helper.ShowProgress;

/**
 * The player field holds the current session, or null when there is none. Play, setPlayModel,
 * isPrepared, resume, release, setSnap and PlayVideo() call into it without a null check, so they
 * require a successful initPlayer first.
 */
@SuppressLint("HandlerLeak")
public class VideoCanvas {
	public final String Tag = getClass().getSimpleName();
	public int mCanvasMode;
	public ImageView imgView;
	public int mCanvasStatus;
	public PlayerCore player;
	public CanvasChnInfo mCanvasChnInfo;
	public Bitmap bmpRecord; // 录像图标 1
	public Bitmap bmpRecord_h; // 录像图标 2
	public Bitmap bmpTalk; // 对讲图标 1
	public Bitmap bmpTalk_h; // 对讲图标 2
	public Imagedeal deal;
	/**
	 * Passed to PlayerCore.initParam on every login.
	 */
	private final int PLAYCORE_VERSION = 1;
	/**
	 * Stays -1 until Play(int) or PlayVideo(TVideoFile) stores a channel; only getChannel reads
	 * it.
	 */
	private int channel = -1;
	/**
	 * The user's audio choice. It is reapplied 500 ms after each live Play and restored by
	 * stopTalk, so talk-mode audio does not stick.
	 */
	private boolean isAudioOpen = false;
	/**
	 * Reset by initPlayer and incremented by reconnect; it is only logged.
	 */
	private int mReconnectCount = 0;
	/**
	 * Slot index from the constructor. It is used as the callback Message.what, in the "playing"
	 * label as index + 1, and matched against the seek bar tag.
	 */
	public int currentIndex = 0;
	public int selectIndex = 0;
	/**
	 * Chooses the playback path in reconnect and seek bar updates; when true at construction, no
	 * talk icon is built.
	 */
	boolean isRemotePlay = false;
	/**
	 * Player time of the first advancing playback frame; 0 means the start is not locked yet and
	 * the seek bar stays disabled.
	 */
	public long startTimeSec = 0;
	private TextView tvPlayTime;
	/**
	 * Dialogs for snapshot and talk start, each created lazily on first use and reused afterwards.
	 */
	ShowProgress showProgress = null;
	ShowProgress showProgressTalk = null;
	private Context context;
	private RelativeLayout rlBackground, stateLayout;
	private ImageView addState; // 添加/刷新按钮，播放时隐藏
	private TextView tvState; // 播放状态 Text
	private ImageView talkState; // 对讲状态图标
	private ImageView recordState; // 录像状态图标
	/**
	 * Defaults to 1 and changes only through setMediaStreamType while playing.
	 */
	private int mMediaStreamType = 1;
	private TVideoFile mVideoFile;
	/**
	 * One-shot progress override: refreshPlayBackSeekBar shows it once and zeroes it, and Stop
	 * clears it.
	 */
	public int seekToTime;
	public boolean isRecord = true;
	public boolean brefresh = false;
	/**
	 * Guards the single polling thread; clearing it ends the loop after that thread's current 500
	 * ms sleep.
	 */
	private boolean isStatusRun = false;
	/**
	 * Set true on the UI thread only after StartPPTAudio and OpenAudio have returned on the worker
	 * thread.
	 */
	public boolean m_isTalking = false;

	/**
	 * Each receives a Message whose what is currentIndex and whose obj is the Boolean state. They
	 * fire on every playing poll and on highlight.
	 */
	public Handler.Callback soundCallback, recordCallback, talkCallBack;

	/**
	 * MSG_STOP shares the value 1 with PROGRESS_CHANGED, but each goes to a different handler.
	 */
	public final int MSG_PLAY = 0x000, MSG_STOP = 0x001, MSG_PLAYBACK = 0x002;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so login results are
	 * handled there. The canvas must be built on a looper thread.
	 */
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY:
				if (player != null) {
					player.Play(mCanvasChnInfo.devChn, imgView);
					// Reapplies the audio flag 500 ms after Play, without blocking this thread.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							setAudioOpen(isAudioOpen);
						}
					}, 500);
				}
				break;
			case MSG_STOP:
				Log.d(Tag, "playHandler :: MSG_STOP");
				// A failed login ends up here, which releases the player and shows Ready after one
				// second.
				stopPlay(true);
				break;
			case MSG_PLAYBACK:
				// 回放
				if (player != null) {
					// Replays mVideoFile; if PlayVideo(TVideoFile) was never called, nothing
					// plays.
					PlayVideo();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * The pair detects whether playback time has moved since the last poll; see
	 * refreshPlayBackSeekBar.
	 */
	private int lastPlayTime;
	private int frameCount;

	/**
	 * FIT_CENTER keeps the aspect ratio with bars; FIT_XY stretches to fill the tile.
	 */
	public void setScreenScale(boolean isScreenScale) {
		imgView.setScaleType(isScreenScale ? ImageView.ScaleType.FIT_CENTER
				: ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Builds the whole view tree in code; nothing is inflated. Child add order sets z-order, so
	 * the add button is drawn over the video.
	 */
	public VideoCanvas(Context ctx, int width, int height,
			boolean isScreenScale, int index, boolean isRemotePlay,
			boolean brefresh) {

		this.context = ctx;
		Resources res = ctx.getResources();

		currentIndex = index;
		this.isRemotePlay = isRemotePlay;

		rlBackground = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
				height);
		// The right and bottom margins are minus twice the size, for example -640 for width 320.
		// setPosition and setSize recompute this same -2× pattern.
		lp.rightMargin = (width * -2);
		lp.bottomMargin = (height * -2);

		rlBackground.setLayoutParams(lp);
		rlBackground.setBackgroundDrawable(ctx.getResources().getDrawable(
				R.drawable.videocanvas_bg));
		rlBackground.setPadding(1, 1, 1, 1);

		tvState = new TextView(ctx);
		// These ids are the layout anchors. imgView is laid out ABOVE id 17, so the video never
		// covers the status bar.
		tvState.setId(16);
		tvState.setTextColor(ctx.getResources().getColor(R.color.white));
		tvState.setText(context.getResources().getString(R.string.Ready));
		tvState.setTextSize(10);
		tvState.setLines(1);
		tvState.setTextColor(ctx.getResources().getColor(
				R.color.front_white));
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tvState.setLayoutParams(p);

		recordState = new ImageView(ctx);
		RelativeLayout.LayoutParams pRecording = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		recordState.setPadding(5, 0, 5, 0);
		bmpRecord = BitmapFactory.decodeResource(res,
				R.drawable.liveperview_record);
		bmpRecord_h = BitmapFactory.decodeResource(res,
				R.drawable.liveperview_record_h);
		recordState.setImageBitmap(bmpRecord);
		recordState.setLayoutParams(pRecording);

		RelativeLayout.LayoutParams imgStateLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imgStateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgStateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		LinearLayout imgstateLayout = new LinearLayout(ctx);
		imgstateLayout.setLayoutParams(imgStateLayoutParams);
		imgstateLayout.addView(recordState);

		// talkState stays null on playback canvases. Code that touches it must either check for
		// null or be reachable only in live mode.
		if (!isRemotePlay) {
			talkState = new ImageView(ctx);
			RelativeLayout.LayoutParams talkLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			talkState.setPadding(5, 0, 5, 0);
			bmpTalk = BitmapFactory.decodeResource(res,
					R.drawable.liveperview_talk);
			bmpTalk_h = BitmapFactory.decodeResource(res,
					R.drawable.liveperview_talk_h);
			talkState.setImageBitmap(bmpTalk);
			talkState.setLayoutParams(talkLayoutParams);
			imgstateLayout.addView(talkState);
		}

		stateLayout = new RelativeLayout(ctx);
		stateLayout.setId(17);
		stateLayout.setBackgroundColor(ctx.getResources().getColor(
				R.color.preview_state_color));

		stateLayout.addView(tvState);
		stateLayout.addView(imgstateLayout);
		RelativeLayout.LayoutParams stateLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 35);
		stateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		stateLayout.setLayoutParams(stateLayoutParams);

		imgView = new ImageView(ctx);
		imgView.setScaleType(isScreenScale ? ImageView.ScaleType.FIT_CENTER
				: ImageView.ScaleType.FIT_XY);
		imgView.setBackgroundColor(ctx.getResources().getColor(
				R.color.preview_color));
		RelativeLayout.LayoutParams imgVideoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imgVideoParams.addRule(RelativeLayout.ABOVE, 17);
		imgView.setLayoutParams(imgVideoParams);

		addState = new ImageView(ctx);
		this.brefresh = brefresh;
		int iconRes = brefresh ? R.drawable.canvas_refresh
				: R.drawable.surface_icon_normal;
		addState.setImageResource(iconRes);
		RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addState.setLayoutParams(addParams);
		// The tag carries the slot index, so one shared click listener can tell which canvas was
		// tapped.
		addState.setTag(index);

		rlBackground.addView(stateLayout);
		rlBackground.addView(imgView);
		rlBackground.addView(addState);
	}

	public void setCanvasOnClicKListener(View.OnClickListener onClicK) {
		addState.setOnClickListener(onClicK);
	}

	public boolean isAudioOpen() {
		return isAudioOpen;
	}

	/**
	 * Does nothing without a player, and the flag is not stored then. While talking, audio is
	 * forced open whatever bOpen is.
	 */
	public void setAudioOpen(boolean bOpen) {
		if (player != null) {
			this.isAudioOpen = bOpen;
			if (isTalking()) {
				player.OpenAudio();
			} else {
				if (isAudioOpen) {
					player.OpenAudio();
				} else {
					player.CloseAudio();
				}
			}
		}
	}

	public void openAudio() {
		if (player != null) {
			player.OpenAudio();
		}
	}

	public void closeAudio() {
		if (player != null) {
			player.CloseAudio();
		}
	}

	/**
	 * Tears down any existing session first, then creates a new PlayerCore for the channel's
	 * protocol. The blocking initParam login runs off the calling thread. The result message picks
	 * playback or live, or MSG_STOP if isConnected is false. Resetting connecting_counter restarts
	 * the 60-tick connect limit in handlerMessage.
	 */
	public void initPlayer(CanvasChnInfo canvasChnInfo,
			final boolean isPlayBack) {

		if (canvasChnInfo != null) {
			mCanvasChnInfo = canvasChnInfo;
			if (player != null) {
				stopPlay(true);
			}
			player = new PlayerCore(context, mCanvasChnInfo.protocalType);
			player.SetAlbumPath("/sdcard/VG Lite/snap/");
			player.SetVideoPath("/sdcard/VG Lite/video/");
			mReconnectCount = 0;
			connecting_counter = 0;
			new Thread() {
				@Override
				public void run() {
					Message message = new Message();
					player.initParam(mCanvasChnInfo, PLAYCORE_VERSION);
					// 验证登录
					if (player != null && player.isConnected()) {
						message.what = isPlayBack ? MSG_PLAYBACK : MSG_PLAY;
					} else {
						Log.e(Tag, "error! player login failed! chn="
								+ mCanvasChnInfo.devChn);
						message.what = MSG_STOP;
					}
					// 验证登录完成
					playHandler.sendMessage(message);
				}
			}.start();
		}
	}

	/**
	 * Polling starts before the login finishes, so the first states shown are those the player
	 * reports while connecting.
	 */
	public void startPlay(CanvasChnInfo canvasChnInfo) {
		addState.setVisibility(View.GONE);
		initPlayer(canvasChnInfo, false);
		updatePlayStatus();
	}

	/**
	 * Same teardown as stopPlay(true), but the overlay icon follows bRefresh. handlerMessage calls
	 * it with true on fatal states, so a refresh icon is offered.
	 */
	public void stopPreview(final boolean bRefresh) {

		if (null != player) {
			if (null != talkState) {
				talkState.setImageBitmap(bmpTalk);
			}
			isStatusRun = false;

			LogOut.v(Tag, "[stopPlay] Async 停止对讲... ..." + currentIndex);
			stopTalk();
			stopRecordVideo();
			m_isTalking = false;
			LogOut.v(Tag, "[stopPlay] Async 停止音视频... ..." + currentIndex);
			player.Stop();
			player = null;

			brefresh = bRefresh;
			setRefresh(brefresh);
		}

	}

	/**
	 * After a 1000 ms delay on the UI thread, resets the overlay to the Ready text and the chosen
	 * icon. It reads mCanvasChnInfo, so a channel must have been set.
	 */
	public void setRefresh(final boolean bRefresh) {
		tvState.postDelayed(new Runnable() {

			@Override
			public void run() {
				addState.setVisibility(View.GONE);
				int iconRes = bRefresh ? R.drawable.canvas_refresh
						: R.drawable.surface_icon_normal;
				LogOut.v(Tag, "[Stop] chn = " + mCanvasChnInfo.canvasId
						+ " brefresh = " + bRefresh);
				addState.setImageResource(iconRes);
				addState.setVisibility(View.VISIBLE);
				tvState.setText(context.getString(R.string.Ready));
				recordState.setImageBitmap(bmpRecord);
			}
		}, 1000);
	}

	/**
	 * When isAsync is true, talk, recording and the player are shut down on the calling thread;
	 * when false, on a new thread. Either way the overlay reset is posted at the same point.
	 */
	public void stopPlay(boolean isAsync) {
		if (null != player) {

			if (null != talkState) {
				talkState.setImageBitmap(bmpTalk);
			}
			isStatusRun = false;

			if (isAsync) {
				LogOut.v(Tag, "[stopPlay] Async 停止对讲... ..." + currentIndex);
				stopTalk();
				stopRecordVideo();
				m_isTalking = false;
				LogOut.v(Tag, "[stopPlay] Async 停止音视频... ..." + currentIndex);
				player.Stop();
				player = null;
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						LogOut.v(Tag, "[stopPlay] 停止对讲... ..." + currentIndex);
						stopTalk();
						stopRecordVideo();
						m_isTalking = false;
						LogOut.v(Tag, "[stopPlay] 停止音视频... ..." + currentIndex);
						player.Stop();
						player = null;
					}
				}).start();
			}

			// The one-second delay puts this reset after any status update the poller queued just
			// before isStatusRun was cleared.
			tvState.postDelayed(new Runnable() {

				@Override
				public void run() {
					addState.setVisibility(View.GONE);
					int iconRes = brefresh ? R.drawable.canvas_refresh
							: R.drawable.surface_icon_normal;
					LogOut.v(Tag, "[Stop] chn = " + mCanvasChnInfo.canvasId
							+ " brefresh = " + brefresh);
					addState.setImageResource(iconRes);
					addState.setVisibility(View.VISIBLE);
					tvState.setText(context.getString(R.string.Ready));
					recordState.setImageBitmap(bmpRecord);
				}
			}, 1000);

		}
	}

	public int getCanvasMode() {
		return mCanvasMode;
	}

	public void setCanvasMode(int canvasMode) {
		mCanvasMode = canvasMode;
	}

	public int getMediaStreamType() {
		return mMediaStreamType;
	}

	/**
	 * Acts only while playing and when the type differs. For example, playing on type 1 and
	 * calling with 0 stops, stores 0, and restarts a copy of the channel info with streamType 0.
	 * While stopped the call is ignored and the type stays 1.
	 */
	public void setMediaStreamType(int mediaStreamType) {
		if (player != null) {
			if (isPlaying() && mMediaStreamType != mediaStreamType) {
				stopPlay(true);
				addState.setVisibility(View.GONE);
				LogOut.d(Tag, "setMediaStreamType: curStreamType="
						+ mMediaStreamType + " StreamType=" + mediaStreamType);
				mMediaStreamType = mediaStreamType;
				CanvasChnInfo canvasChnInfo = new CanvasChnInfo(
						mCanvasChnInfo);
				canvasChnInfo.streamType = mediaStreamType;
				startPlay(canvasChnInfo);
			}
		}
	}

	public void setPlayModel(int model) {
		player.SetPlayModel(model);
	}

	/**
	 * States 1 and 11 count as playing; handlerMessage labels 11 as buffering.
	 */
	public boolean isPlaying() {
		return null != player
				&& (getPlayerStatus() == 1 || getPlayerStatus() == 11);
	}

	/**
	 * State 2 counts as stopped; handlerMessage labels it pause.
	 */
	public boolean isStop() {
		return (null == player) || getPlayerStatus() == 2;
	}

	/**
	 * Returns 0 when there is no player. handlerMessage's final else branch handles 0 by clearing
	 * the image and showing the button.
	 */
	public synchronized int getPlayerStatus() {
		return (null == player) ? 0 : player.GetPlayerState();
	}

	public boolean isPrepared() {
		return !(TextUtils.isEmpty(player.mAddress));
	}

	/**
	 * Skipped when the state is already 1. Blocks the calling thread 60 ms between stop and
	 * restart. Playback reconnects through initPlayer(…, true), which replays mVideoFile; live
	 * reconnects through startPlay.
	 */
	public void reconnect() {
		if (getPlayerStatus() != 1) {
			mReconnectCount++;
			LogOut.v(Tag, "######### start reconnect counter="
					+ mReconnectCount);
			if (isRemotePlay) {
				try {
					stopPlay(true);
					Thread.sleep(60);
					initPlayer(mCanvasChnInfo, true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					stopPlay(true);
					Thread.sleep(60);
					startPlay(mCanvasChnInfo);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts PROGRESS_CHANGED once a second until interrupted. Re-setting the interrupt flag in the
	 * catch makes an interrupt during sleep end the loop.
	 */
	class UpdatePlayBackSeekBarThreed extends Thread {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				Message message = new Message();
				message.what = PROGRESS_CHANGED;
				mPlayBackSeekBarHandler.sendMessage(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private SeekBar mPlayBackSeekBar = null;
	private int mSeekBar_progress = 0;

	/**
	 * Runs on each playing poll. The start is locked on the first poll whose time differs from the
	 * previous one; since lastPlayTime starts at 0, a first reading of 3600 locks startTimeSec at
	 * 3600. Later, a reading of 3725 gives progress 125.
	 */
	public void refreshPlayBackSeekBar() {
		if (isRemotePlay) {
			int currentTime = player.GetCurrentPlayTime();
			if (lastPlayTime != currentTime) {
				lastPlayTime = currentTime;
				frameCount++;
			}

			if (startTimeSec == 0) {
				if (mPlayBackSeekBar != null) {
					// The seek bar may be shared; only the canvas whose index matches its tag
					// enables or drives it.
					int tag = (Integer) mPlayBackSeekBar.getTag();
					if (tag == currentIndex)
						mPlayBackSeekBar.setEnabled(false);

				}

				if (frameCount > 0) {
					frameCount = 0;
					startTimeSec = currentTime;
					LogOut.d(Tag, "startTimeSec :" + startTimeSec);

					if (mPlayBackSeekBar != null) {
						int tag = (Integer) mPlayBackSeekBar.getTag();
						if (tag == currentIndex)
							mPlayBackSeekBar.setEnabled(true);
					}
				}

			} else {
				mSeekBar_progress = (int) (currentTime - startTimeSec);
				// Clamps to 0 when the player reports a time earlier than the locked start, for
				// example after seeking back.
				if (mSeekBar_progress < 0) {
					mSeekBar_progress = 0;
				}
				if (mPlayBackSeekBar != null) {
					int tag = (Integer) mPlayBackSeekBar.getTag();
					if (tag == currentIndex) {
						if (seekToTime > 0) {
							mSeekBar_progress = seekToTime;
							seekToTime = 0;
						}
						setSeekBarPlayTime(mSeekBar_progress);
					}
				}
			}
		}
	}

	/**
	 * Formats seconds as mm:ss without wrapping minutes: 125 gives 02:05, and 3725 gives 62:05.
	 * The label uses progress, while the bar uses the field mSeekBar_progress.
	 */
	public void setSeekBarPlayTime(int progress) {
		int min, sec;
		min = progress / 60;
		sec = progress % 60;
		if (tvPlayTime != null) {
			tvPlayTime.setText(
					String.format("%02d", min) + ":"
							+ String.format("%02d", sec));

		}
		if (mPlayBackSeekBar != null) {
			mPlayBackSeekBar.setProgress(mSeekBar_progress);
		} else {
			Log.e(Tag, "[setSeekBarPlayTime]error! mPlayBackSeekBar == null");
		}
	}

	/**
	 * buffering_counter cycles the dot animation for state 11; connecting_counter counts
	 * connecting polls toward the 60 limit.
	 */
	private int buffering_counter = 0;
	private int connecting_counter = 0;

	/**
	 * Runs on the UI thread once per 500 ms poll and maps the player state to label text and
	 * overlay icons. A state with no branch leaves stateString empty, so the label goes blank.
	 */
	private void handlerMessage(int state) {
		String stateString = "";
		if (state == 3) {
			stateString = context.getResources().getString(
					R.string.connect_fail);
			recordState.setImageBitmap(bmpRecord);
			addState.setImageResource(R.drawable.canvas_refresh);
			addState.setVisibility(View.VISIBLE);
		} else if (state == 4
				|| state == 5) {
			stateString = context.getResources().getString(
					R.string.connecting);

			// Cycles through 1, 2, 3 and 6 dots as the counter goes 0, 1, 2, 3 mod 4.
			if (connecting_counter % 4 == 0) {
				stateString += ".";
			} else if (connecting_counter % 4 == 1) {
				stateString += "..";
			} else if (connecting_counter % 4 == 2) {
				stateString += "...";
			} else if (connecting_counter % 4 == 3) {
				stateString += "......";
			}
			connecting_counter++;
			// The counter passes 60 on the 61st connecting poll, about 30 s at 500 ms. stopPreview
			// then nulls the player, which also ends polling.
			if (connecting_counter > 60) // 最多链接60次
			{
				Log.e(Tag, "=====chn" + currentIndex + " connecting failed");
				stopPreview(true);
				stateString = context.getResources().getString(
						R.string.connect_fail);
			} else {
				addState.setVisibility(View.GONE);
				recordState.setImageBitmap(bmpRecord);
			}
		} else if (state == -9) {
			stateString = context.getResources().getString(
					R.string.dev_state_disconnected);
			addState.setVisibility(View.GONE);
			recordState.setImageBitmap(bmpRecord);
		} else if (state == 1) {
			// The label uses a 1-based slot number, so index 0 shows devName_1.
			String strChn = mCanvasChnInfo.devName + "_" + (currentIndex + 1);
			stateString = context.getResources().getString(R.string.playing)
					+ strChn;
			addState.setVisibility(View.GONE);
			setRecordingStatus();
			refreshPlayBackSeekBar();

			if (!isRemotePlay) {

				if (isTalking()) {
					talkState.setImageBitmap(bmpTalk_h);
				} else {
					talkState.setImageBitmap(bmpTalk);
				}
			}

			// Listeners get the current audio, record and talk state on every playing poll, not
			// only when it changes.
			if (null != soundCallback) {
				soundCallback.handleMessage(Message.obtain(null, currentIndex,
						isAudioOpen));
			}
			if (null != recordCallback) {
				recordCallback.handleMessage(Message.obtain(null, currentIndex,
						isRecording()));
			}
			if (null != talkCallBack) {
				talkCallBack
						.handleMessage(Message.obtain(null, currentIndex,
								isTalking()));
			}
		} else if (state == -2) {
			stateString = context.getResources().getString(R.string.usererro);
			addState.setVisibility(View.VISIBLE);
		} else if (state == -1) {
			stateString = context.getResources().getString(
					R.string.passworderro);
			addState.setVisibility(View.VISIBLE);
		} else if (state == 2) {
			stateString = context.getResources().getString(R.string.pause);
			recordState.setImageBitmap(bmpRecord);
			addState.setVisibility(View.VISIBLE);
		} else if (state == -16
				|| state == -20) {
			stateString = context.getResources()
					.getString(R.string.NoPermision);
			// stopPreview nulls the player and stops polling, so this text stays until the delayed
			// overlay reset replaces it.
			stopPreview(true);
		} else if (state == -10
				|| state == -11
				|| state == -8) {
			stateString = context.getResources().getString(
					R.string.connect_fail);
			stopPreview(true);
		} else if (state == 10) {
			stateString = context.getResources().getString(R.string.buffering);
			recordState.setImageBitmap(bmpRecord);
			addState.setVisibility(View.GONE);
		} else if (state == 6) {
			stateString = context.getResources().getString(R.string.pause);
			recordState.setImageBitmap(bmpRecord);
			addState.setVisibility(View.GONE);
		} else if (state == 11) {
			stateString = context.getResources().getString(R.string.buffering);
			// Calls 1 to 4 add dots; the fifth resets the counter to 0 with no dots, so the cycle
			// restarts.
			buffering_counter++;
			if (buffering_counter == 1) {
				stateString += ".";
			} else if (buffering_counter == 2) {
				stateString += "..";
			} else if (buffering_counter == 3) {
				stateString += "...";
			} else if (buffering_counter == 4) {
				stateString += "......";
			} else {
				buffering_counter = 0;
			}
			addState.setVisibility(View.GONE);
		}
		else if (state == -29){
			stateString = context.getResources().getString(R.string.offline);
			stopPreview(true);
		}
		else {
			imgView.setImageBitmap(null);
			addState.setVisibility(View.VISIBLE);

		}
		tvState.setText(stateString);
	}

	/**
	 * Same reset as setRefresh, but immediate, and it stores the flag used by the later stop
	 * paths.
	 */
	public void setBrefresh(boolean brefresh) {
		this.brefresh = brefresh;
		addState.setVisibility(View.GONE);
		int iconRes = brefresh ? R.drawable.canvas_refresh
				: R.drawable.surface_icon_normal;
		LogOut.v(Tag, "[Stop] chn = " + currentIndex + " brefresh = " + brefresh);
		addState.setImageResource(iconRes);
		addState.setVisibility(View.VISIBLE);
		tvState.setText(context.getString(R.string.Ready));
		recordState.setImageBitmap(bmpRecord);
	}

	public void release() throws Exception {
		isStatusRun = false;
		player.StopandRelease();
	}

	/**
	 * Negative channels are ignored. Play() then plays mCanvasChnInfo.canvasId rather than ch.
	 */
	public void Play(int ch) {
		if (ch >= 0) {
			channel = ch;
			Play();
		}
	}

	/**
	 * Stops the stream on a worker thread but keeps the player object and the poller, so isStop
	 * can then report state 2.
	 */
	public void pause() {
		if (null != player) {
			new Thread() {
				@Override
				public void run() {
					player.Stop();
				}
			}.start();
		}
	}

	public boolean getCanvasStatus() {
		return isStatusRun;
	}

	public void updatePlayStatus() {

		// Only one poller runs at a time. An exception inside the loop, including an interrupt,
		// ends polling without clearing the flag.
		if (!isStatusRun) {
			isStatusRun = true;
			new Thread() {
				@Override
				public void run() {
					try {
						while (isStatusRun) {
							final int state = getPlayerStatus();
							tvState.post(new Runnable() {
								@Override
								public void run() {
									handlerMessage(state);
								}
							});
							Thread.sleep(500);
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}

	/**
	 * Unlike stopPlay, keeps the player object and leaves recording as it is; only talk is
	 * stopped.
	 */
	public synchronized void Stop() {
		seekToTime = 0;
		if (null != player) {
			stopTalk();
			player.Stop();
			isStatusRun = false;

			tvState.postDelayed(new Runnable() {

				@Override
				public void run() {
					addState.setVisibility(View.GONE);
					int iconRes = brefresh ? R.drawable.canvas_refresh
							: R.drawable.surface_icon_normal;
					LogOut.v(Tag, "[Stop] chn = " + mCanvasChnInfo.canvasId
							+ " brefresh = " + brefresh);
					addState.setImageResource(iconRes);
					addState.setVisibility(View.VISIBLE);
					tvState.setText(context.getString(R.string.Ready));
					recordState.setImageBitmap(bmpRecord);
				}
			}, 1000);

		}
	}

	/**
	 * Uses canvasId as the play channel. A negative id is logged and skipped. The poller starts
	 * before Play so the state shows right away.
	 */
	public void Play() {
		if (mCanvasChnInfo != null) {
			if (mCanvasChnInfo.canvasId < 0) {
				LogOut.e(Tag, "[Play] mCanvasChnInfo.canvasId = "
						+ mCanvasChnInfo.canvasId);
			} else {
				if (null == player) {
					Log.e(Tag, "[Play] error, player = null!");
				}
				Log.d(Tag, "[Play] Chn = " + mCanvasChnInfo.canvasId
						+ ", isRun = " + isStatusRun);
				updatePlayStatus();
				player.Play(mCanvasChnInfo.canvasId, imgView);
			}
		}
	}

	/**
	 * Resets startTimeSec and frameCount so the seek bar re-locks its start for the new file.
	 */
	public void PlayVideo(TVideoFile tVideoFile) {
		isRemotePlay = true;
		startTimeSec = 0;
		frameCount = 0;
		if (tVideoFile != null) {
			mVideoFile = tVideoFile;
			channel = tVideoFile.Channel;
			setAudioOpen(isAudioOpen());
			PlayVideo();

		} else {
			Log.e(Tag, "[PlayVideo] tVideoFile = null");
		}
	}

	public TVideoFile getPlayBackStartTime() {
		return mVideoFile;
	}

	public void PlayVideo() {
		if (mVideoFile != null && imgView != null) {

			LogOut.d(
					Tag,
					"[PlayVideo] start time: " + mVideoFile.syear + "-"
							+ mVideoFile.smonth + "-" + mVideoFile.sday + "  "
							+ mVideoFile.shour + ":" + mVideoFile.sminute + ":"
							+ mVideoFile.ssecond);

			LogOut.d(
					Tag,
					"[PlayVideo] end   time: " + mVideoFile.eyear + "-"
							+ mVideoFile.emonth + "-" + mVideoFile.eday + "  "
							+ mVideoFile.ehour + ":" + mVideoFile.eminute + ":"
							+ mVideoFile.esecond);

			player.Play(mVideoFile, imgView);
			updatePlayStatus();

		}
	}

	/**
	 * Pauses only in states 1 or 11; otherwise the call does nothing.
	 */
	public void playBackPause() {
		if (player == null) {
			LogOut.e(Tag, "[playBackPause] error! player = null");
		} else {
			if (isPlaying())
				player.Pause();
		}
	}

	public void resume() {
		if (isPrepared() && player.IsPausing) {
			player.Resume();
			LogOut.i("resume", "resume:-------------->");
		}
	}

	/**
	 * Both checks require an active play state, so a recording or talk flag left over after a stop
	 * reads as false.
	 */
	public boolean isRecording() {
		return isPlaying() && player.isRecodingVideo();
	}

	public boolean isTalking() {
		return isPlaying() && m_isTalking;
	}

	/**
	 * The SD card is checked before the play state, so a missing card wins over "only while
	 * playing".
	 */
	public void startTalk() throws Exception {
		Resources res = context.getResources();
		if (!Utility.isSDCardAvaible()) {
			Show.toast(context, res.getString(R.string.sdcard_unavaible));
		} else if (isPlaying()) {
			if (m_isTalking) {
				Show.toast(context, R.string.preview_talk_already_opend);
			} else {
				LogOut.v(Tag, "[Talk] 开始对讲... ...");
				setTalk();
			}
		} else {
			Show.toast(context, res.getString(R.string.only_play_talk));
		}
	}

	/**
	 * Restores the user's audio choice: audio is closed only if it was off before talking.
	 */
	public void stopTalk() {
		if (m_isTalking) {
			LogOut.v(Tag, "[Talk] 停止对讲... ...");
			player.StopPPTAudio();
			if (!isAudioOpen) {
				player.CloseAudio();
			}
			talkState.setImageBitmap(bmpTalk);
			m_isTalking = false;
		}
	}

	/**
	 * Stops outgoing audio but leaves m_isTalking true, so icons and isTalking still report
	 * talking.
	 */
	public void pauseTalk() {

		if (m_isTalking) {
			player.StopPPTAudio();
		}
	}

	/**
	 * Toggles talk. Turning it off here does not restore audio or the talk icon, which stopTalk
	 * does. Turning it on shows the dialog while the blocking calls run on a worker thread.
	 */
	public void setTalk() {
		if (null != player) {
			if (m_isTalking) {
				player.StopPPTAudio();
				m_isTalking = false;
			} else {
				if (showProgressTalk == null) {
					showProgressTalk = new ShowProgress(context);
					showProgressTalk.setMessage(R.string.preview_talk_open);
				}
				showProgressTalk.show();
				new Thread() {
					public void run() {
						player.StartPPTAudio();
						player.OpenAudio();
						tvState.post(new Runnable() {
							@Override
							public void run() {
								m_isTalking = true;
								showProgressTalk.dismiss();
							}
						});
					}

				}.start();
			}
		}
	}

	public int getChannel() {
		return channel;
	}

	public RelativeLayout getView() {
		return rlBackground;
	}

	/**
	 * setMargins overwrites all four margins and reapplies the -2× right and bottom pattern from
	 * the current size.
	 */
	public void setPosition(int left, int top) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rlBackground
				.getLayoutParams();
		p.leftMargin = left;
		p.topMargin = top;

		p.setMargins(left, top, p.width * -2, p.height * -2);
		rlBackground.setLayoutParams(p);
	}

	public int getLeft() {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rlBackground
				.getLayoutParams();
		return p.leftMargin;
	}

	public int getTop() {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rlBackground
				.getLayoutParams();
		return p.topMargin;
	}

	public int getWidth() {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rlBackground
				.getLayoutParams();
		return p.width;
	}

	public int getHeight() {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rlBackground
				.getLayoutParams();
		return p.height;
	}

	/**
	 * Also refreshes deal from imgView each time the size changes.
	 */
	public void setSize(int w, int h) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rlBackground
				.getLayoutParams();
		deal = Imagedeal.getdeal(imgView);
		p.width = w;
		p.height = h;
		p.rightMargin = w * -2;
		p.bottomMargin = h * -2;
		rlBackground.setLayoutParams(p);
	}

	/**
	 * Selecting a canvas re-sends its audio, record and talk state, so shared controls reflect the
	 * newly highlighted slot.
	 */
	public void setHightLight(boolean isHightLight) {
		if (isHightLight) {
			imgView.setBackgroundColor(context.getResources().getColor(
					R.color.preview_color_s));
			stateLayout.setBackgroundColor(context.getResources().getColor(
					R.color.preview_state_s_color));

			if (null != soundCallback) {
				soundCallback.handleMessage(Message.obtain(null, currentIndex,
						isAudioOpen));
			}
			if (null != recordCallback) {
				recordCallback.handleMessage(Message.obtain(null, currentIndex,
						isRecording()));
			}
			if (null != talkCallBack) {
				talkCallBack
						.handleMessage(Message.obtain(null, currentIndex,
								isTalking()));
			}

		} else {
			imgView.setBackgroundColor(context.getResources().getColor(
					R.color.transparent));
			stateLayout.setBackgroundColor(context.getResources().getColor(
					R.color.preview_state_color));
		}
	}

	public boolean isEnable() {
		return rlBackground.getVisibility() == View.VISIBLE;
	}

	public void setRecordingStatus() {
		if (player == null) {
			recordState.setImageBitmap(bmpRecord);
		} else if (player.isRecodingVideo()) {
			recordState.setImageBitmap(bmpRecord_h);
		} else {
			recordState.setImageBitmap(bmpRecord);
		}
	}

	public void setSnap(boolean isSnap) throws Exception {
		player.SetSnapPicture(isSnap);
	}

	/**
	 * Takes snapTimes pictures 800 ms apart on a worker thread. The progress number is CaptureMode
	 * - remaining + 1, so CaptureMode 3 with snapTimes 3 shows 1, 2, 3. If setSnap throws, the
	 * burst ends there and the dialog closes. The save-path toast appears at once, not after the
	 * last shot.
	 */
	public void Snap(final int snapTimes) throws Exception {
		if (!Utility.isSDCardAvaible()) {
			Show.toast(context, context.getResources().getString(R.string.sdcard_unavaible));
		} else {
			if (player != null && isPlaying()) {
				// Snapshots proceed only if the directory exists or can be created; otherwise the
				// fail toast is shown.
				if(LocalFile.CreateDirectory("/sdcard/VG Lite/snap/"))
				{
					if (showProgress == null) {
						showProgress = new ShowProgress(context);
					}
					showProgress.show();
					new Thread() {
						public void run() {
							// Works on a local copy because snapTimes is final.
							int tmpSnapTimes = snapTimes;
							while (tmpSnapTimes > 0) {
								LogOut.d("showProgress", "showProgress:"
										+ snapTimes);
								try {
									setSnap(true);
									snapHandler.sendMessage(Message.obtain(
											snapHandler, 2,
											OptionInfo.CaptureMode
													- tmpSnapTimes + 1, 0));
									tmpSnapTimes--;
									Thread.sleep(800);
								} catch (Exception e) {
									e.printStackTrace();
									break;
								}
							}
							// Message 1 dismisses the dialog in snapHandler, whether the burst
							// finished or broke on an exception.
							snapHandler.sendEmptyMessage(1);
						}
					}.start();
					FgLocalPhoto.isSnap = true;					
					Show.toast(context, getString(R.string.image_save_in)+ "/sdcard/VG Lite/snap/");
				}else
				{
					Show.toast(context, context.getResources().getString(R.string.snap_fail));
				}
			} else {
				Show.toast(context, context
						.getResources().getString(R.string.only_play_snap));
			}
		}
	}

	/**
	 * Message 2 updates the dialog text with the shot number in arg1; any other message dismisses
	 * it. It relies on Snap having created showProgress.
	 */
	public Handler snapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				showProgress.setMessage(getString(R.string.remote_snaptshot)
						+ "x" + msg.arg1);
			} else {
				showProgress.dismiss();
			}

		}
	};

	/**
	 * Both the SD card and the play state must pass before the video directory is created and
	 * recordVideo toggles.
	 */
	public void startRecordVideo() throws Exception {
		if (!Utility.isSDCardAvaible()) {
			Show.toast(context, context.getResources().getString(
					R.string.sdcard_unavaible));
		} else {
			if (player != null && isPlaying()) {
				if (!LocalFile
						.CreateDirectory("/sdcard/VG Lite/video/")) {
					Show.toast(context, getString(R.string.record_fail));
				} else {
					LogOut.v(Tag, "######## 开始录像");
					recordVideo();
				}
			} else {
				Show.toast(context, context.getResources().getString(R.string.only_play_record));
			}
		}
	}

	/**
	 * Toggles recording with devName_ as the file prefix. Only the stop branch shows the save-path
	 * toast, but both branches set FgLocalVideo.isRecord.
	 */
	public void recordVideo() throws Exception {
		String fileName = mCanvasChnInfo.devName + "_";
		if (player.isRecodingVideo()) {
			player.SetSnapVideo(false, fileName);
			Show.toast(context, getString(R.string.video_save_in)+ "/sdcard/VG Lite/video/");
			FgLocalVideo.isRecord = true;
		} else {
			player.SetSnapVideo(true, fileName);
			FgLocalVideo.isRecord = true;
		}
	}

	public void stopRecordVideo() {
		// mCanvasChnInfo is read before the player check, so a channel must have been set even
		// when nothing is recording.
		String fileName = mCanvasChnInfo.devName + "_";
		if (player != null && player.isRecodingVideo()) {
			player.SetSnapVideo(false, fileName);			
			Show.toast(context, getString(R.string.video_save_in)+ "/sdcard/VG Lite/video/");
			FgLocalVideo.isRecord = true;

		}
	}

	String getString(int id) {
		return context.getString(id);
	}

	public ImageView getAddState() {
		return addState;
	}

	public void setAddState(ImageView addState) {
		this.addState = addState;
	}

	public Handler.Callback getCallback() {
		return soundCallback;
	}

	public void setSoundCallback(Handler.Callback callback) {
		this.soundCallback = callback;
	}

	public Handler.Callback getRecordCallback() {
		return recordCallback;
	}

	public void setRecordCallback(Handler.Callback callback) {
		this.recordCallback = callback;
	}

	public Handler.Callback getTalkCallBack() {
		return talkCallBack;
	}

	public void setTalkCallBack(Handler.Callback talkCallBack) {
		this.talkCallBack = talkCallBack;
	}

	public SeekBar getPlayBackSeekBar() {
		return mPlayBackSeekBar;
	}

	/**
	 * The tag is what refreshPlayBackSeekBar compares with currentIndex; pass the index of the
	 * canvas that should drive the bar.
	 */
	public void setPlayBackSeekBar(int canvasID, SeekBar playBackSeekBar) {
		this.mPlayBackSeekBar = playBackSeekBar;
		mPlayBackSeekBar.setTag(canvasID);
	}

	/**
	 * Retags the shared seek bar, handing it to the canvas at CanvasIndex.
	 */
	public void setCanvasSelectIdForPlayBack(int CanvasIndex) {
		selectIndex = CanvasIndex;
		if (mPlayBackSeekBar != null)
			mPlayBackSeekBar.setTag(selectIndex);
	}

	public TextView getTvPlayTime() {
		return tvPlayTime;
	}

	public void setTvPlayTime(TextView tvPlayTime) {
		this.tvPlayTime = tvPlayTime;
	}

	public final int PROGRESS_CHANGED = 0x001;
	/**
	 * Each PROGRESS_CHANGED tick sets progress to 1. mPlayBackSeekBar must be set before
	 * UpdatePlayBackSeekBarThreed starts.
	 */
	public Handler mPlayBackSeekBarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case PROGRESS_CHANGED:
				mPlayBackSeekBar.setProgress(1);
				break;
			}
		}

	};

	/**
	 * Seeks the current playback to the given date and time plus offset; without a player it only
	 * logs.
	 */
	public void seekPlayBack(UtilityCommon.Owsp_DATE startdate, UtilityCommon.Owsp_TIME startime,
			int offset) {
		if (player == null) {
			LogOut.e(Tag, "[seekPlaback] error! player = null");
		} else {
			player.SeekVideoFile(startdate, startime, offset);
		}
	}

	/**
	 * The three-argument form sends the PTZ command to an explicit channel; the two-argument form
	 * below leaves the channel to the player.
	 */
	public void setPTZ(int PtzCmd, int PtzData, int chn) {
		if (null != player) {
			player.SetPtzEx(PtzCmd, PtzData, chn);
		}
	}

	public void setPTZ(int PtzCmd, int PtzData) {
		if (null != player) {
			player.SetPtzEx(PtzCmd, PtzData);
		}
	}

}
