/*
 * Lists every audio track on the device, grouped by artist and then album, and adds the tapped
 * track to the bound DJSMSService playlist. The adapter wraps the same list object that
 * AudioQueryManager fills. The service reference is set and cleared only by the connection
 * callbacks.
 */
package com.alvavex.DJSMS;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ChooseMusicActivity extends ListActivity {
	private int _chosenID = -1;
	protected AudioQueryManager _audioManager;
	protected MusicItemAdapter _adapt;
	private DJSMSService _service;
	
	private ServiceConnection _servConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			_service = ((DJSMSService.DJSMSBinder) binder).getService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			_service = null;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.music_list_layout);
		
		_audioManager = new AudioQueryManager(this);
		// The sort order becomes "artist,album", so rows group by artist and then by album within
		// each artist.
		_audioManager.buildSongMap("", null, _audioManager.ARTIST + "," + _audioManager.ALBUM );

		ArrayList<MusicItem> audioMap = _audioManager.getAudioMap();
		
		_adapt = new MusicItemAdapter(this,
			R.layout.music_item_list_item,
			audioMap
		);
			
		setListAdapter(_adapt);
		
		Intent startIntent = new Intent(this, DJSMSService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; _service stays null until
		// onServiceConnected runs.
		bindService(startIntent, _servConnect, Context.BIND_AUTO_CREATE);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(_servConnect);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// A tap made before the connection completes, or after it drops, closes this screen
		// instead of adding a song.
		if (_service == null) {
			Toast.makeText(this, "Unable to find DJSMS Service", Toast.LENGTH_SHORT).show(); 
			finish();
			return;
		}
				
		// The row id is used as an index into the audio map, so it must equal the item's position
		// there.
		_service.addPlaylistSong(_audioManager.getAudioMap().get((int)id));
	}
	
}
