/*
 * Downloads one URL into memory on a background AsyncTask and lets other threads poll the outcome.
 * Execute creates and starts the task on the UI thread, so until that runnable has run, task is
 * null and the getters return 0 or null. The task writes its state and expected size under its own
 * lock, and the getters read them under that same lock.
 */
package de.belrifen.mobilegamedev;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFile
{
  String url;

  volatile DownloadFileTask task;

  public DownloadFile(String p_url)
  {
    url = p_url;
  }

  public void Execute(Activity p_context)
  {
    p_context.runOnUiThread(
            new Runnable()
            {
              @Override
              public void run()
              {
                task = new DownloadFileTask();
                task.execute(url);
              }
            }
    );
  }

  public void Cancel(Activity p_context)
  {
    p_context.runOnUiThread(
            new Runnable()
            {
              @Override
              public void run()
              {
                if (task!=null)
                  task.cancel(true);
              }
            }
    );
  }

  /**
   * Returns 0 while the download is pending or not started, 1 once the whole body was read, and -1
   * after any exception.
   */
  public int DownloadState()
  {
    int l_retval = 0;
    if (task!=null)
    {
      synchronized (task)
      {
        l_retval = task.download_state;
      }
    }
    return l_retval;
  }

  /**
   * Returns the Content-Length reported by the connection, which URLConnection gives as -1 when
   * the server sends none.
   */
  public int ExpectedSize()
  {
    int l_retval = 0;
    if (task!=null)
    {
      synchronized (task)
      {
        l_retval = task.expected_size;
      }
    }
    return l_retval;
  }

  /**
   * Returns a copy of the bytes received so far; the copy is only complete once DownloadState is
   * 1.
   */
  byte[] Array()
  {
    byte[] l_array = null;
    if (task!=null)
    {
      synchronized (task)
      {
        l_array = task.output_stream.toByteArray();
      }
    }
    return l_array;
  }

  class DownloadFileTask extends AsyncTask<String, Integer, String>
  {
    public int download_state;
    public int expected_size;

    public ByteArrayOutputStream output_stream;

    public DownloadFileTask()
    {
      download_state = 0;
      expected_size = 0;
      output_stream = new ByteArrayOutputStream();
    }

    @Override
    protected String doInBackground(String... sUrl)
    {
      try
      {
        URL url = new URL(sUrl[0]);
        URLConnection connection = url.openConnection();
        // This first connection only supplies the content length; the body is then read through a
        // separate openStream on the same URL.
        connection.connect();
        synchronized (this)
        {
          expected_size = connection.getContentLength();
        }

        // download the file
        InputStream input = new BufferedInputStream(url.openStream());

        byte data[] = new byte[32*1024];
        int count;
        while ((count = input.read(data)) != -1)
        {
          output_stream.write(data, 0, count);
        }

        output_stream.flush();
        output_stream.close();
        input.close();
        synchronized (this)
        {
          download_state = 1;
        }
      }
      catch (Exception e)
      {
        synchronized (this)
        {
          download_state = -1;
        }
      }
      // The outcome is carried in the fields, not in the return value.
      return null;
    }
  }
}
