package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session, a sign-in service that is not here. A session is built
 * unopened (CREATED); openForRead opens it as if the user accepted (OPENED) and
 * requestNewPublishPermissions grants what is asked (OPENED_TOKEN_UPDATED);
 * closeAndClearTokenInformation closes it (CLOSED). Each change is reported to the session's
 * callbacks, to which an open request adds its own.
 */
public class Session
{
  public interface StatusCallback
  {
    void call(Session session, SessionState state, Exception exception);
  }

  static Session active_session = null;

  final String application_id;
  SessionState state = SessionState.CREATED;
  final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
  final List<String> permissions = new ArrayList<String>();

  Session(String p_application_id)
  {
    application_id = p_application_id;
  }

  public static Session getActiveSession()
  {
    return active_session;
  }

  public static void setActiveSession(Session p_session)
  {
    active_session = p_session;
  }

  public void addCallback(StatusCallback p_callback)
  {
    if (p_callback != null && !callbacks.contains(p_callback))
      callbacks.add(p_callback);
  }

  public SessionState getState()
  {
    return state;
  }

  public boolean isOpened()
  {
    return state.isOpened();
  }

  public List<String> getPermissions()
  {
    return new ArrayList<String>(permissions);
  }

  void SetState(SessionState p_state)
  {
    state = p_state;
    for (StatusCallback l_callback : new ArrayList<StatusCallback>(callbacks))
      l_callback.call(this, p_state, null);
  }

  public void openForRead(OpenRequest p_request)
  {
    if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
      throw new UnsupportedOperationException("Cannot open a session in state " + state);
    addCallback(p_request.callback);
    permissions.add("public_profile");
    SetState(SessionState.OPENED);
  }

  public void requestNewPublishPermissions(NewPermissionsRequest p_request)
  {
    if (!isOpened())
      throw new UnsupportedOperationException("Session is not open.");
    for (String l_permission : p_request.permissions)
      if (!permissions.contains(l_permission))
        permissions.add(l_permission);
    SetState(SessionState.OPENED_TOKEN_UPDATED);
  }

  public void closeAndClearTokenInformation()
  {
    permissions.clear();
    SetState(SessionState.CLOSED);
  }

  /** The stand-in shows no login screen, so no result is its own. */
  public boolean onActivityResult(Activity p_activity, int p_request_code, int p_result_code, Intent p_data)
  {
    return false;
  }

  public static class Builder
  {
    String application_id;

    public Builder(Context p_context)
    {
    }

    public Builder setApplicationId(String p_application_id)
    {
      application_id = p_application_id;
      return this;
    }

    public Session build()
    {
      return new Session(application_id);
    }
  }

  public static class OpenRequest
  {
    StatusCallback callback;

    public OpenRequest(Activity p_activity)
    {
    }

    public OpenRequest setCallback(StatusCallback p_callback)
    {
      callback = p_callback;
      return this;
    }
  }

  public static class NewPermissionsRequest
  {
    final List<String> permissions;

    public NewPermissionsRequest(Activity p_activity, List<String> p_permissions)
    {
      permissions = new ArrayList<String>(p_permissions);
    }
  }
}
