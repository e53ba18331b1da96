/*
 * Runs as an Android background service that turns incoming SMS texts into jukebox commands for a
 * playlist drawn from the device's audio library. onCreate loads command words and flags from
 * shared preferences, builds the MediaPlayer and the audio index, and registers two receivers.
 * Each SMS then passes through decipherText, which dispatches to the playlist, playback, volume
 * and voting methods. Song names are resolved by a fuzzy search that ranks library entries by edit
 * distance to the query. Playlist and track changes are announced with two broadcast intents, and
 * bound clients reach this same object through DJSMSBinder. Nearly every method reads or writes
 * _playlist, _playlistIndex and _player, so the index and the player must be kept in step.
 */
package com.alvavex.DJSMS;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as both the completion and the prepared listener of _player in onCreate. A
 * finished track therefore flows back into nextTrack, and a prepared source flows back into
 * onPrepared.
 */
public class DJSMSService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{   
	// Intent descriptors
    public static final String DJSMS_PLAYLIST_UPDATED     = "com.alvavex.DJSMS.DJSMSService.PLAYLIST_UPDATED";
    /**
     * Sent after every change of the current track and after the playlist is cleared. Listeners
     * should re-read getCurrentTrack at that point.
     */
    public static final String DJSMS_CURRENT_TRACK_UPDATED = "com.alvavex.DJSMS.DJSMSService.CURRENT_TRACK_UPDATED";
    
    // General constants
    private final String TAG                  = "DJSMSService";
    protected final Uri MediaUri              = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Used by restoreSystemSettings only when no vote count has been saved in preferences.
     */
    protected final int DEFAULT_NUM_SKIP_VOTES_REQUIRED = 10;
    
    // Search engine constants
    protected int NumSearchMusicResults       = 5;
    protected int GreatestAllowedSearchDistance = 15;
    
    // ----------------------------------------------------------------------------------------------------------------
    // General Data 
    protected SharedPreferences      _preferences;
    
    // ----------------------------------------------------------------------------------------------------------------
    // BroadcastReceivers
    protected BroadcastReceiver      _sms;
    protected BroadcastReceiver      _preferencesReceiver;
    
    // ----------------------------------------------------------------------------------------------------------------
    // Music Player Data
    private final IBinder 		     _binder         		= new DJSMSBinder();
    protected ArrayList<MusicItem>   _playlist; 
    /**
     * A value of -1 means there is no current track. getCurrentTrack and displayNowPlaying both
     * test for this before indexing _playlist.
     */
    protected int				     _playlistIndex  		= -1; 
    protected boolean                _allowDuplicateSongs   = true;
    protected MediaPlayer            _player;
    protected AudioQueryManager      _audioManager;
    /**
     * Holds the song list taken from _audioManager in initialize. Numeric song requests index into
     * this list by position, and findBestMatches scans all of it.
     */
    protected ArrayList<MusicItem>   _audioList;
    protected Intent                 _playlistUpdatedIntent    = new Intent(DJSMS_PLAYLIST_UPDATED); 
    protected Intent                 _currentTrackUpdatedIntent = new Intent(DJSMS_CURRENT_TRACK_UPDATED);
    
    
    // ----------------------------------------------------------------------------------------------------------------
    // Mode Data
    protected boolean _autoPlayOnPrepared      = true;
    /**
     * Raised at start-up and again by clearPlaylist. The next song added then starts playing at
     * once, after which the flag is dropped so later additions only queue.
     */
    protected boolean _autoPlayOnSMS           = true;
    protected boolean _nowPlayingNotificationsOn        = true;
    protected boolean _addedToPlaylistNotificationsOn   = true;
    protected boolean _systemNotificationsOn            = true;
    
    // Playback Mode Data
    protected boolean			    _isPaused 			= false; 
    protected boolean			    _isInitialized      = false;
    /**
     * Upper clamp for the volume level that setMediaVolume passes to the music stream.
     */
    protected final int             AudioLevelMax      = 15;
    
    // SMS Controls Data
    protected String                _smsSongRequest;
    protected String                _smsSongRequestID;
    protected String			    _smsSongRequestNext;
    protected String			    _smsSongRequestIDNext;
    protected String			    _smsNextTrack;
    protected String                _smsPreviousTrack;
    protected String                _smsStopTrack;
    protected String                _smsPlayTrack;
    protected String			    _smsClearPlaylist;
    protected String                _smsVoteToSkip;
    /**
     * Number of distinct senders needed before voteToSkipRequest skips the track.
     */
    protected int                   _smsVoteToSkipNumRequired;
    protected String                _smsVoteToSkipNumRequiredRequest;
    protected String                _smsSetVolumeRequest;
    protected String                _smsAllowDuplicateSongs;
    
    // Voting Data
    protected ArrayList<String>     _voters;
    
    // ----------------------------------------------------------------------------------------------------------------
    // Constructors and required overrides
    public DJSMSService()
    {
        super();
    }
    
    public int getNumSearchMusicResults()
    {
        return NumSearchMusicResults;
    }
    
    public void setNumSearchMusicResults(int n)
    {
        NumSearchMusicResults = n;
    }
    
    public int getGreatestAllowedSearchDistance()
    {
        return GreatestAllowedSearchDistance;
    }
    
    public void setGreatestAllowedSearchDistance(int n)
    {
        GreatestAllowedSearchDistance = n;
    }
    
    public ArrayList<MusicItem> getPlaylist()
    {
    	return _playlist;
    }
    
    public int getCurrentPlaylistPosition()
    {
        return _playlistIndex;
    }
    
    public boolean allowsDuplicateSongs()
    {
        return _allowDuplicateSongs;
    }
    
    public void setAllowDuplicateSongs(boolean allow)
    {
        _allowDuplicateSongs = allow;
    }
    
    public IBinder onBind(Intent intent)
    {
    	return _binder;
    }
    
    public MusicItem getCurrentTrack()
    {
    	// Returns null when there is no playlist, the playlist is empty, or the index is still the
    	// -1 sentinel.
    	if(_playlist != null && _playlist.size() > 0 && _playlistIndex > -1)
    	{
    	    
    		return _playlist.get(_playlistIndex);
    	}
    	
    	return null;
    }
    
    public boolean getNowPlayingNotificationsOn()
    {
        return _nowPlayingNotificationsOn;
    }
    
    public void setNowPlayingNotificationsOn(boolean value)
    {
        _nowPlayingNotificationsOn = value;
    }
    
    public boolean getAddedToPlaylistNotificationsOn()
    {
        return _addedToPlaylistNotificationsOn;
    }
    
    public void setAddedToPlaylistNotificationsOn(boolean value)
    {
        _addedToPlaylistNotificationsOn = value;
    }
    
    public boolean getSystemNotificationsOn()
    {
        return _systemNotificationsOn;
    }
    
    public void setSystemNotificationsOn(boolean value)
    {
        _systemNotificationsOn = value;
    }
    
    public boolean isPaused()
    {
        return _isPaused;
    }
    
    // Setter and getter methods
    public String getSMSSongRequest() { return _smsSongRequest; }
    /**
     * Each setter lowercases its value because decipherText compares commands against a lowercased
     * message body. These setters do not append the trailing space that restoreSystemSettings adds
     * through smsReceiverFormatCommand.
     */
    public void setSMSSongRequest(String value) { _smsSongRequest = value.toLowerCase(); };
    
    public String getSMSSongRequestID() { return _smsSongRequestID; }
    public void setSMSSongRequestID(String value) { _smsSongRequestID = value.toLowerCase(); };
    
    public String getSMSSongRequestNext() { return _smsSongRequestNext; }
    public void setSMSSongRequestNext(String value) { _smsSongRequestNext = value.toLowerCase(); };
    
    public String getSMSSongRequestIDNext() { return _smsSongRequestIDNext; }
    public void setSMSSongRequestIDNext(String value) { _smsSongRequestIDNext = value.toLowerCase(); };
    
    public String getSMSNextTrack() { return _smsNextTrack; }
    public void setSMSNextTrack(String value) { _smsNextTrack = value.toLowerCase(); };
    
    public String getSMSPreviousTrack() { return _smsPreviousTrack; }
    public void setSMSPreviousTrack(String value) { _smsPreviousTrack = value.toLowerCase(); };
    
    public String getSMSStopTrack() { return _smsStopTrack; }
    public void setSMSStopTrack(String value) { _smsStopTrack = value.toLowerCase(); };
    
    public String getSMSPlayTrack() { return _smsPlayTrack; }
    public void setSMSPlayTrack(String value) { _smsPlayTrack = value.toLowerCase(); };
    
    public String getSMSClearPlaylist() { return _smsClearPlaylist; }
    public void setSMSClearPlaylist(String value) { _smsClearPlaylist = value.toLowerCase(); };
    
    public String getSMSVoteToSkip() { return _smsVoteToSkip; }
    public void setSMSVoteToSkip(String value) { _smsVoteToSkip = value.toLowerCase(); };
    
    public int getSMSVoteToSkipNumRequired() { return _smsVoteToSkipNumRequired; }
    public void setSMSVoteToSkipNumRequired(int value) { _smsVoteToSkipNumRequired = value; };
    
    public String getSMSVoteToSkipNumRequiredRequest() { return _smsVoteToSkipNumRequiredRequest; }
    public void setSMSVoteToSkipNumRequiredRequest(String value) { _smsVoteToSkipNumRequiredRequest = value.toLowerCase(); };
    
    public String getSMSSetVolumeRequest() { return _smsSetVolumeRequest; }
    public void setSMSSetVolumeRequest(String value) { _smsSetVolumeRequest = value.toLowerCase(); };
    
    public String getSMSAllowDuplicateSongs() { return _smsAllowDuplicateSongs; }
    public void setSMSAllowDuplicateSongs(String value) { _smsAllowDuplicateSongs = value.toLowerCase(); };
    
    //---------------------------------------------------------------------------------------------------------
    // SMS Parser
    public void decipherText(String sender, String body)
    {
    	// Lowercasing and trimming the body makes matching case-insensitive and ignores
    	// surrounding blanks. For example, with the song-request word stored as "request ", the
    	// text "Request  Hello World " becomes "request  hello world". It matches the prefix, and
    	// the argument after the prefix is trimmed to "hello world".
    	String tbody = body.toLowerCase().trim();
    	
    	try {
    	// Branches are tested in order and only the first match runs. Prefix commands use
    	// startsWith and keep the trailing space from smsReceiverFormatCommand. The bare commands
    	// use equals against their trimmed word, so a bare command must be the whole message.
    	if(tbody.startsWith(_smsSongRequest)) {
            addPlaylistSong(tbody.substring(_smsSongRequest.length()).trim());
        } else if(tbody.startsWith(_smsSongRequestID)) {
            // For the numeric forms, the argument is a position in _audioList, not a media ID.
            // Text that fails to parse raises NumberFormatException, which the catch below absorbs
            // so the SMS is silently ignored.
            submitSongRequest(Integer.parseInt(tbody.substring(_smsSongRequestID.length()).trim()));
        } else if(tbody.startsWith(_smsSongRequestNext)) {
            submitSongRequestNext(tbody.substring(_smsSongRequestNext.length()).trim());
        } else if(tbody.startsWith(_smsSongRequestIDNext)) {
            submitSongRequestNext(Integer.parseInt(tbody.substring(_smsSongRequestIDNext.length()).trim()));
        } else if(tbody.equals(_smsNextTrack)) {
            nextTrack();
        } else if(tbody.equals(_smsPreviousTrack)) {
            previousTrack();
        } else if(tbody.equals(_smsStopTrack)) {
            stopPlayback();
        } else if(tbody.equals(_smsPlayTrack)) {
            startPlayback();
        } else if(tbody.startsWith(_smsSetVolumeRequest)) {
            setMediaVolume(Integer.parseInt(tbody.substring(_smsSetVolumeRequest.length()).trim()));
        } else if(tbody.equals(_smsClearPlaylist)) {
            clearPlaylist();
        } else if(tbody.equals(_smsVoteToSkip)) {
            voteToSkipRequest(sender);
        } else if(tbody.startsWith(_smsVoteToSkipNumRequiredRequest)) {
            voteToSkipNumRequiredRequest(tbody.substring(_smsVoteToSkipNumRequiredRequest.length()).trim());
        } else if(tbody.startsWith(_smsAllowDuplicateSongs)) {
            evalAllowDuplicateSongs(tbody.substring(_smsAllowDuplicateSongs.length()).trim());
        }
    	} catch(NumberFormatException e) {
    	    e.printStackTrace();
    	}
    }
    
    public void submitSongRequest(int id)
    {
        addPlaylistSong(id);
    }
    
    public void submitSongRequestNext(String request)
    {
        addPlaylistSongNext(request);
    }
    
    public void submitSongRequestNext(int id)
    {
        addPlaylistSongNext(id);
    }
    
    public void voteToSkipRequest(String sender)
    {
        // Each sender counts once per track. Once the count of distinct voters reaches the
        // threshold, voteToSkipTrack advances the playlist. That path ends in performTrackChanged,
        // which empties _voters. For example, with 3 required, the third distinct address triggers
        // the skip.
        if(!isDuplicateVoter(sender))
        {
            _voters.add(sender);
            if(_voters.size() >= _smsVoteToSkipNumRequired)
            {
                voteToSkipTrack();
            }
        }
    }
    
    public void voteToSkipNumRequiredRequest(String required)
    {
        // Changes only the in-memory threshold. A later preferences broadcast reloads the saved
        // value through restoreSystemSettings and replaces it.
        _smsVoteToSkipNumRequired = Integer.parseInt(required);
    }
    
    public void setMediaVolume(int level)
    {
        // Clamps the level into 0..AudioLevelMax before it is applied, so 20 becomes 15 and -3
        // becomes 0. The flags value 0 asks AudioManager for no UI or sound feedback.
        level = Math.max(0, Math.min(level, AudioLevelMax));
        AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
    }
    
    public String smsReceiverFormatCommand(String cmd)
    {
        // The appended space means a prefix command such as "vol" must be followed by a space in
        // the SMS. Without it, "volume" would also match "vol". Bare commands strip the space
        // again with trim().
        return cmd.toLowerCase().trim() + " ";
    }
    
    public void evalAllowDuplicateSongs(String rest)
    {
        String s = rest.trim();
        // Any word other than "on" or "off" leaves the setting unchanged, but the current value is
        // still written back.
        if(s.equals("on"))
            _allowDuplicateSongs = true;
        else if(s.equals("off"))
            _allowDuplicateSongs = false;
        
        // Saving under the same key that restoreSystemSettings reads keeps the change when
        // preferences are reloaded.
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putBoolean("allowDuplicateSongs", _allowDuplicateSongs);
        editor.commit();
    }
    
    public boolean isDuplicateVoter(String sender)
    {
        for(int i = 0; i < _voters.size(); i++)
        {
            if(_voters.get(i).equals(sender))
                return true;
        }
        
        return false;
    }
    
    //------------------------------------------------------------------------------------------------------------
    // Track Changing Implementation
    public void changeSong(String songName)
    {
        // Searches the whole library with findBestMatches and loads the closest song directly into
        // _player. It neither moves _playlistIndex nor adds the song to the playlist.
        if(_playlist == null || _playlist.size() == 0)
            return;
            
        String song = songName.toLowerCase();
        MusicItem[] bestMatches = findBestMatches(song);
        
        // Slot 0 holds the smallest distance after the sort in findBestMatches. A negative ID
        // there means the search never filled that slot.
        Integer songID = bestMatches[0].getID();
        if(songID == null) { songID = -1;}
        
        if(songID < 0)
        {
            if(_systemNotificationsOn)
            {
                CharSequence text = "DJSMSService: Cannot find suggested song...";
                int duration = Toast.LENGTH_SHORT;
        
                Toast toast = Toast.makeText(this, text, duration);
                toast.show();
            }
        }
        else
        { 
            _player.reset();
            try
            {
                // The player's source is the external audio content URI with the media ID appended
                // as a path segment.
                _player.setDataSource(MediaUri + "/" + songID);
                // The flag is raised before prepare() so that onPrepared starts playback of this
                // source.
                _autoPlayOnPrepared = true;
                _player.prepare();
                
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            performTrackChanged();
        }
    }
    
    public void changePlaylistSong(int index)
    {
        if(_playlist == null || _playlist.size() == 0)
            return;
            
        // Indexes outside 0..size-1 are ignored without any change. Stopping before reset()
        // switches away from a track that is still sounding.
        if(index < _playlist.size() && index >= 0)
        {
            if(_player.isPlaying())
                _player.stop();
                
            _player.reset();
            try
            {
                // Any of the three exceptions from loading is only printed. The method still goes
                // on to move the index and announce the change.
                _player.setDataSource(MediaUri + "/" + _playlist.get(index).getID());
                _autoPlayOnPrepared = true;
                _player.prepare();
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            // The index is assigned only after the new source is loaded. nextTrack and
            // previousTrack have already set it, so for them this assignment repeats the same
            // value.
            _playlistIndex = index;
            performTrackChanged();
        }
    }

    /**
     * Every track change funnels through here. It broadcasts to listeners, shows the now-playing
     * toast, and resets the skip vote.
     */
    public void performTrackChanged()
    {
        sendBroadcast(_currentTrackUpdatedIntent);
        displayNowPlaying();
        _voters.clear();
    }

    //------------------------------------------------------------------------------------------------------------
    // Playlist Implementation
    public void addPlaylistSong(MusicItem item)
    {
        // With duplicates disallowed, the check compares media IDs against every entry already in
        // the playlist.
        if(_allowDuplicateSongs || !isDuplicateSong(item))
        {
            _playlist.add(item);
            if(_autoPlayOnSMS)
            {
                // The first song added while _autoPlayOnSMS is set starts playing from position 0.
                // The flag is then cleared so later songs only queue.
                changePlaylistSong(0);
                _autoPlayOnSMS = false;
            }
            displayAddedToPlaylist(item.getDisplayName());
            sendBroadcast(_playlistUpdatedIntent);
        }
    }
    
    public void addPlaylistSong(int songID)
    {
        // songID is a position in _audioList, and anything outside 0..size-1 is ignored.
        if(_audioList == null || songID < 0 || songID >= _audioList.size())
            return;
        
        addPlaylistSong(_audioList.get(songID));
    }
    
    public void addPlaylistSong(String songName)
    {
        String song = songName.toLowerCase();
        MusicItem[] items = findBestMatches(song);
        
        // Takes the single closest match with no distance limit. Any query therefore adds some
        // song, provided the search filled slot 0 with a real item.
        if(items[0].getID() >= 0)
            addPlaylistSong(items[0]);
    }
    
    public void addPlaylistSongNext(String songName)
    {
        // Appends when the current track is the last one. This includes the empty playlist, where
        // the index is -1 and size()-1 is also -1. Otherwise the song is inserted just after the
        // current track.
        if(_playlistIndex < -1 || _playlistIndex == _playlist.size() - 1)
        {
            addPlaylistSong(songName);
        }
        else
        {
           String song = songName.toLowerCase().trim();
           MusicItem[] items = findBestMatches(song);
           addPlaylistSongNext(items[0]);
        }
    }
    
    public void addPlaylistSongNext(int songID)
    {
        if(_audioList == null || songID < 0 || songID >= _audioList.size())
            return;
        
        if(_playlistIndex < -1 || _playlistIndex == _playlist.size() - 1)
        {
            addPlaylistSong(songID);
        }
        else
        {
           MusicItem item = _audioList.get(songID);
           addPlaylistSongNext(item);
        }
    }
    
    /**
     * Inserts at _playlistIndex + 1, so the song plays next. For example, with index 1 in a
     * four-song list, the new song lands at position 2 and the later songs shift right.
     */
    public void addPlaylistSongNext(MusicItem item)
    {
        if(_allowDuplicateSongs || !isDuplicateSong(item))
        {
            if(_playlistIndex < -1 || _playlistIndex == _playlist.size() - 1)
            {
                addPlaylistSong(item);
            }
            else
            {
                _playlist.add(_playlistIndex + 1, item);
                if(this._autoPlayOnSMS)
                {
                    // If auto-play is still pending, the inserted song starts immediately, and the
                    // flag is cleared just as in addPlaylistSong.
                    changePlaylistSong(_playlistIndex + 1);
                    _autoPlayOnSMS = false;
                }
                
                displayAddedToPlaylist(item.getDisplayName());
                sendBroadcast(_playlistUpdatedIntent);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------
	// Mode Control Methods
    public void voteToSkipTrack()
    {
        // The toast appears only when system notifications are enabled. The skip happens either
        // way.
        if(_systemNotificationsOn)
        {
            CharSequence text = "Users voted to skip this track";
            int duration = Toast.LENGTH_SHORT;
        
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        }
        
        nextTrack();
    }
	
	public void startPlayback()
	{ 
		if(_playlist == null || _playlist.size() == 0)
			return; 
		
		// A paused player resumes from its position instead of reloading the track.
		if(_isPaused)
		{
		    unpausePlayback();
		    return;
		}
		
		// The -1 sentinel is promoted to the first track so the modulo below has a valid index to
		// wrap.
		if(_playlistIndex == -1)
		    _playlistIndex = 0;
			
		if(_player == null)
		{
			_player = new MediaPlayer(); 
			
			if(_playlist.size() > 0)
			{
			    // The modulo keeps the index inside the playlist bounds before the track is
			    // loaded.
			    _playlistIndex = _playlistIndex % _playlist.size();
				changePlaylistSong(_playlistIndex);
			}
		} 
		
		// When nothing is playing, the current track is reloaded from its start. A player that is
		// already playing is left alone.
		if(_playlist.size() > 0 && !_player.isPlaying())
		{
			_playlistIndex = _playlistIndex % _playlist.size();
            changePlaylistSong(_playlistIndex);
		} 
	}
	
	public void pausePlayback()
	{
		if(_playlist == null || _playlist.size() == 0 || _player == null)
			return;
			
		// Acts as a toggle. A playing track is paused and the flag set, while a call made while
		// paused resumes and clears the flag.
		if (!_isPaused && _player.isPlaying()) 
		{
            _player.pause();
            _isPaused = true;
        } 
		else if (_isPaused)
		{ 
		    _player.start();
		    _isPaused = false;
		}	
	}
	
	public void unpausePlayback()
	{
	    // Delegates only when paused, so this call can never pause a playing track.
	    if(_isPaused)
	        pausePlayback();
	}
	
	public void stopPlayback()
	{
	    // Only stops the player; it does not reset it and does not touch _isPaused.
	    if(_player != null && _player.isPlaying())
	        _player.stop();
	}
	
	public void nextTrack() 
	{
	    if(_playlist.size() == 0) return;
	    
	    // Wraps to the start after the last track. For example, index 3 in a four-song list goes
	    // to 0, which lets onCompletion loop the playlist.
	    _playlistIndex = (_playlistIndex + 1) % _playlist.size();
	    changePlaylistSong(_playlistIndex);
    }
	
	public void previousTrack()
	{
	    if(_playlist.size() == 0) return;
	    
		// Adding size() before the modulo keeps the result non-negative. For example, index 0 in a
		// four-song list becomes (0 - 1 + 4) % 4 = 3.
		_playlistIndex = (_playlistIndex - 1 + _playlist.size()) % _playlist.size(); 
		changePlaylistSong(_playlistIndex);
		displayNowPlaying();
	}
	
	public void clearPlaylist()
	{
	    stopPlayback();
		_playlist.clear();
		// Returns to the empty state, with index -1 and auto-play re-armed, so the next request
		// starts playing immediately.
		_playlistIndex = -1;
		_autoPlayOnSMS = true;
		// Both intents are sent so listeners refresh the list and also see that getCurrentTrack
		// now returns null.
		sendBroadcast(_playlistUpdatedIntent);
		sendBroadcast(_currentTrackUpdatedIntent);
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Display Methods
	public void displayNowPlaying()
    {
        // The bounds are checked before indexing, so a stale or -1 index shows nothing instead of
        // throwing.
        if(_playlist.size() > 0 && _playlistIndex >= 0 && _playlistIndex < _playlist.size() && _nowPlayingNotificationsOn)
        {
            CharSequence text = "Now Playing: " + _playlist.get(_playlistIndex).getDisplayName();
            int duration = Toast.LENGTH_SHORT;
        
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        }
    }
    
    public void displayAddedToPlaylist(String displayName)
    {
        if(_addedToPlaylistNotificationsOn)
        {
            CharSequence text = "Added: " + displayName;
            int duration = Toast.LENGTH_SHORT;
        
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        }
    }
	
	//------------------------------------------------------------------------------------------------------------
	// Utility Methods
	public boolean isDuplicateSong(MusicItem item)
	{
	    // Songs are matched by media ID, not by name. The same file requested twice is therefore a
	    // duplicate, while two files with equal titles are not.
	    int ID = item.getID();
	    
	    for(int i = 0; i < _playlist.size(); i++)
	    {
	        if(_playlist.get(i).getID().intValue() == ID)
	            return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Expects _player, _voters and _audioManager to exist already, so onCreate calls it last. It
	 * stops and resets the player, empties the playlist and votes, and loads _audioList from the
	 * song map built in onCreate.
	 */
	public void initialize() 
	{ 
		if(_playlist == null) 
		    _playlist = new ArrayList<MusicItem>();
			
		// With the freshly created empty playlist from onCreate, this sets the index to -1.
		if(_playlist.size() > 0) 
		    _playlistIndex = 0;
		else 
		    _playlistIndex = -1;
		
		if(_player.isPlaying()) 
		    _player.stop(); 
		_player.reset(); 
		_playlist.clear(); 
		_voters.clear();
		_isInitialized = true; 
		_audioList = _audioManager.getAudioMap(); 
		_autoPlayOnPrepared = true;
	}
	
	public void restoreSystemSettings()
	{
	    // Runs at creation and again on every preferences-updated broadcast, overwriting all
	    // command words and flags. Each command falls back to its string resource when no
	    // preference is saved.
	    _preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    Resources res = getResources();
	    
	    // Prefix commands keep the trailing space added by smsReceiverFormatCommand, because they
	    // are followed by an argument.
	    _smsSongRequest = smsReceiverFormatCommand(_preferences.getString("smsSongRequest", res.getString(R.string.sms_song_request)));
        _smsSongRequestID = smsReceiverFormatCommand(_preferences.getString("smsSongRequestID", res.getString(R.string.sms_song_request_id)));

        _smsSongRequestNext = smsReceiverFormatCommand(_preferences.getString("smsSongRequestNext", res.getString(R.string.sms_song_request_next)));
        _smsSongRequestIDNext = smsReceiverFormatCommand(_preferences.getString("smsSongRequestIDNext", res.getString(R.string.sms_song_request_id_next)));

        _smsSetVolumeRequest = smsReceiverFormatCommand(_preferences.getString("smsSetVolumeRequest", res.getString(R.string.sms_set_volume_request)));
        _smsVoteToSkipNumRequiredRequest = smsReceiverFormatCommand(_preferences.getString("smsVoteToSkipNumRequiredRequest", res.getString(R.string.sms_vote_skip_num_required_request)));
        _smsAllowDuplicateSongs = smsReceiverFormatCommand(_preferences.getString("smsAllowDuplicateSongs", res.getString(R.string.sms_allow_duplicate_songs)));
        
        // Bare commands are trimmed back to the word alone, because decipherText compares them
        // with equals against the whole trimmed body.
        _smsNextTrack = smsReceiverFormatCommand(_preferences.getString("smsNextTrack", res.getString(R.string.sms_next_track))).trim();
        _smsPreviousTrack = smsReceiverFormatCommand(_preferences.getString("smsPreviousTrack", res.getString(R.string.sms_previous_track))).trim();
        _smsStopTrack = smsReceiverFormatCommand(_preferences.getString("smsStopTrack", res.getString(R.string.sms_stop_music))).trim();
        _smsPlayTrack = smsReceiverFormatCommand(_preferences.getString("smsPlayTrack", res.getString(R.string.sms_play_music))).trim();
        _smsClearPlaylist = smsReceiverFormatCommand(_preferences.getString("smsClearPlaylist", res.getString(R.string.sms_clear_playlist))).trim();
        _smsVoteToSkip = smsReceiverFormatCommand(_preferences.getString("smsVoteToSkip", res.getString(R.string.sms_vote_next))).trim();
	    // The vote threshold is stored as a string preference and parsed here. It falls back to
	    // DEFAULT_NUM_SKIP_VOTES_REQUIRED when the key is absent.
	    _smsVoteToSkipNumRequired = Integer.parseInt(_preferences.getString("smsVoteToSkipNumRequired", Integer.toString(DEFAULT_NUM_SKIP_VOTES_REQUIRED)));
	    
	    _nowPlayingNotificationsOn = _preferences.getBoolean("notificationsNowPlaying", true);
	    _addedToPlaylistNotificationsOn = _preferences.getBoolean("notificationsAddedToPlaylist", true);
	    _systemNotificationsOn = _preferences.getBoolean("notificationsSystem", true);
	    
	    _allowDuplicateSongs = _preferences.getBoolean("allowDuplicateSongs", true);
	}
	
	public void onCreate()
	{
		super.onCreate();
		
		// Settings are loaded first because _systemNotificationsOn, read just below, and
		// _preferences, used by evalAllowDuplicateSongs, both depend on them.
		restoreSystemSettings();
		
		if(_systemNotificationsOn)
		{
	        CharSequence text = "DJSMSService created";
            int duration = Toast.LENGTH_SHORT;
        
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
		}

		_player = new MediaPlayer(); 
		_player.setLooping(false); 
	    _player.setOnCompletionListener(this);
		_player.setOnPreparedListener(this);
		// The song map must be built before initialize reads it through getAudioMap.
		_audioManager = new AudioQueryManager(this); //query audio records
		_audioManager.buildSongMap();
		_playlist = new ArrayList<MusicItem>();
		_voters = new ArrayList<String>();
		         
		_sms = new BroadcastReceiver()
			{
				public void onReceive(Context context, Intent intent) 
				{
					Bundle bundle = intent.getExtras();
					if(bundle == null) 
						return;
						
					// The "pdus" extra holds one raw byte array per SMS part. A long message
					// arrives as several parts, which are joined here in order into one body.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					String message = "";
					for(int i = 0; i < msgs.length; i++) 
					{
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);//Singular sms message pulled from service
						message += msgs[i].getMessageBody();
					}
					// The sender is read from the first part only. decipherText uses it to count
					// skip votes.
					String sender = msgs[0].getOriginatingAddress();
					
					decipherText(sender, message);
                   
				} 
			};
			
			_preferencesReceiver = new BroadcastReceiver()
			{
			    public void onReceive(Context context, Intent intent)
			    {
			        restoreSystemSettings();
			    }
			};
			
			// Receivers are registered only after both have been created. initialize runs
			// afterwards, once _player, _voters and _audioManager exist.
			registerReceivers();
			
		    initialize();
	}
	
	public void registerReceivers() 
	{
		IntentFilter intentToReceive = new IntentFilter(); 
		// SMS texts are received through the action constant held by DJSMSReceiver.
		intentToReceive.addAction(DJSMSReceiver.SMS_RECEIVED_ACTION);
		this.registerReceiver(_sms, intentToReceive);
		
		IntentFilter prefFilter = new IntentFilter();
		prefFilter.addAction(DJSMSPreferences.PreferencesUpdated);
		this.registerReceiver(_preferencesReceiver, prefFilter);
	}
	
	public void unregisterReceivers() 
	{
		this.unregisterReceiver(_sms);
		this.unregisterReceiver(_preferencesReceiver);
	}
	
	public void onDestroy()
	{
	    if(_systemNotificationsOn)
	    {
    		CharSequence text = "DJSMSService Terminated";
            int duration = Toast.LENGTH_SHORT;
        
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
	    }
		
		// Receivers are removed before the player is released, so no incoming command can reach
		// the player afterwards. After release() the player cannot be used again.
		unregisterReceivers();
		_player.stop();
		_player.reset();
		_player.release();
		_playlist.clear();
	}
	
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
	} 
	
	/* 
	 * When media completes, skip to the next track
	 */
	public void onCompletion(MediaPlayer mp)
	{
		// Advancing with wrap-around keeps playing through the playlist in a loop until it is
		// stopped.
		nextTrack();
	}

	/*
	 * When prepared, start the mediaplayer (if auto-play is enabled)
	 */
	public void onPrepared(MediaPlayer mp)
	{ 
		// Starts playback only while _autoPlayOnPrepared is set. Both loading methods raise this
		// flag before calling prepare().
		if(_autoPlayOnPrepared) { mp.start(); } 
	}
	
	public MusicItem[] findBestMatches(String query)
    {
        // The candidate arrays start full of placeholder items with a very large distance.
        // compareAgainstMatches treats a slot whose item has a negative ID as empty, so the first
        // songs scanned fill these slots in order.
        MusicItem[] songMatches = new MusicItem[NumSearchMusicResults];
        for(int i = 0; i < NumSearchMusicResults; i++)
            songMatches[i] = new MusicItem();
            
        int[] songDists = new int[NumSearchMusicResults];
        for(int i = 0; i < NumSearchMusicResults; i++)
            songDists[i] = 9999999;
        
        //Do a fuzzy search and find the n most likely possibilites for the intended song
        for(int i = 0; i < _audioList.size(); i++)
        {
            // Each library entry is compared as "artist title". A query that gives only the title
            // therefore pays for the artist characters as edits, and the comparison favours
            // queries in that order.
            MusicItem item = new MusicItem(_audioList.get(i));
            String name = getSongComparisonString(item);
            int distance = editDistance(name, query);
            compareAgainstMatches(songMatches, songDists, item, distance);
        }
        
        //Sort the list
        for(int i = 0; i < NumSearchMusicResults; i++)
        {
            // An exchange sort puts the distances in ascending order, moving items alongside them,
            // so slot 0 ends up with the closest song. Any unfilled placeholders keep their huge
            // distance and sink to the end.
            for(int j = i+1; j < NumSearchMusicResults; j++)
            {
                if(songDists[j] < songDists[i])
                {
                    int temp = songDists[i];
                    songDists[i] = songDists[j];
                    songDists[j] = temp;
                    
                    MusicItem ptemp = songMatches[i];
                    songMatches[i] = songMatches[j];
                    songMatches[j] = ptemp;
                }
            }
        }
        
        return songMatches;    
    }
    
    public String getSongComparisonString(MusicItem item)
    {
        return item.getSaneArtist() + " " + item.getSaneTitle();
    }
    
    
    //Step through the listed threshhold for the search engine and determine where to place this item (or if it won't be on the list)
    public void compareAgainstMatches(MusicItem[] songMatches, int[] songDists, MusicItem newItem, int newDist)
    {
        
        // Keeps the best NumSearchMusicResults candidates without sorting them. A new item
        // replaces the slot holding the smallest distance that is still larger than its own. That
        // displaced entry then overwrites the slot with the largest distance, which is the one
        // dropped.
        int longestdistance = 0;
        int shortdistance = 99999999;
        
        int longestindex = -1;
        
        boolean isShorter = false;
        int shortindex = -1;
        
        //Take the first empty spot found (if any), otherwise find the smallest distance that is still larger than the new one
        for(int i = 0; i < NumSearchMusicResults; i++)
        {
            //Stop at the first empty location in the list
            if(songMatches[i].getID() < 0)
            {
                // An empty slot is taken at once. The -10 marker skips the search for the largest
                // distance and makes the code below store the item directly.
                shortindex = i;
                longestindex = -10;
                isShorter = true;
                break;
            }
            
            //Otherwise, continue to determine if this song id should be in the list and where it should be
            if(songDists[i] > newDist)
            {
                // Only strictly larger distances count, so a new song that ties an existing
                // candidate never displaces it, and the earlier song wins.
                if(songDists[i] < shortdistance)
                {
                    shortdistance = songDists[i];
                    isShorter = true;
                    shortindex = i;
                }
            }
        }
        
        // A worked case: distances [3,8,5,10,6] with a new distance of 4. The smallest distance
        // above 4 is 5, at slot 2, and the largest is 10, at slot 3. Slot 3 receives the item with
        // distance 5 and slot 2 the new one, giving [3,8,4,5,6].
        if(isShorter && longestindex != -10)
        {
            //Find the location of the largest distance in the list
            
            for(int i = 0; i < NumSearchMusicResults; i++)
            {
                if(songDists[i] > longestdistance)
                {
                    longestindex = i;
                    longestdistance = songDists[i];
                }
            } 
        }
        
        //Replace the largest distance in the list with this one (thereby discounting the largest distance in the list)
        if(isShorter)
        {
            // longestindex stays negative only when an empty slot was found. In every other case
            // the largest-distance search has set it, because the chosen slot's distance is above
            // zero.
            if(longestindex < 0)
            {
                songMatches[shortindex] = newItem;
                songDists[shortindex] = newDist;
            }        
            else
            {
                // When the slot to replace is also the largest, shortindex equals longestindex.
                // The move is then a no-op before the new item overwrites that slot.
                songMatches[longestindex] = songMatches[shortindex];
                songDists[longestindex] = songDists[shortindex];
                songMatches[shortindex] = newItem;
                songDists[shortindex] = newDist;
            }
        }
    }
    
    //Finds the edit distance between two strings
    public int editDistance(String first, String second)
    {
        // Computes the Levenshtein distance: dists[i][j] is the fewest insertions, deletions or
        // substitutions needed to turn the first i characters of first into the first j characters
        // of second. For example, "band" and "hand" give 1, and "abc" and "" give 3.
        int[][] dists = new int[first.length() + 1][second.length() + 1];
        int alength = first.length() + 1;
        int blength = second.length() + 1;
        
        //Assign 1st row and column
        dists[0][0] = 0;
        // The first column and first row hold the cost of deleting or inserting every character,
        // which is the base case for an empty prefix.
        for(int i = 1; i < alength; i++)
            dists[i][0] = i;
        for(int j = 1; j < blength; j++)
            dists[0][j] = j;
            
        //Step through the string
        char[] achars = first.toCharArray();
        char[] bchars = second.toCharArray();
        for(int j = 1; j < blength; j++)
        {
            for(int i = 1; i < alength; i++)
            {
                // Equal characters carry over the diagonal cost unchanged. Otherwise the cell
                // takes one more than the cheapest of a deletion, an insertion or a substitution.
                if(achars[i - 1] == bchars[j - 1])
                    dists[i][j] = dists[i - 1][j - 1];
                else
                    dists[i][j] = Math.min(dists[i - 1][j] + 1, Math.min(dists[i][j - 1] + 1, dists[i - 1][j - 1] + 1));
            }
        }
        
        return dists[alength - 1][blength - 1];
    }
    
    
    /**
     * onBind hands this Binder to clients. getService lets a bound client call the service's
     * public methods directly on the running instance.
     */
    public class DJSMSBinder extends Binder
    {
        public DJSMSService getService()
        {
            return DJSMSService.this;
        }
    }
}
