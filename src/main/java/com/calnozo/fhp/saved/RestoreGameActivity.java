/*
 * Shows the saved games in a list that can be sorted and pruned. onCreate takes the list from the
 * intent, or from the store when the intent has none, and wraps a copy in one adapter that lives
 * as long as the activity. buildLayout inflates the views around that adapter and can run again
 * after a configuration change. A tap hands the file name on to GameActivity and closes this
 * screen. A confirmed long press deletes the file and removes the entry from the adapter, and the
 * sort buttons reorder the adapter's list in place.
 */
package com.calnozo.fhp.saved;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved games passed by the main menu. A tap restores the game, a long press deletes it
 * after a confirmation, and the header buttons sort the list.
 */
public class RestoreGameActivity extends Activity {

    private Resources resources;
    private AppSettings config;
    private MusicPlayer musicPlayer;
    private SavedGameAdapter adapter;
    /**
     * Compared in onConfigurationChanged to decide whether the layout must be rebuilt.
     */
    boolean useTabletLayout;

    /**
     * The i-th button is given the i-th SortOrder constant, so this order must follow the enum's
     * order.
     */
    private static final int[] sortButtonIds = {
        R.id.rstr_sort_started, R.id.rstr_sort_saved, R.id.rstr_sort_details
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FhpApp app = (FhpApp) getApplication();
        resources = getResources();
        useTabletLayout = StoreLinks.isLargeScreen(resources);
        config = app.config;
        // Null unless the music mode is MUSIC; onPause and onResume skip the player when it is
        // null.
        musicPlayer = config.getMusicMode() == AppSettings.MapType.MUSIC ? app.musicPlayer : null;

        if (config.portraitSetting.isEnabled()) {
            DeviceUtils.setSensorOrientation(this, useTabletLayout);
        }

        List<SavedGameInfo> games = (List<SavedGameInfo>) getIntent().getSerializableExtra("com.calnozo.fhp.SavedGames");
        if (games == null) {
            games = SavedGameStore.listSaves(this);
        }
        // The adapter keeps and sorts this list, so it must be modifiable.
        adapter = new SavedGameAdapter(this, new ArrayList<SavedGameInfo>(games));
        // Must come after the adapter is created, because buildLayout attaches that adapter to the
        // list.
        buildLayout();
    }

    /**
     * Runs again from onConfigurationChanged; the adapter, with its sort order, is kept.
     */
    private void buildLayout() {
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.restore_game, null);
        setContentView(rootView);
        ThemeDrawables.applyBackground(this, resources, rootView, config);

        // The frame border is stroked with the background colour darkened to 75%, with its width
        // taken from a dimension.
        GradientDrawable edgeDrawable = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
        edgeDrawable.setStroke((int) resources.getDimension(R.dimen.frm_wd),
                GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f));
        View frame = rootView.findViewById(R.id.rstr_frame);
        // The padding is saved and restored around the background change, because setting a
        // background drawable can replace a view's padding.
        int[] padding = GraphicsUtils.getViewPadding(frame);
        GraphicsUtils.setViewBackground(frame, edgeDrawable);
        GraphicsUtils.setViewPadding(frame, padding);

        ListView list = (ListView) rootView.findViewById(R.id.rstr_list);
        list.setSelector(R.drawable.list_item_bkgr);
        // The empty view shows whenever the adapter holds no games.
        list.setEmptyView(rootView.findViewById(R.id.rstr_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
        list.setOnItemLongClickListener(itemLongClickListener);

        SavedGameAdapter.SortOrder[] orders = SavedGameAdapter.SortOrder.values();
        for (int i = 0; i < sortButtonIds.length; i++) {
            View button = rootView.findViewById(sortButtonIds[i]);
            // The tag carries the sort order that sortClickListener reads back.
            button.setTag(orders[i]);
            button.setOnClickListener(sortClickListener);
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The extras from the main menu (licence mode and token) go on to the game.
            Intent intent = new Intent(RestoreGameActivity.this, GameActivity.class).putExtras(getIntent());
            intent.removeExtra("com.calnozo.fhp.SavedGames");
            intent.putExtra("com.calnozo.fhp.FileName", ((SavedGameInfo) adapter.getItem(position)).fileName);
            LoadingDialogHelper.showDialog(RestoreGameActivity.this, R.string.app_load);
            startActivity(intent);
            // Finishing means Back from the game does not return to this list.
            finish();
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final SavedGameInfo info = (SavedGameInfo) adapter.getItem(position);
            new AlertDialog.Builder(RestoreGameActivity.this)
                .setTitle(R.string.rstr_delete)
                .setMessage(resources.getString(R.string.rstr_delete_confirm, info.title))
                .setPositiveButton(R.string.rstr_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGame(info);
                    }
                })
                .setNegativeButton(R.string.rstr_cancel, null)
                .show();
            // Returning true consumes the long press, so it does not also count as a tap.
            return true;
        }
    };

    /**
     * The store broadcasts the change, so the main menu updates its Saved button. The screen
     * closes with the last entry.
     */
    final void deleteGame(SavedGameInfo info) {
        SavedGameStore.deleteGame(this, info.fileName);
        // The entry is removed from the adapter's own list, the same list that sorting reorders.
        adapter.games.remove(info);
        adapter.notifyDataSetChanged();
        if (adapter.games.isEmpty()) {
            finish();
        }
    }

    /**
     * Tapping the current order again reverses it.
     */
    private final View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SavedGameAdapter.SortOrder order = (SavedGameAdapter.SortOrder) v.getTag();
            // Choosing another order starts ascending. For example, "started" ascending tapped
            // again becomes descending, and a tap on "saved" after that sorts ascending.
            adapter.descending = order == adapter.sortOrder && !adapter.descending;
            adapter.sortOrder = order;
            Collections.sort(adapter.games, order.createComparator(adapter.descending));
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Closes the loading dialog once this screen is visible.
        LoadingDialogHelper.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music pauses while the screen is not in front and resumes in onResume.
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (musicPlayer != null) {
            musicPlayer.resume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The views are rebuilt only when the large-screen check flips; other configuration
        // changes keep the current layout.
        boolean checkConfig = StoreLinks.checkConfig(resources, newConfig);
        if (checkConfig != useTabletLayout) {
            useTabletLayout = checkConfig;
            buildLayout();
        }
    }
}
