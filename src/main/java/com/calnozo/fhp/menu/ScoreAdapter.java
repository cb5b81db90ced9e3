/*
 * Shows one RoundSummary per list row in a score table. Each row gets a round label and the bid
 * title, then one cell per point column. A row whose deal is -100 has no contract: its cells are
 * muted and show no trick counts. For every other row, the scoring column is drawn in bold with
 * the bid's colour, or with the loss colour when its points are negative.
 */
package com.calnozo.fhp.menu;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.game.Bid;

public final class ScoreAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * getRow casts each element, so every entry must be a RoundSummary.
     */
    private Object[] rows;
    private Resources resources;
    private int lossColor, textColor, mutedColor;

    public ScoreAdapter(Activity activity, Object[] rounds) {
        this.activity = activity;
        rows = rounds;
        Resources r = activity.getResources();
        resources = r;
        // The three colours are resolved once here and reused for every row.
        textColor = CompatUtils.getColorCompat(r, R.color.tr_txt_view);
        lossColor = CompatUtils.getColorCompat(r, R.color.err_txt_view);
        mutedColor = CompatUtils.getColorCompat(r, R.color.muted_txt_view);
    }

    @Override
    public final int getCount() {
        return rows.length;
    }

    @Override
    public final Object getItem(int position) {
        return getRow(position);
    }

    private RoundSummary getRow(int pos) {
        return (RoundSummary) rows[pos];
    }

    @Override
    public final long getItemId(int position) {
        // The id is simply the row position.
        return position;
    }

    @Override
    public final View getView(int pos, View view, ViewGroup parent) {
        // A recycled row is reused when one is given. Every view below is set again on each call,
        // so nothing from a previous round carries over.
        ViewGroup row = (view == null)
                ? (ViewGroup) activity.getLayoutInflater().inflate(R.layout.score_line, parent, false)
                : (ViewGroup) view;

        RoundSummary round = getRow(pos);

        Bid contract = null;
        TextView txt;
        TextView numberView = (TextView) row.findViewById(R.id.row_number);
        TextView infoView = (TextView) row.findViewById(R.id.row_info);
        // A deal of -100 leaves contract null, and the column loop uses that null to mute every
        // cell and leave out trick counts.
        if (round.deal == -100) {
            numberView.setText(" ");
            infoView.setText(R.string.no_contract);
            infoView.setTextColor(mutedColor);
        } else {
            // grid[0] and grid[1] fill the two placeholders of the score_round string.
            int[] grid = GameConstants.toGridCoords(round.deal);
            numberView.setText(resources.getString(R.string.score_round, grid[0], grid[1]));
            contract = Bid.decode(round.bid);
            infoView.setText(contract.getTitle(resources));
            infoView.setTextColor(contract.getDisplayColor(resources));
        }

        int i, columnCount, pts;
        int[] tricksWon = round.tricksWon;
        int[] points = round.points;
        StringBuilder sb;
        int scoreIndex = round.scoreIndex;

        // The column count comes from points.length, so columnIds needs at least that many
        // entries. When a contract exists, tricksWon needs at least that many entries too.
        for (i = 0, columnCount = points.length; i < columnCount; ++i) {
            txt = (TextView) row.findViewById(GameChartActivity.columnIds[i]);
            pts = points[i];
            sb = new StringBuilder();
            if (contract == null) {
                txt.setTypeface(Typeface.DEFAULT);
                txt.setTextColor(mutedColor);
            } else {
                if (i == scoreIndex) {
                    txt.setTypeface(Typeface.DEFAULT_BOLD);
                    txt.setTextColor(pts < 0 ? lossColor : contract.getDisplayColor(resources));
                } else {
                    txt.setTypeface(Typeface.DEFAULT);
                    txt.setTextColor(textColor);
                }
                sb.append(tricksWon[i]).append('\n');
            }
            // Only positive values get an explicit plus sign. For example, 3 tricks with 12 points
            // shows "3\n+12", and -5 points shows "3\n-5".
            if (pts > 0) sb.append('+');
            txt.setText(sb.append(pts).toString());
        }

        return row;
    }
}
