package com.calnozo.fhp.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.game.animation.CardBitmapCache;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;

/**
 * Lists the tricks passed in the launching intent, one row per trick. Rows are laid out
 * differently in landscape, so a change of that flag rebuilds the whole view tree.
 */
public class TrickHistActivity extends Activity {

    private Resources resources;
    private AppSettings settings;
    private MusicPlayer loop;
    private TrickAdapter adapter;
    boolean landscape;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        resources = getResources();
        landscape = StoreLinks.isLargeScreen(resources);

        FhpApp app = (FhpApp) getApplication();

        settings = app.config;

        Intent parent = getIntent();
        int[] trickIds = parent.getIntArrayExtra("com.calnozo.fhp.PrevTrkInfo");
        Object[] cardList = (Object[]) parent.getSerializableExtra("com.calnozo.fhp.PrevTricks");
        // Without these extras, cards are drawn with Rank.JACK's ordinal as the rank, and all
        // tricks are listed.
        int trump = parent.getIntExtra("com.calnozo.fhp.ExtraBytes", Rank.JACK.ordinal());
        boolean showAll = parent.getBooleanExtra("com.calnozo.fhp.LcsType", true);

        adapter = new TrickAdapter(this, app.cardCache, trickIds, cardList, showAll, trump);

        // The engine is paused and resumed with this screen only in LOOP map type. Otherwise loop
        // stays null and both callbacks do nothing.
        loop = settings.getMapType() == AppSettings.MapType.LOOP ? app.engine : null;

        if (settings.portraitSetting.isEnabled()) {
            DeviceUtils.setSensorOrientation(this, landscape);
        }
        rebuildLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoadingDialogHelper.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loop != null) {
            loop.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loop != null) {
            loop.resume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean wide = StoreLinks.checkConfig(resources, newConfig);
        // Rebuild only when the flag actually flips. getView compares each row's tag against it to
        // drop rows inflated for the other orientation.
        if (wide != landscape) {
            landscape = wide;
            rebuildLayout();
        }
    }

    @Override
    public void onDestroy() {
        TrickAdapter a = adapter;
        // Each bitmap array is built with three entries, so this loop needs ITEM_COUNT to be at
        // most three.
        for (int i = 0; i < GameConstants.ITEM_COUNT; ++i) {
            if (a.frontBitmaps[i] != null) a.frontBitmaps[i].recycle();
            if (a.backBitmaps[i] != null) a.backBitmaps[i].recycle();
            a.backBitmaps[i] = a.frontBitmaps[i] = null;
        }
        super.onDestroy();
    }

    /**
     * Inflates a fresh root each time but reattaches the same adapter, so the marker bitmaps built
     * once in its constructor survive orientation changes.
     */
    private void rebuildLayout() {
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.trick_hist_view, null);
        ThemeDrawables.applyBackground(this, resources, root, settings);

        ViewGroup table = (ViewGroup) root.findViewById(R.id.trick_hist_table);

        int lineWidth = (int) resources.getDimension(R.dimen.chart_border_width);

        GradientDrawable bdr = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
        bdr.setStroke(lineWidth, GraphicsUtils.darkenColor(settings.getBackgroundColor(), 0.75f));

        // Setting a background drawable can replace a view's padding with the drawable's own, so
        // the padding is read first and restored afterwards.
        int[] padding = GraphicsUtils.getViewPadding(table);
        GraphicsUtils.setViewBackground(table, bdr);
        GraphicsUtils.setViewPadding(table, padding);

        ListView items = (ListView) table.findViewById(R.id.trick_hist_list);
        items.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setContentView(root);
    }

    /**
     * Row source for the trick list. When showAll is false and there is more than one trick, only
     * two rows exist: an empty placeholder, then the last trick.
     */
    static final class TrickAdapter extends BaseAdapter {

        private TrickHistActivity activity;
        private CardBitmapCache renderer;
        private int[] trickIds;
        private Object[] trickCards;
        private boolean showAll;
        private Rank rank;
        Bitmap[] frontBitmaps;
        Bitmap[] backBitmaps;

        public TrickAdapter(
                TrickHistActivity activity,
                CardBitmapCache renderer,
                int[] trickIds,
                Object[] trickCards,
                boolean showAll,
                int rank
        ) {
            this.activity = activity;
            this.renderer = renderer;
            this.trickIds = trickIds;
            this.trickCards = trickCards;
            this.showAll = showAll;
            this.rank = Rank.fromOrdinal(rank);

            Resources res = this.activity.getResources();

            // Get bitmaps for additional orientations
            Bitmap bmp1 = GraphicsUtils.loadBitmap(res, R.drawable.trkhist1, Bitmap.Config.ARGB_8888);
            int bmpW = bmp1.getWidth();
            int bmpH = bmp1.getHeight();

            Bitmap bmp2 = GraphicsUtils.loadBitmap(res, R.drawable.trkhist2, Bitmap.Config.ARGB_8888);
            Bitmap dupF, dupB;

            dupF = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas cnvs = new Canvas(dupF);
            Matrix mtx = new Matrix();
            // The image is rotated about its centre into a canvas of the same size. This keeps the
            // whole image only when width equals height.
            float px = 0.5f * bmpW;
            float py = 0.5f * bmpH;
            mtx.setRotate(90f, px, py);
            cnvs.drawBitmap(bmp1, mtx, null);

            dupB = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            cnvs = new Canvas(dupB);
            cnvs.drawBitmap(bmp2, mtx, null);

            Bitmap dupF2, dupB2;
            dupF2 = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            cnvs = new Canvas(dupF2);
            // setRotate replaces the earlier +90° rotation rather than adding to it.
            mtx.setRotate(-90f, px, py);
            cnvs.drawBitmap(bmp1, mtx, null);

            dupB2 = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            cnvs = new Canvas(dupB2);
            cnvs.drawBitmap(bmp2, mtx, null);

            // Index 0 holds the loaded image, 1 the image turned +90° and 2 the image turned -90°.
            // Row ids pick entries by index.
            frontBitmaps = new Bitmap[]{bmp1, dupF, dupF2};
            backBitmaps = new Bitmap[]{bmp2, dupB, dupB2};
        }

        @Override
        public final int getCount() {
            int count = trickIds.length;
            // Example: five tricks with showAll false give two rows, the placeholder and then
            // trick index 4.
            if (!showAll && count > 1) {
                return 2;
            }
            return count;
        }

        @Override
        public final long getItemId(int pos) {
            return trickIds[pos];
        }

        private Object[] getCards(int pos) {
            return (Object[]) trickCards[pos];
        }

        @Override
        public final View getView(int pos, View view, ViewGroup parent) {
            int i, n, p;
            Boolean displayType = activity.landscape;
            // The == compares Boolean references. This holds because boxing a boolean always
            // yields Boolean.TRUE or Boolean.FALSE. A recycled row is reused only if it was
            // inflated for the current orientation.
            ViewGroup si = (!(view != null && ((Boolean) view.getTag()) == displayType)
                    ? (ViewGroup) activity.getLayoutInflater().inflate(R.layout.card_scroll, parent, false)
                    : (ViewGroup) view
            );
            si.setTag(displayType);
            ViewGroup viCard = (ViewGroup) si.findViewById(R.id.trick_hist_item);
            View viEmpty = si.findViewById(R.id.trick_hist_empty);
            int trickPos = getTrickIndex(pos);
            if (trickPos >= 0) {
                viCard.setVisibility(View.VISIBLE);
                viEmpty.setVisibility(View.INVISIBLE);
                TextView trickNumTxt = (TextView) viCard.findViewById(R.id.row_number);
                trickNumTxt.setText(String.valueOf(trickPos + 1));
                int trkId = (int) getItemId(trickPos);
                // Upper bits select the seat, the low 7 bits the overlay bitmap
                int leadSeat = trkId >>> 7;
                // Example: id 130 gives leadSeat 1 and overlay index 2. Both must be 0..2 to index
                // the three-entry bitmap arrays.
                trkId &= 127;
                ImageView v;
                Bitmap bmp, face;
                CardBitmapCache cc = renderer;
                v = (ImageView) viCard.findViewById(R.id.row_info);

                // A mutable copy is needed because drawing onto the shared frontBitmaps entry
                // would change it for every row.
                bmp = frontBitmaps[leadSeat].copy(Bitmap.Config.ARGB_8888, true);
                face = backBitmaps[trkId];
                // Overlay the second marker onto a copy of the first
                new Canvas(bmp).drawBitmap(face, 0f, 0f, null);
                v.setImageBitmap(bmp);

                Object[] trick = getCards(trickPos);
                n = trick.length;
                PlayingCard[] tcards = new PlayingCard[n];
                for (i = 0; i < n; ++i) tcards[i] = (PlayingCard) trick[i];

                // Cards are placed from the lead seat onward, wrapping round. With lead seat 2 of
                // three, the cards go to columns 2, 0, 1.
                p = leadSeat;
                for (i = 0; i < n; ++i) {
                    v = (ImageView) viCard.findViewById(GameChartActivity.columnIds[p]);
                    bmp = cc.getCardBitmap(tcards[i], rank);
                    // In portrait, cards in columns other than 0 are turned sideways into a bitmap
                    // with width and height swapped. In landscape, every card stays upright.
                    if (!displayType && p > 0) {
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        Bitmap bmp2 = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
                        Canvas cv2 = new Canvas(bmp2);

                        Matrix mtx = new Matrix();
                        if (p == 1) {
                            // Rotating 90° about the origin maps (x, y) to (-y, x), leaving x in
                            // [-h, 0]. Shifting by h brings it back into the h-by-w bitmap.
                            mtx.setRotate(90f);
                            mtx.postTranslate(h, 0);
                        } else {
                            // Rotating -90° maps (x, y) to (y, -x), leaving y in [-w, 0]. Shifting
                            // by w brings it back.
                            mtx.setRotate(-90f);
                            mtx.postTranslate(0, w);
                        }
                        cv2.drawBitmap(bmp, mtx, null);
                        bmp = bmp2;
                    }
                    v.setImageBitmap(bmp);
                    p++;
                    // p grows by one per card, so a single subtraction keeps it below ITEM_COUNT.
                    if (p >= GameConstants.ITEM_COUNT) p -= GameConstants.ITEM_COUNT;
                }
            } else {
                viCard.setVisibility(View.INVISIBLE);
                viEmpty.setVisibility(View.VISIBLE);
            }

            return si;
        }

        /**
         * Maps a row position to an index into trickIds and trickCards. The value -1 marks the
         * placeholder row in collapsed mode.
         */
        private int getTrickIndex(int pos) {
            int count = trickIds.length;

            if (!showAll && count > 1) {
                if (pos == 0) {
                    return -1;
                } else {
                    return count - 1;
                }
            } else {
                return pos;
            }
        }

        @Override
        public final Object getItem(int pos) {
            int trickPos = getTrickIndex(pos);
            if (trickPos < 0) return null;
            return getCards(trickPos);
        }
    }
}
