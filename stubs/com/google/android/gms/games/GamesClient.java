package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.LocalClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Games client of Google Play services, a sign-in and game service that is
 * not here. It signs in one local player; unlocked achievements and each leaderboard's best score
 * per player are kept in memory for the process, and the loads answer from them on the main
 * thread, ranks counted from the stored scores. The screens are plain intents.
 */
public class GamesClient extends LocalClient
{
  public static final int STATUS_OK = 0;

  static final Player LOCAL_PLAYER = new Player("local_player", "Local Player");
  static final Set<String> unlocked_achievements = new LinkedHashSet<String>();
  static final Map<String, Map<Player, Long>> best_scores = new HashMap<String, Map<Player, Long>>();

  final Handler main_handler = new Handler(Looper.getMainLooper());

  GamesClient(ConnectionCallbacks p_callbacks)
  {
    super(p_callbacks);
  }

  /**
   * The view is ignored and no popups appear, whereas Play Games shows its unlock and sign-in
   * popups in it.
   */
  public void setViewForPopups(View p_view)
  {
  }

  public void signOut()
  {
    disconnect();
  }

  public Player getCurrentPlayer()
  {
    return isConnected() ? LOCAL_PLAYER : null;
  }

  public Intent getAchievementsIntent()
  {
    return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
  }

  public Intent getAllLeaderboardsIntent()
  {
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
  }

  public Intent getLeaderboardIntent(String p_leaderboard_id)
  {
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
            .putExtra("com.google.android.gms.games.LEADERBOARD_ID", p_leaderboard_id);
  }

  public void unlockAchievement(String p_achievement_id)
  {
    synchronized (unlocked_achievements)
    {
      unlocked_achievements.add(p_achievement_id);
    }
  }

  /**
   * One best score is kept per leaderboard, for the local player whether or not signed in and
   * across all time spans, whereas the service keeps daily, weekly and all-time bests.
   */
  public void submitScore(String p_leaderboard_id, long p_score)
  {
    synchronized (best_scores)
    {
      Map<Player, Long> l_scores = best_scores.get(p_leaderboard_id);
      if (l_scores == null)
        best_scores.put(p_leaderboard_id, l_scores = new HashMap<Player, Long>());
      Long l_best = l_scores.get(LOCAL_PLAYER);
      if (l_best == null || l_best < p_score)
        l_scores.put(LOCAL_PLAYER, p_score);
    }
  }

  /**
   * Only unlocked achievements are listed, whereas the service also returns locked and hidden ones
   * with their names and descriptions.
   */
  public void loadAchievements(final OnAchievementsLoadedListener p_listener, boolean p_force_reload)
  {
    final List<Achievement> l_list = new ArrayList<Achievement>();
    synchronized (unlocked_achievements)
    {
      for (String l_id : unlocked_achievements)
        l_list.add(new Achievement(l_id, Achievement.STATE_UNLOCKED));
    }
    main_handler.post(new Runnable()
    {
      public void run()
      {
        p_listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(l_list));
      }
    });
  }

  /** The leaderboard's entries, best first, each with its rank. */
  static List<LeaderboardScore> Ranking(String p_leaderboard_id)
  {
    List<LeaderboardScore> l_ranking = new ArrayList<LeaderboardScore>();
    synchronized (best_scores)
    {
      Map<Player, Long> l_scores = best_scores.get(p_leaderboard_id);
      List<Map.Entry<Player, Long>> l_entries = new ArrayList<Map.Entry<Player, Long>>();
      if (l_scores != null)
        l_entries.addAll(l_scores.entrySet());
      // Higher scores always rank first here, though a Play Games leaderboard can be set so that
      // lower scores are better.
      l_entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
      for (int t = 0; t < l_entries.size(); t++)
        l_ranking.add(new LeaderboardScore(t + 1, l_entries.get(t).getValue(), l_entries.get(t).getKey()));
    }
    return l_ranking;
  }

  void LoadPage(final OnLeaderboardScoresLoadedListener p_listener, final String p_leaderboard_id, int p_first_index, int p_max_results)
  {
    List<LeaderboardScore> l_ranking = Ranking(p_leaderboard_id);
    final int l_first = Math.max(0, Math.min(p_first_index, l_ranking.size()));
    final List<LeaderboardScore> l_page = l_ranking.subList(l_first, Math.min(l_ranking.size(), l_first + p_max_results));
    main_handler.post(new Runnable()
    {
      public void run()
      {
        p_listener.onLeaderboardScoresLoaded(STATUS_OK, new Leaderboard(p_leaderboard_id),
                new LeaderboardScoreBuffer(p_leaderboard_id, l_first, l_page));
      }
    });
  }

  /**
   * Span and collection are ignored, so every call reads the one all-time, all-players ranking.
   */
  public void loadTopScores(OnLeaderboardScoresLoadedListener p_listener, String p_leaderboard_id, int p_span, int p_collection, int p_max_results, boolean p_force_reload)
  {
    LoadPage(p_listener, p_leaderboard_id, 0, p_max_results);
  }

  public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener p_listener, String p_leaderboard_id, int p_span, int p_collection, int p_max_results, boolean p_force_reload)
  {
    List<LeaderboardScore> l_ranking = Ranking(p_leaderboard_id);
    int l_own = 0;
    for (int t = 0; t < l_ranking.size(); t++)
      if (l_ranking.get(t).getScoreHolder() == LOCAL_PLAYER)
        l_own = t;
    LoadPage(p_listener, p_leaderboard_id, l_own - p_max_results / 2, p_max_results);
  }

  /** Direction 0 pages after the buffer, 1 before it. */
  public void loadMoreScores(OnLeaderboardScoresLoadedListener p_listener, LeaderboardScoreBuffer p_buffer, int p_max_results, int p_page_direction)
  {
    int l_first = (p_page_direction == 0) ? p_buffer.first_index + p_buffer.getCount() : p_buffer.first_index - p_max_results;
    LoadPage(p_listener, p_buffer.leaderboard_id, l_first, p_max_results);
  }

  public static class Builder
  {
    final ConnectionCallbacks callbacks;

    public Builder(Context p_context, ConnectionCallbacks p_callbacks, OnConnectionFailedListener p_failed_listener)
    {
      callbacks = p_callbacks;
    }

    public Builder setViewForPopups(View p_view)
    {
      return this;
    }

    public Builder setGravityForPopups(int p_gravity)
    {
      return this;
    }

    public Builder setScopes(String... p_scopes)
    {
      return this;
    }

    public GamesClient create()
    {
      return new GamesClient(callbacks);
    }
  }
}
