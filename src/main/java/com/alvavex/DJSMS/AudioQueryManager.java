/*
 * Reads audio rows from the device's MediaStore into a list of MusicItem objects that callers
 * fetch with getAudioMap. Callers run either initialize, for every track ordered by ID, or
 * buildSongMap with their own selection and sort order. A query that returns rows refills the same
 * list object, so anything holding that list sees the new rows.
 */
package com.alvavex.DJSMS;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class AudioQueryManager {
	private final String TAG = "AudioQueryManager";

	private final Uri MediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Base content URI for album artwork; buildSongMap appends each track's album ID to it.
	 */
	private final Uri AlbumsUri = Uri.parse("content://media/external/audio/albumart");

	public final String ID = MediaStore.Audio.Media._ID;
	public final String MIME_TYPE = MediaStore.Audio.Media.MIME_TYPE;
	public final String ARTIST = MediaStore.Audio.Media.ARTIST;
	public final String ALBUM = MediaStore.Audio.Media.ALBUM;
	public final String ALBUM_ID = MediaStore.Audio.Media.ALBUM_ID;
	public final String TITLE = MediaStore.Audio.Media.TITLE;
	public final String DISPLAY_NAME = MediaStore.Audio.Media.DISPLAY_NAME;
	public final String TRACK = MediaStore.Audio.Media.TRACK;
	
	/**
	 * Order matters: buildSongMap reads each column by its index here, so index 0 is the ID and
	 * index 7 the album ID.
	 */
	private String[] _mediaProjection = {ID, MIME_TYPE, ARTIST, ALBUM, TITLE, DISPLAY_NAME, TRACK, ALBUM_ID};
	private boolean _initialized = false;
	private ArrayList<MusicItem> _audioMap;
	private Context _context;
	
	public AudioQueryManager(Context context) {
		_context = context;
		_audioMap = new ArrayList<MusicItem>();
	}
	
	public ArrayList<MusicItem> getAudioMap() {
		// Returns the live list rather than a copy, so adapters built over it see later rebuilds.
		return _audioMap;
	}
	
	public void initialize() {
		buildSongMap();
		_initialized = true;
	}
	
	protected void buildSongMap() {
		buildSongMap(null, null, ID);
	}
	
	protected void buildSongMap(String selection, String[] selectArgs, String sortOrder) {
		ContentResolver cResolve = _context.getContentResolver();
		Cursor mediaCursor = cResolve.query(MediaUri, _mediaProjection, selection, selectArgs, sortOrder);
		if (mediaCursor != null && mediaCursor.moveToFirst()) {
			// Cleared only when the query returns rows, so a null cursor or zero rows leaves the
			// previous list as it was.
			_audioMap.clear();
			Log.d(TAG, "cursor count: " + mediaCursor.getCount());
			do {
				Integer ID = 
					mediaCursor.getInt(mediaCursor.getColumnIndex(_mediaProjection[0]));
				String MIME = 
					mediaCursor.getString(mediaCursor.getColumnIndex(_mediaProjection[1]));
				String artist = 
					mediaCursor.getString(mediaCursor.getColumnIndex(_mediaProjection[2]));
				String album = 
					mediaCursor.getString(mediaCursor.getColumnIndex(_mediaProjection[3]));
				String title = 
					mediaCursor.getString(mediaCursor.getColumnIndex(_mediaProjection[4]));
				String display_name = 
					mediaCursor.getString(mediaCursor.getColumnIndex(_mediaProjection[5]));
				String track = 
					mediaCursor.getString(mediaCursor.getColumnIndex(_mediaProjection[6]));
				String albumart =
					ContentUris.withAppendedId(
					AlbumsUri, 
					Integer.parseInt(mediaCursor.getString(
					mediaCursor.getColumnIndex(_mediaProjection[7]))
				)).toString();
								
				MusicItem mi = new MusicItem(ID, MIME, artist, album, title, display_name, track, albumart);
				_audioMap.add(mi);
			} while (mediaCursor.moveToNext());
		}
		if (mediaCursor != null)
			mediaCursor.close();
	}
	
	// lower-cases and strips everything except ASCII letters, digits and spaces
	public static String sanitizeString(String arg) {
		// For example, "AC/DC Café!" becomes "acdc caf"; toLowerCase uses the default locale.
		return arg.toLowerCase().replaceAll("[^a-zA-Z0-9 ]", "");
	}
}
