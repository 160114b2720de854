/*
 * Returns the rank, raw score and holder given at construction.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * Stand-in for one entry of a Play Games leaderboard (see GamesClient).
 */
public class LeaderboardScore
{
  final long rank;
  final long raw_score;
  final Player holder;

  public LeaderboardScore(long p_rank, long p_raw_score, Player p_holder)
  {
    rank = p_rank;
    raw_score = p_raw_score;
    holder = p_holder;
  }

  public long getRank()
  {
    return rank;
  }

  public long getRawScore()
  {
    return raw_score;
  }

  public Player getScoreHolder()
  {
    return holder;
  }

  public String getScoreHolderDisplayName()
  {
    return holder.getDisplayName();
  }
}
