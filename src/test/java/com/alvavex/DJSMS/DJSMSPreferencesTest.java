/*
 * Checks that the settings screen offers each command word as a text field and each notification
 * switch as a check box, and that closing it makes a running service use a changed command word.
 */
package com.alvavex.DJSMS;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DJSMSPreferencesTest {
	@Test
	public void closingTheScreenMakesTheServiceRereadItsCommandWords() {
		Phone.addSong("ABBA", "Arrival", "Dancing Queen", 1);
		DJSMSService service = Phone.start().get();
		ActivityController<DJSMSPreferences> controller = Robolectric.buildActivity(DJSMSPreferences.class).setup();
		DJSMSPreferences screen = controller.get();
		for (String key : new String[] { "smsSongRequest", "smsSongRequestID", "smsSongRequestNext", "smsSongRequestIDNext",
				"smsNextTrack", "smsPreviousTrack", "smsStopTrack", "smsPlayTrack", "smsClearPlaylist", "smsVoteToSkip",
				"smsVoteToSkipNumRequired", "smsVoteToSkipNumRequiredRequest", "smsSetVolumeRequest", "smsAllowDuplicateSongs" }) {
			// findPreference gives null for a key the screen lacks, and null is no instance of
			// anything; passing the key as the message names the failing preference.
			assertTrue(key, screen.findPreference(key) instanceof EditTextPreference);
		}
		for (String key : new String[] { "notificationsSystem", "notificationsNowPlaying", "notificationsAddedToPlaylist",
				"allowDuplicateSongs", "welcomeToDJSMSDialog" }) {
			assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
		}
		assertEquals("song", ((EditTextPreference) screen.findPreference("smsSongRequest")).getText());

		// The word is changed straight in the shared preferences; after the screen is destroyed
		// the service accepts "tune", ignoring case.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("smsSongRequest", "Tune").commit();
		controller.pause().stop().destroy();
		Phone.text("+15550001", "tune dancing queen");
		assertEquals("Dancing Queen", service.getCurrentTrack().getTitle());
	}
}
