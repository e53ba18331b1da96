package com.alvavex.DJSMS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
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
}
