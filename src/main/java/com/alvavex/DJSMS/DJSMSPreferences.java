package com.alvavex.DJSMS;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. When it closes, it broadcasts PreferencesUpdated so that DJSMSController rereads
 * its stored flags.
 */
public class DJSMSPreferences extends PreferenceActivity {
	public static final String PreferencesUpdated = "com.alvavex.DJSMS.DJSMSPreferences.PREFERENCES_UPDATED";
	private static final String TAG = "PreferencesActivity";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		addPreferencesFromResource(R.xml.djsms_preferences);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sent on every close, whether or not anything changed.
		sendBroadcast(new Intent(PreferencesUpdated));
	}
}
