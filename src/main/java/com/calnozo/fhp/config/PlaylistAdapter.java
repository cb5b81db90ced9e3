/*
 * Adapts a list of encoded playlist names for a spinner. The closed view and the dropdown inflate
 * different layouts, and both are filled by one binding method that picks an icon and a label from
 * each item's text.
 */
package com.calnozo.fhp.config;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.fhp.R;

import java.util.List;

public final class PlaylistAdapter extends BaseAdapter {

  private List<String> items;
  private LayoutInflater inflater;

  protected PlaylistAdapter(Activity activity, List<String> items) {
    this.inflater = activity.getLayoutInflater();
    this.items = items;
  }

  @Override
  public final int getCount() {
    // A null list counts as empty, so the spinner shows no rows instead of failing.
    return (items == null) ? 0 : items.size();
  }

  @Override
  public final Object getItem(int pos) {
    return items.get(pos);
  }

  @Override
  public final long getItemId(int pos) {
    // Every item reports id 0, so callers can only tell items apart by position.
    return 0;
  }

  @Override
  public final View getView(int pos, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView =
          inflater.inflate(R.layout.playlist_spinner_item, parent, false);
    }
    bindItem((ViewGroup) convertView, pos);
    return convertView;
  }

  @Override
  public final View getDropDownView(int pos, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView =
          inflater.inflate(R.layout.playlist_spinner_dropdown_item, parent, false);
    }
    bindItem((ViewGroup) convertView, pos);
    return convertView;
  }

  private void bindItem(ViewGroup view, int pos) {
    String item = (String) getItem(pos);
    // A null entry leaves the view untouched, so a recycled view keeps whatever it showed before.
    if (item == null) {
      return;
    }
    ImageView icon = view.findViewById(R.id.settings_item_label);
    TextView text = view.findViewById(R.id.settings_item_value);
    // This exact quoted string marks the all-music entry, which gets a fixed icon and a localized
    // label in place of its text.
    if (item.equals("\"'***All***'\"")) {
      icon.setImageResource(R.drawable.icn_allmus);
      text.setText(R.string.item_all_music);
    } else {
      // The first character picks the icon and is dropped from the label: "DParty" shows "Party"
      // with the playlist icon, and any other first letter shows the album icon.
      icon.setImageResource((item.startsWith("D")) ? R.drawable.icn_plist : R.drawable.icn_album);
      text.setText(item.substring(1));
    }
  }
}
