package com.calnozo.fhp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.CpuInfo;
import com.calnozo.common.util.DateFormats;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.util.MathUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.config.SettingsActivity;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.Flags;
import com.calnozo.fhp.data.LicenseChecker;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.info.InformationActivity;
import com.calnozo.fhp.perform.PerformActivity;
import com.calnozo.fhp.saved.RestoreGameActivity;
import com.calnozo.fhp.saved.SavedGameInfo;
import com.calnozo.fhp.saved.SavedGameStore;
import com.calnozo.fhp.start.NewSessionActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StartupActivity extends Activity {
	
	FhpApp app;
	Resources res;
	boolean landscape;
	LicenseChecker loadHelper;
	
	AppSettings settings;
	int backgroundColor;
	String backgroundKey;
	
	MusicPlayer musicPlayer;
	ViewGroup rootLayout, menuContainer;
	private long introEndTime; //SystemClock time marking the end of the intro screen.
	
	private Thread animationThread = null;
	private ThemeDrawables menuRenderer;
	
	List<SavedGameInfo> savedGames;
	boolean listModified = false, settingsModified = false, achievementsModified = false;
	boolean introDone = false, layoutReady = false, hasStoreLink = false;
	private int lastWidth = -1, lastHeight = -1;
	
	private String statusMessage = null;
	private byte[] extraBytes;
	private int messageType = 0;
	
	private boolean exitHintShown = false; // Whether the "exit hint" has been shown in the current session.
	
	/**
	 * Receiver registered by this activity instance. It only records which kind of change
	 * happened, and onResume does the actual refresh, so nothing is rebuilt while the activity is
	 * in the background.
	 */
	private BroadcastReceiver modificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			StartupActivity act = StartupActivity.this;
			if(act.isFinishing()) return;
			String action = intent.getAction();
			if(action.equals("com.calnozo.fhp.action.LIST_MODIFIED")){
				act.listModified = true; // Set flag.
			} else if(action.equals("com.calnozo.fhp.action.STNGS_MODIFIED")){
				act.settingsModified = true; // Set flag.
			} else if(action.equals("com.calnozo.fhp.action.ACHV_MODIFIED")){
				act.achievementsModified = true; // Set flag.
			}
		}
	};
	
	
	private int[] groupIds = { R.id.achv_panel_left, R.id.achv_panel_middle };
	
	enum MenuItem {
		New(R.id.mmb_new,
				R.drawable.mmb_nss_icn, R.drawable.mmb_nss_txt,
				R.string.app_new, NewSessionActivity.class, true),
		Saved(R.id.mmb_saved,
				R.drawable.mmb_svs_icn, R.drawable.mmb_svs_txt,
				R.string.app_rstr, RestoreGameActivity.class, true),
		Settings(R.id.mmb_stng,
				R.drawable.mmb_stng_icn, R.drawable.mmb_stng_txt,
				R.string.app_stng, SettingsActivity.class, false),
		Perform(R.id.mmb_prf,
				R.drawable.mmb_prf_icn, R.drawable.mmb_prf_txt,
				R.string.app_perfm, PerformActivity.class, false),
		Info(R.id.mmb_info,
				R.drawable.mmb_inf_icn, R.drawable.mmb_inf_txt,
				R.string.app_info, InformationActivity.class, false),
		
		// This entry is special and does not appear on the main screen.
		SingleSaved(-1, -1, -1,
				R.string.app_load, GameActivity.class, true);
		
		/**
		 * A viewId of -1 marks an entry with no button on screen. Every loop over values() skips
		 * it before calling findViewById.
		 */
		int viewId;
		int iconId;
		int textId;
		int titleId;
		boolean launchesGame;
		Class<? extends Activity> targetActivity;
		
		MenuItem(int viewId,
				int iconId, int textId,
				int titleId, Class<? extends Activity> activity, boolean startsGame){
			this.viewId = viewId;
			this.iconId = iconId;
			this.textId = textId;
			this.titleId = titleId;
			this.targetActivity = activity;
			this.launchesGame = startsGame;
		}
	}
	
	/**
	 * Buttons outside the main menu. setMenuEnabled disables and re-enables these together with
	 * the menu entries.
	 */
	private static final int[] buttonIds = {
		R.id.dc_rate,
		R.id.dc_url,
		R.id.dc_button,
		R.id.mmb_toggle };
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    res = getResources();
	    app = (FhpApp)getApplication();
	    musicPlayer = app.musicPlayer;
	    
	    settings = app.config;
	    backgroundColor = settings.getBackgroundColor();
	    backgroundKey = settings.getBackgroundKey();
	    landscape = StoreLinks.isLargeScreen(res);
	    menuRenderer = new ThemeDrawables(res);

	    loadHelper = new LicenseChecker(this);
	    savedGames = SavedGameStore.listSaves(this);
	    if(settings.portraitSetting.isEnabled()){
	    	DeviceUtils.setSensorOrientation(this, landscape);
	    }
	    
	    // Register broadcast receiver.
	    IntentFilter modificationEvents = new IntentFilter();
	    modificationEvents.addAction("com.calnozo.fhp.action.LIST_MODIFIED");
	    modificationEvents.addAction("com.calnozo.fhp.action.STNGS_MODIFIED");
	    modificationEvents.addAction("com.calnozo.fhp.action.ACHV_MODIFIED");
	    // The permission argument means only broadcasters holding "com.calnozo.fhp.ACCESS" are
	    // delivered here.
	    registerReceiver(modificationReceiver, modificationEvents, "com.calnozo.fhp.ACCESS", null);
	    
	    buildLayout(); // Set up view.
	}
	
	@Override
	protected void onPostCreate(Bundle savedState){
		super.onPostCreate(savedState);
		// The intro stays up at least this long. scheduleIntro waits for introEndTime even if the
		// license result and the layout are ready earlier.
		final int introDelay = 1500;
		introEndTime = SystemClock.elapsedRealtime() + (long)introDelay;
		// rootLayout already exists because onCreate called buildLayout. Verification starts after
		// introDelay / 5 = 300 ms.
		rootLayout.postDelayed(new Runnable(){
			public void run(){
				// Shortly after startup, verify the license.
				loadHelper.verifyLicense();
			}
		}, introDelay / 5);
	}
	
	@Override
	public void onPause(){
		stopIdleTimer();
		stopAnimation();
		if(musicPlayer != null){
			// Playback is fully stopped only when leaving for good. Otherwise it is paused so
			// onResume can pick it up.
			if(isFinishing()){
				musicPlayer.stopPlayback();
			} else {
				musicPlayer.pause();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// openMenuItem disabled the buttons before launching another activity. Both branches turn
		// them back on: updateMenuButtons re-enables the menu entries, and setMenuEnabled(true)
		// re-enables the menu and the extra buttons. Both wait for introDone, because
		// menuContainer is only set once layoutMenu has run.
		if(listModified){
			savedGames = SavedGameStore.listSaves(this);
			if(introDone) updateMenuButtons();
			listModified = false;
		} else if(introDone){
			setMenuEnabled(true);
		}
		if(introDone){
			startIdleTimer();
			startAnimation(); // Resume animation.
		}
		if(settingsModified){
			// Update the orientation setting and mark the settings unchanged.
			if(settings.portraitSetting.isEnabled()){
				DeviceUtils.setSensorOrientation(this, landscape);
			} else {
				DeviceUtils.unlockOrientation(this);
			}
			
			// backgroundColor and backgroundKey still hold the values last applied. Compare first, then
			// overwrite, or the change is never seen.
			int currentColor = settings.getBackgroundColor();
			String currentKey = settings.getBackgroundKey();
			
			// Update the background and menus if theme or color changed.
			if(currentColor != backgroundColor || !CompatUtils.equalsNullSafe(currentKey, backgroundKey)){
				backgroundKey = currentKey;
				ThemeDrawables.applyBackground(this, res, rootLayout, settings, currentColor);
				// The background is reapplied on either change, but buttons are re-tinted only
				// when the color itself changed.
				if(currentColor != backgroundColor){
					backgroundColor = currentColor;
					ViewGroup background = (ViewGroup)rootLayout.findViewById(R.id.ui_layout);
					if(hasStoreLink){
						// Update the status panel.
						View button = background.findViewById(R.id.status_panel);
						GraphicsUtils.setViewBackground(button, ThemeDrawables.createButtonBackground(res, backgroundColor));
					}
					// Update the menu buttons.
					ViewGroup panel = (ViewGroup)background.findViewById(R.id.mmb_container);
					menuRenderer.setTint(backgroundColor);
					for(MenuItem item : MenuItem.values()){
						if(item.viewId == -1) continue;
						View button = panel.findViewById(item.viewId);
						GraphicsUtils.setViewBackground(button, menuRenderer.createDrawable(item.iconId,
								item.textId, item == MenuItem.New));
					}
				}
			}
			settingsModified = false;
		}
		if(achievementsModified){
			populateAchievements();
			achievementsModified = false;
		}
		// Restart music playback.
		if(musicPlayer != null){
			if(settings.getMusicMode() == AppSettings.MapType.MUSIC) musicPlayer.resume();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only Back is handled here. Every other key, and any key while finishing, goes to the
		// default handling.
		if(isFinishing() || keyCode != KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		}
		stopIdleTimer();
		stopAnimation(); // Stop all animations.
		// exitHintShown makes a second Back press during the 500 ms delay take the else branch and
		// finish at once. The hints array must not be empty, since Math.random() < 1 picks an
		// index from 0 to length - 1.
		if(!exitHintShown && settings.hintsSetting.isEnabled() && !Flags.enabled){
			// Show a random hint, at most once per session, before exiting.
			exitHintShown = true;
			String[] messages = res.getStringArray(R.array.hints);
			int randomHintIndex = (int)(Math.random() * messages.length);
			CustomToast.makeToast(this, messages[randomHintIndex], Toast.LENGTH_LONG).show();
			// Finish shortly after showing the hint.
			rootLayout.postDelayed(new Runnable(){
				public void run(){
					finish();
				}
			}, 500L);
		} else {
			finish();
		}
		return true;
	}
	
	@Override
	public void onDestroy(){
		stopIdleTimer();
		stopAnimation(); // Stop all animations.
		// Unregistering a receiver that is not registered throws, hence the catch.
		try {
			// Unregister broadcast receiver.
			unregisterReceiver(modificationReceiver);
		} catch(Exception e){
			// Was not registered.
		}
		super.onDestroy();
		// Terminate the process so that playback stops at once.
		System.exit(0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		boolean changed = StoreLinks.checkConfig(res, newConfig);
		// Rebuild the layout if the screen class has changed.
		if(changed != landscape){
			landscape = changed;
			stopAnimation(); // Suspend animation
			buildLayout();
		}
	}
	
	// ---------------------------------
	// Layout and UI
	// ---------------------------------
	private void buildLayout(){
		// Inflated without a parent and given its background before setContentView.
		rootLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.main_menu_layout, null);
		// Set background image.
		ThemeDrawables.applyBackground(this, res, rootLayout, settings);
		setContentView(rootLayout);

		updateIntroVisibility();
		ViewGroup menuRoot = (ViewGroup)rootLayout.findViewById(R.id.ui_layout);
		bindMessage(menuRoot);
		bindButtons(menuRoot);
		// -1 never equals a real size, so the first layout pass after a rebuild always runs
		// layoutMenu.
		lastHeight = lastWidth = -1;
		// This listener is never removed and fires on every layout pass, including the ones
		// layoutMenu itself triggers. The size check in layoutMenu keeps that from looping.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			public void onGlobalLayout(){
				if(introDone){
					layoutMenu();
				} else {
					// Defer the layout slightly while the intro is showing.
					rootLayout.postDelayed(new Runnable(){
						public void run(){
							layoutMenu();
						}
					}, 50L);
				}
			}
		});
	}
	
	/**
	 * The status button is shown and clickable only when hasStoreLink is set. Otherwise it is GONE
	 * and takes no space.
	 */
	private void bindMessage(ViewGroup panel){
		// Set up message box.
		TextView msgText = (TextView)panel.findViewById(R.id.status_text);
		if(this.statusMessage == null){
			msgText.setText("");
		} else {
			msgText.setText(this.statusMessage);
		}
		int msgTextColor = (messageType == Constants.Stage.FAILED) ? R.color.error : R.color.filter_color;
		msgText.setTextColor(CompatUtils.getColorCompat(res, msgTextColor));
		// Configure the button.
		View button = panel.findViewById(R.id.status_panel);
		if(hasStoreLink){
			// Add OnClickListener to button.
			button.setOnClickListener(buttonClickListener);
			GraphicsUtils.setViewBackground(button, ThemeDrawables.createButtonBackground(res, backgroundColor));
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}
	
	private void bindButtons(ViewGroup panel){
		// Set developer credit behavior.
		ViewGroup devCredit = (ViewGroup)panel.findViewById(R.id.devcredit);
		devCredit.setOnLongClickListener(longClickListener);
		devCredit.findViewById(R.id.dc_url).setOnLongClickListener(longClickListener);
		// Set device and version info.
		TextView text = (TextView)devCredit.getChildAt(0);
		text.setText(buildDeviceInfo());
		// Version number and build date.
		text = (TextView)devCredit.findViewById(R.id.version_info);
		text.setText(buildVersionInfo());
		// Set click listener on the link and toggle buttons.
		for(int buttonId : buttonIds){
			panel.findViewById(buttonId).setOnClickListener(buttonClickListener);
		}
	}

	/**
	 * Sizes the menu to its parent, then fills in buttons and badges. It is the only place that
	 * sets layoutReady and menuContainer, which updateMenuButtons and scheduleIntro rely on.
	 */
	final void layoutMenu(){
		menuContainer = (ViewGroup)rootLayout.findViewById(R.id.ui_layout);
		int measureWidth = menuContainer.getWidth(), measureHeight = menuContainer.getHeight();
		// Stops repeated work when a layout pass leaves the size unchanged.
		if(lastWidth == measureWidth && lastHeight == measureHeight){
			// Dimensions unchanged, no need to re-layout.
			return;
		}
		lastWidth = measureWidth;
		lastHeight = measureHeight;
		// Configure menu content view.
		menuContainer = (ViewGroup)menuContainer.findViewById(R.id.mmb_container);
		View menuParent = (View)menuContainer.getParent();
		// Compute menu and achievement panel size, depending on display orientation.
		int parentWidth = menuParent.getWidth(), parentHeight = menuParent.getHeight();
		float menuWidth, menuHeight, panelWidth, sideLength;
		float sqrt2 = Constants.SQRT2;
		// Square menu of 95% of the shorter side. If SQRT2 holds about 1.414 and the shorter side
		// is 800, the menu is 760 x 760 and sideLength = 760 / 5.828 ≈ 130.4.
		if(landscape){
			sideLength = 0.95f * Math.min(parentWidth, parentHeight);
			panelWidth = 0;
			menuWidth = menuHeight = sideLength;
			sideLength /= 3f + 2 * sqrt2;
		} else {
			// Largest side length that fits both ways. With SQRT2 ≈ 1.414 and a 1080 x 600 parent:
			// 1080 / 9.243 ≈ 116.8 and 600 / 4.121 ≈ 145.6, so 116.8 is used. The menu is then
			// about 1080 x 481 and the panel about 681 wide.
			sideLength = Math.min(parentWidth / (5f + 3f * sqrt2), parentHeight / (2f + 1.5f * sqrt2));
			menuWidth = sideLength * (5f + 3f * sqrt2);
			panelWidth = sideLength * (3f + 2f * sqrt2);
			menuHeight = sideLength * (2f + 1.5f * sqrt2);
			// Scale down slightly to account for various rounding and positioning errors.
			sideLength *= 0.98f;
		}
		// Compute the main menu button side length.
		final float percentageScale = 0.98f;
		// Continuing the examples: landscape gives 130.4 × 2.414 × 0.98 ≈ 308 px. Portrait gives
		// 116.8 × 0.98 × 2.414 × 0.98 ≈ 270 px.
		int buttonSideLength = (int)(sideLength * (1f + sqrt2) * percentageScale);
		// Apply dimensions computed above to the relevant views.
		ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
		// Adding 0.5 before the int cast rounds these positive sizes to the nearest pixel.
		params.width = (int)(menuWidth + 0.5f);
		params.height = (int)(menuHeight + 0.5f);
		menuContainer.setLayoutParams(params);
		
		if(panelWidth > 0){
			// Scale the achievements panel.
			View panel = menuContainer.findViewById(R.id.achv_panel);
			params = panel.getLayoutParams();
			params.width = (int)(panelWidth + 0.5f);
			panel.setLayoutParams(params);
		}
		
		menuRenderer.setTint(backgroundColor); // Tint for icon and text.
		// Process the main menu.
		for(MenuItem item : MenuItem.values()){
			if(item.viewId == -1) continue;
			View button = menuContainer.findViewById(item.viewId);
			button.setBackgroundColor(Color.TRANSPARENT);
			params = button.getLayoutParams();
			params.height = buttonSideLength;
			params.width = buttonSideLength;
			GraphicsUtils.setViewBackground(button, menuRenderer.createDrawable(item.iconId,
					item.textId, item == MenuItem.New));
		}
		// Enable the buttons.
		updateMenuButtons();
		// Fill achievements panel.
		populateAchievements();
		// All layout updates complete.
		layoutReady = true;
		// On the first layout the intro may still be waiting for the license result. scheduleIntro
		// returns early until both have happened.
		if(introDone){
			startAnimation();
		} else {
			scheduleIntro();
		}
	}

	// Fill the achievements panel with badge icons.
	private void populateAchievements(){
		// Badges are dealt round-robin. In portrait, 5 icons put the 1st, 3rd and 5th in the left
		// group and the 2nd and 4th in the middle one. Landscape uses only the left group.
		final Iterator<Integer> it = app.achievements.getAchievementIcons().iterator();
		// With no icons the groups are not cleared, so any badges already shown stay.
		if(!it.hasNext()) return; // Empty list.
		int columns = landscape ? 1 : 2;
		// Set up placeholder views.
		ViewGroup[] groups = new ViewGroup[columns];
		for(int index = 0; index < columns; ++index){
			groups[index] = (ViewGroup)rootLayout.findViewById(groupIds[index]);
			groups[index].removeAllViews();
		}
		final LayoutInflater inflater = getLayoutInflater();
		int currentGroup = 0, currentId;
		while(it.hasNext()){
			ViewGroup parent = groups[currentGroup];
			ImageView view = (ImageView)inflater.inflate(R.layout.achievement_badge, parent, false);
			currentId = it.next();
			view.setImageResource(currentId);
			parent.addView(view);
			currentGroup += 1;
			if(currentGroup >= columns) currentGroup = 0;
		}
	}
	
	private void updateMenuButtons(){
		// Assign views, set background
		for(MenuItem item : MenuItem.values()){
			if(item.viewId == -1) continue; // Special entry, not displayed
			View button = menuContainer.findViewById(item.viewId);
			// Saved stays disabled and gets no listener when there are no saves.
			if(item == MenuItem.Saved){
				if(savedGames == null || savedGames.isEmpty()){
					button.setEnabled(false);
					continue;
				}
			}
			// Mark the button enabled and set the click listener.
			button.setEnabled(true);
			button.setTag(item);
			button.setOnClickListener(menuClickListener);
		}
	}
	
	/**
	 * Disables the menu, shows the loading dialog, spins the tapped view for 400 ms, then starts
	 * the target. The buttons stay disabled until onResume.
	 */
	final void openMenuItem(View view, MenuItem item, Bundle extra){
		Class<? extends Context> targetActivity = item.targetActivity;
		if(targetActivity == null) return;
		if(item.launchesGame){
			Flags.isFlagged();
		}
		stopIdleTimer();
		setMenuEnabled(false); // Disable buttons.
		// Show "Loading..." message.
		LoadingDialogHelper.showDialog(this, item.titleId);
		final Intent intent = new Intent(this, targetActivity);
		// Settings receives a boolean. Game-launching entries receive messageType - 1 instead, the
		// same offset idleRunnable uses.
		if(item == MenuItem.Settings){
			// Pass information about whether the license check failed.
			intent.putExtra("com.calnozo.fhp.LcsType", messageType == Constants.Stage.FAILED);
		} else if(item.launchesGame){
			Flags.isFlagged();
			intent.putExtra("com.calnozo.fhp.LcsType", messageType - 1);
			if(extra != null) intent.putExtras(extra);
			byte[] bytes = this.extraBytes;
			if(bytes != null) intent.putExtra("com.calnozo.fhp.ExtraBytes", bytes);
		}
		// Apply a rotation animation, then start the activity.
		Runnable task = new Runnable(){
			public void run(){
				startActivity(intent);
			}
		};
		Animation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(400L);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation){
				task.run();
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		view.startAnimation(animation);
	}
    
    /**
     * Saved with exactly one save is swapped for SingleSaved, which opens GameActivity with that
     * file name instead of the list.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener(){
    	@Override
    	public void onClick(View view){
    		MenuItem item = (MenuItem)view.getTag();
    		Bundle extra = null;
    		if(item == MenuItem.Saved){
    			if(savedGames == null) return;
    			int numSaved = savedGames.size();
    			if(numSaved <= 0) return;
    			extra = new Bundle();
    			if(numSaved == 1){
    				// With a single saved game, open it directly instead of showing the list.
    				item = MenuItem.SingleSaved;
    				extra.putString("com.calnozo.fhp.FileName", savedGames.get(0).fileName);
    			} else {
    				// The cast throws if the List implementation returned by listSaves is not
    				// Serializable.
    				extra.putSerializable("com.calnozo.fhp.SavedGames", (Serializable)savedGames);
    			}
    		}

            openMenuItem(view, item, extra);
    	}
    };
    
    View.OnClickListener buttonClickListener = new View.OnClickListener(){
    	@Override
    	public void onClick(View view){
    		int clickedId = view.getId();
    		switch(clickedId){
    		case R.id.status_panel:
    			stopIdleTimer();
    			// When openStorePage reports failure, nothing left the screen, so the idle timer
    			// is restarted.
    			if(!loadHelper.openStorePage()){
    				startIdleTimer(); // Activity launch failed...
    				return;
    			}
    			break;
    		case R.id.dc_url:
    		case R.id.dc_button:
    			stopIdleTimer();
    			// Go to the developer's Google Play page.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/developer?id=ExampleStudio")));
    			return;
    		case R.id.mmb_toggle:
    			toggleMenuPanel(view);
    			break;
    		case R.id.dc_rate:
    			stopIdleTimer();
    			// Go to the app's Google Play page.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.example.fhp")));
    			return;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * The clicked view must lie inside the devcredit container. The loop climbs parents until it
     * finds that id.
     */
    static void toggleMenuPanel(View clickedView){
		// Find the developer credit container.
		while(clickedView.getId() != R.id.devcredit){
			clickedView = (View)clickedView.getParent();
		}
		int toggleButtonId = R.id.mmb_toggle;
		int swapButtonId = R.id.mmr_toggle;
		ViewGroup parent = (ViewGroup)clickedView;
		View toggleButton = parent.findViewById(toggleButtonId);
		View swapButton = parent.findViewById(swapButtonId);
		if(toggleButton.getVisibility() == View.VISIBLE){
			toggleButton.setVisibility(View.GONE);
			swapButton.setVisibility(View.VISIBLE);
		} else {
			toggleButton.setVisibility(View.VISIBLE);
			swapButton.setVisibility(View.GONE);
		}
    }
    
    /**
     * Long click on the developer credit toggles its panels.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View view){
			StartupActivity.toggleMenuPanel(view);
			stopIdleTimer();
			return true;
		}
	};
	
	// ---------------------------------
	// Menu misc.
	// ---------------------------------
	
	private CharSequence buildVersionInfo(){
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			String appVersion = pi.versionName;
			sb.append(res.getString(R.string.info_about_version, appVersion));
			Flags.check();
			sb.append('\n');
			sb.append(DateFormats.formatShortDate(app.locale, 1550543062326L));
		} catch(Exception e){ }
		return sb;
	}

	/**
	 * Any failure returns null, so the first devcredit line is set to null.
	 */
	private CharSequence buildDeviceInfo(){
		try {
			StringBuffer result = new StringBuffer();
			// Device info.
			StringBuffer info = new StringBuffer();
			Class<Build> buildClass = Build.class;
			// Manufacturer, read by reflection.
			appendBuildField(info, buildClass, "MANUFACTURER");
			// A space is added only if the manufacturer was found. appendBuildField adds its own
			// leading space only when info is non-empty.
			if(info.length() > 0) info.append(' ');
			// Device model.
			info.append(android.os.Build.MODEL);
			// Use reflection again for the serial number.
			appendBuildField(info, buildClass, "SERIAL");
			result.append(info).append('\n');
			// CPU architecture, core count and speed.
			info = new StringBuffer();
			appendBuildField(info, buildClass, "CPU_ABI");
			float cpuMhz = CpuInfo.cpuSpeed;
			if(cpuMhz != 0f){
				if(info.length() > 0) info.append(' ');
				int cpuCores = CpuInfo.getCpuCoreCount();
				// The core count is shown only above one, e.g. "4x1800MHz" versus "1800MHz".
				if(cpuCores > 1){
					info.append(cpuCores).append('x');
				}
				info.append(String.format("%.0f", cpuMhz)).append("MHz");
			} // No speed known; just the architecture.
			result.append(info).append('\n');
			// OS version, incremental build and build date.
			info = new StringBuffer();
			info.append('v').append(Build.VERSION.RELEASE);
			appendBuildField(info, Build.VERSION.class, "INCREMENTAL");
			info.append(' ').append(DateFormats.formatMediumDate(this,
					android.os.Build.TIME));
			result.append(info).append('\n');
			// Locale, Screen DPI + Aspect Ratio.
			info = new StringBuffer();
			Locale loc = res.getConfiguration().locale;
			info.append(loc.getLanguage()).append(loc.getCountry()).append(' ');
			DisplayMetrics dm = res.getDisplayMetrics();
			int[] screenAspects = DeviceUtils.getScreenSize(this);
			int screenWidth = screenAspects[0], screenHeight = screenAspects[1];
			info.append(screenWidth).append('x').append(screenHeight);
			// The ratio is reduced by the gcd. For 1080 x 1920 the gcd is 120, giving [9:16].
			int screenGCD = MathUtils.gcd(screenWidth, screenHeight);
			info.append(String.format(" [%d:%d] ", screenWidth / screenGCD, screenHeight / screenGCD)); 
			// density is relative to 160 dpi. For example, 2.625 gives 420dpi.
			info.append((int)(dm.density * 160.0f)).append("dpi");
			result.append(info);
			return result;
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads a public static field by name. A missing field, a non-String value or the value
	 * "unknown" appends nothing.
	 */
	private static void appendBuildField(StringBuffer info, Class<?> clazz, String field){
		try {
			Field fld = clazz.getField(field);
			String value = (String)fld.get(null);
			if(value != null && !value.equalsIgnoreCase("unknown")){
				if(info.length() > 0) info.append(' ');
				info.append(value);
			}
		} catch(Exception e){
			// Field not available; skip it.
		}
	}

	/**
	 * When enabling, Saved stays disabled if there are no saves. When disabling, everything is
	 * turned off.
	 */
	private void setMenuEnabled(boolean enabled){
		for(int buttonId : buttonIds){
			rootLayout.findViewById(buttonId).setEnabled(enabled);
		}
		for(MenuItem item : MenuItem.values()){
			if(item.viewId == -1) continue;
			View view = findViewById(item.viewId);
			boolean viewEnabled = enabled;
			if(enabled && item == MenuItem.Saved){
				viewEnabled &= (savedGames != null && !savedGames.isEmpty());
			}
			view.setEnabled(viewEnabled);
		}
	}

	// ---------------------------------
	// Idle timer
	// ---------------------------------
	/**
	 * If the user does not do anything for 15 minutes, the app starts
	 * the game activity in auto-play mode.
	 */
	final void startIdleTimer(){
		// Removes any pending run first, so at most one idle launch is ever queued. 900000 ms is
		// 15 minutes.
		rootLayout.removeCallbacks(idleRunnable);
		rootLayout.postDelayed(idleRunnable, 900000L);
	}
	
	/**
	 * Cancel the pending idle timer.
	 */
	final void stopIdleTimer(){
		rootLayout.removeCallbacks(idleRunnable);
	}
	
	// ---------------------------------
	// Animation
	// ---------------------------------
	final void startAnimation(){
		// Only one flying thread at a time.
		stopAnimation(); // Stop any old animation.
		// A height of 0 means no layout yet. layoutMenu starts the animation once sizes exist.
		if(rootLayout.getHeight() <= 0) return;
		PCBoardView boardView = (PCBoardView)rootLayout.findViewById(R.id.flying_view);
		animationThread = new FlyingSuitThread(res, boardView);
		animationThread.start();
	}
	
	private void stopAnimation(){
		if(animationThread == null) return;
		// Only interrupts the thread. It is not joined, so it may still be running when this
		// returns.
		animationThread.interrupt();
		animationThread = null;
	}
	
	// ---------------------------------
	// Intro and status display
	// ---------------------------------
	final void updateIntroVisibility(){
		// Show either the intro animation or the menu.
		rootLayout.findViewById(R.id.intro_layout)
			.setVisibility(introDone ? View.INVISIBLE : View.VISIBLE);
		rootLayout.findViewById(R.id.ui_layout)
			.setVisibility(introDone ? View.VISIBLE : View.INVISIBLE);
	}
	
	// Helper methods for license result.
	public final void showErrorCode(long timestamp, int responseCode){
		// The message is empty, so setStatus supplies the text in either branch.
		setStatus(timestamp, responseCode, "", null);
	}
	
	/**
	 * A non-zero timestamp always overrides the current status. A failure code is accepted only
	 * while messageType is 0. Both paths end in scheduleIntro, so the intro can end once layout is
	 * also done.
	 */
	public final void setStatus(long validationTimestamp, int responseCode, String msg, byte[] extra){
		Resources res = getResources();
		int messageCode = 0;
		hasStoreLink = false;
		// Translate response code to message.
		if(validationTimestamp != 0){
			this.statusMessage = msg;
			this.hasStoreLink = false;
			this.extraBytes = extra;
			// An empty message is replaced by the OK text carrying the formatted timestamp.
			if(CompatUtils.isNullOrEmpty(this.statusMessage)){
				this.statusMessage = res.getString(R.string.msg_lic_ok, DateFormats.formatMediumDate(this, validationTimestamp));
			}
			messageType = Constants.Stage.VERIFIED;
		} else {
			if(messageType != 0) return; // A status is already set. Ignore further codes.
			if(responseCode == 547){
				messageType = Constants.Stage.VERIFIED;
			} else if(StoreLinks.STORE_URL == null || getPackageManager().resolveActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.STORE_URL)), 65536) != null){
				this.hasStoreLink = true;
			}

			switch(responseCode){
				case 291:
					messageCode = R.string.msg_lic_error_retry;
					break;
				case 561:
					messageCode = R.string.msg_lic_error_not_licensed;
					break;
				case 1555:
					messageCode = R.string.msg_lic_error_check_in_progress;
					break;
				case 1811:
					messageCode = R.string.msg_lic_error_wrong_package;
					break;
				case 546:
					messageCode = R.string.msg_lic_error_none;
					break;
				case 547:
					messageCode = R.string.msg_lic_error_cache;
					break;
				default:
					// Codes without their own string are shown through a generic message that
					// includes the raw code.
					this.statusMessage = res.getString(R.string.msg_lic_error, responseCode);
					break;
			}
			if(messageCode != 0) this.statusMessage = res.getString(messageCode);
			messageType = Constants.Stage.FAILED;
		}
		bindMessage((ViewGroup)findViewById(R.id.ui_layout));
		scheduleIntro();
	}
	
	private void scheduleIntro(){
		// Called from both setStatus and layoutMenu. Whichever finishes last ends the intro.
		if(introDone || messageType == 0 || !layoutReady) return;
		((ViewGroup)rootLayout.findViewById(R.id.intro_layout)).
			findViewById(R.id.intro_progress).setVisibility(View.INVISIBLE);
		// Keeps the intro up until introEndTime. A status arriving 900 ms into the 1500 ms intro
		// waits 600 more. Past the end, the delay is 0.
		long delay = Math.max(introEndTime - SystemClock.elapsedRealtime(), 0L);
		rootLayout.postDelayed(new Runnable(){
			@Override
			public void run(){
				introDone = true;
				updateIntroVisibility();
				startIdleTimer();
				startAnimation();
			}
		}, delay);
	}

	/**
	 * Starts the game activity in auto-play mode once the idle timer expires.
	 */
	private final Runnable idleRunnable = new Runnable(){
		// Same flow as a game launch, but the menu buttons are not disabled first.
		@Override
		public void run(){
			// Timed out.
			if(isFinishing()) return;
			Intent intent = new Intent(StartupActivity.this, GameActivity.class)
				.putExtra("com.calnozo.fhp.LcsType", Constants.Stage.AUTO_PLAY - 1);
			LoadingDialogHelper.showDialog(StartupActivity.this, R.string.app_auto);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Handles only one request code.
		if(requestCode != 901) return;
		switch(requestCode){
		case 901:
			// Restart the intro and verify the license again.
			stopIdleTimer();
			stopAnimation(); // Stop all animations.
			introDone = false;
			// Resetting messageType lets setStatus accept a new failure code. Clearing introDone
			// lets scheduleIntro run again. layoutReady stays true and introEndTime has usually
			// passed, so the menu returns as soon as the new result arrives.
			messageType = 0;
			updateIntroVisibility();
			((ViewGroup)rootLayout.findViewById(R.id.intro_layout)).
			findViewById(R.id.intro_progress).setVisibility(View.INVISIBLE);
			loadHelper.verifyLicense();
			break;
		}
	}

}
