/*
 * Stand-in for the parts of a phone that Robolectric leaves undone, and nothing more: it puts songs
 * into the media library, lets MediaPlayer play any track, creates DJSMSService and hands its binder
 * to whoever binds it, and delivers text messages as the phone network does.
 */
package com.alvavex.DJSMS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Phone {
	/**
	 * Puts one song into the media library, as the phone's media scanner does.
	 */
	public static void addSong(String artist, String album, String title, int albumID) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, artist + " - " + title + ".mp3");
		// Every song gets track number 1, whereas a media scanner reads each file's own track
		// number.
		values.put(MediaStore.Audio.Media.TRACK, 1);
		values.put(MediaStore.Audio.Media.ALBUM_ID, albumID);
		RuntimeEnvironment.getApplication().getContentResolver()
			.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Loads a file of "artist|album|title|album id" lines into the media library.
	 */
	public static void addSongs(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] song = line.split("\\|");
			addSong(song[0], song[1], song[2], Integer.parseInt(song[3]));
		}
	}

	/**
	 * Lets MediaPlayer play every track (three minutes each), creates a DJSMSService and hands its
	 * binder to every later bind. As on a phone, an unbind calls no onServiceDisconnected.
	 * Destroying the returned controller ends that service.
	 */
	public static ServiceController<DJSMSService> start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<DJSMSService> service = Robolectric.buildService(DJSMSService.class).create();
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, DJSMSService.class), service.get().onBind(null));
		return service;
	}

	/**
	 * Delivers a text message from sender, as an SMS_RECEIVED broadcast, and lets the receivers run.
	 */
	public static void text(String sender, String body) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// Only the pdus extra is set; the system's SMS_RECEIVED broadcast also carries a format
		// extra naming the PDU encoding.
		sms.putExtra("pdus", new Object[] { pdu(sender, body) });
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A GSM SMS-DELIVER PDU with no SMSC, the sender's number and the text in the 7-bit alphabet,
	 * where letters, digits and the space have their ASCII codes.
	 */
	static byte[] pdu(String sender, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = sender.replace("+", "");
		out.write(0x00);
		out.write(0x04);
		out.write(digits.length());
		out.write(sender.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0x00);
		out.write(0x00);
		// 2026-12-14 00:00:00, UTC, in swapped BCD
		out.write(new byte[] { 0x62, 0x21, 0x41, 0, 0, 0, 0 }, 0, 7);
		out.write(body.length());
		int bits = 0, septets = 0;
		for (char c : body.toCharArray()) {
			// Other characters, such as @ or _, also go in by their ASCII code, unlike the GSM
			// 7-bit alphabet, which codes them differently.
			septets |= (c & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8) {
				out.write(septets & 0xFF);
				septets >>= 8;
			}
		}
		if (bits > 0) {
			out.write(septets);
		}
		return out.toByteArray();
	}
}
