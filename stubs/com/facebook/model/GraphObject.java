package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (see com.facebook.Session): the JSON object that a request answers.
 */
public class GraphObject
{
  final JSONObject inner;

  public GraphObject(JSONObject p_inner)
  {
    inner = p_inner;
  }

  public JSONObject getInnerJSONObject()
  {
    return inner;
  }
}
