/*
 * Drives the main DJSMS screen against a service made by Phone.start and checks that its labels,
 * album art and playlist follow the service, that its buttons, list taps and menu items reach it,
 * and that the welcome dialog obeys its stored preference. Texts go through Phone.text, which
 * idles the main looper, so the service and the screen have reacted before the asserts run.
 */
package com.alvavex.DJSMS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DJSMSControllerTest {
	/**
	 * Controller of the service made in setUp; tests take the live service from get() and destroy
	 * it to end that service.
	 */
	ServiceController<DJSMSService> service;

	@Before
	public void setUp() {
		// Album id 2 belongs to Bohemian Rhapsody, and it is the id the art test gives an
		// undecodable image.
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

	static void assertTrack(DJSMSController screen, String song, String album, String artist) {
		assertEquals(song, text(screen, R.id.song_name_display));
		assertEquals(album, text(screen, R.id.album_name_display));
		assertEquals(artist, text(screen, R.id.artist_name_display));
		ImageView art = (ImageView) screen.findViewById(R.id.album_art_display);
		// The art is compared by the resource id its drawable was created from.
		assertEquals(R.drawable.ic_menu_emoticons, shadowOf(art.getDrawable()).getCreatedFromResId());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(DJSMSController screen, int position) {
		ListView list = screen.getListView();
		// Builds the row view through the adapter, as the list would, and joins artist and title
		// as "artist - title".
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.txtArtist)).getText() + " - " + ((TextView) row.findViewById(R.id.txtTitle)).getText();
	}

	@Test
	public void launchStartsTheServiceAndShowsPlaceholders() {
		ActivityController<DJSMSController> controller = Robolectric.buildActivity(DJSMSController.class).create();
		assertEquals(DJSMSService.class.getName(),
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		DJSMSController screen = controller.start().postCreate(null).resume().visible().get();
		assertTrack(screen, "song name", "album name", "artist name");
		assertEquals(0, screen.getListView().getCount());
		assertEquals("Connected to DJSMSService", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void endThenStartServiceShowsTheNewServicesPlaylist() {
		DJSMSController screen = launch();
		// This request reaches the first service, whose playlist the screen must drop once the new
		// service is bound.
		Phone.text("+15550001", "song bohemian rhapsody");
		shadowOf(screen).clickMenuItem(R.id.djsms_end_service);
		assertEquals(DJSMSService.class.getName(),
			shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The phone ends the stopped, unbound service; start service binds a new one.
		service.destroy();
		Phone.start();
		// Phone.start registered the new service's binder for every later bind, so the bind this
		// item makes reaches the new service.
		shadowOf(screen).clickMenuItem(R.id.djsms_start_service);
		idle();
		Phone.text("+15550002", "song dancing queen");
		// A single row, holding only the song texted to the new service, shows that the screen
		// reads the new playlist and not the ended one.
		assertEquals(1, screen.getListView().getCount());
		assertEquals("ABBA - Dancing Queen", row(screen, 0));
		assertEquals("Dancing Queen", text(screen, R.id.song_name_display));
	}

	@Test
	public void welcomeDialogShowsUntilOkIsPressedUnchecked() {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welcome_text),
			((TextView) dialog.findViewById(R.id.welcome_text)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.display_again)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(preferences.getBoolean("welcomeToDJSMSDialog", false));

		launch();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Left unticked, OK stores false, so the third launch makes no dialog and the latest one
		// is still the second.
		assertFalse(preferences.getBoolean("welcomeToDJSMSDialog", true));
		launch();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void playbackButtonsDriveTheServiceAndSwapImagesWhenPressed() {
		DJSMSController screen = launch();
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song bohemian rhapsody");
		DJSMSService player = service.get();
		screen.findViewById(R.id.btnNext).performClick();
		assertEquals("Bohemian Rhapsody", player.getCurrentTrack().getTitle());
		screen.findViewById(R.id.btnBack).performClick();
		assertEquals("Dancing Queen", player.getCurrentTrack().getTitle());
		screen.findViewById(R.id.btnStop).performClick();
		assertFalse(player._player.isPlaying());
		screen.findViewById(R.id.btnPlay).performClick();
		// The main looper is idled before play is checked, so anything play posts there has run.
		idle();
		assertTrue(player._player.isPlaying());

		// Each row holds a button id, its drawable when released and its drawable while pressed; a
		// press must show the _inv image and a release must bring back the normal one.
		int[][] buttons = { { R.id.btnPlay, R.drawable.ic_media_play, R.drawable.ic_media_play_inv },
			{ R.id.btnStop, R.drawable.ic_media_stop, R.drawable.ic_media_stop_inv },
			{ R.id.btnNext, R.drawable.ic_media_next, R.drawable.ic_media_next_inv },
			{ R.id.btnBack, R.drawable.ic_media_previous, R.drawable.ic_media_previous_inv } };
		for (int[] button : buttons) {
			ImageButton image = (ImageButton) screen.findViewById(button[0]);
			// Raw touch events, with down time 0 and point (1,1) inside the button, are used
			// rather than clicks, so only the press and release images are exercised.
			image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(button[2], shadowOf(image.getDrawable()).getCreatedFromResId());
			image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals(button[1], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tappingARowPlaysItAndWhileUnboundToastsAndBindsAgain() {
		ActivityController<DJSMSController> controller = Robolectric.buildActivity(DJSMSController.class).setup();
		DJSMSController screen = controller.get();
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song bohemian rhapsody");
		// Row 1 is Bohemian Rhapsody, the second song texted; a tap plays it and the label
		// follows.
		shadowOf(screen.getListView()).performItemClick(1);
		idle();
		assertEquals("Bohemian Rhapsody", service.get().getCurrentTrack().getTitle());
		assertEquals("Bohemian Rhapsody", text(screen, R.id.song_name_display));

		// After pause the screen is unbound: a tap only toasts and starts a bind, whose connection
		// toasts when the looper idles, and only the next tap reaches the service.
		controller.pause();
		shadowOf(screen.getListView()).performItemClick(0);
		assertEquals("(unbound) please bind, attempt when connected", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals("Connected to DJSMSService", ShadowToast.getTextOfLatestToast());
		shadowOf(screen.getListView()).performItemClick(0);
		assertEquals("Dancing Queen", service.get().getCurrentTrack().getTitle());
	}

	@Test
	public void trackAndPlaylistDisplaysFollowTheService() {
		DJSMSController screen = launch();
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song bohemian rhapsody");
		// No album art file on the phone: the default icon stands in.
		assertTrack(screen, "Dancing Queen", "Arrival", "ABBA");
		assertEquals(2, screen.getListView().getCount());
		assertEquals("Queen - Bohemian Rhapsody", row(screen, 1));
		// An art file that is no image, which a phone fails to decode: the default icon stands in too.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The stream is registered at album id 2, Bohemian Rhapsody's, and with invalid image data
		// refused, these three bytes fail to decode.
		shadowOf(screen.getContentResolver()).registerInputStream(
			Uri.parse("content://media/external/audio/albumart/2"), new ByteArrayInputStream(new byte[] {1, 2, 3}));
		Phone.text("+15550001", "next");
		assertTrack(screen, "Bohemian Rhapsody", "A Night at the Opera", "Queen");
	}

	@Test
	public void optionsMenuItems() {
		DJSMSController screen = launch();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals(7, menu.size());
		Phone.text("+15550001", "song dancing queen");

		// Adding a copy straight to the service's list sends the screen no notice, so the count
		// stays 1 until the refresh item rereads the playlist.
		service.get().getPlaylist().add(new MusicItem(service.get().getPlaylist().get(0)));
		assertEquals(1, screen.getListView().getCount());
		shadowOf(screen).clickMenuItem(R.id.playlist_refresh);
		assertEquals(2, screen.getListView().getCount());
		shadowOf(screen).clickMenuItem(R.id.menu_clear_playlist);
		assertEquals(0, service.get().getPlaylist().size());
		assertEquals("song name", text(screen, R.id.song_name_display));

		shadowOf(screen).clickMenuItem(R.id.playlist_add_songs);
		// Robolectric records started activities instead of starting them, so each menu item is
		// checked by the intent it sent.
		assertEquals(ChooseMusicActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.djsms_options);
		assertEquals(DJSMSPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.quit);
		assertEquals(DJSMSService.class.getName(),
			shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pauseDetachesAndResumeRereadsPreferencesAndAttaches() {
		ActivityController<DJSMSController> controller = Robolectric.buildActivity(DJSMSController.class).setup();
		DJSMSController screen = controller.get();
		controller.pause();
		// While paused the screen is detached, so this text changes the service but not the
		// labels.
		Phone.text("+15550001", "song dancing queen");
		assertEquals("song name", text(screen, R.id.song_name_display));

		// notificationsSystem is turned off before resume; since resume rereads it, not even the
		// connection toast appears after the reset.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("notificationsSystem", false).commit();
		ShadowToast.reset();
		controller.resume();
		idle();
		assertEquals("Dancing Queen", text(screen, R.id.song_name_display));
		assertEquals(0, ShadowToast.shownToastCount());
		// next removes nothing from the playlist, so after one more request the list shows two
		// rows, proving playlist updates reach the screen again.
		Phone.text("+15550001", "next");
		Phone.text("+15550001", "song bohemian rhapsody");
		assertEquals(2, screen.getListView().getCount());
	}
}
