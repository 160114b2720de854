package com.facebook;

/**
 * Stand-in for the Facebook SDK (see Session): the user cancelled a dialog.
 */
public class FacebookOperationCanceledException extends FacebookException
{
  public FacebookOperationCanceledException()
  {
    super("The user cancelled the operation.");
  }
}
