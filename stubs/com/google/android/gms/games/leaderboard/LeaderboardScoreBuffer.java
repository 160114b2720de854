package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/**
 * Stand-in for a page of a Play Games leaderboard (see GamesClient); it remembers where the page
 * starts, for loadMoreScores.
 */
public class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore>
{
  public final String leaderboard_id;
  public final int first_index;

  public LeaderboardScoreBuffer(String p_leaderboard_id, int p_first_index, List<LeaderboardScore> p_scores)
  {
    super(p_scores);
    leaderboard_id = p_leaderboard_id;
    first_index = p_first_index;
  }
}
