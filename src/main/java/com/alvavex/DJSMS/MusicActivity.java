/*
 * Declares an empty list activity with no behavior of its own.
 */
package com.alvavex.DJSMS;

import android.app.ListActivity;

public class MusicActivity extends ListActivity {
}
