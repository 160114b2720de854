package com.google.android.gms.games;

/**
 * Stand-in for a Play Games player (see GamesClient).
 */
public class Player
{
  final String player_id;
  final String display_name;

  public Player(String p_player_id, String p_display_name)
  {
    player_id = p_player_id;
    display_name = p_display_name;
  }

  public String getPlayerId()
  {
    return player_id;
  }

  public String getDisplayName()
  {
    return display_name;
  }
}
