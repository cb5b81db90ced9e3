/*
 * Runs a four-tab settings screen whose rows are bound from the app's shared option set. onCreate
 * reads the intent extras, the app config and the music sources. onPostCreate settles the consent
 * state, sometimes by waiting for an asynchronous check, and only then calls buildView, which
 * inflates the layout, selects a tab and binds every row. Listeners write each change straight
 * into its option object and set settingsChanged. The back key saves, broadcasts and returns
 * RESULT_OK only when the save succeeds. Music playback follows the music mode and the activity's
 * pause and resume. The colour and card-back pickers run for a result and refresh their rows when
 * they return.
 */
package com.calnozo.fhp.config;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.common.option.BooleanOption;
import com.calnozo.common.option.Option;
import com.calnozo.common.option.PrefixedOption;
import com.calnozo.common.option.RangeOption;
import com.calnozo.common.option.StringOption;
import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Flags;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.ConsentManager;
import com.calnozo.fhp.games.DataSourceAdapter;
import com.calnozo.fhp.games.EncryptedBitmapLoader;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.PlayGamesHelper;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.info.ItemHelpActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

  /**
   * Each tab links its radio button, its pane and its help section key. The ordinal is what
   * settingsListSetting stores, so reordering these constants changes which tab a saved value reopens.
   */
  enum Tab {
    Options(R.id.tab_options, R.id.options_pane, "options"),
    Appearance(R.id.tab_appearance, R.id.appearance_pane, "look"),
    Misc(R.id.tab_misc, R.id.misc_pane, "misc"),
    Sound(R.id.tab_sound, R.id.sound_pane, "sound");

    int buttonId;
    int paneId;
    String helpKey;

    Tab(int butn, int pane, String key) {
      buttonId = butn;
      paneId = pane;
      helpKey = key;
    }

    /**
     * An id that no tab uses gives null; the tab listener then hides the previous pane and shows
     * none.
     */
    static Tab fromButtonId(int id) {
      for (Tab tab : values()) {
        if (tab.buttonId == id) {
          return tab;
        }
      }
      return null;
    }
  }

  /**
   * buildView indexes this array with a stored list id, so that id must lie between 0 and
   * tabCount-1.
   */
  public static final Tab tabs[] = Tab.values();
  public static final int tabCount = tabs.length;

  /**
   * Whether two-pane resources apply; onConfigurationChanged rebuilds the screen when this flips,
   * and it is passed on when orientation is locked.
   */
  boolean largeLayout;
  /**
   * The LCS extra sets only one of lcsMode and insideGameLcs, depending on whether the screen was
   * opened from inside a game.
   */
  boolean insideGame = false;
  /**
   * Mirrors whether the music mode is MUSIC; updateVisibility sets it, and onPause and onResume
   * pause or resume the player only when it is true.
   */
  boolean musicPlaying = false;
  boolean lcsMode = false;
  /**
   * settingsChanged decides whether the back key saves anything.
   */
  boolean insideGameLcs = false, settingsChanged = false;

  FhpApp app;
  AppSettings prefs;
  MusicPlayer musicPlayer;
  Resources resources;
  ViewGroup contentView;
  /**
   * Assigned only when the background row is bound; a successful colour pick refreshes it.
   */
  BackgroundSpinnerAdapter spinnerAdapter;
  /**
   * Stays null unless consent applies; while null, the consent row is never made visible.
   */
  ConsentManager consentManager;

  /**
   * Spinner positions in the playlist row are mapped back to names through this list, so it must
   * keep the adapter's order.
   */
  List<String> playlists;
  GradientDrawable paneBackground;

  /**
   * Null until buildView checks a tab, and reset there before each check.
   */
  Tab selectedTab = null;
  /**
   * Pixel width taken from a dimension resource in applyBackground, used for the pane outline
   * colour in updateTabs.
   */
  int strokeWidth;

  private RadioGroup.OnCheckedChangeListener tabListener =
      new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
          Tab prevTab = selectedTab;
          selectedTab = Tab.fromButtonId(checkedId);
          // Re-checking the current tab, or a second null, changes nothing.
          if (selectedTab == prevTab) {
            return;
          }
          if (prevTab != null) {
            contentView.findViewById(prevTab.paneId).setVisibility(View.INVISIBLE);
          }
          if (selectedTab != null) {
            contentView.findViewById(selectedTab.paneId).setVisibility(View.VISIBLE);
          }
        }
      };

  private final CompoundButton.OnCheckedChangeListener checkListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton toggle, boolean checked) {
          // The tag is the BooleanOption attached in bindToggle.
          BooleanOption item = (BooleanOption) toggle.getTag();
          if (checked && item == prefs.resetNoteSetting) {
            Flags.isActive();
          }
          item.setBooleanValue(checked);
          // The shuffle change reaches the player at once, and the portrait toggle locks or
          // unlocks orientation without waiting for a save.
          if (item == prefs.shuffleSetting) {
            applyMusicSettings();
          } else if (item == prefs.portraitSetting) {
            if (checked) {
              DeviceUtils.setSensorOrientation(SettingsActivity.this, largeLayout);
            } else {
              DeviceUtils.unlockOrientation(SettingsActivity.this);
            }
          }
          settingsChanged = true;
        }
      };

  private final View.OnClickListener rowClickListener =
      new View.OnClickListener() {
        @Override
        public final void onClick(View row) {
          Option item = (Option) row.getTag();
          // An option's type is the view id of its row, so the row is found again by that id.
          ViewGroup view = findViewById(item.getType());
          View toggle = view.findViewById(R.id.settings_item_value);
          // Switches are toggled directly; any other value widget, such as a spinner, gets a click
          // so it opens.
          if (toggle instanceof CompoundButton) {
            ((CompoundButton) toggle).toggle();
          } else {
            toggle.performClick();
          }
        }
      };

  /**
   * Created on first use in showPermissionHint and then shared by both permission prompts.
   */
  private View.OnClickListener permissionClickListener = null;

  private View.OnClickListener pickerClickListener =
      new View.OnClickListener() {
        @Override
        public final void onClick(final View row) {
          // A disabled contentView marks a consent form already in progress, so further taps are
          // ignored until one of the callbacks enables it again.
          if (!contentView.isEnabled()) {
            return;
          }
          contentView.setEnabled(false);
          consentManager.requestConsentForm(
              new ConsentManager.ConsentCallback() {
                @Override
                public final void onResult(boolean exists, int value) {
                  Option consentSetting = prefs.consentSetting;
                  // The displayed text is refreshed from the option after the set, so it shows the
                  // stored value.
                  consentSetting.trySetValue(value);
                  TextView text = ((ViewGroup) row).findViewById(R.id.settings_item_value);
                  text.setText(consentSetting.getDisplayValue(resources));
                  contentView.setEnabled(true);
                  settingsChanged = true;
                }

                @Override
                public final void onFailure() {
                  contentView.setEnabled(true);
                }
              });
        }
      };

  private final AdapterView.OnItemSelectedListener spinnerListener =
      new AdapterView.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(AdapterView<?> view, View child, int pos, long id) {
          Option item = (Option) view.getTag();
          if (item instanceof RangeOption) {
            RangeOption range = (RangeOption) item;
            // Selection events also fire when the spinner is first laid out; comparing with the
            // stored index keeps those from counting as changes.
            if (range.getIndex() != pos) {
              range.setIndex(pos);
              if (item == prefs.backgroundSetting) {
                // A new background re-themes the tabs and pane outline.
                updateTabs();
              } else if (item == prefs.soundVolumeSetting) {
                // The bid text and hints rows are hidden while the sound volume is 0 or less.
                int state = prefs.getSoundVolume() > 0 ? View.VISIBLE : View.GONE;
                findViewById(prefs.bidTextSetting.getType()).setVisibility(state);
                findViewById(prefs.hintsSetting.getType()).setVisibility(state);
              } else if (item == prefs.musicVolumeSetting) {
                if (musicPlayer != null) {
                  musicPlayer.setVolume(prefs.getMusicVolume());
                }
              } else if (item == prefs.musicSetting) {
                // A new music mode shows or hides the music rows and starts or pauses playback.
                updateVisibility();
              }
              settingsChanged = true;
            }
          } else {
            StringOption stringItem = (StringOption) item;
            // The position indexes this activity's playlist list; the name is stored only when it
            // differs, and the player is then re-pointed at once.
            String name = playlists.get(pos);
            if (!name.equals(stringItem.getString())) {
              stringItem.trySetValue(name);
              applyMusicSettings();
              settingsChanged = true;
            }
          }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> view) {}
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    resources = getResources();
    largeLayout = StoreLinks.isLargeScreen(resources);
    Intent intent = getIntent();
    insideGame = intent.getBooleanExtra("com.calnozo.fhp.InsideGame", false);
    // The extra defaults to false, so a missing extra leaves both LCS flags off.
    boolean lcsType = intent.getBooleanExtra("com.calnozo.fhp.LcsType", false);
    // Outside a game the LCS extra sets lcsMode. Inside one it sets insideGameLcs, which hides the
    // humanOnlyOptions rows.
    if (insideGame) {
      insideGameLcs = lcsType;
    } else {
      lcsMode = lcsType;
    }
    app = (FhpApp) getApplication();
    prefs = app.config;
    musicPlayer = app.musicPlayer;
    // When the player returns a list, it is copied into a new ArrayList; when it returns null,
    // playlists stays null and the playlist row is hidden.
    playlists = musicPlayer.listSources();
    if (playlists != null) {
      playlists = new ArrayList<String>(playlists);
    }
    if (prefs.portraitSetting.getBooleanValue()) {
      // force orientation if necessary
      DeviceUtils.setSensorOrientation(this, largeLayout);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Kept final so the asynchronous consent callbacks can build the tab saved last time.
    final int listSelection = prefs.settingsListSetting.getIntValue();
    // Outside LCS mode consent never applies, so no manager is made and the view is built at once.
    // In LCS mode a known stored answer decides this directly; null means unknown and starts the
    // asynchronous check.
    Boolean consentApplies = lcsMode ? prefs.consentApplies : Boolean.FALSE;
    if (consentApplies != null) {
      if (consentApplies) {
        consentManager = new ConsentManager(this);
      }
      buildView(listSelection);
    } else {
      consentManager = new ConsentManager(this);
      consentManager.checkConsent(
          new ConsentManager.ConsentCallback() {
            @Override
            public final void onResult(boolean exists, int status) {
              // Without the picker, the personalized status is stored instead, and the consent row
              // stays hidden because consentManager is null.
              if (!exists) {
                status = ConsentManager.personalizedStatus;
                consentManager = null;
              }
              // Settings count as changed only when storing the consent state reports a change.
              if (prefs.setConsentState(exists, status)) {
                settingsChanged = true;
              }
              // The layout is built only here, so the screen stays empty until the check answers.
              buildView(listSelection);
            }

            @Override
            public final void onFailure() {
              // After a failed check the consent row is left hidden.
              consentManager = null;
              buildView(listSelection);
            }
          });
    }
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    boolean havePanes = StoreLinks.checkConfig(resources, config);
    // A rebuild happens only when pane availability changes. It reopens the current tab, or the
    // saved one when none is selected; values already picked survive because they were written
    // into the options.
    if (havePanes != largeLayout) {
      largeLayout = havePanes;
      int listId = (selectedTab == null) ? prefs.settingsListSetting.getIntValue() : selectedTab.ordinal();
      buildView(listId);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent intent) {
    // Any RESULT_OK marks settings changed, whatever the request code.
    if (result == RESULT_OK) {
      settingsChanged = true;
      // A colour pick re-themes the tabs, retints the swatch and refreshes the background spinner.
      if (request == 667) {
        updateTabs();
        tintSwatch((ViewGroup) findViewById(prefs.backgroundColorSetting.getType()));
        spinnerAdapter.notifyDataSetChanged();
      } else if (request == 665) {
        Option cardItem = prefs.cardBackSetting;
        ViewGroup parent = (ViewGroup) findViewById((cardItem.getType()));
        bindImage((PrefixedOption) cardItem, parent);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Closes any loading dialog the picker click listeners opened once this screen starts again.
    LoadingDialogHelper.dismiss();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (musicPlaying) {
      musicPlayer.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (musicPlaying) {
      musicPlayer.resume();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Records whether options changed before the tab index is stored, so switching tabs alone
      // passes false to save.
      boolean firstSave = settingsChanged;
      if (selectedTab != null) {
        int tabIndex = selectedTab.ordinal();
        if (tabIndex != prefs.settingsListSetting.getIntValue()) {
          prefs.settingsListSetting.setValue(tabIndex);
          settingsChanged = true;
        }
      }
      // The broadcast and result are sent only when something changed and save succeeds; the
      // activity finishes either way.
      if (settingsChanged && prefs.save(this, firstSave)) {
        sendBroadcast(new Intent("com.calnozo.fhp.action.STNGS_MODIFIED"));
        Intent intent = new Intent().putExtra("com.calnozo.fhp.SettingsChanged", true);
        setResult(RESULT_OK, intent);
      }
      finish();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    int index = CompatUtils.indexOfObject(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Storage access lets the player look for a source again. The rows are rebound so the music
    // and playlist rows can appear, and the player gets the stored selection.
    if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
      if (musicPlayer.findSource()) {
        playlists = musicPlayer.listSources();
      } else {
        CustomToast.makeToast(this, R.string.msg_wrn_no_playlists, Toast.LENGTH_SHORT).show();
      }
      bindRows();
      applyMusicSettings();
    }
    index = CompatUtils.indexOfObject(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Once location is granted, its prompt is hidden and a notice confirms it.
    if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
      contentView.findViewById(R.id.settings_location_prompt).setVisibility(View.GONE);
      CustomToast.makeToast(this, R.string.msg_wrn_location_enabled, Toast.LENGTH_SHORT).show();
    }
  }

  final void buildView(int listId) {
    // Each call inflates a new layout, so every row, listener and tag is bound again from the
    // options.
    contentView =
        (ViewGroup) getLayoutInflater().inflate(R.layout.settings_layout, null);
    setContentView(contentView);
    // Sets paneBackground and strokeWidth, which updateTabs needs, so it has to run first.
    applyBackground();
    Tab selection = tabs[listId];
    RadioGroup tabSelector = (RadioGroup) contentView.findViewById(R.id.tab_selector);
    // The listener is attached before the check, so checking a tab shows its pane.
    tabSelector.setOnCheckedChangeListener(tabListener);
    // Cleared so the listener treats the check as a change even when the tab matches the one
    // before the rebuild.
    selectedTab = null;
    tabSelector.check(selection.buttonId);
    updateTabs();
    bindRows();
    bindHelpButton();
  }

  private void applyBackground() {
    strokeWidth = (int) resources.getDimension(R.dimen.stroke_width);
    paneBackground =
        (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.tab_pane_bkgr);
    GraphicsUtils.setViewBackground(findViewById(R.id.settings_tab_holder), paneBackground);
  }

  final void updateTabs() {
    ThemeDrawables.applyBackground(this, resources, contentView, prefs);
    // The outline colour is the background colour darkened by a factor of 0.75; it goes on every
    // tab button and on the pane's stroke.
    int strokeColour = GraphicsUtils.darkenColor(prefs.getBackgroundColor(), 0.75f);
    RadioGroup tabHolder = findViewById(R.id.tab_selector);
    for (Tab tab : tabs) {
      RadioButton button = tabHolder.findViewById(tab.buttonId);
      GraphicsUtils.setCheckableBackground(
          resources,
          button,
          R.drawable.tab_bkgr_act,
          R.drawable.tab_bkgr_inact,
          strokeColour);
    }
    paneBackground.setStroke(strokeWidth, strokeColour);
  }

  private void bindRows() {
    // Options of type -1 have no row. In-game LCS hides every humanOnlyOptions option, and those rows
    // get no tag.
    for (Option item : prefs) {
      int id = item.getType();
      if (id != -1) {
        View parent = contentView.findViewById(id);
        if (insideGameLcs && CompatUtils.indexOfObject(prefs.humanOnlyOptions, item) >= 0) {
          parent.setVisibility(View.GONE);
          continue;
        }
        if (item instanceof BooleanOption) {
          bindToggle((BooleanOption) item, parent);
        } else {
          bindRow(item, (ViewGroup) parent);
        }
        // The tag is set after binding; rowClickListener reads it to find the row again.
        parent.setTag(item);
      }
    }
    // Runs after the rows are bound because it looks up the music rows by id.
    updateVisibility();
    if (lcsMode) {
      showPermissionHint(
          R.id.settings_location_prompt,
          Manifest.permission.ACCESS_COARSE_LOCATION,
          R.string.msg_req_location_perm);
    }
  }

  private void bindToggle(BooleanOption option, View parent) {
    // The playGamesSetting row is hidden when Play services are unavailable.
    if (option == prefs.playGamesSetting && !PlayGamesHelper.isPlayServicesAvailable(this)) {
      parent.setVisibility(View.GONE);
      return;
    }
    ViewGroup group = (ViewGroup) parent;
    group.setOnClickListener(rowClickListener);
    ((TextView) group.findViewById(R.id.settings_item_label)).setText(option.getNameResId());
    CompoundButton toggle = group.findViewById(R.id.settings_item_value);
    toggle.setTag(option);
    // The checked state is set before the listener is attached, so loading the stored value is not
    // counted as a change.
    toggle.setChecked(option.getBooleanValue());
    toggle.setOnCheckedChangeListener(checkListener);
  }

  private void bindRow(Option item, ViewGroup parent) {
    ((TextView) parent.findViewById(R.id.settings_item_label)).setText(item.getNameResId());
    // Row kinds are a colour swatch, the music mode (hidden with no music source), the consent picker
    // (shown only when consentManager exists), an image option, or else a spinner.
    if (item == prefs.backgroundColorSetting) {
      tintSwatch(parent);
      parent.setOnClickListener(colourClickListener);
    } else if (item == prefs.musicSetting && !musicPlayer.hasSource()) {
      parent.setVisibility(View.GONE);
    } else if (item == prefs.consentSetting) {
      if (consentManager != null) {
        parent.setVisibility(View.VISIBLE);
        TextView text = parent.findViewById(R.id.settings_item_value);
        text.setText(item.getDisplayValue(resources));
        parent.setOnClickListener(pickerClickListener);
      }
    } else if (item instanceof PrefixedOption) {
      parent.setOnClickListener(cardBackClickListener);
      bindImage((PrefixedOption) item, parent);
    } else {
      // Made visible explicitly because bindRows also runs again on the existing views after a
      // storage grant, when this row may have been hidden while playlists was null.
      parent.setVisibility(View.VISIBLE);
      parent.setOnClickListener(rowClickListener);
      Spinner dropdown = parent.findViewById(R.id.settings_item_value);
      dropdown.setTag(item);
      BaseAdapter adapter = null;
      int pos = 0;
      if (item instanceof RangeOption) {
        RangeOption range = (RangeOption) item;
        if (item == prefs.backgroundSetting) {
          adapter = spinnerAdapter = new BackgroundSpinnerAdapter(this, prefs, range);
        } else {
          adapter =
              new DataSourceAdapter(
                  this, range, R.layout.settings_spinner_item, R.layout.settings_spinner_dropdown_item);
        }
        pos = range.getIndex();
      } else if (playlists == null) {
        parent.setVisibility(View.GONE);
      } else {
        pos = playlists.indexOf(((StringOption) item).getString());
        adapter = new PlaylistAdapter(this, musicPlayer.listSources());
      }
      // The initial position is set before the listener is attached; later layout events are
      // screened by the listener's own comparisons.
      if (adapter != null) {
        dropdown.setAdapter(adapter);
        dropdown.setSelection(pos);
        dropdown.setOnItemSelectedListener(spinnerListener);
      }
    }
  }

  /**
   * Music mode NONE hides the music volume, playlist and shuffle rows. Music plays only for
   * MUSIC, and the storage hint is refreshed on each call.
   */
  protected final void updateVisibility() {
    int musicMode = prefs.getMusicMode();
    int viz = View.VISIBLE;
    if (musicMode == AppSettings.MapType.NONE) {
      viz = View.GONE;
    }
    findViewById(prefs.musicVolumeSetting.getType()).setVisibility(viz);
    findViewById(prefs.playlistSetting.getType()).setVisibility(viz);
    findViewById(prefs.shuffleSetting.getType()).setVisibility(viz);
    // Playback is paused or resumed on every call, including the first build, so the player always
    // matches the mode.
    musicPlaying = (musicMode == AppSettings.MapType.MUSIC);
    if (musicPlaying) {
      musicPlayer.resume();
    } else {
      musicPlayer.pause();
    }
    showPermissionHint(
        R.id.settings_storage_prompt,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        R.string.msg_req_music_perm);
  }

  private void showPermissionHint(final int resId, String perm, int textId) {
    TextView requester = contentView.findViewById(resId);
    // The prompt shows only on platforms with runtime permissions, API 23 and up, and only while
    // the permission is missing; otherwise it is hidden.
    if (DeviceUtils.PLATFORM >= Build.VERSION_CODES.M && !CompatUtils.hasPermission(this, perm)) {
      requester.setText(textId);
      requester.setVisibility(View.VISIBLE);
      if (permissionClickListener == null) {
        permissionClickListener = new PermissionRequestListener();
      }
      requester.setOnClickListener(permissionClickListener);
    } else {
      requester.setVisibility(View.GONE);
    }
  }

  final class PermissionRequestListener implements View.OnClickListener {
    @Override
    public final void onClick(View row) {
      String perm;
      // The clicked prompt's id picks the permission: the storage prompt asks for storage, and any
      // other prompt asks for coarse location. The answer arrives in onRequestPermissionsResult.
      if (row.getId() == R.id.settings_storage_prompt) {
        Flags.isReady();
        perm = Manifest.permission.READ_EXTERNAL_STORAGE;
      } else {
        perm = Manifest.permission.ACCESS_COARSE_LOCATION;
      }
      CompatUtils.requestPermission(SettingsActivity.this, perm);
    }
  }

  protected final void applyMusicSettings() {
    // The stored playlist and shuffle choice always reach the player, but it starts only in MUSIC
    // mode.
    musicPlayer.setSelection(prefs.getPlaylist(), prefs.isShuffleOn(), false);
    if (prefs.getMusicMode() == AppSettings.MapType.MUSIC) {
      musicPlayer.start();
    }
  }

  protected View.OnClickListener colourClickListener =
      new View.OnClickListener() {
        @Override
        public final void onClick(View row) {
          LoadingDialogHelper.showDialog(SettingsActivity.this, R.string.msg_wait_loading_colours);
          Intent intent = new Intent(SettingsActivity.this, ColourPickActivity.class);
          // Passes this activity's extras, such as the in-game and LCS flags, on to the picker;
          // request code 667 matches the colour branch in onActivityResult.
          intent.putExtras(getIntent());
          startActivityForResult(intent, 667);
        }
      };

  private Bitmap loadRotatedBitmap(PrefixedOption cardItem) {
    Bitmap srcBmap =
        EncryptedBitmapLoader.loadEncrypted(
            this, cardItem.getPrefixedValue(), GameConstants.BITMAP_CONFIG);
    // Width and height are swapped for a quarter turn. In a 100x150 source, the top-right corner
    // (100,0) rotates by -90 to (0,-100), and the 100-pixel translate moves it to (0,0). The
    // result is 150 wide and 100 high, turned counter-clockwise.
    int width = srcBmap.getHeight();
    int height = srcBmap.getWidth();
    Bitmap newBmap = Bitmap.createBitmap(width, height, GameConstants.BITMAP_CONFIG);
    Canvas newCanvas = new Canvas(newBmap);
    Matrix rotater = new Matrix();
    rotater.setRotate(-90);
    rotater.postTranslate(0, height);
    newCanvas.drawBitmap(srcBmap, rotater, null);
    return newBmap;
  }

  private final View.OnClickListener helpClickListener =
      new View.OnClickListener() {
        @Override
        public final void onClick(View row) {
          // Does nothing until a tab is selected, because the help section comes from that tab's
          // key.
          if (selectedTab == null) {
            return;
          }
          Intent intent = new Intent(SettingsActivity.this, ItemHelpActivity.class);
          intent
              .putExtra(ItemHelpActivity.assetExtraKey, "stngs")
              .putExtra(ItemHelpActivity.divIdExtraKey, selectedTab.helpKey);
          startActivity(intent);
        }
      };

  private void tintSwatch(ViewGroup row) {
    int colour = prefs.getBackgroundColor();
    // The swatch is the row's value view, filled with the current background colour.
    row.findViewById(R.id.settings_item_value).setBackgroundColor(colour);
  }

  private void bindImage(PrefixedOption item, ViewGroup row) {
    ImageView swatch = row.findViewById(R.id.settings_item_value);
    // Only the card back is rotated and decoded with the game's bitmap config; other image options
    // decode upright as ARGB_8888.
    if (item == prefs.cardBackSetting) {
      swatch.setImageBitmap(loadRotatedBitmap(item));
    } else {
      swatch.setImageBitmap(
          EncryptedBitmapLoader.loadEncrypted(this, item.getPrefixedValue(), Bitmap.Config.ARGB_8888));
    }
  }

  private View.OnClickListener cardBackClickListener =
      new View.OnClickListener() {
        @Override
        public final void onClick(View row) {
          LoadingDialogHelper.showDialog(SettingsActivity.this, R.string.msg_wait_loading_cardbks);
          Intent intent = new Intent(SettingsActivity.this, CardBackPickActivity.class);
          intent.putExtras(getIntent());
          // Request code 665 matches the card-back branch in onActivityResult.
          startActivityForResult(intent, 665);
        }
      };

  private void bindHelpButton() {
    ViewGroup holder = (ViewGroup) contentView.findViewById(R.id.settings_help_row);
    // On platforms older than API 8 the help row is hidden and no click listener is attached.
    if (DeviceUtils.PLATFORM < Build.VERSION_CODES.FROYO) {
      holder.setVisibility(View.GONE);
      return;
    }
    View button = holder.findViewById(R.id.settings_help_button);
    button.setOnClickListener(helpClickListener);
  }
}
