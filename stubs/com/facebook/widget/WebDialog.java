package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LocalGraph;
import com.facebook.Session;

import org.json.JSONException;

/**
 * Stand-in for the Facebook SDK's feed dialog (see com.facebook.Session): a plain dialog with the
 * story and two buttons. Share posts the story to me/feed and completes with its post_id; Cancel
 * or Back completes with FacebookOperationCanceledException.
 */
public class WebDialog
{
  public interface OnCompleteListener
  {
    void onComplete(Bundle values, FacebookException error);
  }

  final Context context;
  final Bundle params;
  final OnCompleteListener listener;

  WebDialog(Context p_context, Bundle p_params, OnCompleteListener p_listener)
  {
    context = p_context;
    params = p_params;
    listener = p_listener;
  }

  void Complete(Bundle p_values, FacebookException p_error)
  {
    if (listener != null)
      listener.onComplete(p_values, p_error);
  }

  /**
   * Each call builds and shows a new AlertDialog, whereas the SDK's WebDialog is itself a Dialog
   * that loads the feed page in a web view.
   */
  public void show()
  {
    new AlertDialog.Builder(context)
            .setTitle(params.getString("name"))
            .setMessage(params.getString("caption") + "\n" + params.getString("description") + "\n" + params.getString("link"))
            .setPositiveButton("Share", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface p_dialog, int p_which)
              {
                try
                {
                  Bundle l_values = new Bundle();
                  l_values.putString("post_id", LocalGraph.Post("me/feed", params).getString("id"));
                  Complete(l_values, null);
                }
                catch (JSONException e)
                {
                  Complete(null, new FacebookException(e.getMessage()));
                }
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface p_dialog, int p_which)
              {
                Complete(null, new FacebookOperationCanceledException());
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface p_dialog)
              {
                Complete(null, new FacebookOperationCanceledException());
              }
            })
            .show();
  }

  public static class FeedDialogBuilder
  {
    final Context context;
    final Bundle params;
    OnCompleteListener listener;

    /**
     * The session is ignored here, whereas the SDK's builder takes the access token and
     * application id from it.
     */
    public FeedDialogBuilder(Context p_context, Session p_session, Bundle p_params)
    {
      context = p_context;
      params = p_params;
    }

    public FeedDialogBuilder setOnCompleteListener(OnCompleteListener p_listener)
    {
      listener = p_listener;
      return this;
    }

    public WebDialog build()
    {
      return new WebDialog(context, params, listener);
    }
  }
}
