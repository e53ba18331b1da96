/*
 * Holds one audio track's metadata plus sanitized copies of its artist, album and title.
 * AudioQueryManager.sanitizeString recomputes each copy whenever the matching raw value is set
 * through its setter or the full constructor, so the raw and sanitized values stay in step.
 * Display name, track, MIME type and album art have no sanitized form.
 */
package com.alvavex.DJSMS;

public class MusicItem {
	
	Integer		_ID;
	String		_artist;
	String		_album;
	String		_title;
	String		_displayName;
	String		_track;
	String		_mimeType;
	String		_albumArt;
	
	/**
	 * Kept current only by the artist, album and title setters and the full constructor; assigning
	 * a raw field directly leaves its copy stale.
	 */
	String		_saneArtist;
	String		_saneAlbum;
	String		_saneTitle;
	
	public Integer getID()
	{
		return _ID;
	}
	
	public void setID(Integer id)
	{
		_ID = id;
	}
	
	public String getMimeType()
	{
		return _mimeType;
	}
	
	public void setMimeType(String mt)
	{
		_mimeType = mt;
	}
	
	public String getArtist()
	{
		return _artist;
	}
	
	public String getSaneArtist()
	{
		return _saneArtist;
	}
	
	public void setArtist(String art)
	{
		_artist = art;
		_saneArtist = AudioQueryManager.sanitizeString(_artist);
	}
	
	public String getAlbum()
	{
		return _album;
	}
	
	public String getSaneAlbum()
	{
		return _saneAlbum;
	}
	
	public void setAlbum(String alb)
	{
		_album = alb;
		_saneAlbum = AudioQueryManager.sanitizeString(_album);
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public String getSaneTitle()
	{
		return _saneTitle;
	}
	
	public void setTitle(String t)
	{
		_title = t;
		_saneTitle = AudioQueryManager.sanitizeString(_title);
	}
	
	public String getDisplayName()
	{
		return _displayName;
	}
	
	public void setDisplayName(String dn)
	{
		_displayName = dn;
	}
	
	public String getTrack()
	{
		return _track;
	}
	
	public void setTrack(String tr)
	{
		_track = tr;
	}
	
	public String getAlbumArtUri() {
		return _albumArt;
	}
	
	public void setAlbumArtUri(String uri) {
		_albumArt = uri;
	}
	
	/**
	 * Sets the raw text fields to empty and the ID to -1, but leaves the sanitized fields, MIME
	 * type and album art null until their setters run.
	 */
	public MusicItem()
	{
		_ID = -1;
		_artist = "";
		_album = "";
		_title = "";
		_displayName = "";
		_track = "";
	}
	public MusicItem(Integer id, String MIME, String art, String alb, String title, String display, String track, String albumart)
	{
		_ID = id;
		_mimeType = MIME;
		_artist = art;
		_album = alb;
		_title = title;
		_displayName = display;
		_track = track;
		_albumArt = albumart;
		
		_saneArtist = AudioQueryManager.sanitizeString(_artist);
		_saneAlbum = AudioQueryManager.sanitizeString(_album);
		_saneTitle = AudioQueryManager.sanitizeString(_title);
	}
	
	/**
	 * Goes through the full constructor, so the sanitized values are recomputed from the source's
	 * raw fields rather than copied.
	 */
	public MusicItem(MusicItem item)
	{
		this(item._ID, item._mimeType, item._artist, item._album, item._title, item._displayName, item._track, item._albumArt);
	}
}
