package com.calnozo.fhp.hand.anim;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;

import java.util.Set;

/**
 * Simple suit picker dialog for the fhp human players.
 */
public final class SuitPicker implements GameController.Callback {
	/* Parent fhp activity. */
	GameActivity activity;
	/* Game model. */
	GameState model;
	/* Game controller. */
	GameController controller;

	/* LayoutInflater is a potentially expensive utility. Get it once and save for later. */
    private LayoutInflater inflater;
	
	/**
	 * Orientation the overlay was last built for; onLayoutChanged compares it with
	 * activity.isLandscape to decide whether to rebuild.
	 */
	boolean isWide;
	
	/* The suit picker overlay. */
	ViewGroup overlay;
	
    /* Suit bitmaps. */
    Bitmap [] suitBitmaps;
	
	/* Suits available for selection. */
	public Set<Suit> enabledSuits;
	
	/* Currently selected suit. */
	Suit selectedSuit;
	
	/**
	 * Instantiate the SuitPicker on the specified activity.
	 */
	public SuitPicker(GameActivity activity, GameState model, GameController controller) {
		this.activity = activity;
		this.model = model;
		this.controller = controller;
		
		/* Get a lightweight layout inflater. */
		inflater = activity.getLayoutInflater();
		// Slot ii holds the icon for Suit.fromOrdinal(ii); pickSuit fills every slot before
		// renderSuits runs.
		suitBitmaps = new Bitmap[GameConstants.MAX_SUIT_INDEX];
	}

	@Override
	public void onLayoutChanged() {
		/* Re-instantiate control panel for new layout. */
		if (activity.isLandscape != isWide) {
			// Updated before rebuilding, so a repeated callback with the same orientation does
			// nothing.
			isWide = activity.isLandscape;
			// The old overlay is removed before a new one is inflated; selectedSuit is kept, so
			// the choice survives rotation.
			activity.removeExtraView();
			renderSuits();
		}
	}

	/**
	 * Prepare to show suit selection overlay.
	 */
	final void renderSuits() {
		/* Inflate the overlay. */
		overlay = (ViewGroup) activity.inflateView(R.layout.suit_picker);
		/* Register what should happen when user chooses a suit. */
		View confirm = overlay.findViewById(R.id.pkr_confirm);
		// Confirm stays hidden until a suit is chosen; after a rebuild with a prior selection it
		// shows at once.
		confirm.setVisibility(selectedSuit == null ? View.GONE : View.VISIBLE);
		confirm.setOnClickListener(confirmClickListener);

		Resources resources = activity.getResources();
		LinearLayout spSuits = (LinearLayout) overlay.findViewById(R.id.body);
		int inflated = spSuits.getChildCount();
		for (int ii = 0; ii < GameConstants.MAX_SUIT_INDEX; ii++) {
			ImageView im;
			// Buttons the layout already declares are reused and only missing ones are inflated,
			// so child index always equals suit ordinal; suitClickListener relies on this.
			if (ii < inflated) {
				im = (ImageView) spSuits.getChildAt(ii);
			} else {
				/* The first time the overlay is created this will enter. */
				im = (ImageView) inflater.inflate(R.layout.suit_btn, spSuits, false);
				spSuits.addView(im);
			}
			/* Attach Suit enum to ImageView so we know it when clicked. */
			Suit suit = Suit.fromOrdinal(ii);
			im.setTag(suit);
			
			/* Suits not available are greyed out. */
			ColorFilter filter;
			// enabledSuits must be set before rendering; disabled suits get no click listener.
			if (!enabledSuits.contains(suit)) {
				im.setEnabled(false);
				filter = GameConstants.DARK_FILTER;
			} else {
				im.setEnabled(true);
				filter = (suit == selectedSuit) ? GameConstants.NO_FILTER : GameConstants.LIGHT_FILTER;
				im.setOnClickListener(suitClickListener);
			}
			
			Bitmap suitBmp = suitBitmaps[ii];
			// Each render wraps the same bitmap in a new drawable, so the bitmaps must outlive the
			// overlay.
			Drawable dr = GraphicsUtils.createBitmapDrawable(resources, suitBmp);
			dr.setColorFilter(filter);
			im.setImageDrawable(dr);
		}

		/* We want this on top of everything */
		activity.addExtraView(overlay);
	}
	
	
	/** Listener for when user is satisfied with suit choice, done here. */
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Ignored until a suit is selected, matching the hidden confirm button.
			if (selectedSuit != null) {
				/* Kill overlay from view tree. */
				activity.removeExtraView();
				// The overlay is removed before recycling, because its drawables still draw these
				// bitmaps.
				recycleBitmaps();
				overlay = null; /* make available for GC */
				/* Report the selected suit to the controller. */
				controller.setResult(selectedSuit);
			}
		}
	};

	/** Listener for when user highlights a suit. */
	private View.OnClickListener suitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View source) {
			ViewGroup parent;
			/* Make confirm button visible. */
			parent = overlay;
			View confirm = parent.findViewById(R.id.pkr_confirm);
			confirm.setVisibility(View.VISIBLE);

			/* Change highlight. */
			if (selectedSuit != null) {
				parent = (ViewGroup) overlay.findViewById(R.id.body);
				// Looks up the previous highlight by ordinal and returns it to the light filter.
				ImageView im = (ImageView) parent.getChildAt(selectedSuit.ordinal());
				im.getDrawable().setColorFilter(GameConstants.LIGHT_FILTER);
			}
			Suit suit = (Suit) source.getTag();
			selectedSuit = suit;
			ImageView imSelected = (ImageView) source;
			imSelected.getDrawable().setColorFilter(GameConstants.NO_FILTER);
		}
	};

	/** Recycle bitmaps for garbage collection. */
	public void recycleBitmaps() {
		for (int ii = 0; ii < GameConstants.MAX_SUIT_INDEX; ii++) {
			Bitmap suitBmp = suitBitmaps[ii];
			if (suitBmp != null) {
				suitBmp.recycle();
				// Nulled so a second call, or pickSuit's recycle loop, skips it.
				suitBitmaps[ii] = null;
			}
		}
	}
};
