/*
 * Backs the opponent-level spinner with a fixed array of three player types. A spinner position
 * indexes that same array for the item, its skill value and its shown name.
 */
package com.calnozo.fhp.perform;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.fhp.hand.PlayerType;

/**
 * Items of the opponent level spinner in the Scores tab: the computer player types.
 */
public class PlayerTypeAdapter extends BaseAdapter {
	final PlayerType[] playerTypes = { PlayerType.NOVICE, PlayerType.AVERAGE, PlayerType.SMART };
	private final LayoutInflater inflater;
	private final Resources resources;

	public PlayerTypeAdapter(PerformActivity activity) {
		inflater = activity.getLayoutInflater();
		resources = activity.getResources();
	}

	public final int getSkillValue(int pos) {
		return playerTypes[pos].skillValue;
	}

	public final String getTypeName(int pos) {
		return resources.getString(playerTypes[pos].nameResId);
	}

	@Override
	public int getCount() {
		return playerTypes.length;
	}

	@Override
	public Object getItem(int pos) {
		return playerTypes[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// The closed spinner and its drop-down use different platform layouts but show the same
		// text.
		return makeView(android.R.layout.simple_spinner_item, pos, view, parent);
	}

	@Override
	public View getDropDownView(int pos, View view, ViewGroup parent) {
		return makeView(android.R.layout.simple_spinner_dropdown_item, pos, view, parent);
	}

	private View makeView(int layoutId, int pos, View view, ViewGroup parent) {
		// A recycled view is reused as it is and only its text is replaced, so both layouts are
		// cast to TextView.
		TextView tv = (TextView) ((view == null) ? inflater.inflate(layoutId, parent, false) : view);
		tv.setText(getTypeName(pos));
		return tv;
	}
}
