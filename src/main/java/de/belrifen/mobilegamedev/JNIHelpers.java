/*
 * Static helpers for the app's cache directory, its packaged assets and raw resources, plus one
 * orientation tweak for activities. Init must run first, because every method that touches the
 * cache, assets or resources reads the shared context field and throws NullPointerException while
 * it is null. CopyAssetsToCache walks the top-level asset names and passes each to
 * CopyFileToCache, which skips a set of media and image extensions unless forced. ClearCache and
 * DeleteFileFromCache both go through DeleteFile, which refuses to remove files whose extension is
 * dat. Raw resources can be sized, written out as a cache file, or read fully into a byte array.
 */
package de.belrifen.mobilegamedev;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIHelpers
	{
    /**
     * Shared by every cache, asset and resource method and null until Init stores it, so any of
     * those called earlier fail with NullPointerException.
     */
    static Context context;

    public static void Init(Context p_context)
      {
        context = p_context;
      }

    public static boolean IsCacheEmpty()
      {
        // list() gives null when the cache directory cannot be read, and that case counts as empty
        // instead of throwing.
        String[] l_files = context.getCacheDir().list();
        return (l_files == null || (l_files.length <= 0));
      }

    public static void CreateDummyCacheFile()
      {
        // The marker makes a later IsCacheEmpty return false even when no asset gets copied.
        // createNewFile leaves an existing file alone, and an IOException is swallowed, so a
        // failure here is silent.
        String l_cache_file = context.getCacheDir().getAbsolutePath() + "/cache_dummy_file.txt";
        File file = new File(l_cache_file);
        
        try
          {
            file.createNewFile();
          }
        catch (IOException exception)
          {
          }
      }

    public static void CopyAssetsToCache()
      {
        try
          {
            // list("") yields only the top level of the assets, so files inside asset subfolders
            // are not copied. Each name is copied unforced, so the extensions skipped by
            // CopyFileToCache stay out of the cache. An IOException from the listing leaves the
            // cache as it was.
            String[] l_files = context.getAssets().list("");
            for (int t = 0; t < l_files.length; t++)
              {
                CopyFileToCache(l_files[t], false);
              }
          }
        catch (IOException exception)
          {
          }
      }

    public static void ClearCache()
      {
        // Only direct children of the cache directory are visited. DeleteFile keeps dat files, and
        // File.delete cannot remove a non-empty subdirectory, so both of those survive.
        String[] l_files = context.getCacheDir().list();
        if(l_files!=null && (l_files.length > 0))
        {
        	String l_cache_path = context.getCacheDir().getAbsolutePath() + "/";
            for (int t = 0; t < l_files.length; t++)
              {
                String l_result_path = l_cache_path + l_files[t];
                DeleteFile(l_result_path);
              }
        }

      }

    public static void DeleteFileFromCache(String p_name)
      {
        // The same dat rule as in ClearCache applies, because the deletion goes through
        // DeleteFile.
        String l_result_path = context.getCacheDir().getAbsolutePath() + "/" + p_name;
        DeleteFile(l_result_path);
      }

    @SuppressLint("DefaultLocale")
    static String GetFileExtension(String p_file_name)
      {
        String l_extension;

        // Example: "Music.MP3" has its dot at index 5 and gives "mp3"; ".hidden" has its dot at
        // index 0 and gives "", as does a name with no dot; "a.tar.gz" gives "gz". Lowercasing
        // makes every extension check in this class case-insensitive.
        int l_dot_index = p_file_name.lastIndexOf('.');
        if (l_dot_index > 0)
          {
            l_extension = p_file_name.substring(l_dot_index + 1).toLowerCase();
          }
        else
          {
            l_extension = "";
          }
        return l_extension;
      }

    public static void DeleteFile(String p_file_name)
    {
      	// A name whose extension is dat, in any case, is never deleted here. The boolean result of
      	// delete is ignored, so callers cannot tell whether a file was removed.
      	if( GetFileExtension(p_file_name).equals("dat")==false)
    	{
        File file = new File(p_file_name);

        if (file != null)
	          {
            file.delete();
	          }
    	}
    }

	/**
	 * Returns the cache path of the asset, writing the copy only when no file with that name
	 * exists yet. It returns null when the extension is skipped or the copy fails.
	 */
	public static String CopyFileToCache(String p_asset_name, boolean p_force)
	  {
	    // just use internal cache file access if possible
	    String l_result_path = null;

	    String l_extension = GetFileExtension(p_asset_name);
	    // Without p_force, the listed extensions return null and nothing is copied, while a name
	    // with no extension is always copied. Example: "intro.PNG" gives "png" and returns null,
	    // but the same name with p_force true is copied.
	    if (l_extension.length()>0 && p_force == false)
	      {
		    if(l_extension.equals("wav"))
		    {
		    	return l_result_path;
		    }
		    if(l_extension.equals("mp3"))
		    {
		    	return l_result_path;
		    }
		    if(l_extension.equals("ogg"))
		    {
		    	return l_result_path;
		    }
		    if(l_extension.equals("mp4"))
		    {
		    	return l_result_path;
		    }
		    if(l_extension.equals("mpg"))
		    {
		    	return l_result_path;
		    }
		    if(l_extension.equals("png"))
		    {
				//don't copy PNG files to cache, use internal cache access
		    	return l_result_path;
		    }
		    if(l_extension.equals("jpg"))
		    {
		    	return l_result_path;
		    }
		    if(l_extension.equals("mod"))
		    {
		    	return l_result_path;
		    }
	      }
	    // The asset name is used unchanged as a path below the cache directory. For a nested name
	    // such as "a/b.txt", the subdirectory must already exist, or FileOutputStream throws
	    // FileNotFoundException and null is returned.
	    l_result_path = context.getCacheDir().getAbsolutePath() + "/" + p_asset_name;
	    File file = new File(l_result_path);
	    // An existing file is returned as it is without reading the asset again, so a forced call
	    // does not refresh an earlier copy.
	    if (file.exists() == false)
	        {
	            InputStream l_in = null;
              
	            try
	              {
	                l_in = context.getAssets().open(p_asset_name);
	              }
	            catch (IOException exception)
	              {
	                return l_result_path;
	              }
	            if (l_in != null)
	              {
	                File l_cache_file = new File(l_result_path);
	                try
	                  {
	                    FileOutputStream l_raw_out = new FileOutputStream(l_cache_file, false);
	                    BufferedOutputStream l_out = new BufferedOutputStream(l_raw_out);
                       
	                    // Copies in 32 KiB chunks. read returns -1 at end of stream, and the <= 0
	                    // test also stops on a zero-length read.
	                    byte[] l_buf = new byte[32768];
	                    try
	                      {
	                        while (true)
	                          {
	                            int l_num_read = l_in.read(l_buf);
	                            if (l_num_read <= 0)
	                              {
	                                break;
	                              }
	                            l_out.write(l_buf, 0, l_num_read);
	                          }
	                        // Closing the buffered stream flushes the last chunk and closes the
	                        // FileOutputStream beneath it.
	                        l_out.close();
	                      }
	                    catch (IOException exception)
	                      {
	                        l_result_path = null;
	                        try
	                          {
	                            l_raw_out.close();
	                          }
	                        catch (IOException close_exception)
	                          {
	                          }
	                        // A truncated copy must not stay, or later calls would take it as cached.
	                        l_cache_file.delete();
	                      }
	                  }
	                catch (FileNotFoundException exception)
	                  {
	                    l_result_path = null;
	                  }
	                try
	                  {
	                    // The asset stream is closed after both a successful copy and a failed
	                    // one.
	                    l_in.close();
	                  }
	                catch (IOException exception)
	                  {
	                  }
	              }
	        }
	    return l_result_path;
	  }

    /**
     * Returns what available() reports on a freshly opened raw resource. An id of 0 or an
     * IOException gives 0.
     */
    public static int GetResourceFileSize(int p_id)
      {
        int l_size = 0;

        if (p_id != 0)
	          {
	            InputStream l_in_stream = context.getResources().openRawResource(p_id);
	            if (l_in_stream != null)
	              {
	                try
	                  {
	                    l_size = l_in_stream.available();
	                    l_in_stream.close();
	                  }
	                catch (IOException exception)
	                  {
	                    l_size = 0;
	                    try
	                      {
	                        l_in_stream.close();
	                      }
	                    catch (IOException close_exception)
	                      {
	                      }
	                  }
	              }
	          }
        return l_size;
      }

    /**
     * Always overwrites the cache file because append is false, unlike CopyFileToCache, which
     * keeps an existing file. It returns the cache path, or null for id 0 or when the write fails.
     */
    public static String MakeFileFromResource(int p_res_id, String p_res_name)
      {
        String l_result_path = null;

        if (p_res_id != 0)
	          {
	            InputStream l_in = context.getResources().openRawResource(p_res_id);
	            if (l_in != null)
	              {
	                l_result_path = context.getCacheDir().getAbsolutePath() + "/" + p_res_name;
	                File l_cache_file = new File(l_result_path);
	                try
	                  {
	                    FileOutputStream l_raw_out = new FileOutputStream(l_cache_file, false);
	                    BufferedOutputStream l_out = new BufferedOutputStream(l_raw_out);
                   
	                    byte[] l_buf = new byte[32768];
	                    try
	                      {
	                        while (true)
	                          {
	                            int l_num_read = l_in.read(l_buf);
	                            if (l_num_read <= 0)
	                              {
	                                break;
	                              }
	                            l_out.write(l_buf, 0, l_num_read);
	                          }
	                        l_out.close();
	                      }
	                    catch (IOException exception)
	                      {
	                        l_result_path = null;
	                        try
	                          {
	                            l_raw_out.close();
	                          }
	                        catch (IOException close_exception)
	                          {
	                          }
	                      }
	                  }
	                catch (FileNotFoundException exception)
	                  {
	                    l_result_path = null;
	                  }
	                try
	                  {
	                    l_in.close();
	                  }
	                catch (IOException exception)
	                  {
	                  }
	              }
	          }
        return l_result_path;
      }

    /**
     * Sizes the array from available() and requires a single read to fill it, so a short read
     * gives null rather than a partial array. Example: available reports 1000, read returns 800,
     * and the result is null. Unlike the other resource methods, an id of 0 is not screened out
     * here.
     */
    public static byte[] LoadResourceAsBytes(int p_res_id)
      {
        byte[] l_bytes = null;

        InputStream l_in = context.getResources().openRawResource(p_res_id);
        if (l_in != null)
	          {
	            try
	              {
	                int l_len = l_in.available();
	                l_bytes = new byte[l_len];
	                if (l_in.read(l_bytes, 0, l_len) != l_len)
	                  {
	                    l_bytes = null;
	                  }
	                l_in.close();
	              }
	            catch (IOException exception)
	              {
	                // A failed read gives null, not the zero-filled array.
	                l_bytes = null;
	                try
	                  {
	                    l_in.close();
	                  }
	                catch (IOException close_exception)
	                  {
	                  }
	              }
	          }
        return l_bytes;
      }

	/**
	 * Only a fixed LANDSCAPE or PORTRAIT request is replaced by its SENSOR_ variant. Any other
	 * request, including unspecified, is set back unchanged. The API-level check guards the sensor
	 * constants, which exist from Gingerbread on.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    	static void AdjustOrientationMode(Activity p_activity)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
          {
            		// let the sensor flip a fixed orientation upside down
            		int l_desired_orientation = p_activity.getRequestedOrientation();
            		switch (l_desired_orientation)
              	{
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					l_desired_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                	break;

					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					l_desired_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                	break;

					default:
                	break;
            }
	        p_activity.setRequestedOrientation(l_desired_orientation);
	      }
      }

}
