package com.facebook;

/**
 * Stand-in for the Facebook SDK, a sign-in service that is not here (see Session): an error of a
 * request or a dialog.
 */
public class FacebookException extends RuntimeException
{
  public FacebookException(String p_message)
  {
    super(p_message);
  }
}
