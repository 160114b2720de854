package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/**
 * Stand-in for the achievements that Play Games loads (see GamesClient).
 */
public class AchievementBuffer extends DataBuffer<Achievement>
{
  public AchievementBuffer(List<Achievement> p_achievements)
  {
    super(p_achievements);
  }
}
