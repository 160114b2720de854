package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK (see Session): runs its requests off the main thread and calls
 * each request's callback back on it.
 */
public class RequestAsyncTask
{
  final Request[] requests;

  public RequestAsyncTask(Request... p_requests)
  {
    requests = p_requests;
  }

  public void execute()
  {
    final Handler l_main = new Handler(Looper.getMainLooper());
    new Thread(new Runnable()
    {
      public void run()
      {
        for (final Request l_request : requests)
        {
          final Response l_response = l_request.Execute();
          if (l_request.callback != null)
            l_main.post(new Runnable()
            {
              public void run()
              {
                l_request.callback.onCompleted(l_response);
              }
            });
        }
      }
    }).start();
  }
}
