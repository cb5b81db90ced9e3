package com.calnozo.fhp.info;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.perform.AchievementManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Represents the main FHP information activity.
 */
public class InformationActivity extends Activity {

	/**
	 * Information tabs.
	 */
	enum Tab {
		/**
		 * Ordinals serve as currentTab and are persisted in infoListSetting, so reordering changes
		 * which tab a saved value opens.
		 */
		Intro(R.id.tab_intro, "intro", true),
		Rules(R.id.tab_rules, "rules", true),
		Play(R.id.tab_play, "play", true),
		Twks(R.id.tab_twks, "twks", false),
		Stngs(R.id.tab_stngs, "stngs", false),
		Perf(R.id.tab_perf, "perf", false);

		/* Our tab view ids for binding tabClickListener. */
		int tabViewId;
		/* Maps enum value to asset name. */
		String assetName;
		/* Whether the tab uses the top tab background in the wide layout. */
		boolean useTopTab;
		Tab(int tabId, String html, boolean top) {
			tabViewId = tabId;
			assetName = html;
			useTopTab = top;
		}
		/*
		 * Return enum value for view id.
		 * @param id The id of the view clicked.
		 * @return the corresponding enum value.
		 */
		static Tab fromViewId(int id) {
			for (Tab tab : Tab.values()) {
				if (tab.tabViewId == id) {
					return tab;
				}
			}
			// Null for an unknown id; tabClickListener dereferences the result, so only these tab
			// views should use it.
			return null;
		}
	};

	/*
	 * Number of tabs.
	 */
	public static final int tabCount = Tab.values().length;

	/** Tab presently stored in appConfig for use at show and change. */
	private int savedTab;

	/** AppSettings needed by this Activity. */
	AppSettings settings;
	/** Web view for showing current tab content. */
	WebView webView;
	/** Achievements used by this Activity. */
	AchievementManager achievements;
	/** Game resource files needed by this Activity. */
	Resources resources;
	/** Whether the wide layout is used. */
	boolean isWide;
	/** Background color for color scheme continuity. */
	private int baseColor;
	/** Media play servicer for the music option. */
	private MusicPlayer musicPlayer;
	/** Current tab being shown. If == -1, nothing is being shown. */
	int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.resources = getResources();
		this.isWide = StoreLinks.isLargeScreen(resources);
		/* Properties needed in the info activity. */
		FhpApp app = (FhpApp) getApplication();
		settings = app.config;
		achievements = app.achievements;
		/* Install media player for music option. */
		musicPlayer = (settings.getMusicMode() != AppSettings.MapType.MUSIC) ? null : app.musicPlayer;
		/* Base color for tab and page backgrounds. */
		baseColor = settings.getBackgroundColor();
		/* Get stored tab list setting. */
		savedTab = settings.infoListSetting.getIntValue();
		/* Handle screen orientation based on preference. */
		if (settings.portraitSetting.isEnabled()) {
			DeviceUtils.setSensorOrientation(this, isWide);
		}
		/* Build the initial state for this activity onCreate. */
		showTab(savedTab);
	}

	@Override
    protected void onStart() {
        super.onStart();
		/* Nuke loading dialog if starting here. */
        LoadingDialogHelper.dismiss();
    }

	@Override
	protected void onPause() {
		super.onPause();
		/* If a media player is active, pause it. */
		if (musicPlayer != null) {
			musicPlayer.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* If a media player is active, resume it. */
		if (musicPlayer != null) {
			musicPlayer.resume();
		}
	}

	/**
	 * Rebuild the layout when the wide setting changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean isWidePrevious = isWide;
		isWide = StoreLinks.checkConfig(resources, newConfig);
		/* Rebuild layout. */
		if (isWide != isWidePrevious) {
			// Rebuilds with the tab already shown; the reused web view keeps its page.
			showTab(currentTab);
		}
	}

	/**
	 * Clear the web view cache and persist the last tab shown.
	 */
	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Passing true also clears cached files on disk.
			webView.clearCache(true);
		}
		/*
		 * Persist last tab selected, if new since the last entry.
		 */
		if (currentTab != savedTab) {
			// Written only when the tab changed, avoiding a needless save.
			settings.infoListSetting.setValue(currentTab);
			settings.save(this, false);
		}
		super.onDestroy();
	}

	/**
	 * Listener for header list click.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int hdrViewId = v.getId();
			/* Disable the button until another button is selected. */
			v.setClickable(false);
            /* Save oldTab in case we change it. */
            int oldTab = currentTab;
            /* Key into the enum values array. */
            Tab tab = Tab.fromViewId(hdrViewId);
            /* Save new tab. */
            currentTab = tab.ordinal();
            /* Make header appearance adjustments if this is a real change... */
            if (oldTab != currentTab) {
    			/* Don't do anything if oldTab from previous selection was none. */
    			if (oldTab >= 0) {
    				/* We have multiple layouts so need to search in the right viewgroup... */
    				ViewGroup parent;
    				parent = (ViewGroup) v.getParent();
    				if (isWide) {
    					// In the wide layout the buttons sit one group deeper, so the search
    					// starts from the grandparent.
    					parent = (ViewGroup) parent.getParent();
    				}
    				/* Uncheck the old header button and enable it. */
    				CompoundButton hdrBtn = (CompoundButton) parent.findViewById(Tab.values()[oldTab].tabViewId);
    				hdrBtn.setChecked(false);
    				hdrBtn.setClickable(true);
    			}

				/* Load the html asset of the tab, themed if available. */
				InformationActivity activity = InformationActivity.this;
		        String scheme = activity.resources.getString(R.string.sct);
				AssetManager assets = activity.getAssets();
				String assetPath = "/"+tab.assetName+".html";
				String uriPath = null;
				InputStream istream = null;
				/* Use theme specific src, else default. */
				try {
					/* Prefer scheme impl. */
					uriPath = "html/"+scheme+assetPath;
					// Tries html/<scheme>/<name>.html first, then falls back to html/dflt/; if
					// both fail, istream stays null and the page is left unchanged.
					istream = assets.open(uriPath);
				} catch (FileNotFoundException notFound) {
					/* Load default artifacts. */
					try {
						uriPath = "html/dflt"+assetPath;
						istream = assets.open(uriPath);
					} catch (Exception ex) {
						notFound.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				/* Slurp to a byte array for String conversion. */
				String content = null;
				ByteArrayOutputStream baostream = null;
				if (istream != null) {
					try {
						baostream = new ByteArrayOutputStream();
						// Reads one byte at a time until end of stream.
						for (int data = istream.read(); data != -1; data = istream.read()) {
							baostream.write(data);
						}
						byte[] buff = baostream.toByteArray();
						// Decoded with the platform default charset.
						content = new String(buff);
						/* Prefix asset path for supporting images elsewhere. */
						uriPath = "file:///android_asset/"+uriPath;
					} catch (Exception ex) {
						ex.printStackTrace();
						uriPath = null;
					}
				}
				if (istream != null) {
					if (baostream != null) {
						try {
							baostream.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					try {
						istream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (content != null) {
					activity.webView.loadDataWithBaseURL(uriPath, content, "text/html", "", null);
				}
				
				/* Account for seeing this tab. */
				int freshlyRead = achievements.setBit(AchievementManager.Achievement2.ReadPages, currentTab, AchievementManager.Achievement2.Reader);
				if (freshlyRead > 0) {
		    		if (achievements.save()) {
		    			if (freshlyRead >= 2) {
		    				if (settings.awardsSetting.isEnabled()) {
		    					/* Show favorite. */
		    					CustomToast.showToast(InformationActivity.this,
		    							achievements.getDescription(AchievementManager.Achievement2.Reader),
		    							Toast.LENGTH_LONG);
		    				}
		    			}
		    		}
        		}
            }
		}
	};

	/*
	 * Build the layout and show the given tab.
	 */
	private void showTab(int tab) {
		/* Build content area. */
		ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.info_activity_2, null);
		ThemeDrawables.applyBackground(this, resources, contentView, settings);

		/* Configure header buttons. */
		ViewGroup hdrBar = (ViewGroup) contentView.findViewById(R.id.info_hdrs);
		bindTabs(hdrBar);
		setupWebView(contentView);

		/* Push it on the screen model. */
		View tabView = hdrBar.findViewById(Tab.values()[tab].tabViewId);
		tabView.setClickable(true);
		// The click runs tabClickListener, which sets currentTab and loads content before the view
		// is shown.
		tabView.performClick();
		setContentView(contentView);
	}

	/**
	 * Listener binds and dynamic set up.
	 */
	private void bindTabs(ViewGroup hdrRoot) {
		/* These buttons will be peppered with state drawables. */
		Tab tabs[] = Tab.values();
		/*
		 * Assign action handlers.
		 */
		int bkgrColor = GraphicsUtils.darkenColor(baseColor, 0.75F);
		for (int ii = 0; ii < tabs.length; ii++) {
			CompoundButton btn = (CompoundButton) hdrRoot.findViewById(tabs[ii].tabViewId);
			btn.setOnClickListener(tabClickListener);
			int chckdRid;
			int uncRid;
			// Top-tab backgrounds are used only in the wide layout and only for tabs flagged
			// useTopTab.
			if (!isWide || !tabs[ii].useTopTab) {
				chckdRid = R.drawable.tab_bkgr_act;
				uncRid = R.drawable.tab_bkgr_inact;
			} else {
				chckdRid = R.drawable.tabtop_bkgr_act;
				uncRid = R.drawable.tabtop_bkgr_inact;
			}
			GraphicsUtils.setCheckableBackground(resources, btn, chckdRid, uncRid, bkgrColor);
		}
	}

	/**
	 * Set up the page background and the web view.
	 */
	private void setupWebView(ViewGroup contentView) {
		int pxVal;
		/*
		 * One page background drawable; stroke matches that of section header buttons.
		 */
		GradientDrawable bkgrDr = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.info_page_bkgr);
		int bkgrColor = GraphicsUtils.darkenColor(baseColor, 0.75F);
		pxVal = (int) resources.getDimension(R.dimen.dim_thin_txt_sz);
		bkgrDr.setStroke(pxVal, bkgrColor);
		/* Grab view whose background is const to the swappable content. */
		ViewGroup contentRoot = (ViewGroup)contentView.findViewById(R.id.body);
		DeviceUtils.useSoftwareLayer(contentRoot);
		GraphicsUtils.setViewBackground(contentRoot, bkgrDr);

		WebView webView = this.webView;
		// The web view is created once and reused across layout rebuilds, keeping its loaded page.
		if (webView == null) {
			this.webView = webView =
					(WebView) getLayoutInflater().inflate(R.layout.help_wvw, contentRoot, false);
			/* Turn on software layer. */
			DeviceUtils.useSoftwareLayer(webView);
	    	// Transparent, so the page background drawable shows through.
	    	webView.setBackgroundColor(Color.TRANSPARENT);
	    	GraphicsUtils.enableSmoothTransition(webView);
	    	GraphicsUtils.configureZoomControls(webView, DeviceUtils.hasMultitouch(this));
		} else {
			/* Unbind to disassociate webView from prior layout. */
			ViewGroup parent = (ViewGroup)webView.getParent();
			// A view can have only one parent; adding it to the new layout without detaching it
			// first would throw.
			parent.removeAllViews();
		}
    	contentRoot.addView(webView);
	}
};
