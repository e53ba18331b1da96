package com.alvavex.DJSMS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DJSMSControllerTest {
	ServiceController<DJSMSService> service;

	@Before
	public void setUp() {
		Phone.addSong("ABBA", "Arrival", "Dancing Queen", 1);
		Phone.addSong("Queen", "A Night at the Opera", "Bohemian Rhapsody", 2);
		service = Phone.start();
	}

	DJSMSController launch() {
		return Robolectric.buildActivity(DJSMSController.class).setup().get();
	}

	static CharSequence text(DJSMSController screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}

	@Test
	public void launchStartsTheServiceAndShowsPlaceholders() {
		DJSMSController screen = launch();
		assertEquals(DJSMSService.class.getName(),
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals("song name", text(screen, R.id.song_name_display));
		assertEquals("album name", text(screen, R.id.album_name_display));
		assertEquals("artist name", text(screen, R.id.artist_name_display));
		ImageView art = (ImageView) screen.findViewById(R.id.album_art_display);
		assertEquals(R.drawable.ic_menu_emoticons, shadowOf(art.getDrawable()).getCreatedFromResId());
		assertEquals(0, screen.getListView().getCount());
		assertEquals("Connected to DJSMSService", ShadowToast.getTextOfLatestToast());
	}

	static String row(DJSMSController screen, int position) {
		ListView list = screen.getListView();
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.txtArtist)).getText() + " - " + ((TextView) row.findViewById(R.id.txtTitle)).getText();
	}

	@Test
	public void endThenStartServiceShowsTheNewServicesPlaylist() {
		DJSMSController screen = launch();
		Phone.text("+15550001", "song bohemian rhapsody");
		shadowOf(screen).clickMenuItem(R.id.djsms_end_service);
		assertEquals(DJSMSService.class.getName(),
			shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The phone ends the stopped, unbound service; start service binds a new one.
		service.destroy();
		Phone.start();
		shadowOf(screen).clickMenuItem(R.id.djsms_start_service);
		shadowOf(Looper.getMainLooper()).idle();
		Phone.text("+15550002", "song dancing queen");
		assertEquals(1, screen.getListView().getCount());
		assertEquals("ABBA - Dancing Queen", row(screen, 0));
		assertEquals("Dancing Queen", text(screen, R.id.song_name_display));
	}
}
