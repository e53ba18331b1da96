/*
 * Checks how the service acts on text commands. Each test puts four songs in the media library,
 * makes the service through Phone.start, sends texts with Phone.text, and then reads back the
 * playlist titles, the current track and whether the player plays. Covered are requests by fuzzy
 * name and by number, requests placed after the current track, playback, volume, skip votes,
 * duplicates, clear, the move on when a track ends, and the edit-distance ranking.
 */
package com.alvavex.DJSMS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DJSMSServiceTest {
	DJSMSService service;

	@Before
	public void setUp() {
		// With the songs in this order, the tests expect song number 2 to be Bohemian Rhapsody and
		// number 3 to be Stayin Alive.
		Phone.addSong("ABBA", "Arrival", "Dancing Queen", 1);
		Phone.addSong("ABBA", "Waterloo", "Waterloo", 2);
		Phone.addSong("Queen", "A Night at the Opera", "Bohemian Rhapsody", 3);
		Phone.addSong("Bee Gees", "Saturday Night Fever", "Stayin Alive", 4);
		service = Phone.start().get();
	}

	List<String> playlist() {
		List<String> titles = new ArrayList<String>();
		for (MusicItem item : service.getPlaylist()) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	String current() {
		return service.getCurrentTrack() == null ? null : service.getCurrentTrack().getTitle();
	}

	boolean playing() {
		return service._player.isPlaying();
	}

	@Test
	public void songRequestsByNameAndNumber() {
		// Case is ignored, the misspelt "rapsody" still matches, and "songnum three" adds nothing,
		// so the number must be written in digits.
		Phone.text("+15550001", "Song Dancing Queen");
		Phone.text("+15550002", "song bohemian rapsody");
		Phone.text("+15550003", "songnum 3");
		Phone.text("+15550003", "songnum three");
		assertEquals(Arrays.asList("Dancing Queen", "Bohemian Rhapsody", "Stayin Alive"), playlist());
		assertEquals("Dancing Queen", current());
		assertTrue(playing());
	}

	@Test
	public void nextRequestsGoAfterTheCurrentTrack() {
		Phone.text("+15550001", "song dancing queen");
		// Next requests go right after the current track, so the later one lands ahead of the
		// earlier: Waterloo goes in first, then Bohemian Rhapsody in front of it.
		Phone.text("+15550001", "songnext waterlo");
		Phone.text("+15550001", "songnumnext 2");
		assertEquals(Arrays.asList("Dancing Queen", "Bohemian Rhapsody", "Waterloo"), playlist());
		assertEquals("Dancing Queen", current());
	}

	@Test
	public void playbackAndVolumeCommands() {
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song waterloo");
		Phone.text("+15550001", "next");
		assertEquals("Waterloo", current());
		Phone.text("+15550001", "previous");
		assertEquals("Dancing Queen", current());
		Phone.text("+15550001", "STOP");
		assertFalse(playing());
		Phone.text("+15550001", "play");
		assertTrue(playing());
		// The number is the stream volume itself, not a share of the maximum: 7 gives 7 and 15
		// gives 15.
		Phone.text("+15550001", "volume 7");
		AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Phone.text("+15550001", "volume 15");
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void skipVotesDuplicatesAndClear() {
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song waterloo");
		Phone.text("+15550001", "votes 2");
		// The repeated skip from the same number is not counted; a skip from a second number makes
		// two votes and moves on.
		Phone.text("+15550001", "skip");
		Phone.text("+15550001", "skip");
		assertEquals("Dancing Queen", current());
		Phone.text("+15550002", "skip");
		assertEquals("Waterloo", current());

		Phone.text("+15550001", "duplicates off");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("allowDuplicateSongs", true));
		// A second Waterloo is refused while duplicates are off, and accepted again once they are
		// on.
		Phone.text("+15550001", "song waterloo");
		assertEquals(2, playlist().size());
		Phone.text("+15550001", "duplicates on");
		Phone.text("+15550001", "song waterloo");
		assertEquals(3, playlist().size());

		Phone.text("+15550001", "clear");
		assertEquals(0, playlist().size());
		assertNull(current());
		assertFalse(playing());
	}

	@Test
	public void finishedTrackMovesToTheNextWithToastsAsAllowed() {
		Phone.text("+15550001", "song dancing queen");
		// The player is fed the content URI of the first inserted row, and the toast names the
		// song by its display name.
		assertEquals(DataSource.toDataSource("content://media/external/audio/media/1"),
			shadowOf(service._player).getDataSource());
		assertEquals("Added: ABBA - Dancing Queen.mp3", ShadowToast.getTextOfLatestToast());
		Phone.text("+15550001", "song waterloo");
		// Every track lasts three minutes here, so idling that long ends Dancing Queen and the
		// service moves to Waterloo on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals("Waterloo", current());
		assertTrue(playing());
		assertEquals("Now Playing: ABBA - Waterloo.mp3", ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(service).edit()
			.putBoolean("notificationsNowPlaying", false).putBoolean("notificationsAddedToPlaylist", false).commit();
		// The service rereads its preferences on this broadcast, and idling delivers it before the
		// toast count is reset.
		service.sendBroadcast(new Intent(DJSMSPreferences.PreferencesUpdated));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		Phone.text("+15550001", "song stayin alive");
		Phone.text("+15550001", "next");
		assertEquals("Stayin Alive", current());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void fuzzyMatchRanksByEditDistance() {
		// kitten to sitting is two substitutions and one insertion, giving 3; from the empty
		// string every letter of "abba" is an insertion, giving 4.
		assertEquals(3, service.editDistance("kitten", "sitting"));
		assertEquals(4, service.editDistance("", "abba"));
		MusicItem[] matches = service.findBestMatches("queen bohemian");
		assertEquals("Bohemian Rhapsody", matches[0].getTitle());
		// four songs in the library, so the fifth place stays empty
		for (int i = 1; i < 4; i++) {
			// Each match is at least as far from the query as the one before, so the results rise
			// in distance.
			assertTrue(service.editDistance(service.getSongComparisonString(matches[i - 1]), "queen bohemian")
				<= service.editDistance(service.getSongComparisonString(matches[i]), "queen bohemian"));
		}
		assertEquals("Waterloo", service.findBestMatches("abba waterlo")[0].getTitle());
	}

	@Test
	public void duplicatesOffAlsoRefusesNextRequests() {
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song waterloo");
		Phone.text("+15550001", "duplicates off");
		Phone.text("+15550001", "songnext waterloo");
		assertEquals(Arrays.asList("Dancing Queen", "Waterloo"), playlist());
	}

	@Test
	public void votesResetWhenTheTrackChanges() {
		Phone.text("+15550001", "song dancing queen");
		Phone.text("+15550001", "song waterloo");
		Phone.text("+15550001", "song stayin alive");
		Phone.text("+15550001", "votes 2");
		Phone.text("+15550001", "skip");
		Phone.text("+15550001", "next");
		// next changed the track, so the earlier vote is gone and this single skip is below the
		// two needed.
		Phone.text("+15550002", "skip");
		assertEquals("Waterloo", current());
	}
}
