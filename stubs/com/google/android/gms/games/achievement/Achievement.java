package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement (see GamesClient): state 0 is unlocked.
 */
public class Achievement
{
  public static final int STATE_UNLOCKED = 0;

  final String achievement_id;
  final int state;

  public Achievement(String p_achievement_id, int p_state)
  {
    achievement_id = p_achievement_id;
    state = p_state;
  }

  public String getAchievementId()
  {
    return achievement_id;
  }

  public int getState()
  {
    return state;
  }
}
