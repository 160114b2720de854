package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK (see Session): a request's answer, a graph object or an error.
 */
public class Response
{
  final GraphObject graph_object;
  final FacebookException error;

  Response(GraphObject p_graph_object, FacebookException p_error)
  {
    graph_object = p_graph_object;
    error = p_error;
  }

  public GraphObject getGraphObject()
  {
    return graph_object;
  }

  public FacebookException getError()
  {
    return error;
  }

  @Override
  public String toString()
  {
    return "{Response: graphObject: " + (graph_object == null ? null : graph_object.getInnerJSONObject()) + ", error: " + error + "}";
  }
}
