package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' answer to the score loads (see GamesClient).
 */
public interface OnLeaderboardScoresLoadedListener
{
  void onLeaderboardScoresLoaded(int statusCode, Leaderboard leaderboard, LeaderboardScoreBuffer scores);
}
