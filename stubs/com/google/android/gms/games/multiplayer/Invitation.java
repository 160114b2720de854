package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for a Play Games invitation (see GamesClient); the stand-in never sends one.
 */
public interface Invitation
{
  String getInvitationId();
}
