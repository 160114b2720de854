package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' result buffers (see GamesClient): a list that is closed after
 * use; a closed buffer is released, and reading it fails.
 */
public abstract class DataBuffer<T>
{
  final List<T> items;
  boolean closed = false;

  protected DataBuffer(List<T> p_items)
  {
    items = new ArrayList<T>(p_items);
  }

  public int getCount()
  {
    if (closed)
      throw new IllegalStateException("The buffer is closed");
    return items.size();
  }

  public T get(int p_index)
  {
    if (closed)
      throw new IllegalStateException("The buffer is closed");
    return items.get(p_index);
  }

  public void close()
  {
    closed = true;
  }
}
