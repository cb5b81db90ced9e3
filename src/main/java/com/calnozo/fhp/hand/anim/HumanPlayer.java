package com.calnozo.fhp.hand.anim;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerType;

import java.util.Set;

/**
 * Human representation within the fhp game.
 */
public final class HumanPlayer extends Player2 {
    /* Control panel used to select cards to discard or play. */
    public CardDragHandler bidPanel = null;

    /* Control panel used to bid. */
    public HandPanel actionPanel = null;

    /* Optional control panel used to choose a suit. */
    public SuitPicker suitPicker = null;
    
	/** Instantiate the HumanPlayer. */
	public HumanPlayer(String name, GameState game, int index, HandLayout handLayout) {
		super(name, game, index, handLayout);
        // Set after the superclass constructor.
        type = PlayerType.HUMAN;
	}

	/** Object graph construction after creation. */
	@Override
	public void attach(GameActivity activity, TableRenderer tableRenderer, GameController controller) {
		// The panels are built here rather than in the constructor because they need the activity
		// and controller supplied by attach.
		super.attach(activity, tableRenderer, controller);
		
		/* Create the human player panels. */
		actionPanel = new HandPanel(activity, game, controller, this);
        bidPanel = new CardDragHandler(activity, controller, tableRenderer, this);
        suitPicker = new SuitPicker(activity, game, controller);
	}
	
	/*
	 * App config change listeners.
	 */
	@Override
	public boolean applyConfig(AppSettings config) {
		boolean changed = super.applyConfig(config);
		/* Rebuild the panel drawables in the configured color. */
		HandPanel actionPanel = this.actionPanel;
		// Frees bitmaps tinted with the previous color before new ones are loaded.
		actionPanel.recycleBitmaps();
		int color = config.getBackgroundColor();
		actionPanel.overlayColor = GraphicsUtils.darkenColor(color, 0.25F);
		int dimColor = GraphicsUtils.darkenColor(color, 0.5F);
		actionPanel.passSelected = new ColorDrawable(dimColor);
		actionPanel.passNormal = new ColorDrawable(color);
		Bitmap disabledBmp = GraphicsUtils.loadTintedBitmap(actionPanel.resources, R.drawable.btn_bid_dsbl,
				Bitmap.Config.ARGB_8888, color, true);
		// Each tinted bitmap is tracked once so recycleBitmaps can free it later.
		actionPanel.bitmaps.add(disabledBmp);
		actionPanel.lastCardDisabled = GraphicsUtils.createBitmapDrawable(actionPanel.resources, disabledBmp);
		Bitmap dimBmp = GraphicsUtils.loadTintedBitmap(actionPanel.resources, R.drawable.btn_bid_dsbl,
				Bitmap.Config.ARGB_8888, dimColor, true);
		actionPanel.bitmaps.add(dimBmp);
		actionPanel.cardDisabled = GraphicsUtils.createBitmapDrawable(actionPanel.resources, dimBmp);
		// The button and alt drawables share one bitmap but are separate drawables, so each keeps
		// its own state.
		actionPanel.cellDisabled = GraphicsUtils.createBitmapDrawable(actionPanel.resources, dimBmp);
		Bitmap pressedBmp = GraphicsUtils.loadTintedBitmap(actionPanel.resources, R.drawable.btn_bid_prsd,
				Bitmap.Config.ARGB_8888, color, true);
		actionPanel.bitmaps.add(pressedBmp);
		actionPanel.suitSelected = GraphicsUtils.createBitmapDrawable(actionPanel.resources, pressedBmp);
		actionPanel.actionSelected = GraphicsUtils.createBitmapDrawable(actionPanel.resources, pressedBmp);
		Bitmap releasedBmp = GraphicsUtils.loadTintedBitmap(actionPanel.resources, R.drawable.btn_bid_rlsd,
				Bitmap.Config.ARGB_8888, color, true);
		actionPanel.bitmaps.add(releasedBmp);
		actionPanel.suitNormal = GraphicsUtils.createBitmapDrawable(actionPanel.resources, releasedBmp);
		actionPanel.actionNormal = GraphicsUtils.createBitmapDrawable(actionPanel.resources, releasedBmp);
		/* Refresh the panel if it is shown. */
		if (actionPanel.overlay != null) {
			// The panel view is only touched on the UI thread; applyConfig may be called from
			// another thread.
			actionPanel.activity.runOnUiThread(actionPanel.rebuildTask);
		}
		/* And maybe needed for next bid. */
		bidPanel.updateFromConfig(config, changed);
		setDirty(true);

		return changed;
	}
	
	/**
	 * @return true, this player is controlled by a human.
	 */
	@Override
	public boolean isHumanControlled() {
		return true;
	}

	/**
	 * Find the resource description.
	 * @return Resource id
	 */
	@Override
	public int getNameResourceId() {
		return R.string.you;
	}

	/**
	 * Let the human player enter a bid.
	 * @return the bid entered, or null if input ended.
	 */
	@Override
	public Bid computeLastTrick() {
		Bid lastBid;

        // While a bid is pending, the controller routes panel input here; it is cleared once input
        // arrives.
        controller.callback = actionPanel;
        /* Reset bid panel variables. */
        actionPanel.pressedCard = null;        
        actionPanel.selectedCard = null;
        // Pass mode is on exactly when turnIndex equals currentIndex.
        actionPanel.passMode = (actionPanel.game.turnIndex == actionPanel.game.currentIndex);
        actionPanel.lastCard = actionPanel.handUtils.getLastTrickValue();
        /* Update the panel on the UI thread. */
        actionPanel.activity.runOnUiThread(actionPanel.new UpdateTask());

        /* Wait for the bid response. */
        while (true) {
            // Blocks the calling thread. Inputs that are not Bids are discarded, and null means
            // input ended, which is returned as a null bid.
            Object object = controller.waitForResult();
            if ((object == null) || (object instanceof Bid)) {
                lastBid = (Bid) object;
                break;
            }
        }

        /* Destroy target ref to prevent leaks. */
        controller.callback = null;
        
        return lastBid;
	}

	/**
	 * Let the human player select cards to discard.
	 */
	@Override
	public int countTricksFor(int index) {
		Object object;
        /* Prepare and execute card panel engagement. */
        bidPanel.startSelection(game.getCardFilter(PhaseType.DISCARD), index);

		/* Wait for the selection. */
		while (true) {
		    object = controller.waitForResult();
		    // Non-Integer inputs are dropped; null ends input and yields -1.
		    if (object == null || (object instanceof Integer)) {
		        break;
		    }
        }
		if (object == null) {
		    return -1;
		}
		return (Integer) object;
	}

	/**
	 * Let the human player select a card to play.
	 */
	@Override
	public int getPlayerKind() {
        Object object;

        /* Prepare and execute card panel engagement. */
        bidPanel.startSelection(game.getCardFilter(PhaseType.PLAY), 1);

		/* Wait for the selection. */
		while (true) {
            object = controller.waitForResult();
		    if ((object == null) || (object instanceof Integer)) {
		        break;
		    }
		}

        if (object == null) {
            return -1;
        }
        return (Integer) object;
	}

	/** Allow user to chose suit. */
	@Override
	public Suit pickSuit(Set<Suit> allowedSuits) {
        Object object;
        final SuitPicker suitPicker = this.suitPicker;
        // The set passed in becomes the enabled set: suits in it are selectable and all others are
        // greyed out.
        suitPicker.enabledSuits = allowedSuits;
        // Cleared so the confirm button starts hidden.
        suitPicker.selectedSuit = null;
        
        /* Create icon bitmaps from the base bitmap. */
        Resources resources = suitPicker.activity.getResources();
    	Bitmap suitBitmap = suitPicker.model.currentBid.getBaseBitmap(resources);
    	int bmpx = suitBitmap.getWidth();
    	int bmpy = suitBitmap.getHeight();
    	/* The suitBmps are populated in an array for GC. */
		for (int ii = 0; ii < GameConstants.MAX_SUIT_INDEX; ii++) {
			Bitmap tmpBmp = suitPicker.suitBitmaps[ii];
			/* Recycle the bitmap left from the last render. */
			if (tmpBmp != null) {
				// Frees the previous render's bitmap before its slot is replaced.
				tmpBmp.recycle();
			}
			/* Make a mutable copy of the base bitmap and draw the suit icon centered on it. */
			Bitmap baseBmp = suitBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(baseBmp);
			Bitmap overBmp = GraphicsUtils.loadBitmap(resources, Suit.fromOrdinal(ii).iconId, Bitmap.Config.ARGB_8888);
			// Halving the size difference centres the icon, e.g. base 120 wide and icon 80 wide
			// gives x = 20.
			canvas.drawBitmap(overBmp, (bmpx-overBmp.getWidth())>>1, (bmpy-overBmp.getHeight())>>1, null);
			overBmp.recycle();
			/* Content is generated for next render, replace previous bitmap. */
			suitPicker.suitBitmaps[ii] = baseBmp;
		}
		// The base is freed only after every copy has been made.
		suitBitmap.recycle();
		
		/* Prompt user to choose a suit. */
		suitPicker.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Records the current orientation before the first render, so onLayoutChanged
				// rebuilds only on a later change.
				suitPicker.isWide = suitPicker.activity.isLandscape;
				suitPicker.renderSuits();
			}
		});

		/* Wait while suitPicker dialog just created collects suit choice. */
		controller.callback = suitPicker;
		while (true) {
		    object = controller.waitForResult();
		    if (object == null || (object instanceof Suit)) {
		        break;
		    }
		}
		controller.callback = null;
		// Null when input ended.
		return (Suit) object;
	}

	/*
	 * Get a description of this player.
	 */
	@Override
	public String getStatusText(Resources res) {
		return describe(res, PlayerType.HUMAN, playerScore.name);
	}

}
