package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONException;

/**
 * Stand-in for the Facebook SDK (see Session): a graph request, run against LocalGraph. It needs
 * an open session.
 */
public class Request
{
  public interface Callback
  {
    void onCompleted(Response response);
  }

  final Session session;
  final String graph_path;
  final Bundle parameters;
  final HttpMethod method;
  final Callback callback;

  public Request(Session p_session, String p_graph_path, Bundle p_parameters, HttpMethod p_method, Callback p_callback)
  {
    session = p_session;
    graph_path = p_graph_path;
    parameters = (p_parameters == null) ? new Bundle() : p_parameters;
    method = (p_method == null) ? HttpMethod.GET : p_method;
    callback = p_callback;
  }

  public static RequestAsyncTask executeBatchAsync(Request... p_requests)
  {
    RequestAsyncTask l_task = new RequestAsyncTask(p_requests);
    l_task.execute();
    return l_task;
  }

  Response Execute()
  {
    // Errors here are plain FacebookException objects, whereas the SDK's Response reports a
    // FacebookRequestError.
    if (session == null || !session.isOpened())
      return new Response(null, new FacebookException("Session is not open."));
    try
    {
      return new Response(new GraphObject(method == HttpMethod.POST
              ? LocalGraph.Post(graph_path, parameters) : LocalGraph.Get(graph_path)), null);
    }
    catch (JSONException e)
    {
      return new Response(null, new FacebookException(e.getMessage()));
    }
  }
}
