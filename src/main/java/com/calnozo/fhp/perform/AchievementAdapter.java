/*
 * Lists the achievements that the AchievementManager says to show, in enum declaration order. That
 * list is a snapshot, taken when the adapter is built and again on each notifyDataSetChanged, so
 * positions refer to it and not to the enum. Each row reads its Record from the store when it is
 * bound, and a missing record counts as value 0, never unlocked.
 */
package com.calnozo.fhp.perform;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DateFormats;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row per shown achievement in the Achievements tab: icon (dimmed until unlocked), name,
 * count or progress, and unlock date.
 */
public class AchievementAdapter extends BaseAdapter {
	private final PerformActivity activity;
	private final Resources resources;
	private final Locale locale;
	private final AchievementManager store;
	private final List<AchievementManager.Achievement2> items = new ArrayList<AchievementManager.Achievement2>();

	public AchievementAdapter(PerformActivity activity, Locale locale, AchievementManager store) {
		this.activity = activity;
		this.resources = activity.getResources();
		this.locale = locale;
		this.store = store;
		collectItems();
	}

	// Bit holders and dismissed achievements are left out.
	private void collectItems() {
		// The list is cleared first, so a refill after a dismiss drops that achievement and
		// repeats nothing.
		items.clear();
		for (AchievementManager.Achievement2 item : AchievementManager.Achievement2.values()) {
			if (store.isShown(item))
				items.add(item);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The snapshot is rebuilt before the notification, because the list asks getCount again
		// once it is told.
		collectItems();
		super.notifyDataSetChanged();
	}

	public final AchievementManager.Achievement2 getAchievement(int pos) {
		return items.get(pos);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewGroup row = (ViewGroup) ((view == null)
				? activity.getLayoutInflater().inflate(R.layout.perform_achiev_row, parent, false) : view);
		AchievementManager.Achievement2 item = items.get(pos);
		AchievementManager.Record record = store.getRecord(item);
		long value = (record == null) ? 0L : record.value;
		// A time of 0 means the target was never reached, so no date is shown.
		long time = (record == null) ? 0L : record.unlockTime;
		// For a repeatable medal, any value at or past the first target counts, e.g. Enthus at 12
		// of 10.
		boolean unlocked = value >= item.target;

		ImageView icon = (ImageView) row.findViewById(R.id.ach_icon);
		icon.setImageResource(item.iconId);
		// Both the icon and the filter are set on every bind: a recycled row may still carry
		// another achievement's icon or dark filter, and null clears the filter.
		icon.setColorFilter(unlocked ? null : GameConstants.DARK_FILTER);

		TextView tv = (TextView) row.findViewById(R.id.ach_name);
		tv.setText(item.nameId);
		tv.setTextColor(CompatUtils.getColorCompat(resources,
				item.isRepeatable() ? R.color.repeating_achievement : R.color.single_achievement));

		// The count cell shows three cases. Perfect (target 5) at 3 shows "3/5". A locked
		// achievement with target 1 at value 0 shows nothing. An unlocked medal at 12 shows "12".
		String count = "";
		if (!unlocked && item.target > 1L && value > 0L)
			count = value + "/" + item.target;
		else if (value > 0L)
			count = String.valueOf(value);
		((TextView) row.findViewById(R.id.ach_count)).setText(count);
		((TextView) row.findViewById(R.id.ach_date)).setText(
				(unlocked && time != 0L) ? DateFormats.formatShortDate(locale, time) : "");
		return row;
	}
}
