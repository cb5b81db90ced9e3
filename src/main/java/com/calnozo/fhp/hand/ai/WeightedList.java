/*
 * Holds items with mutable float weights in insertion order. chooseWeighted sorts the exposed
 * entries list in place with byValueDesc and draws from it, and chooseLeadCard raises a stored
 * weight through entryAt.
 */
package com.calnozo.fhp.hand.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

class WeightedList<T> implements Iterable<WeightedList.Entry<T>> {
  
  public static final class Entry<T> {
    T item;
    float value;
    @Override
    public final String toString() {
      return item + ": " + String.format("%.2f", value);
    }
  }
  
  public WeightedList(int initialSize) {
    entries = new ArrayList<>(initialSize);
  }
  
  public final Entry<T> add(T item, float value) {
    Entry<T> entry = new Entry<>();
    entry.item = item;
    entry.value = value;
    entries.add(entry);
    return entry;
  }
  
  public final Entry<T> entryAt(int index) {
    return entries.get(index);
  }
  @Override
  public Iterator<Entry<T>> iterator() {
    return entries.iterator();
  }
  
  @Override
  public String toString() {
    return entries.toString();
  }
  
  ArrayList<Entry<T>> entries;
  
  /**
   * The signum of the difference gives -1, 0 or 1, ordering by descending value; a NaN difference
   * casts to 0.
   */
  final Comparator<Entry<T>> byValueDesc = new Comparator<Entry<T>>() {
    @Override
    public final int compare(Entry<T> a, Entry<T> b) {
      return (int)Math.signum(b.value - a.value);
    }
  };
}
