package de.belrifen.mobilegamedev.util;

/**
 * The outcome of an in-app billing operation: a store response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult
{
  int response;
  String message;

  public IabResult(int p_response, String p_message)
  {
    response = p_response;
    message = p_message + " (response: " + p_response + ")";
  }

  public int getResponse()
  {
    return response;
  }

  public boolean isSuccess()
  {
    return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure()
  {
    return !isSuccess();
  }

  @Override
  public String toString()
  {
    return "IabResult: " + message;
  }
}
