package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' result buffers (see GamesClient): a list that is closed after
 * use.
 */
public abstract class DataBuffer<T>
{
  final List<T> items;

  protected DataBuffer(List<T> p_items)
  {
    items = new ArrayList<T>(p_items);
  }

  public int getCount()
  {
    return items.size();
  }

  public T get(int p_index)
  {
    return items.get(p_index);
  }

  public void close()
  {
  }
}
