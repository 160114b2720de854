package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's servers (see Session): a small graph in memory for the process. A GET
 * of a path lists what was posted to it as "data"; a POST stores an object with a new id and
 * answers that id, and a path ending in "scores" keeps only the newest score.
 */
public class LocalGraph
{
  static final Map<String, List<JSONObject>> edges = new HashMap<String, List<JSONObject>>();
  static int next_id = 1;

  public static synchronized JSONObject Get(String p_path) throws JSONException
  {
    List<JSONObject> l_objects = edges.get(p_path);
    return new JSONObject().put("data", new JSONArray(l_objects == null ? new ArrayList<JSONObject>() : l_objects));
  }

  public static synchronized JSONObject Post(String p_path, Bundle p_params) throws JSONException
  {
    String l_id = "10000" + (next_id++);
    JSONObject l_object = new JSONObject().put("id", l_id);
    for (String l_key : p_params.keySet())
      l_object.put(l_key, p_params.get(l_key));
    List<JSONObject> l_objects = edges.get(p_path);
    if (l_objects == null || p_path.endsWith("scores"))
      edges.put(p_path, l_objects = new ArrayList<JSONObject>());
    l_objects.add(l_object);
    return new JSONObject().put("id", l_id);
  }
}
