/*
 * The start: loads stubs/songs.txt into the phone stand-in, launches DJSMSController, delivers each
 * text message of -Dsms="sender:text;sender:text" and prints what the main screen shows after each.
 */
package com.alvavex.DJSMS;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Phone.addSongs("stubs/songs.txt");
		Phone.start();
		DJSMSController screen = Robolectric.buildActivity(DJSMSController.class).setup().get();
		show(screen, "launch");
		for (String message : System.getProperty("sms", "").split(";")) {
			int colon = message.indexOf(':');
			if (colon > 0) {
				Phone.text(message.substring(0, colon), message.substring(colon + 1));
				show(screen, "text from " + message);
			}
		}
	}

	static void show(DJSMSController screen, String after) {
		View main = screen.getWindow().getDecorView();
		System.out.println("--- after " + after);
		System.out.println("Current track: " + text(main, R.id.song_name_display) + " / "
			+ text(main, R.id.album_name_display) + " / " + text(main, R.id.artist_name_display));
		ListAdapter playlist = screen.getListView().getAdapter();
		for (int i = 0; playlist != null && i < playlist.getCount(); i++) {
			View row = playlist.getView(i, null, screen.getListView());
			System.out.println("Playlist " + (i + 1) + ": " + text(row, R.id.txtArtist) + " - " + text(row, R.id.txtTitle));
		}
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + text(dialog.getWindow().getDecorView(), R.id.welcome_text));
		}
	}

	static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}
}
