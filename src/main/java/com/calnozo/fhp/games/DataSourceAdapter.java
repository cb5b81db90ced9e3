/*
 * Adapts a RangeOption to a spinner. The item count comes from the option, each item is the
 * option's value at that index, and the label is the option's description of that index. getView
 * and getDropDownView both go through bindItem and differ only in the layout they inflate when
 * there is no view to reuse.
 */
package com.calnozo.fhp.games;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.common.option.RangeOption;

/**
 * Spinner adapter over the indices of a RangeOption. Both layouts must have a TextView as root,
 * whose text is getItemText of the position.
 */
public class DataSourceAdapter extends BaseAdapter {

  protected RangeOption dataSource;
  protected Resources resources;
  private LayoutInflater inflater;
  private int itemLayoutId;
  private int dropDownLayoutId;

  public DataSourceAdapter(Activity activity, RangeOption source, int itemLayoutId, int dropDownLayoutId) {
    this.inflater = activity.getLayoutInflater();
    this.resources = activity.getResources();
    this.dataSource = source;
    this.itemLayoutId = itemLayoutId;
    this.dropDownLayoutId = dropDownLayoutId;
  }

  @Override
  public int getCount() {
    return dataSource.getCount();
  }

  @Override
  public Object getItem(int pos) {
    // Returns the option's stored value for the position, not the position itself; getItemId gives
    // the position.
    return dataSource.indexToValue(pos);
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  /**
   * bindItem takes every label from here, so a subclass that overrides it changes both the closed
   * and the open list.
   */
  public String getItemText(int pos) {
    return dataSource.describeIndex(resources, pos);
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    return bindItem(convertView, parent, pos, itemLayoutId);
  }

  @Override
  public View getDropDownView(int pos, View convertView, ViewGroup parent) {
    return bindItem(convertView, parent, pos, dropDownLayoutId);
  }

  private TextView bindItem(View convertView, ViewGroup parent, int pos, int layoutId) {
    if (convertView == null) {
      convertView = inflater.inflate(layoutId, parent, false);
    }
    // A recycled view is reused without checking which of the two layouts it came from; the cast
    // holds only because both roots are TextViews.
    TextView text = (TextView) convertView;
    text.setText(getItemText(pos));
    return text;
  }
}
