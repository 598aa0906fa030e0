/*
 * Exercises ComAirWrapper's sound link through MainActivity and through the wrapper directly, with
 * Audio standing in for both speaker and microphone. A command is encoded and written as a WAV
 * file, and Audio.awaitPlayed reads back its samples, or null when no file was written. Those same
 * samples are then fed to the recorder with Audio.hear, and awaitHeard waits until they and a
 * second of silence have been read. Each test gets a fresh activity, with the speaker prepared to
 * play for one second.
 */
package com.Prisavo.iHeartPlush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import tortenia.com.GPLib.ComAirWrapper;

@RunWith(RobolectricTestRunner.class)
public class ComAirTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Registers a one-second duration for the played file, which the playing test relies on
		// when it advances the clock by one second.
		Audio.speakerReady();
	}

	@Test
	public void sendWritesHalfASecondOnlyForACommandAndVolumeInRange() throws Exception {
		// Command 64, command -1 and volumes 1.5 and -0.1 are all expected to be rejected, so no
		// file is written.
		activity.send_command(64, 1f);
		activity.send_command(-1, 1f);
		activity.send_command(5, 1.5f);
		activity.send_command(5, -0.1f);
		assertNull(Audio.awaitPlayed());

		activity.send_command(63, 0f);
		// awaitPlayed drops the 44-byte header and reads two bytes per sample, so 22050 samples is
		// half a second at the 44100 per second that awaitHeard counts.
		assertEquals(22050, Audio.awaitPlayed().length);
	}

	@Test
	public void aHeardCommandIsReadOnceAndClearCommandDropsIt() throws Exception {
		// Every value is captured before any assertion, so stop_decode still runs when a later
		// check fails.
		assertEquals(0, activity.start_decode());
		activity.send_command(37, 1f);
		short[] sent = Audio.awaitPlayed();
		Audio.hear(sent).awaitHeard();
		int first = activity.get_command();
		int second = activity.get_command();
		Audio.hear(sent).awaitHeard();
		activity.clear_command();
		int cleared = activity.get_command();
		assertEquals(0, activity.stop_decode());
		assertEquals(37, first);
		// A second read of the same hearing yields -1.
		assertEquals(-1, second);
		assertEquals(-1, cleared);
	}

	@Test
	public void encodeModeSetsTheLengthAndADecoderElsewhereHearsNothing() throws Exception {
		// Stopping a decoder that was never started is expected to return nonzero.
		assertTrue(activity.stop_decode() != 0);
		activity.set_encode_mode(1);
		activity.send_command(12, 1f);
		short[] sent = Audio.awaitPlayed();
		// Encode mode 1 doubles the length to 44100 samples, a full second.
		assertEquals(44100, sent.length);

		activity.set_decode_mode(1);
		activity.set_decode_Freq(15000);
		activity.start_decode();
		Audio.hear(sent).awaitHeard();
		assertEquals(0, activity.stop_decode());
		assertEquals(-1, activity.get_command());
	}

	@Test
	public void aCommandListIsPlayedInOrderAndEachHeardCommandIsLogged() throws Exception {
		ComAirWrapper wrapper = new ComAirWrapper();
		wrapper.PlayComAirCmdList(3, new ComAirWrapper.ComAirCommand[] {
				wrapper.new ComAirCommand(5, 0f), wrapper.new ComAirCommand(42, 0.3f), wrapper.new ComAirCommand(9, 0f) }, 1f);
		short[] sent = Audio.awaitPlayed();
		// Gives 3 × 22050 + 13230 = 79380 samples, where 13230 is 0.3 × 44100, matching the 0.3
		// given with command 42.
		assertEquals(3 * 22050 + 13230, sent.length);

		TextView log = new TextView(activity);
		assertEquals(0, wrapper.StartComAirDecodeProcess(log, new ScrollView(activity)));
		Audio.hear(sent).awaitHeard();
		wrapper.StopComAirDecodeProcess();
		// Runs the tasks pending on the main looper, so the log text is read only after any queued
		// updates have been applied.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Get Command: 5\nGet Command: 42\nGet Command: 9\n", log.getText().toString());
	}

	@Test
	public void aCommandIsPlayingOnlyOnceOneInRangeHasStarted() throws Exception {
		ComAirWrapper wrapper = new ComAirWrapper();
		assertFalse(wrapper.IsComAirCmdPlaying());
		wrapper.PlayComAirCmd(64, 1f);
		assertNull(Audio.awaitPlayed());
		assertFalse(wrapper.IsComAirCmdPlaying());

		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Only players created from here on are collected, so index 0 is the player for command 7.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		wrapper.PlayComAirCmd(7, 1f);
		Audio.awaitPlayed();
		assertTrue(wrapper.IsComAirCmdPlaying());

		// Advancing the clock one second reaches the end of the one-second media, after which the
		// player should be released and in the END state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(wrapper.IsComAirCmdPlaying());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
