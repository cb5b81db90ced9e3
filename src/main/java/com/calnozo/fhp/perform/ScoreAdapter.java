/*
 * Turns a ScoreTable into list rows. getView inflates or reuses a row, fetches the entry at that
 * position and fills four text fields in one colour, which is the accent for the highlighted
 * position. setTable swaps the table and the highlight together and refreshes the list.
 * describePlayers is public and static, so it builds the opponent text without an adapter.
 */
package com.calnozo.fhp.perform;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DateFormats;
import com.calnozo.fhp.R;
import com.calnozo.fhp.hand.Player2;

/**
 * Rows of a ScoreTable in the Scores tab: rank, score, date and opponents. The row of the last
 * game (highlight index) is drawn in the accent colour.
 */
public class ScoreAdapter extends BaseAdapter {
	private final PerformActivity activity;
	private ScoreTable table;
	private int highlightIndex;
	private final int textColor, highlightColor;

	public ScoreAdapter(PerformActivity activity, ScoreTable table, int highlightIndex) {
		this.activity = activity;
		this.table = table;
		this.highlightIndex = highlightIndex;
		textColor = CompatUtils.getColorCompat(activity.getResources(), R.color.normal_text);
		highlightColor = CompatUtils.getColorCompat(activity.getResources(), R.color.accent);
	}

	public final void setTable(ScoreTable table, int highlightIndex) {
		this.table = table;
		this.highlightIndex = highlightIndex;
		notifyDataSetChanged();
	}

	/** The opponents of the human seat 0, e.g. "Lefty (smart), Righty (novice)". */
	public static CharSequence describePlayers(Resources resources, PlayerInfo info) {
		StringBuilder sb = new StringBuilder();
		// Starts at seat 1 to skip the human, so three seats give two opponents joined by a comma.
		for (int i = 1; i < info.playerTypes.length; i++) {
			if (i > 1)
				sb.append(", ");
			String name = info.playerNames[i];
			// A missing name is passed on as an empty string.
			sb.append(Player2.describe(resources, info.playerTypes[i], (name == null) ? "" : name));
		}
		return sb;
	}

	@Override
	public int getCount() {
		// With no table the list has no rows, so getItem is never asked for a row of a null table.
		return (table == null) ? 0 : table.getItemCount();
	}

	@Override
	public PlayerInfo getItem(int pos) {
		return table.getEntry(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewGroup row = (ViewGroup) ((view == null)
				? activity.getLayoutInflater().inflate(R.layout.perform_score_row, parent, false) : view);
		PlayerInfo info = getItem(pos);
		int color = (pos == highlightIndex) ? highlightColor : textColor;
		// Ranks count from 1, so position 0 shows "1.".
		setText(row, R.id.row_rank, (pos + 1) + ".", color);
		setText(row, R.id.row_score, String.valueOf(info.getScore()), color);
		setText(row, R.id.row_date, DateFormats.formatShortDate(activity, info.endTime), color);
		setText(row, R.id.row_players, describePlayers(activity.getResources(), info), color);
		return row;
	}

	private static void setText(ViewGroup row, int id, CharSequence text, int color) {
		TextView tv = (TextView) row.findViewById(id);
		tv.setText(text);
		tv.setTextColor(color);
	}
}
