/*
 * Feeds a list view with saved-game summaries. The constructor keeps the caller's list itself, not
 * a copy, and sorts it in place by save time, ascending. getView fills one row per entry, reusing
 * convertView when one is given. Each row shows a 1-based number and title, the start and save
 * times, and a detail line. That line joins the player summary, the grid coordinates of the
 * variant, and the phase name with the round. SortOrder ties each sort key to a comparator and
 * wraps it in ReversibleComparator along with a descending flag.
 */
package com.calnozo.fhp.saved;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.common.util.DateFormats;
import com.calnozo.common.util.MathUtils;
import com.calnozo.common.util.ReversibleComparator;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.game.phase.PhaseType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter for saved games.
 */
public final class SavedGameAdapter extends BaseAdapter {

    public enum SortOrder {
        /**
         * Each comparator reduces a field difference to its sign through MathUtils.signum. Only
         * the sign matters to Collections.sort.
         */
        STARTED(new Comparator<SavedGameInfo>() {
            @Override
            public int compare(SavedGameInfo o1, SavedGameInfo o2) {
                return MathUtils.signum(o1.startedTime - o2.startedTime);
            }
        }),
        SAVED(new Comparator<SavedGameInfo>() {

            @Override
            public int compare(SavedGameInfo o1, SavedGameInfo o2) {
                return MathUtils.signum(o1.savedTime - o2.savedTime);
            }
        }),
        /**
         * Compares variant first and falls back to round only on a tie. For example, (variant 2,
         * round 5) sorts before (variant 3, round 0), and (2, 1) before (2, 4).
         */
        DETAILS(new Comparator<SavedGameInfo>() {

            @Override
            public int compare(SavedGameInfo o1, SavedGameInfo o2) {
                int cs = MathUtils.signum(o1.variant - o2.variant);
                if (0 != cs)
                	return cs;
                return MathUtils.signum(o1.round - o2.round);
            }
        });
        
        /**
         * Set once per constant by the enum constructor and never reassigned.
         */
        private Comparator<SavedGameInfo> comparator;
        
        private SortOrder(Comparator<SavedGameInfo> comparator) {
        	this.comparator = comparator;
        }
        
        /**
         * Builds a new wrapper on each call, passing the descending flag through to
         * ReversibleComparator.
         */
        public Comparator<SavedGameInfo> createComparator(boolean descending) {
        	return new ReversibleComparator<SavedGameInfo>(comparator, descending);
        }
    }

    /**
     * The same list object the activity passed in, so the sort in the constructor reorders the
     * caller's list too.
     */
    List<SavedGameInfo> games;
    SortOrder sortOrder;


    private LayoutInflater inflater;
    protected RestoreGameActivity activity; 
    private Resources resources;
    /**
     * Read once. getView fills it with two ints, the grid coordinates derived from the variant.
     */
    private String summaryFormat;

    boolean descending = false;
    
    public SavedGameAdapter(RestoreGameActivity activity,
                            List<SavedGameInfo> games) {
        this.activity = activity;
        
        this.games = games;

        this.inflater = activity.getLayoutInflater();
    	this.resources = activity.getResources();
    	this.summaryFormat = activity.getResources().getString(R.string.found_saved_game_summary);


        // Rows start ordered by save time, ascending, because descending is false at this point.
        sortOrder = SortOrder.SAVED; // Default sort order
		Collections.sort(games, sortOrder.createComparator(descending));
    }

    @Override
    public int getCount() {
        return games.size(); // Number of entries
    }

    @Override
    public Object getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same game gets a different id after the list is
        // re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup v = null;
        // A recycled row is assumed to come from the same layout, since the same child ids are
        // looked up in it.
        if (convertView != null) {
            v = (ViewGroup) convertView;
        } else {
        	v =  (ViewGroup) inflater.inflate(R.layout.list_item_game_details, parent, false);
        }

        SavedGameInfo info = games.get(position);
        // The row's tag carries the save's file name, so code holding only the view can tell which
        // file it shows.
        v.setTag(info.fileName);

        TextView title = (TextView) v.findViewById(R.id.game_title);
        // Numbering is 1-based: position 0 shows as "1. " followed by the title.
        title.setText(String.valueOf(position + 1) + ". " + info.title);

        setDateText(v, R.id.game_time_started, info.startedTime);
        setDateText(v, R.id.game_time_saved, info.savedTime);

        StringBuilder description = new StringBuilder();
        CharSequence playerDescription = info.playerSummary;

        // The summary and its trailing space are added only when non-empty, so no leading space
        // appears otherwise.
        if (playerDescription.length() > 0) {
	        description.append(playerDescription);
	        description.append(' ');
        }

        int[] coords = GameConstants.toGridCoords(info.variant);
        description.append(String.format(summaryFormat, coords[0], coords[1]));
        // When fromIndex yields null, the phase text is skipped and the line ends after the
        // coordinates.
        PhaseType phase = PhaseType.fromIndex(info.stage);

        if (null != phase) {
        	description.append(' ');
        	// round is stored 0-based and shown plus one. Round 2 displays as 3, passed as the
        	// argument of the phase's name string.
        	description.append(resources.getString(phase.nameId, info.round + 1));
        }
        setText(v, R.id.game_details, description);
        return v;
    }


    private void setDateText(ViewGroup v, int id, long dateValue) {
        CharSequence txt = DateFormats.formatMediumDateTime(activity, dateValue);
        setText(v, id, txt);
    }

    private static void setText(ViewGroup v, int id, CharSequence txt) {
        TextView t = (TextView) v.findViewById(id);
        t.setText(txt);
    }
    


}
