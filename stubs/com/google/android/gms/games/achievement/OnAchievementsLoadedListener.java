package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' answer to loadAchievements (see GamesClient).
 */
public interface OnAchievementsLoadedListener
{
  void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
