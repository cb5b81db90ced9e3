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

/**
 * Shows one line per round. Every element of rows must be a RoundSummary, or getRow throws
 * ClassCastException.
 */
public final class ScoreAdapter extends BaseAdapter {

    private Activity activity;
    private Object[] rows;
    private Resources resources;
    private int lossColor, textColor, mutedColor;

    public ScoreAdapter(Activity activity, Object[] rounds) {
        this.activity = activity;
        rows = rounds;
        Resources r = activity.getResources();
        resources = r;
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
        return position;
    }

    @Override
    public final View getView(int pos, View view, ViewGroup parent) {
        ViewGroup v2 = (view == null)
                ? (ViewGroup) activity.getLayoutInflater().inflate(R.layout.score_line, parent, false)
                : (ViewGroup) view;
        ViewGroup si = v2;

        RoundSummary rw = getRow(pos);

        Bid contract = null;
        TextView txt;
        TextView t1 = (TextView) si.findViewById(R.id.row_number);
        TextView t2 = (TextView) si.findViewById(R.id.row_info);
        // A deal of -100 marks a round without a contract. It shows a blank number and muted text,
        // and each column shows points only.
        if (rw.deal == -100) {
            t1.setText(" ");
            t2.setText(R.string.no_contract);
            t2.setTextColor(mutedColor);
        } else {
            int[] grid = GameConstants.toGridCoords(rw.deal);
            t1.setText(resources.getString(R.string.score_round, grid[0], grid[1]));
            contract = Bid.decode(rw.bid);
            t2.setText(contract.getTitle(resources));
            t2.setTextColor(contract.getDisplayColor(resources));
        }

        int i, si1, pt1;
        int[] sv = rw.tricksWon;
        int[] pv = rw.points;
        StringBuilder sb;
        int ix = rw.scoreIndex;

        // The column count follows points.length. With a contract, tricksWon needs at least as
        // many entries.
        for (i = 0, si1 = pv.length; i < si1; ++i) {
            txt = (TextView) si.findViewById(GameChartActivity.columnIds[i]);
            pt1 = pv[i];
            sb = new StringBuilder();
            if (contract == null) {
                txt.setTypeface(Typeface.DEFAULT);
                txt.setTextColor(mutedColor);
            } else {
                // Only the scoring column is bold. Its colour switches to the loss colour when its
                // points are negative.
                if (i == ix) {
                    txt.setTypeface(Typeface.DEFAULT_BOLD);
                    txt.setTextColor(pt1 < 0 ? lossColor : contract.getDisplayColor(resources));
                } else {
                    txt.setTypeface(Typeface.DEFAULT);
                    txt.setTextColor(textColor);
                }
                sb.append(sv[i]).append('\n');
            }
            // Zero shows no sign, and negative values carry their own '-'. Example: 3 tricks and
            // 20 points read "3\n+20".
            if (pt1 > 0) sb.append('+');
            txt.setText(sb.append(pt1).toString());
        }

        return si;
    }
}
