package com.calnozo.fhp.config;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.common.option.RangeOption;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.games.EncryptedBitmapLoader;

/**
 * Spinner adapter for the background choices. Each item shows a preview of its background,
 * tinted with the current background colour, and its name. The previews are made again after
 * notifyDataSetChanged, so a new colour shows at once.
 */
public final class BackgroundSpinnerAdapter extends BaseAdapter {

  private AppSettings settings;
  private RangeOption option;
  private Activity activity;
  private Resources resources;
  private LayoutInflater inflater;
  private Drawable[] previews;

  protected BackgroundSpinnerAdapter(Activity activity, AppSettings settings, RangeOption option) {
    this.activity = activity;
    this.resources = activity.getResources();
    this.inflater = activity.getLayoutInflater();
    this.settings = settings;
    this.option = option;
    this.previews = new Drawable[option.getCount()];
  }

  @Override
  public final int getCount() {
    return option.getCount();
  }

  @Override
  public final Object getItem(int pos) {
    return settings.backgroundKeyFor(pos);
  }

  @Override
  public final long getItemId(int pos) {
    return pos;
  }

  @Override
  public final void notifyDataSetChanged() {
    previews = new Drawable[option.getCount()];
    super.notifyDataSetChanged();
  }

  @Override
  public final View getView(int pos, View convertView, ViewGroup parent) {
    // Both item layouts have an ImageView as settings_item_label and a TextView as
    // settings_item_value, as for PlaylistAdapter.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.playlist_spinner_item, parent, false);
    }
    bindItem((ViewGroup) convertView, pos);
    return convertView;
  }

  @Override
  public final View getDropDownView(int pos, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.playlist_spinner_dropdown_item, parent, false);
    }
    bindItem((ViewGroup) convertView, pos);
    return convertView;
  }

  private void bindItem(ViewGroup view, int pos) {
    ImageView icon = view.findViewById(R.id.settings_item_label);
    TextView text = view.findViewById(R.id.settings_item_value);
    if (previews[pos] == null) {
      previews[pos] = createPreview(pos);
    }
    GraphicsUtils.setViewBackground(icon, previews[pos]);
    text.setText(option.describeIndex(resources, pos));
  }

  /**
   * The same layers as the screen background: the tinted image, or the gradient when the choice
   * has no image.
   */
  private Drawable createPreview(int pos) {
    int rgb = settings.getBackgroundColor();
    String key = settings.backgroundKeyFor(pos);
    if (key == null) {
      int top = GraphicsUtils.darkenColor(rgb, 0.5f);
      int mid = GraphicsUtils.darkenColor(rgb, 0.9f);
      return new GradientDrawable(
          GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, mid, rgb, rgb, mid, top});
    }
    Bitmap bitmap = EncryptedBitmapLoader.loadEncrypted(activity, key, Bitmap.Config.RGB_565);
    return GraphicsUtils.createTintedDrawable(
        resources, bitmap, settings.getBackgroundTileMode(), rgb);
  }
}
