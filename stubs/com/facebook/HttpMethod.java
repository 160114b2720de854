package com.facebook;

/**
 * Stand-in for the Facebook SDK (see Session): how a request treats the graph.
 */
public enum HttpMethod
{
  GET, POST
}
