package com.Prisavo.iHeartPlush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example: Robolectric starts MainActivity as the Unity player would, and this class
 * calls its public methods as the game's scripts do. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.set_language(7);
		activity.show_dialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Exit dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage()
				+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
				+ "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		dialog.dismiss();

		Audio.speakerReady();
		activity.send_command(42, 0.8f);
		short[] sound = Audio.awaitPlayed();
		System.out.println("Sent command 42: " + Audio.played() + ", " + sound.length + " samples");

		System.out.println("start_decode: " + activity.start_decode());
		Audio.hear(sound).awaitHeard();
		System.out.println("get_command: " + activity.get_command());
		System.out.println("stop_decode: " + activity.stop_decode());
	}
}
