package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for a Play Games leaderboard (see GamesClient).
 */
public class Leaderboard
{
  final String leaderboard_id;

  public Leaderboard(String p_leaderboard_id)
  {
    leaderboard_id = p_leaderboard_id;
  }

  public String getLeaderboardId()
  {
    return leaderboard_id;
  }
}
