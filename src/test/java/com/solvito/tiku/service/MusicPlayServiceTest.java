/*
 * Drives MusicPlayService through broadcast intents under Robolectric's ShadowMediaPlayer, reading
 * its private player and workThread fields by reflection. Two sources are registered, each 10000
 * ms long. The local file prepares without delay, while the stream takes 500 ms and reports 50%
 * buffered once playback reaches 1000 ms. idleFor on the main looper advances virtual time for the
 * player. Progress broadcasts come from the real work thread, so broadcast and
 * waitUntilWorkThreadWaits poll in real time.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.WNKkuaijicy.tiku.action.";
	private static final String LOCAL = "/sdcard/lecture.mp3";
	private static final String STREAM = "https://lectures.test/lecture.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;
	private Thread workThread;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(10000, 0));
		MediaInfo stream = new MediaInfo(10000, 500);
		// The buffering listener is private to MediaPlayer, so it is fetched by reflection and
		// called with 50. The offset counts playback time, not time spent preparing.
		stream.scheduleEventAtOffset(1000, (mp, shadow) -> ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener").onBufferingUpdate(mp, 50));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), stream);
		controller = Robolectric.buildService(MusicPlayService.class).create();
		player = ReflectionHelpers.getField(controller.get(), "player");
		workThread = ReflectionHelpers.getField(controller.get(), "workThread");
	}

	@After
	public void tearDown() {
		// Tests that destroy the service themselves leave the player in END, so destroying again
		// is skipped.
		if (shadowOf(player).getState() != ShadowMediaPlayer.State.END) controller.destroy();
	}

	private void waitUntilWorkThreadWaits() throws InterruptedException {
		// WAITING means the work thread is parked. The loop allows 300 rounds of 10 ms, about
		// three seconds.
		for (int i = 0; i < 300 && workThread.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", true).putExtra("newmediapath", path));
	}

	private void advance(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The latest broadcast of the action, waiting up to three seconds of real time for one. */
	private Intent broadcast(String action) throws InterruptedException {
		// The last matching intent wins, so a test sees the newest state, not the first.
		for (int i = 0; i < 300; i++) {
			Intent found = null;
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if ((ACTION + action).equals(sent.getAction())) found = sent;
			}
			if (found != null) return found;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void playsALocalFileWithProgressUntilItsEnd() throws Exception {
		play(LOCAL);
		assertTrue(player.isPlaying());
		// The first progress broadcast comes from position 0, before any virtual time passes.
		assertEquals(0, broadcast("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", -1));
		// 10000 ms is the local file's full duration, so playback completes and playState 4 is
		// expected.
		advance(10000);
		assertFalse(player.isPlaying());
		assertEquals(4, broadcast("PLAY_STATE").getIntExtra("playState", -1));
	}

	@Test
	public void playsAStreamOncePreparedAndReportsBuffering() throws Exception {
		play(STREAM);
		assertFalse(player.isPlaying());
		// 500 ms is the stream's preparation delay; until then it cannot play.
		advance(500);
		assertTrue(player.isPlaying());
		Intent state = broadcast("PLAY_STATE");
		assertEquals(1, state.getIntExtra("playState", -1));
		assertEquals(10000, state.getIntExtra("playduration", -1));
		// This carries playback past 1000 ms, so the buffering event fires with 50.
		advance(1000);
		assertEquals(50, broadcast("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", -1));
	}

	@Test
	public void pauseThenPlayGoesOnWhereItWasAndStopStops() {
		play(LOCAL);
		advance(2000);
		send(new Intent(ACTION + "PAUSE"));
		advance(1000);
		assertFalse(player.isPlaying());
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		// The 1000 ms advanced while paused do not count, so playback resumes at the 2000 ms it
		// had reached.
		assertEquals(2000, player.getCurrentPosition());
		send(new Intent(ACTION + "STOP"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	private void seek(int millis) {
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", millis));
	}

	@Test
	public void seeksOnlyWithinTheBufferedStreamOrBeforeTheFileEnds() {
		play(STREAM);
		advance(1500);
		// Advancing 1500 ms spends 500 ms preparing and leaves playback at 1000 ms, with 50%
		// buffered, which is 5000 of 10000 ms. A seek to 8000 is beyond that, so the position
		// stays 1000, while 3000 is allowed.
		seek(8000);
		assertEquals(1000, player.getCurrentPosition());
		seek(3000);
		assertEquals(3000, player.getCurrentPosition());

		play(LOCAL);
		// 10000 is not before the file's end, so that seek is ignored, while 9000 is accepted.
		seek(10000);
		assertEquals(0, player.getCurrentPosition());
		seek(9000);
		assertEquals(9000, player.getCurrentPosition());
	}

	@Test
	public void fromAnalysisStartsAtTheGivenTime() throws Exception {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 5000).putExtra("playstartmills", 3000));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
		// When started from analysis, the state broadcast is expected to carry no playduration.
		assertFalse(broadcast("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void emptyPathPlaysNothingAndTheServiceGoesOn() {
		// An empty path starts nothing, and the next play must still work.
		play("");
		assertFalse(player.isPlaying());
		play(LOCAL);
		assertTrue(player.isPlaying());
	}

	@Test
	public void activityStopPausesProgressBroadcastsUntilItStartsAgain() throws Exception {
		play(LOCAL);
		assertNotNull(broadcast("PLAY_UPDATE_PROGRESS"));
		send(new Intent(ACTION + "ACTIVITY_STOP"));
		// Waiting over a second lets any progress broadcast already under way go out before the
		// thread is checked as parked. The second wait then shows that no more follow.
		Thread.sleep(1100);
		waitUntilWorkThreadWaits();
		shadowOf(app).clearBroadcastIntents();
		Thread.sleep(1100);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		send(new Intent(ACTION + "ACTIVITY_STARTED"));
		assertNotNull(broadcast("PLAY_UPDATE_PROGRESS"));
	}

	@Test
	public void stopServiceStopsItAndReleasesThePlayer() throws Exception {
		play(LOCAL);
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		// Robolectric only records stopSelf, so the test destroys the service itself to check that
		// the player is released and the work thread ends.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		workThread.join(3000);
		assertFalse(workThread.isAlive());
	}
}
