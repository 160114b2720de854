package com.facebook;

/**
 * Stand-in for the Facebook SDK (see Session): the states of a session.
 */
public enum SessionState
{
  CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

  public boolean isOpened()
  {
    return this == OPENED || this == OPENED_TOKEN_UPDATED;
  }
}
