/*
 * Main player screen: it starts and binds DJSMSService, forwards the play, stop, next and previous
 * buttons to it, and shows the service's playlist and current track. The _service field gates
 * every call; it is set in onServiceConnected and cleared on disconnect or unbind, and each caller
 * checks it first. Broadcasts from the service redraw the playlist or the track panel, and one
 * from DJSMSPreferences rereads the stored flags. onCreate registers the receivers and starts the
 * service, onPause unbinds and unregisters, and onResume does both again once onCreate has
 * finished.
 */
package com.alvavex.DJSMS;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DJSMSController extends ListActivity implements View.OnClickListener {
	private static final String TAG = "DJSMSController";
	private final Uri MediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	
	private final int AlbumArtWidth = 88;
	private final int AlbumArtHeight = 88;
	
	/**
	 * Set at the end of onCreate; onResume checks it before it rebinds and re-registers.
	 */
	protected boolean _initialized = false;
	private DJSMSService _service;
	private MusicItemAdapter _playlistAdapter = null;
	protected SharedPreferences _preferences = null;
	
	/**
	 * Mirrors the notificationsSystem preference and controls whether status toasts are shown.
	 */
	protected boolean _systemNotificationsOn = true;
	protected View _welcomeDialog;
	
	protected TextView _song_name_display
	, _album_name_display
	, _artist_name_display;
	protected ImageView _album_art_display;
	
	protected BroadcastReceiver _playlistUpdateReceiver;
	protected BroadcastReceiver _currentTrackUpdateReceiver;
	protected BroadcastReceiver _preferencesReceiver;
	
	private ServiceConnection _servConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to DJSMSService.DJSMSBinder to reach the service object directly,
			// and then the playlist and the track panel are refreshed.
			_service = ((DJSMSService.DJSMSBinder) binder).getService();
			if (_systemNotificationsOn) {
				Toast.makeText(DJSMSController.this, "Connected to DJSMSService", Toast.LENGTH_SHORT).show();
			}
			updateControllerSystem();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			_service = null;
			if (_systemNotificationsOn) {
				Toast.makeText(DJSMSController.this, "Disconnected from DJSMSService", Toast.LENGTH_SHORT).show();
			}
			// With _service now null, the refresh empties the playlist view and shows the
			// placeholder track text.
			updateControllerSystem();
		}
	};

	/**
	 * Both steps branch on _service, so this runs after each connect, disconnect or stop to bring
	 * the screen back in line with the service.
	 */
	public void updateControllerSystem() {
		linkDJSMSServicePlaylist();
		updateCurrentTrackInformation();
	}
	public void displayWelcomeDialog() {
			
		AlertDialog.Builder welcomeDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater welcomeDialogInflater = LayoutInflater.from(this);
		_welcomeDialog =  welcomeDialogInflater.inflate(R.layout.welcome_dialog, null);

		CheckBox cbagain = _welcomeDialog.findViewById(R.id.display_again);
		
		// The box starts unticked and the in-memory flag matches it, so pressing Ok without
		// ticking stores false.
		cbagain.setChecked(false);
		_displayWelcomeDialog = false;
		if (_preferences == null) {
			_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// False is stored as soon as the dialog opens, so the dialog does not appear again unless
		// the user ticks the box and presses Ok.
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean("welcomeToDJSMSDialog", false);
		editor.commit();
		
		cbagain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DJSMSController.this._displayWelcomeDialog = isChecked;
			}
		});
								
		TextView textview = _welcomeDialog.findViewById(R.id.welcome_text);
		textview.setText(R.string.welcome_text);
		
		welcomeDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkWelcomeDialog(dialog);
			}
		});
		welcomeDialogBuilder.setView(_welcomeDialog);
		// Only Ok closes the dialog; the back key cannot dismiss it.
		welcomeDialogBuilder.setCancelable(false);
		
		welcomeDialogBuilder.show();
	}
		
	public void checkWelcomeDialog(DialogInterface dialog) {
			
		if (_preferences == null) {
			_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		SharedPreferences.Editor editor = _preferences.edit();
		// Stores true only when the box was ticked, which makes the next restorePreferences and
		// onCreate show the dialog again.
		editor.putBoolean("welcomeToDJSMSDialog", _displayWelcomeDialog);
		editor.commit();
	}
	
	/**
	 * Without a service, an existing adapter is emptied. With one, the adapter is built over the
	 * service's playlist list when there is none or it holds another service's list, and otherwise
	 * only told to redraw, so later changes must land in that same list object.
	 */
	public void linkDJSMSServicePlaylist() {
		//tie the playlist adapter to the playlist
		//if there is no adapter, create one
		if (_service == null) {
			if (_playlistAdapter != null) { 
				_playlistAdapter.clear();
			}
		} else {	
			// Compared by reference, so a new list object from the service rebuilds the adapter
			// even when it holds the same songs.
			if (_playlistAdapter == null || _playlistAdapter._items != _service.getPlaylist()) {
				ArrayList<MusicItem> playlist =
					_service.getPlaylist();
				
				_playlistAdapter = new MusicItemAdapter(this,
					R.layout.music_item_list_item,
					playlist
				);
				setListAdapter(_playlistAdapter);
			} else { 
				//if there IS an adapter, update the data
				_playlistAdapter.notifyDataSetChanged();
			}
		}
	}
		
	public void updateCurrentTrackInformation() {
		if (_service == null) {
			restoreDefaultTrackInformation();
		} else {
			MusicItem songInfo;
			songInfo = _service.getCurrentTrack();

			// The service can be bound before any track has been chosen; the placeholders cover
			// that case.
			if (songInfo == null) {
				restoreDefaultTrackInformation();
			} else {
				_song_name_display.setText(songInfo.getTitle());
				_album_name_display.setText(songInfo.getAlbum());
				_artist_name_display.setText(songInfo.getArtist());
				Bitmap artwork = createScaledAlbumArtwork(songInfo.getAlbumArtUri(), AlbumArtWidth, AlbumArtHeight);
				_album_art_display.setImageBitmap(artwork);
			}
		}
	}

	public void clearServicePlaylist() {
		// Without a bound service nothing happens, and no toast is shown.
		if (_service != null) {
			_service.clearPlaylist();
			updateControllerSystem();
		}
	}

	/**
	 * Uses the four view fields assigned in onCreate, so it must not run before they are set.
	 */
	public void restoreDefaultTrackInformation() {
		_song_name_display.setText("song name");
		_album_name_display.setText("album name");
		_artist_name_display.setText("artist name");
		_album_art_display.setImageResource(R.drawable.ic_menu_emoticons);
	}
	
	/**
	 * Decodes the image at imguri and scales it to width by height, e.g. 88 by 88 for the current
	 * track. A missing file or a failed decode falls back to the default icon.
	 */
	public Bitmap createScaledAlbumArtwork(Uri imguri, int width, int height) {
		ContentResolver res = getContentResolver();
		Bitmap artwork = null;

		try {
			// A missing file raises FileNotFoundException, an IOException, and lands in the catch
			// below; an unreadable image instead makes decodeStream return null.
			InputStream in = res.openInputStream(imguri);
			Bitmap decoded = BitmapFactory.decodeStream(in);
			in.close();
			if (decoded != null) {
				// The final argument turns on filtering for smoother scaling.
				artwork = Bitmap.createScaledBitmap(decoded, width, height, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (artwork == null) {
			artwork = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_emoticons);
		}
		
		return artwork;
	}

	public Bitmap createScaledAlbumArtwork(String imguri, int width, int height) {
		return createScaledAlbumArtwork(Uri.parse(imguri), width, height);
	}
	
	//TODO: This and registerCurrentTrackUpdateReceiver look redundant - just pass in the action
	public void registerPlaylistUpdateReceiver() { 
		IntentFilter playupdatefilter = new IntentFilter(DJSMSService.DJSMS_PLAYLIST_UPDATED);
		registerReceiver(_playlistUpdateReceiver, playupdatefilter);
	}

	public void registerCurrentTrackUpdateReceiver() {
		IntentFilter trackfilter = new IntentFilter(DJSMSService.DJSMS_CURRENT_TRACK_UPDATED);
		registerReceiver(_currentTrackUpdateReceiver, trackfilter);
	}
	
	public void registerPreferencesReceiver() {
		IntentFilter preffilter = new IntentFilter(DJSMSPreferences.PreferencesUpdated);
		registerReceiver(_preferencesReceiver, preffilter);
	}
	
	/**
	 * Pairs with unregisterControllerReceivers; onPause unregisters and onResume registers again.
	 */
	public void registerControllerReceivers() {
		registerPlaylistUpdateReceiver();
		registerCurrentTrackUpdateReceiver();
		registerPreferencesReceiver();
	}

	public void unregisterControllerReceivers() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this must follow a matching registerControllerReceivers.
		unregisterReceiver(_playlistUpdateReceiver);
		unregisterReceiver(_currentTrackUpdateReceiver);
		unregisterReceiver(_preferencesReceiver);
	}

	/**
	 * Defaults to true, but restorePreferences overwrites it from the welcomeToDJSMSDialog
	 * preference before onCreate tests it.
	 */
	protected boolean _displayWelcomeDialog = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must run before the dialog check so the stored flag decides whether the dialog appears.
		restorePreferences();
		if (_displayWelcomeDialog) {
			displayWelcomeDialog();
		}
		
		//tie volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ImageButton pStart = findViewById(R.id.btnPlay);
		ImageButton pStop = findViewById(R.id.btnStop);
		ImageButton pNext = findViewById(R.id.btnNext);
		ImageButton pBack = findViewById(R.id.btnBack);

		pStart.setOnClickListener(this);
		pStop.setOnClickListener(this);
		pNext.setOnClickListener(this);
		pBack.setOnClickListener(this);

		// Each button shows its inverted drawable while it is pressed.
		addOnTouchToImageButton(pStart, R.drawable.ic_media_play, R.drawable.ic_media_play_inv);
		addOnTouchToImageButton(pStop, R.drawable.ic_media_stop, R.drawable.ic_media_stop_inv);
		addOnTouchToImageButton(pNext, R.drawable.ic_media_next, R.drawable.ic_media_next_inv);
		addOnTouchToImageButton(pBack, R.drawable.ic_media_previous, R.drawable.ic_media_previous_inv);
		
		_song_name_display = findViewById(R.id.song_name_display);
		_album_name_display = findViewById(R.id.album_name_display);
		_artist_name_display = findViewById(R.id.artist_name_display);
		_album_art_display = findViewById(R.id.album_art_display);

		// The receivers are built here but attached only by registerControllerReceivers below, so
		// they must exist before that call.
		_playlistUpdateReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				linkDJSMSServicePlaylist();
			}
		};
		
		_currentTrackUpdateReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				updateCurrentTrackInformation();
			}
		};
		
		_preferencesReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				restorePreferences();
			}
		};
		
		registerControllerReceivers();
			
		// startService keeps the service running after this screen unbinds; the bind that follows
		// delivers onServiceConnected.
		startDJSMSService();
		_initialized = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// While paused, _service is null and track broadcasts are not received; onResume binds and
		// registers again.
		unbindDJSMSService();
		unregisterControllerReceivers();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (_initialized) {
			restorePreferences();
			bindDJSMSService();
			registerControllerReceivers();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.playlist_add_songs:
				startActivity(new Intent(this, ChooseMusicActivity.class));
				break;
			case R.id.menu_clear_playlist:
				clearServicePlaylist();
				break;
			case R.id.playlist_refresh:
				linkDJSMSServicePlaylist();
				break;
			case R.id.djsms_options:
				startActivity(new Intent(getBaseContext(), DJSMSPreferences.class));
				break;
			case R.id.quit:
				// Quit stops the service as well as closing the screen, whereas leaving with back
				// only unbinds in onPause.
				killDJSMSService();
				finish();
				break;
			case R.id.djsms_start_service:
				bindDJSMSService();
				break;
			case R.id.djsms_end_service:
				killDJSMSService();
				// Runs with _service already null, so the screen resets to an empty playlist and
				// the placeholder track.
				updateControllerSystem();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	public void restorePreferences() {
		_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Both keys default to true when never stored, so a first launch shows toasts and the
		// welcome dialog.
		_systemNotificationsOn = _preferences.getBoolean("notificationsSystem", true);
		_displayWelcomeDialog = _preferences.getBoolean("welcomeToDJSMSDialog", true);
	}
	
	public void startDJSMSService() {
		startService(new Intent(this, DJSMSService.class));
		bindDJSMSService();
	}
	
	public void killDJSMSService() {
		if (_service != null) {
			unbindDJSMSService();
		}
		// Sent even when this screen is not bound, so a started service is stopped either way.
		stopService(new Intent(this, DJSMSService.class));
	}
	
	@Override
	public void onClick (View v) {
		// Each button needs a bound service; without one it only calls unboundToast.
		switch (v.getId()) {
			case R.id.btnBack:
				if (_service == null) {
					unboundToast();
					break;
				}
				_service.previousTrack();
				break;
			case R.id.btnStop:
				if (_service == null) {
					unboundToast();
					break;
				}
				_service.stopPlayback();
				break;
			case R.id.btnPlay:
				if (_service == null) {
					unboundToast();
					break;
				}
				_service.startPlayback();
				break;
			case R.id.btnNext:
				if (_service == null) {
					unboundToast();
					break;
				}
				_service.nextTrack();
				break;
			default:
				break;
		}
	}

	public void addOnTouchToImageButton(final ImageButton img, final int normalID, final int pressedID) {
		img.setOnTouchListener(new View.OnTouchListener() {
			// TODO: make this somehow more resilient to accidental slips in touch; hard
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN shows the pressed image and ACTION_UP restores the normal one; any
				// other action leaves the image unchanged.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					img.setImageResource(pressedID);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					img.setImageResource(normalID);
				}
				// by returning "false", allow event to continue processing
				return false;
			}
		});
	}

	public void unboundToast() {
		if (_systemNotificationsOn) {
			Toast.makeText(this, "(unbound) please bind, attempt when connected", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds one "Artist - Album - Title" string per item in list order; for example, one song
	 * gives a one-element list such as "Artist A - Album B - Song C".
	 */
	public ArrayList<String> makeNameList(ArrayList<MusicItem> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			String display = 
				(list.get(i).getArtist() + " - " +
				 list.get(i).getAlbum() + " - " + 
				 list.get(i).getTitle());
			names.add(display);
		}
		return names;
	}

	public void bindDJSMSService() {
		// Binds only when no service is connected yet.
		if (_service == null) {
			Intent startIntent = new Intent(this, DJSMSService.class);
			bindService(startIntent, _servConnect, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbindDJSMSService() {
		if (_service != null) {
			// Android does not call onServiceDisconnected when the client itself unbinds, so
			// _service is cleared here by hand.
			unbindService(_servConnect);
			_service = null;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (_service != null) {
			// The row id is passed to the service as the playlist index of the song to switch to.
			_service.changePlaylistSong((int)id);
		} else {
			unboundToast();
			// Starts a bind so that a later tap can reach the service.
			bindDJSMSService();
		}
	}
}
