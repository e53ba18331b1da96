/*
 * Keeps its own reference to the same list handed to ArrayAdapter, so getView reads the items that
 * the adapter counts and indexes.
 */
package com.alvavex.DJSMS;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * MusicItemAdapter is a custom ArrayAdapter to show only ARTIST, and TITLE
 * on each line of the ListView.
 *
 */
public class MusicItemAdapter extends ArrayAdapter<MusicItem> {
	
	protected ArrayList<MusicItem> _items;
	
	public MusicItemAdapter(Context context, int textViewResourceId,
			ArrayList<MusicItem> items) {
		super(context, textViewResourceId, items);
		
		_items = items;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A new row is inflated only when no recycled one is offered. Text is written only when
		// the item and each view are non-null, so a null item leaves a recycled row showing its
		// old text.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.music_item_list_item, null);
		}
		
		MusicItem mi = _items.get(position);
		if (mi != null) {
			TextView ta = v.findViewById(R.id.txtArtist);
			if (ta != null) {
				ta.setText(mi.getArtist());
			}
			
			TextView tt = v.findViewById(R.id.txtTitle);
			if (tt != null) {
				tt.setText(mi.getTitle());
			}
		}
		
		return v;
	}
}
