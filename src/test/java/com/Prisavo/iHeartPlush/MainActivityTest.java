/*
 * Drives MainActivity's host-facing methods under Robolectric and checks their effects through
 * shadows. These effects are the permission request on start, the music-stream volume during play,
 * the exit dialog's texts and buttons, the language tables, the web intent and the accelerometer
 * listener. Dialog tests open the dialog, then idle the main looper after each step, so that
 * queued work is done before the dialog or the process state is inspected.
 */
package com.Prisavo.iHeartPlush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Reads the current STREAM_MUSIC level from the activity's AudioManager, which Robolectric
	 * shadows.
	 */
	private static int musicVolume(MainActivity activity) {
		return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void startAsksForMissingPermissionsAndSetsTheVolumeUntilStop() {
		// Audio and internet are granted before setup, so external storage is expected to be the
		// first permission requested.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// record_volume holds the level saved before start; it must differ from 10 for the restore
		// check after stop to mean anything.
		int before = activity.record_volume;
		assertEquals(10, musicVolume(activity));
		assertTrue(before != 10);

		// The volume is expected back at its saved level once the activity has been paused and
		// stopped.
		controller.pause().stop();
		assertEquals(before, musicVolume(activity));
	}

	private static AlertDialog exitDialog(MainActivity activity) {
		activity.show_dialog(activity);
		// Lets the dialog be shown before the latest one is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles again so the click's effects have run before the caller checks the volume or the
		// process.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exitDialogYesRestoresTheVolumeAndKillsTheProcessCancelDoesNeither() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Language 4 selects the German texts asserted below.
		activity.set_language(4);
		AlertDialog dialog = exitDialog(activity);
		assertEquals("Warnung!", shadowOf(dialog).getTitle().toString());
		assertEquals("Das Spiel verlassen?", shadowOf(dialog).getMessage().toString());
		assertEquals("Abbrechen", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancel must leave the volume at 10 and the process alive.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(10, musicVolume(activity));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		dialog = exitDialog(activity);
		assertEquals("Ja", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.record_volume, musicVolume(activity));
		// ShadowProcess only records the kill of this process id, so the test keeps running after
		// Yes.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void languageSetsTheDialogTextsAndAnUnknownIdKeepsThem() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Id 9 gives French; 2 then sets Russian, and 99, being unknown, must leave all four
		// Russian texts in place.
		activity.set_language(9);
		assertEquals("Quitter le jeu ?", activity.dialog_word);
		activity.set_language(2);
		activity.set_language(99);
		assertEquals("Предупреждение!", activity.dialog_title);
		assertEquals("Покинуть игру?", activity.dialog_word);
		assertEquals("Да", activity.dialog_yes);
		assertEquals("Отмена", activity.dialog_cancel);
	}

	@Test
	public void webPageOpensTheSite() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.goto_prisavo_web();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// A view intent carrying the site address is expected as the next started activity.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://toymaker.example", started.getDataString());
	}

	@Test
	public void accelerometerIsReadUntilDestroyed() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must be added to the shadow manager before init_sensor, or registration has
		// nothing to find.
		shadowOf(sensors).addSensor(accelerometer);
		activity.init_sensor();
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));

		// The values are x, y, z in order, and the getters must return them exactly, with a delta
		// of 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, -2f, 9.8f}).build());
		assertEquals(1f, activity.get_GX(), 0);
		assertEquals(-2f, activity.get_GY(), 0);
		assertEquals(9.8f, activity.get_GZ(), 0);

		activity.destroy_sensor();
		// A second destroy_sensor call must not fail, and no listener may remain afterwards.
		activity.destroy_sensor();
		assertFalse(shadowOf(sensors).hasListener(activity));
	}
}
