/*
 * Checks that the song picker lists the media library ordered by artist and then album, that taps
 * on its rows queue songs on the running service, and that with no service to bind, a tap shows a
 * toast and closes the picker.
 */
package com.alvavex.DJSMS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseMusicActivityTest {
	/**
	 * The songs go in out of order, so the expected list only comes out if the picker sorts them:
	 * ABBA/Arrival, ABBA/Waterloo, Queen/A Night at the Opera, Queen/The Game.
	 */
	@Before
	public void setUp() {
		Phone.addSong("Queen", "The Game", "Another One Bites the Dust", 4);
		Phone.addSong("ABBA", "Waterloo", "Waterloo", 2);
		Phone.addSong("Queen", "A Night at the Opera", "Bohemian Rhapsody", 3);
		Phone.addSong("ABBA", "Arrival", "Dancing Queen", 1);
	}

	@Test
	public void listsSongsByArtistThenAlbumAndATapAddsOne() {
		DJSMSService service = Phone.start().get();
		ChooseMusicActivity choose = Robolectric.buildActivity(ChooseMusicActivity.class).setup().get();
		ListView list = choose.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((MusicItem) list.getItemAtPosition(i)).getTitle());
		}
		assertEquals(Arrays.asList("Dancing Queen", "Waterloo", "Bohemian Rhapsody", "Another One Bites the Dust"), titles);

		// Position 2 is Bohemian Rhapsody and 0 is Dancing Queen; the first song tapped becomes
		// the current track and plays, and the second queues behind it.
		shadowOf(list).performItemClick(2);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, service.getPlaylist().size());
		assertEquals("Bohemian Rhapsody", service.getCurrentTrack().getTitle());
		assertEquals("Dancing Queen", service.getPlaylist().get(1).getTitle());
		assertTrue(service._player.isPlaying());
	}

	@Test
	public void withNoServiceATapClosesTheScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric then fails the bind, so no service is ever connected.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, DJSMSService.class));
		ChooseMusicActivity choose = Robolectric.buildActivity(ChooseMusicActivity.class).setup().get();
		shadowOf(choose.getListView()).performItemClick(0);
		assertEquals("Unable to find DJSMS Service", ShadowToast.getTextOfLatestToast());
		assertTrue(choose.isFinishing());
	}
}
