/*
 * Robolectric tests that place VideoCanvas in a plain Activity and drive it through live preview,
 * stopping, reconnecting, audio, talk, snapshots, recording, stream switching, remote playback on
 * a shared seek bar, highlighting and PTZ. Each test starts from setUp's mounted storage, a fresh
 * Activity and a local canvas for channel "Cam" at "localhost" on stream 1. tearDown stops play
 * and restores CaptureMode. Work that finishes off the main thread is awaited with await, which
 * alternates sleeping with draining the main looper; later advances the looper clock for delayed
 * UI updates. Player effects are checked through PlayerCore's state codes and through its log
 * lines under tag PlayerCore.
 */
package com.lorriro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;
import com.bean.CanvasChnInfo;
import com.dTechx.R;
import com.lorriro.bean.OptionInfo;
import com.lorriro.fragment.FgLocalPhoto;
import com.lorriro.fragment.FgLocalVideo;
import com.utils.UtilityCommon;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Drives VideoCanvas as an Activity does, with the player stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VideoCanvasTest {
	/**
	 * The folders where snapshots and recordings land. The toast texts the tests expect quote
	 * these paths, and added compares their contents against an earlier listing.
	 */
	private static final String SNAP = "/sdcard/VG Lite/snap/", VIDEO = "/sdcard/VG Lite/video/";

	private Activity activity;
	private VideoCanvas canvas;
	/**
	 * Shared by every startPlay in a test, so a test edits its address or stream type before
	 * playing.
	 */
	private final CanvasChnInfo info = new CanvasChnInfo();
	/**
	 * With a max of 7200, the progress the tests expect in seconds stays in range; for example,
	 * 125 at 02:05.
	 */
	private SeekBar bar;
	private TextView playTime;

	/** A player held in a state that the stand-in never reaches. */
	static class FakePlayer extends PlayerCore {
		/**
		 * Volatile, so writes from the test thread are seen by any other thread that reads the
		 * state.
		 */
		volatile int state;

		FakePlayer(Context context) {
			// Protocol 0; the base constructor only logs it.
			super(context, 0);
		}

		/**
		 * Returns whatever the test stored. This lets the canvas see codes that PlayerCore itself
		 * never sets, such as -9 or 10.
		 */
		@Override
		public int GetPlayerState() {
			return state;
		}
	}

	/**
	 * Like Runnable but allowed to throw, so assertToast can take lambdas and method references
	 * whose bodies throw checked exceptions.
	 */
	interface Call {
		void run() throws Exception;
	}

	@Before
	public void setUp() {
		// Mounted is the default; checksToastWhenAJobCannotRun switches to removed to reach the SD
		// card checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		info.devName = "Cam";
		info.address = "localhost";
		info.streamType = 1;
		// Built here so that every test, including those that never play, has a canvas for
		// tearDown to stop.
		canvas = show(false);
		bar = new SeekBar(activity);
		bar.setMax(7200);
		playTime = new TextView(activity);
	}

	@After
	public void tearDown() {
		// canvas may have been replaced by show or playFile, so this stops the latest one.
		canvas.stopPlay(true);
		// CaptureMode is static, so the 2 set in snapTakesCaptureModePicturesCountingShots would
		// otherwise carry into later tests.
		OptionInfo.CaptureMode = 1;
	}

	private VideoCanvas show(boolean remote) {
		// The fifth argument reappears as the add icon's tag: 0 here, and 2 for the second canvas
		// in canvasViewBuildsTileAndReportsTaps.
		VideoCanvas c = new VideoCanvas(activity, 320, 240, true, 0, remote, false);
		// A RelativeLayout parent is needed because geometryInGrid casts the view's layout params
		// to RelativeLayout.LayoutParams.
		RelativeLayout grid = new RelativeLayout(activity);
		grid.addView(c.getView());
		activity.setContentView(grid);
		return c;
	}

	private static void idle() {
		// Runs every main-looper task already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void later(long millis) {
		// Moves the looper clock forward and runs what falls due. Tests call later(1000) before
		// expecting the tile to be back at Ready after a stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the UI thread while the worker threads go on, until done holds (40 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 800 rounds of 50 ms give the 40 s cap. Each round sleeps first so other threads make
		// progress, then drains the looper so their posted UI work lands.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	private String status() {
		return ((TextView) canvas.getView().findViewById(16)).getText().toString();
	}

	private boolean addShown() {
		return canvas.getAddState().getVisibility() == View.VISIBLE;
	}

	private int addIcon() {
		// Resource id that the add icon's drawable was created from, read through its Robolectric
		// shadow and compared with R.drawable ids.
		return shadowOf(canvas.getAddState().getDrawable()).getCreatedFromResId();
	}

	/** The status bar's icons: 0 record, 1 talk. */
	private ViewGroup icons() {
		return (ViewGroup) ((ViewGroup) canvas.getView().findViewById(17)).getChildAt(1);
	}

	private Bitmap shown(View imageView) {
		// Throws ClassCastException unless the drawable is a BitmapDrawable. Tests compare the
		// result by identity with the canvas's bitmaps.
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	private static long count(String playerLog) {
		// Counts exact matches among every message logged under PlayerCore so far. Because the log
		// is never reset here, callers compare against earlier counts.
		return ShadowLog.getLogsForTag("PlayerCore").stream().filter(l -> l.msg.equals(playerLog)).count();
	}

	private static String lastPlayerLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PlayerCore");
		// Throws IndexOutOfBoundsException when nothing has been logged under the tag yet.
		return logs.get(logs.size() - 1).msg;
	}

	private static void assertToast(String text, Call call) throws Exception {
		// Resetting first keeps a toast from an earlier step from passing the check, so only
		// toasts shown by call count.
		ShadowToast.reset();
		call.run();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void play() throws InterruptedException {
		canvas.startPlay(info);
		// Tests call this before any step that needs a running player. The same status text is
		// expected again after reconnects and stream changes.
		await(() -> status().equals("Playing Cam_1"));
	}

	/** A remote canvas bound to the seek bar plays a file; login replays it once more. */
	private TVideoFile playFile(int hour) throws InterruptedException {
		canvas = show(true);
		canvas.setPlayBackSeekBar(0, bar);
		canvas.setTvPlayTime(playTime);
		TVideoFile file = new TVideoFile();
		file.Channel = 5;
		file.shour = hour;
		canvas.initPlayer(info, true);
		canvas.PlayVideo(file);
		// Waiting for exactly two plays of channel 5 makes sure both the direct play and the
		// replay after login are done. Later counts then start from a settled value.
		await(() -> count("Play file of channel 5") == 2 && status().equals("Playing Cam_1"));
		return file;
	}

	/** Files that a job added to dir since before; they are deleted, and their names returned. */
	private static List<String> added(String dir, List<String> before) {
		List<String> names = new ArrayList<String>();
		// listFiles gives null for a missing folder, which would throw here. Callers use this only
		// after a job has written into dir.
		for (File f : new File(dir).listFiles()) {
			if (!before.contains(f.getName())) {
				// A non-empty file shows the job actually wrote data. Deleting it keeps the
				// folder's listing the same for the next run.
				assertTrue(f.length() > 0);
				names.add(f.getName());
				f.delete();
			}
		}
		return names;
	}

	private static List<String> list(String dir) {
		String[] names = new File(dir).list();
		// A missing folder lists as null and is treated as empty, so the first run still has a
		// baseline.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	@Test
	public void canvasViewBuildsTileAndReportsTaps() {
		assertEquals("Ready", status());
		// Icon 0 starts as bmpRecord and icon 1 as bmpTalk. The highlighted variants appear only
		// while recording or talking.
		assertSame(canvas.bmpRecord, shown(icons().getChildAt(0)));
		assertSame(canvas.bmpTalk, shown(icons().getChildAt(1)));
		assertEquals(R.drawable.surface_icon_normal, addIcon());
		View[] tapped = new View[1];
		canvas.setCanvasOnClicKListener(v -> tapped[0] = v);
		// The tap reaches the listener with the add icon itself, whose tag matches the id passed
		// to the constructor.
		canvas.getAddState().performClick();
		assertEquals(0, tapped[0].getTag());

		// With id 2 and the last two flags true, the tile shows only one status icon, and the
		// refresh icon replaces the add icon.
		canvas = new VideoCanvas(activity, 320, 240, true, 2, true, true);
		assertEquals(1, icons().getChildCount());
		assertEquals(R.drawable.canvas_refresh, addIcon());
		assertEquals(2, canvas.getAddState().getTag());
	}

	@Test
	public void geometryInGrid() {
		// Position and size read back as set. Each margin is minus twice the size: 640 gives -1280
		// and 360 gives -720.
		canvas.setSize(640, 360);
		canvas.setPosition(10, 20);
		assertEquals(Arrays.asList(10, 20, 640, 360),
				Arrays.asList(canvas.getLeft(), canvas.getTop(), canvas.getWidth(), canvas.getHeight()));
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) canvas.getView().getLayoutParams();
		assertEquals(-1280, p.rightMargin);
		assertEquals(-720, p.bottomMargin);
		// setScreenScale(false) is expected to stretch the image with FIT_XY.
		canvas.setScreenScale(false);
		assertEquals(ImageView.ScaleType.FIT_XY, canvas.imgView.getScaleType());
		assertTrue(canvas.isEnable());
		// isEnable follows visibility, so a GONE view counts as not enabled.
		canvas.getView().setVisibility(View.GONE);
		assertFalse(canvas.isEnable());
	}

	@Test
	public void liveViewPlaysChannelAndReconnects() throws Exception {
		play();
		assertFalse(addShown());
		// Width 320 is the frame PlayerCore draws for stream type 1; type 0 would give 640.
		assertEquals(320, shown(canvas.imgView).getWidth());
		canvas.setPlayModel(2);
		// PlayerCore only logs SetPlayModel, so its latest log line proves the call reached the
		// player.
		assertEquals("SetPlayModel 2", lastPlayerLog());

		// Stop keeps the player. reconnect must then swap in a new player that plays again.
		canvas.Stop();
		PlayerCore first = canvas.player;
		canvas.reconnect();
		assertNotSame(first, canvas.player);
		await(() -> canvas.isPlaying() && status().equals("Playing Cam_1"));

		canvas.Stop();
		// Play(3) switches the channel, which getChannel reads back, and isPlaying is true
		// straight away with no wait.
		canvas.Play(3);
		assertEquals(3, canvas.getChannel());
		assertTrue(canvas.isPlaying());
	}

	@Test
	public void failedLoginComesBackReady() throws Exception {
		// An empty address makes PlayerCore's login fail (isConnected false, state 3), so the
		// canvas is expected to drop the player.
		info.address = "";
		canvas.startPlay(info);
		assertFalse(addShown());
		await(() -> canvas.player == null);
		// One second later the tile is Ready again, showing the add icon rather than refresh.
		later(1000);
		assertEquals("Ready", status());
		assertTrue(addShown());
		assertEquals(R.drawable.surface_icon_normal, addIcon());
	}

	@Test
	public void statusDisplayMapsEachPlayerState() throws Exception {
		play();
		FakePlayer fake = new FakePlayer(activity);
		// After swapping in FakePlayer, the test only sets codes. The tile is expected to update
		// by itself, with no call from the test.
		canvas.player = fake;
		// Each row holds a state code, an expected status prefix and whether the add icon shows.
		// Prefix matching allows trailing dots; state 0's empty prefix matches any text, so only
		// the icon is checked there.
		Object[][] states = { { 3, "Connection failed", true }, { 5, "Connecting.", false },
				{ -9, "Device disconnected", false }, { 1, "Playing Cam_1", false },
				{ -2, "Wrong user name", true }, { -1, "Wrong password", true }, { 2, "Paused", true },
				{ 10, "Buffering", false }, { 6, "Paused", false }, { 11, "Buffering.", false },
				{ 0, "", true } };
		for (Object[] s : states) {
			fake.state = (Integer) s[0];
			await(() -> status().startsWith((String) s[1]) && addShown() == (Boolean) s[2]);
			// No state in this table clears the canvas status flag.
			assertTrue(canvas.getCanvasStatus());
		}
	}

	@Test
	public void stopStatesStopThePreview() throws Exception {
		play();
		FakePlayer fake = new FakePlayer(activity);
		// Each code is expected to end the preview: the player is dropped, the mapped message
		// shows, then the tile returns to Ready with the refresh icon.
		Object[][] states = { { -16, "No permission" }, { -20, "No permission" },
				{ -8, "Connection failed" }, { -10, "Connection failed" }, { -11, "Connection failed" },
				{ -29, "Device offline" }, { 4, "Connection failed" } };
		for (Object[] s : states) {
			fake.state = (Integer) s[0];
			// Set again on every round because the previous round left the player null.
			canvas.player = fake;
			// One explicit poll starts the handling; the rest follows with no further calls.
			canvas.updatePlayStatus();
			// connecting (4) stops only past 60 polls, about 30 s
			await(() -> canvas.player == null && status().equals(s[1]));
			later(1000);
			assertEquals("Ready", status());
			assertEquals(R.drawable.canvas_refresh, addIcon());
		}
		// a new preview counts its connecting polls afresh
		play();
		assertTrue(canvas.isPlaying());
	}

	@Test
	public void stopVariantsShowReadyWithAddOrRefreshIcon() throws Exception {
		play();
		// Stop keeps the same player object, leaving it in state 2.
		PlayerCore player = canvas.player;
		canvas.Stop();
		assertSame(player, canvas.player);
		assertEquals(2, player.GetPlayerState());
		later(1000);
		assertEquals("Ready", status());
		assertTrue(addShown());

		canvas.Play();
		assertTrue(canvas.isPlaying());
		// The wait expects state 2, the code PlayerCore's Stop sets, not the 6 its Pause sets; the
		// player stays attached.
		canvas.pause();
		await(() -> player.GetPlayerState() == 2);
		assertSame(player, canvas.player);
		canvas.Play();
		// release also stops the player without dropping it, and clears the canvas status flag.
		canvas.release();
		assertEquals(2, player.GetPlayerState());
		assertFalse(canvas.getCanvasStatus());

		// Unlike Stop, stopPlay(false) drops the player.
		canvas.stopPlay(false);
		await(() -> canvas.player == null);
		// setBrefresh(true) shows the refresh icon at once. After setRefresh(false), the add icon
		// is expected back only after later(1000).
		canvas.setBrefresh(true);
		assertEquals(R.drawable.canvas_refresh, addIcon());
		canvas.setRefresh(false);
		later(1000);
		assertEquals(R.drawable.surface_icon_normal, addIcon());

		play();
		// stopPreview(true) drops the player at once, and the refresh icon appears a second later.
		canvas.stopPreview(true);
		assertNull(canvas.player);
		later(1000);
		assertEquals(R.drawable.canvas_refresh, addIcon());
	}

	@Test
	public void soundFollowsAudioCalls() throws Exception {
		play();
		// Each audio call should reach PlayerCore, which shows as its latest log line.
		canvas.setAudioOpen(true);
		assertTrue(canvas.isAudioOpen());
		assertEquals("OpenAudio", lastPlayerLog());
		canvas.closeAudio();
		assertEquals("CloseAudio", lastPlayerLog());
		canvas.openAudio();
		assertEquals("OpenAudio", lastPlayerLog());
		canvas.setAudioOpen(false);
		assertFalse(canvas.isAudioOpen());
		assertEquals("CloseAudio", lastPlayerLog());
	}

	@Test
	public void soundStaysOpenWhileTalking() throws Exception {
		play();
		canvas.startTalk();
		await(canvas::isTalking);
		// While talking, turning sound off leaves OpenAudio as the latest player log, so sound
		// stays on during talk.
		canvas.setAudioOpen(false);
		assertEquals("OpenAudio", lastPlayerLog());
		canvas.stopTalk();
		// Because sound was set off during talk, stopping talk is expected to close it.
		assertEquals("CloseAudio", lastPlayerLog());

		canvas.setAudioOpen(true);
		canvas.startTalk();
		await(canvas::isTalking);
		canvas.stopTalk();
		// With sound on, stopping talk ends with StopPPTAudio and no CloseAudio after it.
		assertEquals("StopPPTAudio", lastPlayerLog());
	}

	@Test
	public void talkHighlightsIconUntilStopped() throws Exception {
		play();
		canvas.startTalk();
		// The latest dialog is the talk progress dialog, expected to close once talk is open.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Opening talk…", shadowOf(dialog).getMessage().toString());
		await(canvas::isTalking);
		assertFalse(dialog.isShowing());
		// The talk icon turns highlighted only after talk opens, so this is awaited.
		await(() -> shown(icons().getChildAt(1)) == canvas.bmpTalk_h);
		// pauseTalk sends StopPPTAudio to the player; isTalking is checked false only after
		// stopTalk.
		canvas.pauseTalk();
		assertEquals("StopPPTAudio", lastPlayerLog());
		canvas.stopTalk();
		assertFalse(canvas.isTalking());
		assertSame(canvas.bmpTalk, shown(icons().getChildAt(1)));

		// setTalk toggles: the first call opens talk, and the second closes it at once.
		canvas.setTalk();
		await(canvas::isTalking);
		canvas.setTalk();
		assertFalse(canvas.isTalking());
	}

	@Test
	public void checksToastWhenAJobCannotRun() throws Exception {
		// Before any play, each job is refused with its own toast.
		assertToast("Talk works only while playing", canvas::startTalk);
		assertToast("Snapshots work only while playing", () -> canvas.Snap(1));
		assertToast("Recording works only while playing", canvas::startRecordVideo);
		play();
		canvas.startTalk();
		await(canvas::isTalking);
		assertToast("Talk is already open", canvas::startTalk);

		// With storage removed, every job reports the SD card. For talk this wins over the
		// already-open message, even though talk is still open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertToast("SD card unavailable", canvas::startTalk);
		assertToast("SD card unavailable", () -> canvas.Snap(1));
		assertToast("SD card unavailable", canvas::startRecordVideo);
	}

	@Test
	public void snapTakesCaptureModePicturesCountingShots() throws Exception {
		play();
		List<String> before = list(SNAP);
		// The burst size comes from CaptureMode; tearDown puts it back to 1.
		OptionInfo.CaptureMode = 2;
		assertToast("Pictures saved in /sdcard/VG Lite/snap/", () -> canvas.Snap(OptionInfo.CaptureMode));
		assertTrue(FgLocalPhoto.isSnap);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		List<String> counter = new ArrayList<String>();
		// Samples the dialog message each round, keeping each distinct non-empty text in order,
		// until the dialog closes. A burst of 2 should show x1, then x2.
		await(() -> {
			CharSequence message = shadowOf(dialog).getMessage();
			if (message != null && message.length() > 0 && !counter.contains(message.toString())) {
				counter.add(message.toString());
			}
			return !dialog.isShowing();
		});
		assertEquals(Arrays.asList("Snapshot x1", "Snapshot x2"), counter);
		// Exactly two new non-empty files, one per shot.
		List<String> pictures = added(SNAP, before);
		assertEquals(2, pictures.size());
		assertTrue(pictures.get(0).endsWith(".jpg"));

		// stopping the stream during a burst ends it and closes the dialog
		canvas.Snap(3);
		// Stopping in the middle of a burst of 3 must still close the dialog; its files are then
		// removed without counting them.
		canvas.stopPlay(true);
		await(() -> !dialog.isShowing());
		added(SNAP, before);
	}

	@Test
	public void recordingTogglesFileAndHighlightedIcon() throws Exception {
		play();
		List<String> before = list(VIDEO);
		canvas.startRecordVideo();
		// isRecording turns true at once, but the icon highlight arrives later, so it is awaited.
		assertTrue(canvas.isRecording());
		await(() -> shown(icons().getChildAt(0)) == canvas.bmpRecord_h);
		// A second startRecordVideo while recording stops the recording and toasts the folder.
		assertToast("Videos saved in /sdcard/VG Lite/video/", canvas::startRecordVideo);
		assertFalse(canvas.isRecording());

		canvas.startRecordVideo();
		assertTrue(FgLocalVideo.isRecord);
		canvas.stopRecordVideo();
		assertFalse(canvas.isRecording());
		await(() -> shown(icons().getChildAt(0)) == canvas.bmpRecord);
		// Two files are expected, one from each start-stop pair. Their names begin with the device
		// name and an underscore.
		List<String> files = added(VIDEO, before);
		assertEquals(2, files.size());
		assertTrue(files.get(0).startsWith("Cam_"));
	}

	@Test
	public void streamTypeRestartsOnlyAPlayingCanvasOnChange() throws Exception {
		play();
		PlayerCore player = canvas.player;
		// The same type while playing causes no restart, and a different type while stopped causes
		// none either.
		canvas.setMediaStreamType(1);
		assertSame(player, canvas.player);
		canvas.Stop();
		canvas.setMediaStreamType(0);
		assertSame(player, canvas.player);

		canvas.Play();
		// A different type while playing restarts with a new player and stores the type in the
		// canvas's channel info.
		canvas.setMediaStreamType(0);
		assertNotSame(player, canvas.player);
		assertEquals(0, canvas.mCanvasChnInfo.streamType);
		await(() -> canvas.isPlaying() && status().equals("Playing Cam_1"));
		// Type 0 is the main stream, which PlayerCore draws 640 wide.
		assertEquals(640, shown(canvas.imgView).getWidth());
	}

	@Test
	public void remotePlaybackDrivesSharedSeekBar() throws Exception {
		playFile(10);
		// Under Robolectric, advancing the looper clock moves SystemClock.uptimeMillis, which
		// PlayerCore's play time uses. After 125 s the display reads 02:05, counted from the
		// file's start.
		later(125_000);
		await(() -> playTime.getText().toString().equals("02:05"));
		// The progress counts the same seconds: 125.
		assertEquals(125, bar.getProgress());

		canvas.playBackPause();
		await(() -> status().equals("Paused"));
		// A minute passes while paused, yet play resumes at 02:05, since PlayerCore counts time
		// only in state 1.
		later(60_000);
		canvas.resume();
		await(() -> status().startsWith("Playing") && playTime.getText().toString().equals("02:05"));

		UtilityCommon.Owsp_TIME start = new UtilityCommon.Owsp_TIME();
		start.hour = 10;
		// Seeking from 10:00:00 with offset 3725 puts PlayerCore at 36000 + 3725 s. That is 3725 s
		// past the 10:00 file start, shown as 62:05 because minutes do not wrap into hours.
		canvas.seekPlayBack(new UtilityCommon.Owsp_DATE(), start, 3725);
		await(() -> playTime.getText().toString().equals("62:05"));
	}

	@Test
	public void seekBarWaitsForBaselineAndFollowsItsCanvas() throws Exception {
		playFile(0);
		// Real time alone leaves the bar disabled; one more second on the looper clock enables it.
		Thread.sleep(1100);
		idle();
		assertFalse(bar.isEnabled());
		later(1000);
		await(bar::isEnabled);
		later(30_000);
		await(() -> playTime.getText().toString().equals("00:30"));

		// Setting seekToTime to 90 shows 01:30 for a while, then the display returns to the
		// player's 00:30.
		canvas.seekToTime = 90;
		await(() -> playTime.getText().toString().equals("01:30"));
		await(() -> playTime.getText().toString().equals("00:30"));

		// Selecting id 1 for playback, which differs from this canvas's id 0, stops it driving the
		// shared bar: after 30 more seconds both still read 30.
		canvas.setCanvasSelectIdForPlayBack(1);
		later(30_000);
		Thread.sleep(1100);
		idle();
		assertEquals("00:30", playTime.getText().toString());
		assertEquals(30, bar.getProgress());
	}

	@Test
	public void remoteReconnectPlaysSameFileAgain() throws Exception {
		TVideoFile file = playFile(10);
		PlayerCore first = canvas.player;
		long plays = count("Play file of channel 5");
		// Reconnecting after a pause should replay the same file exactly once on a new player.
		// getPlayBackStartTime then returns that same TVideoFile.
		canvas.playBackPause();
		canvas.reconnect();
		assertNotSame(first, canvas.player);
		await(() -> canvas.isPlaying() && count("Play file of channel 5") == plays + 1);
		assertSame(file, canvas.getPlayBackStartTime());
		await(() -> status().equals("Playing Cam_1"));
	}

	@Test
	public void highlightRecoloursAndPushesStates() throws Exception {
		play();
		// Sound is on before highlighting, so the pushed sound state is true.
		canvas.setAudioOpen(true);
		List<String> pushed = new ArrayList<String>();
		canvas.setSoundCallback(m -> pushed.add("sound " + m.what + " " + m.obj));
		canvas.setRecordCallback(m -> pushed.add("record " + m.what + " " + m.obj));
		canvas.setTalkCallBack(m -> pushed.add("talk " + m.what + " " + m.obj));
		canvas.setHightLight(true);
		// Highlighting pushes each state once, with what 0 and the current flag, in the order
		// sound, record, talk.
		assertEquals(Arrays.asList("sound 0 true", "record 0 false", "talk 0 false"), pushed);
		assertEquals(activity.getColor(R.color.preview_color_s),
				((ColorDrawable) canvas.imgView.getBackground()).getColor());

		pushed.clear();
		// Removing the highlight pushes nothing and resets the background to colour 0.
		canvas.setHightLight(false);
		assertTrue(pushed.isEmpty());
		assertEquals(0, ((ColorDrawable) canvas.imgView.getBackground()).getColor());
	}

	@Test
	public void ptzReachesPlayer() throws Exception {
		play();
		// The three-argument form logs a channel, 0 here; the two-argument form logs none.
		canvas.setPTZ(1, 2, 0);
		assertEquals("SetPtzEx 1 2 channel 0", lastPlayerLog());
		canvas.setPTZ(3, 4);
		assertEquals("SetPtzEx 3 4", lastPlayerLog());
	}
}
