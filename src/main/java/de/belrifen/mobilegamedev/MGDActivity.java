package de.belrifen.mobilegamedev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import de.belrifen.mobilegamedev.util.IabHelper;
import de.belrifen.mobilegamedev.util.IabResult;
import de.belrifen.mobilegamedev.util.Inventory;
import de.belrifen.mobilegamedev.util.Purchase;
import de.belrifen.mobilegamedev.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base activity for all Mobile Game Dev stuff.
 */
public class MGDActivity extends Activity implements GameCenter.GameCenterListener, Session.StatusCallback
	{
	AbsoluteLayout base_view = null; // this layout holds the GL view
	boolean is_initialized = false;
	public static MGDActivity app_context = null;
	static GL2JNIView mView = null;
	public static MusicManager music = null;
	static SoundManager sounds = null;
	
	// set when the cache has been cleared, checked for on resume
	public static boolean is_cache_cleared = false;
	public static int dialog_result = -1; // 0 = OK / YES, 1 = NO, -1 = nothing selected
	static public final ArrayList<DownloadFile> downloads = new ArrayList<DownloadFile>(); // here we manage our downloads
	static float display_size = 7.0f; // physical diagonal size of the display in inches
	public ConnectivityManager connectivity_manager = null; // needed to check if internet is reachable
	public InputMethodManager input_manager = null;
	// set when the user leaves the initialized app while the cache has not been cleared
	boolean clear_cache_on_pause = false;

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		boolean return_val = true;
		// Back moves the whole task to the background instead of finishing, so this activity, the
		// GL view and the native state stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			this.moveTaskToBack(true); // when the back key is pressed make sure not to destroy anything, the window has to stay managed
			else return_val = super.onKeyDown(keyCode, event);
		return return_val;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// This is set first because every static entry point below posts to, or starts activities
		// from, app_context.
		app_context = this; // setup pointer
		JNIHelpers.AdjustOrientationMode(this); // adjust landscape / portrait mode depending on the game desires

		// Use display metrix to get physical screen size
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		float width_inches = metrics.widthPixels / metrics.xdpi;
		float height_inches = metrics.heightPixels / metrics.ydpi;
		// The diagonal is computed from pixels over density on each axis. For example, 1080x1920
		// pixels at 480 dpi gives 2.25 by 4 inches and a diagonal of about 4.59 inches. Until
		// onCreate runs, the field keeps its 7.0 default.
		display_size = (float) Math.sqrt(Math.pow(width_inches, 2) + Math.pow(height_inches, 2)); // diagonal size

		base_view = new AbsoluteLayout(this.getApplication()); // create our base view
		
		input_manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); // setup input manager for editbox handling
		connectivity_manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); // get the connectivity manager for the isreachable function
		// InAppPurchaseID is read only here, so a value assigned after onCreate does not enable
		// billing.
		InitIAB(false, InAppPurchaseID); // initialize in app billing
		
		// now fire our splash activity
		// first create a new intent and set the class to start
		Intent l_intent = new Intent(this, SplashActivity.class);
		// clear the activities on top of the splash activity
		l_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// and start the new activity
		startActivity(l_intent);

		// special facebook handling
		if (FacebookAppID != null)
			{
			// The session is built unopened. onResume opens it only when a cached token was
			// loaded; otherwise it is opened through FacebookLogin.
			Session session = new Session.Builder(this).setApplicationId(FacebookAppID).build();
			session.addCallback(this);
			Session.setActiveSession(session);
			}
		}

	/**
	 * Initializes the engine, the views and the game center once this activity gets displayed.
	 */
	private void DoInit()
		{
		JNIHelpers.Init(this); // init the jni passing the current context
		
		music = new MusicManager();
		
		// reuse the sound manager of the splash activity if there is one
		sounds = SplashActivity.sounds;
			if (sounds == null) sounds = new SoundManager();
		
		mView = new GL2JNIView(getApplication()); // get the GL2JNIView class and assign to OpenGL-View
		mView.setZOrderOnTop(false); // set Z-Order to bottom
		base_view.addView(mView); // add GLView
		setContentView(base_view); // set content to base view (GLView is part of base view)
		
		// create the game center handler if enabled
		if (UseGameCenter == true) game_center = new GameCenter(this, this, mView, true, false, false);
		if (UseGameCenter == true) game_center.ActivateAutoSign(false);
				
		mView.requestFocus(); // request focus to receive key inputs and so on
		
		// keep the screen on and show the window above the lock screen
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	
	@Override
	protected void onUserLeaveHint()
		{
		super.onUserLeaveHint();
		// remember that the user left the app while the cache was still in use
		if (is_initialized == true && is_cache_cleared == false)
			if (clear_cache_on_pause == false) clear_cache_on_pause = true;
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Every result is passed to each enabled handler, whatever the request code.
		if (game_center != null) game_center.onActivityResult(requestCode, resultCode, data); // pass for achievements or signin status change
		// handle activity results for google play in-app billing
		if (iab_handle != null) iab_handle.handleActivityResult(requestCode, resultCode, data);
		// handle for facebook
		if (FacebookAppID != null) Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		}
	
	@Override
	protected void onStart()
		{
	 	super.onStart();
		}

	@Override
	protected void onStop()
		{
		// Native routines are stopped before the game center and the superclass, as soon as the
		// activity is no longer visible.
		GL2JNILib.Sleep(); // stop all routines as soon as in background
		if (game_center != null) game_center.onStop(); // stop game center
		
		super.onStop();
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		if (mView != null) // only if view is initialized
			{
			 // older devices need a special solution to handle the whole pause and resume process
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
				// On devices below API 11 the pause waits for the drawing thread. A runnable is
				// queued after mView.onPause(), and the UI thread blocks until that runnable sets
				// this flag, so every event queued before it has been handled when onPause
				// returns. A one-element array is used because the inner class can only capture a
				// final reference, and the array is also the monitor for wait and notify.
				final boolean[] is_pausing = {false}; // set by the drawing thread once it has handled the pause
				// allocate new reference to shared memory position to make it usable in an inner thread
				synchronized (mView) // our mView object have to be synchronized as well, some devices might be slow and all too fast if not well synchronized
					{
					mView.onPause();
					mView.queueEvent // this is our special way to let the drawing thread to know that we need to wait, we simply add a runnable to the processing queue
						(
						new Runnable() 
							{ public void run() { synchronized (is_pausing) { is_pausing[0] = true; is_pausing.notify(); } } // now this is important, here we tell the waiting thread that we have just received everything that the drawing thread had handled up to this point
							}
						);
					}
				// The wait loops on the flag, so an interrupt or an early wakeup just waits again.
				// The method never gets past here before the drawing thread has reached the
				// runnable.
				synchronized (is_pausing) // as a last step we now wait until the drawing thread has reached our runnable
					{
					while (is_pausing[0] == false) // wait if false
						try { is_pausing.wait(); }
						catch (InterruptedException e) {} // ignore exception, next loop will catch it
					}
				}
				else mView.onPause();
			
			// The native side is put to sleep only after the view has paused. When there is no
			// view yet, both steps are skipped.
			GL2JNILib.Sleep(); // set status in c++ region to stopped
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		// Nothing happens until SplashActivity reports itself initialized, so resumes while the
		// splash screen is still loading are ignored.
		if (SplashActivity.is_initialized == true) // nothing if not initiated properly
			{
			// first resume after the splash screen, initialize everything
			if (is_initialized == false)
				{
				// DoInit runs only on the first resume after the splash has finished;
				// is_initialized keeps it from running twice.
				is_initialized = true; // from here we will know that we are now initialized properly
				is_cache_cleared = false;
				DoInit(); // load everything
				mView.onResume(); // start drawing again
				}
				else
				{
				// If the cache was cleared or is empty, the splash activity is brought back and
				// the method returns early, skipping the game center reconnect and the Facebook
				// check. The view is still resumed on this path so drawing is not left paused.
				if (is_cache_cleared == true || JNIHelpers.IsCacheEmpty() == true)
					{
					if (mView != null) mView.onResume(); // start drawing again
					// go back to the splash activity
					// first create a new intent and set the class to start
					Intent l_intent = new Intent(this, SplashActivity.class);
					// clear the activities on top of the splash activity
					l_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// and start the new activity
					startActivity(l_intent);
					return;
					}
					else is_cache_cleared = false; // and nothing has happened
					
				if (mView != null) mView.onResume(); // start drawing again
				}
			
			// This pairs with game_center.onStop in onStop.
			if (game_center != null) game_center.onStart(this); // reconnect game center
			
			if (mView != null)
				{
				mView.requestFocus(); // request focus to receive key inputs and so on
				
				// open and hide the soft keyboard after a delay
				mView.postDelayed(new Runnable() { @Override public void run()
					{
					input_manager.showSoftInput(mView, 0); // first open the soft keyboard
					input_manager.hideSoftInputFromWindow(mView.getWindowToken(), 0); // then hide it again
					} }, 200); // call this in a 200ms delayed fashion
				}
			
			if (FacebookAppID != null)
				{
				Session session = Session.getActiveSession();
				// Only a token restored from an earlier login is opened silently here. Sessions in
				// any other state are left alone.
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) == true) // earlier token available but unverified, check now
					if (session.isOpened() == false) session.openForRead(new Session.OpenRequest(this).setCallback(this)); // check facebook status
				}
			}
		}	

	public static void CacheAsset(String p_file_name) { JNIHelpers.CopyFileToCache(p_file_name, true); }
	public static void UncacheAsset(String p_file_name) { JNIHelpers.DeleteFileFromCache(p_file_name); }
	public static void OpenExternalURL(String p_url) // opens a url in a browser app out of this app
		{
		final String url = p_url;
		app_context.runOnUiThread(new Runnable() { @Override public void run()
			{
			Intent l_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			app_context.startActivity(l_intent);
			} } );
		}
	
	public static int PlayMovie(String p_file_name, final int p_with_sound)
		{
		// Only music slot 0 is freed, and only while it is playing.
		if (music.IsPlaying(0)) music.Free(0); // free the music to make space
		
		final String file_name = p_file_name;
		
		// start the movie player on the UI thread
		app_context.runOnUiThread(new Runnable() { @Override public void run()
			{
			// Any nonzero value enables sound.
			final boolean with_sound = (p_with_sound == 0) ? false : true;
			// The player receives its file and sound setting through these static fields, not
			// through the intent, so they are set before the activity starts.
			MoviePlayer2.movie_file = file_name;
			MoviePlayer2.with_sound = with_sound;
			final Intent l_intent = new Intent(app_context, MoviePlayer2.class);
			l_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			app_context.startActivity(l_intent);
			} } );
		
		// This returns 1 at once; the player starts later on the UI thread.
		return 1;
		}

	public static void InitMusic(int p_id, int p_loop, String p_file_name) { music.Init(p_id, app_context, p_file_name, p_loop); }
	public static void UnInitMusic(int p_id) { music.Free(p_id); }
	public static void PlayMusic(int p_id) { music.Play(p_id); }
	public static void PauseMusic(int p_id, int p_rewind) { music.Pause(p_id, (p_rewind == 0) ? false : true); }
	/**
	 * Volumes arrive in percent: 75 becomes 0.75.
	 */
	public static void SetMusicVolume(int p_id, int p_volume) { music.SetVolume(p_id, 0.01f * p_volume); }
	/**
	 * Only p_loop == 1 loops, whereas PauseMusic rewinds on any nonzero value.
	 */
	public static void PlaySound(int p_id, int p_loop, String p_file_name, int p_volume) { sounds.Play(app_context, p_id, p_file_name, (p_loop == 1) ? true : false, 0.01f * p_volume); }
	public static void StopSound(int p_id) { sounds.Stop(p_id); }
	public static void StopSounds() { sounds.StopAll(); }
	public static void SetSoundVolume(int p_volume) { sounds.SetVolume(0.01f * p_volume); }
	public static void SetDesiredFramerate(int p_frame_rate) { mView.SetDesiredFrameRate(p_frame_rate); }
	public static void ShowAd(String p_ad_string, int p_bar_alignment) {}
	public static void HideAd() {}
	public static void DestroyAd() {}
	
	public static void ShowAlert(final int p_type, final String p_title, final String p_text)
		{
		// Reset before the dialog is posted. It stays -1 until a button is pressed, and this
		// method returns before the dialog is even shown.
		dialog_result = -1; // set to invalid selection
		app_context.runOnUiThread(new Runnable() { @Override public void run()
			{
			AlertDialog alert = new AlertDialog.Builder(app_context).create();
			alert.setTitle(p_title);
			alert.setMessage(p_text);
			
			switch (p_type)
				{
				case 20: // YES / NO
					alert.setButton("Yes", new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog, int which) { dialog_result = 0; } } );
					alert.setButton2("No", new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog, int which) { dialog_result = 1; } } );
				break;
				
				case 16: // OK
				// Any type other than 20 gets the single OK button.
				default:
					alert.setButton("OK", new DialogInterface.OnClickListener()
						{ public void onClick(DialogInterface dialog, int which) { dialog_result = 0; } } );
				break;
				}

			// Showing Alert Message
			alert.show();
			} } );
		}
	
	/**
	 * Each download stays in the static list until CancelDownload removes it.
	 */
	public static DownloadFile StartDownload(String p_uri)
		{
		DownloadFile l_handle = new DownloadFile(p_uri); // create new handle
		downloads.add(l_handle); // add it managed downloads
		l_handle.Execute(app_context); // start download
		return l_handle;
		}
	
	public static void CancelDownload(DownloadFile p_handle) { if (p_handle != null) { p_handle.Cancel(app_context); downloads.remove(p_handle); } }
	public static int GetDownloadState(DownloadFile p_handle) { int l_retval = 0; if (p_handle != null) l_retval = p_handle.DownloadState(); return l_retval; }
	public static int GetDownloadExpectedSize(DownloadFile p_handle) { int l_retval = 0; if (p_handle != null) l_retval = p_handle.ExpectedSize(); return l_retval; }
	/**
	 * Data is returned only in state 1. A null handle reports state 0 and yields null.
	 */
	public static byte[] GetDownloadData(DownloadFile p_handle) { byte[] l_array = null; if (GetDownloadState(p_handle) == 1) l_array = p_handle.Array(); return l_array; }

	public static int IsReachable(String p_url) // checks if a network connection is available, p_url is not used
		{
	    boolean exists = false;

		NetworkInfo info = app_context.connectivity_manager.getActiveNetworkInfo();
		// The result is 1 only when an active network exists and is both available and connected;
		// no active network gives 0.
		if (info != null && info.isAvailable() && info.isConnected()) exists = true;

		return (exists == true) ? 1 : 0;
		}
	
	public static void ShowKeyboard(int p_show_or_repaint)
		{ // test if parameter is valid
		// Negative values are ignored, 0 hides the keyboard and any positive value shows it. The
		// soft_keyboard_visible flag set here decides whether dispatchKeyEvent captures typing.
		if (p_show_or_repaint >= 0) { final int l_show = p_show_or_repaint; app_context.runOnUiThread(new Runnable() { @Override public void run()
			{ if (l_show == 0)
				{ app_context.input_manager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
					mView.soft_keyboard_visible = false; }
					else { app_context.input_manager.showSoftInput(mView, 0);
					mView.soft_keyboard_visible = true; } } } ); }
		}
	
	public String text = ""; // the keyboard text that is submitted to the native core
	/**
	 * The text is replaced on the UI thread, the same thread that edits it in dispatchKeyEvent.
	 */
	public static void SetKeyboardText(String p_str)
		{ final String l_str = p_str; app_context.runOnUiThread(new Runnable() { @Override public void run() { app_context.text = l_str; } }); }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    	{ // Remember to override dispatchKeyEvent instead of onKeyDown!
    	// While the soft keyboard is flagged visible, every key event is absorbed, back included,
    	// and only key-up events edit the text.
    	if ((mView != null) && (mView.soft_keyboard_visible == true) && (event != null))
    		{
    		int l_action = event.getAction();
    		if (l_action == KeyEvent.ACTION_UP)
    			{
    			int l_key_code = event.getKeyCode();
    			char l_char = '\0';
    			switch (l_key_code)
    				{ // test for special characters
    				// Enter and delete leave l_char at '\0', so the printable check below adds
    				// nothing for them.
    				case KeyEvent.KEYCODE_ENTER: ShowKeyboard(0); break;
    				// Delete on empty text does nothing and sends no update.
    				case KeyEvent.KEYCODE_DEL: if (text.length() > 0) { text = text.substring(0, text.length() - 1); GL2JNILib.KeyboardText(text); } break;
    				// Keys without a character give 0 from getUnicodeChar. The check below drops
    				// them, along with other control characters below space.
    				default: int l_unicode = event.getUnicodeChar(event.getMetaState()); l_char = (char)l_unicode;
    				}
    			
    			if (l_char >= ' ') // only printable characters
    				{
    				// The whole text, not just the new character, goes to native code on each
    				// change.
    				text += l_char;
    				GL2JNILib.KeyboardText(text);
    				}
    			}
    		
    		return true; // absorb the event
    		}
    		else return super.dispatchKeyEvent(event); // check hardware keyboard (otherwise we would not be able to type anything)
    	}
    
    public static GameCenter game_center = null;
    public static boolean UseGameCenter = true; // true to enable google play game play
    public static String FacebookAppID = null; // facebook is disabled if null
    public static String AdMobID = null;
    
    /**
     * This toggles: a logged-in user is logged out, otherwise a login is started.
     */
    public static void StartGameCenterLogin() // start game center prompt
    	{ if (game_center != null) app_context.runOnUiThread(new Runnable() { @Override public void run()
    		{ if (game_center.IsLoggedIn() == true) game_center.Logout(); // if logged in, then prompted only to logout
    			else game_center.Login(); } } ); } // otherwise log in
        
	public static void StartTheGameCenter(String p_leaderboard_id, int p_achievements)
		{ if (game_center != null)
			{ final String leaderboard_id = p_leaderboard_id;
			final boolean l_achievements = (p_achievements != 0); app_context.runOnUiThread(new Runnable() { @Override public void run()
				{ if (game_center.IsLoggedIn() == true) game_center.ShowGameCenter(leaderboard_id, l_achievements);
					else { game_center.Login(); game_center.ShowGameCenter(leaderboard_id, l_achievements); } } } ); } }
	
	public static void RequestAchievements()
		{ if (game_center != null) app_context.runOnUiThread(new Runnable() { @Override public void run() { game_center.RequestAchievements(); } } ); }

	public static void RequestOnlineScores(String p_leaderboard_id, int p_rank, int p_time_scope)
		{ if (game_center != null)
			{ final String l_leaderboard_id = p_leaderboard_id; final int l_rank = p_rank; final int l_time_scope = p_time_scope; app_context.runOnUiThread(new Runnable() { @Override public void run()
			{ game_center.RequestOnlineScores(l_leaderboard_id, l_rank, l_time_scope); } } ); } }
	
	public static void SendOnlineScoreInfo(String p_xml)
		{ if (game_center != null) { final String l_xml = p_xml; app_context.runOnUiThread(new Runnable() { @Override public void run() { game_center.SendOnlineScoreInfo(l_xml); } } ); } }
	
	public static void SubmitScore(String p_leaderboard_id, long p_score)
		{ if (game_center != null)
			{ final String l_leaderboard_id = p_leaderboard_id; final long l_score = p_score; app_context.runOnUiThread(new Runnable() { @Override public void run()
			{ game_center.SubmitScore(l_leaderboard_id, l_score); } } ); } }

	public static void SubmitAchievement(String p_id)
		{ if (game_center != null) { final String l_id = p_id; app_context.runOnUiThread(new Runnable() { @Override public void run() { game_center.UnlockAchievement(l_id); } } ); } }
	
	@Override
	public void onSignInFailed() { app_context.runOnUiThread(new Runnable() { @Override public void run() { GL2JNILib.GameCenterSignedIn(0); } } ); }
	
	@Override
	public void onSignIn() { app_context.runOnUiThread(new Runnable() { @Override public void run() { GL2JNILib.GameCenterSignedIn(1); RequestAchievements(); } } ); }
	
	@Override
	public void onSignOut() { app_context.runOnUiThread(new Runnable() { @Override public void run() { GL2JNILib.GameCenterSignedIn(0); } } ); }

	@Override
	public void onSendXMLInfoToCore(String xml_data)
		{ app_context.runOnUiThread(new Runnable() { @Override public void run() { GL2JNILib.GameCenterInjectXMLInfo(xml_data); } } ); }	
 
	// alert dialog helper class
    // use SimpleAlert(<my message>); to show your message in an alert window
    public static void SimpleAlert(String message) { AlertDialog.Builder bld = new AlertDialog.Builder(app_context); bld.setMessage(message); bld.setNeutralButton("OK", null); bld.create().show(); }

	/**
	 * The purchase flow is launched with this code, and onActivityResult forwards every result to
	 * the helper so it can finish the flow.
	 */
	static final int RC_REQUEST = 10001; // request code for in-app billing
	static List<String> iab_item_ids = new ArrayList<String>(); // array of IDs
	static List<SkuDetails> iab_item_infos = new ArrayList<SkuDetails>(); // array of item details
	static List<Purchase> iab_item_purchases = new ArrayList<Purchase>(); // array of purchases
	static public String InAppPurchaseID = ""; // passed to the in-app billing helper, billing stays disabled if empty
	static IabHelper iab_handle = null; // the in-app billing handle
	    
   /**
    * initialize IAB
    */
    public void InitIAB(boolean p_debugging, String p_aib_id)
    	{
	    // With a null or empty ID, iab_handle stays null and every IAB entry point below does
	    // nothing.
	    if (p_aib_id != null && p_aib_id.length() > 0)
	    	{
	    	iab_handle = new IabHelper(this, p_aib_id);
	       
	        // enable debug logging (for a production application, you should set this to false)
	    	iab_handle.enableDebugLogging(p_debugging);
	    
	    	// start async setup. this is required before any further completion
	        iab_handle.startSetup(new IabHelper.OnIabSetupFinishedListener()
	        	{ @Override public void onIabSetupFinished(IabResult result)
	        		{ if (!result.isSuccess()) SimpleAlert("Problem setting up in-app billing: " + result); }
	        	} );
	    	}
    	}
    
    /**
     * destroy IAB
     */
     public void DestoryIAB()
     	{ if (iab_handle != null) { iab_handle.dispose(); iab_handle = null; } }
     
     public static void AddIABItemID(String p_id) { iab_item_ids.add(p_id); }
     public static void FetchIABItemInfos()
     	{ if (iab_handle != null)
     		{
     		app_context.runOnUiThread(new Runnable() { @Override public void run()
        		{
     			boolean l_try_again;
     			// The helper throws IllegalStateException while it cannot take the request. The
     			// loop then sleeps 500 ms and retries until the query is accepted. The sleep runs
     			// on the UI thread.
     			do
 	    			{
     				l_try_again = false;
     				try
     					{
     					iab_handle.queryInventoryAsync(true, iab_item_ids, new IabHelper.QueryInventoryFinishedListener()
     						{
     						@Override
     						public void onQueryInventoryFinished(IabResult result, Inventory inventory)
     							{ if (result.isFailure() == false)
     								{
     								synchronized(iab_item_infos)
     									{
     									// Both lists are rebuilt in the order of iab_item_ids, so
     									// index t in iab_item_infos and iab_item_purchases always
     									// refers to iab_item_ids.get(t). Clearing and refilling
     									// happen under the same lock that DidFetchIABItemInfos
     									// takes.
     									iab_item_infos.clear(); // first clear the info list
     									iab_item_purchases.clear(); // first clear the purchased items list
	    								for (int t = 0; t < iab_item_ids.size(); t++)
	    									{
	    									SkuDetails l_details = inventory.getSkuDetails(iab_item_ids.get(t));
	    									// The null placeholders keep the indices aligned for
	    									// IDs the store did not return.
	    									if (l_details != null) { iab_item_infos.add(l_details); iab_item_purchases.add(inventory.getPurchase(iab_item_ids.get(t))); } // a valid info array here means an item has been added
	    										else { iab_item_infos.add(null); iab_item_purchases.add(null); } // just a placeholder
	    									} } } } } );
     						
	    				}
						catch (IllegalStateException e) { l_try_again = true; } // this should prevent us also from crashing if the IAB helper gets destroyed in this very moment

	    			if (l_try_again == true) // we wait for 500ms until the helper is idle again
	    				{
	    				try { Thread.sleep(500); }
	    				catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	    				}
	 				}
	 			while (l_try_again == true);
        		} } ); 
     		}
     	}
     
     /**
      * here we send the number of fetched item infos, 0 if nothing has been fetched yet. the
      * items of iab_item_infos cotains a valid object if its ID could be found via Google's servers
      */
     public static int DidFetchIABItemInfos()
     	{ synchronized(iab_item_infos) { return iab_item_infos.size(); } // this must be synchronized as the information list can be rebuild from another thread
     	}
     
     public static String GetIABItemPriceByIndex(int p_index)
     	{
     	String l_result = null;
	    // An index at or past the end of the fetched list, or an item the store did not return,
	    // yields null.
	    if (p_index < iab_item_infos.size()) // test if id is valid
	    	{
	    	SkuDetails l_details = iab_item_infos.get(p_index);
	    	if (l_details != null) l_result = l_details.getPrice();
	    	}
	    
	    return l_result;
	    }
     
     public static void PurchaseIABItem(String p_iab_id)
    	{
	    if (iab_handle != null)
	    	{
	    	// This is -1 when the ID was never added with AddIABItemID; the stored purchase lookup
	    	// and update below are then skipped.
	    	final int l_iab_index = iab_item_ids.indexOf(p_iab_id);
	    	final String l_iab_id = p_iab_id;
	    	app_context.runOnUiThread(new Runnable() { @Override public void run()
	    		{
        		boolean l_try_again;
        		// Same retry as in FetchIABItemInfos: the loop only ends once the purchase flow
        		// has been launched without IllegalStateException, with a 500 ms sleep on the UI
        		// thread between tries.
        		do
	    			{
        			l_try_again = false;
     				try
     					{
	    			    iab_handle.launchPurchaseFlow(app_context, l_iab_id, RC_REQUEST,
	    			    	new IabHelper.OnIabPurchaseFinishedListener()
	    			    		{ // Callback for when a purchase is finished
	    			    		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    			    			{
	    			    			if (result.isFailure())
	    			    				{
	    			    				switch (result.getResponse())
	    			    					{
	    			    					// A cancel shows an alert and is still reported to
	    			    					// native code as a failure (-1) below.
	    			    					case -1005: // purchase cancelled by the user
	    			    						SimpleAlert("Purchase canceled.");
	    			    					break;
	    			    					// An "already bought" response is answered from the
	    			    					// purchase kept for this item by the last fetch or
	    			    					// purchase. If one exists, it is reported to native
	    			    					// code as a success with its original JSON and
	    			    					// signature. Otherwise the case leaves the switch and
	    			    					// is reported as an error like any other failure.
	    			    					case 7: // we do have this item, give back restore information
		    			    					SimpleAlert("Already bought.");
	    			    						if (l_iab_index >= 0)
	    			    							{
	    			    							Purchase l_result = iab_item_purchases.get(l_iab_index);
	    			    							if (l_result != null)
	        		    								{
	    			    								GL2JNILib.InAppPurchaseResult(l_iab_id, 1, l_result.getOriginalJson(), l_result.getSignature()); // send to native C/C++
	        		    								return; // leave callback
	        		    								}
	    			    							}
	    			    					break;
	    			    					default:
	    			    					break;
	    			    					}
	    			    				GL2JNILib.InAppPurchaseResult(null, -1, null, null); // error on request, send to native C/C++
	    			    				return; // leave callback
	    			    				}
	    			    			
	    			    			// successfully handled, send result to native C/C++
	    			    			if (l_iab_index >= 0) iab_item_purchases.set(l_iab_index, purchase); // update list of possible recovery items
	    			    			GL2JNILib.InAppPurchaseResult(purchase.getSku(), 1, purchase.getOriginalJson(), purchase.getSignature());
	    			    			} }
	    			    , ""); } // empty developer payload
     					catch (IllegalStateException e) { l_try_again = true; } // this should prevent us also from crashing if the IAB helper gets destroyed in this very moment
     					
     				if (l_try_again == true) // we wait for 500ms until the helper is idle again
     					{
	     		 		try { Thread.sleep(500); }
	     		 		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
     					}
    				} // we loop as we might need to re-try after some time
    			while (l_try_again == true);
    		} } ); }
    	}
    
    @Override
	public void call(Session session, SessionState state, Exception exception)
		{
        // On close or failed login, the active session is replaced with a fresh unopened one
        // carrying this callback. A later FacebookLogin then finds it in CREATED and can open it
        // again.
        switch (state)
	    	{
	        case OPENED:
	    	case OPENED_TOKEN_UPDATED:
	    		GL2JNILib.ChangeFBStatus(1);
	    	break;
	        
	        case CLOSED_LOGIN_FAILED:
	    	case CLOSED:
	    		GL2JNILib.ChangeFBStatus(0); // report
	    		Session.setActiveSession(null);
	    		Session newSession = new Session.Builder(this).setApplicationId(FacebookAppID).build(); // reset
	        	Session.setActiveSession(newSession);
	    		newSession.addCallback(this); // hang new callback
	    	break;
	        default:
	        	GL2JNILib.ChangeFBStatus(0);
	    	}
		}
    
    public static void FacebookLogin()
    	{
    	if (FacebookAppID != null)
    		{
    		app_context.runOnUiThread(new Runnable() { @Override public void run()
        		{
    			switch (Session.getActiveSession().getState())
	    			{
	    			// we already have a session or are creating a new one
	    			case OPENED:
	    			case OPENED_TOKEN_UPDATED:
	    				GL2JNILib.ChangeFBStatus(1);
	    			break;
	    			
	    			// we have no session or the last session has been closed
	    			case CLOSED:
	    			// There is no break: after reporting logged out, the closed states fall
	    			// through and try to open the session like the created states.
	    			case CLOSED_LOGIN_FAILED:
	    				GL2JNILib.ChangeFBStatus(0);
	    			case CREATED:
	    			case CREATED_TOKEN_LOADED:
	    				try
	    					{
	    					Session.getActiveSession().openForRead(new Session.OpenRequest(app_context).setCallback(app_context)); // check facebook status
	    					}
	    					catch (UnsupportedOperationException e) {}
	    			break;
	    			
	    			default:
	                }
        		} } );
    		}
    	}
    
    public static void FacebookLogout()
    	{
    	if (FacebookAppID != null)
    		{
    		app_context.runOnUiThread(new Runnable() { @Override public void run()
        		{
    			switch (Session.getActiveSession().getState())
	    			{
	    			case OPENED:
	    			case OPENED_TOKEN_UPDATED:
	    				try
	    					{
	    					Session.getActiveSession().closeAndClearTokenInformation(); // please note that this is a rather drastic step and disconnect everything
	    					}
	    					catch (UnsupportedOperationException e) {}
	    			break;
	    			default:
	                }
        		} } );
    		}
    	}
    
    public static void FacebookPublish(String p_msg, String p_title, String p_sub_title, String p_link, String p_picture_url)
    	{
    	if (FacebookAppID != null)
    		{
			final String l_msg = p_msg;
			final String l_title = p_title;
			final String l_sub_title = p_sub_title;
			final String l_link = p_link;
			final String l_picture_url = p_picture_url;
			
			app_context.runOnUiThread(new Runnable() { @Override public void run()
				{
				switch (Session.getActiveSession().getState())
					{
					case OPENED:
					case OPENED_TOKEN_UPDATED: app_context.FacebookPublishRealDialog(l_msg, l_title, l_sub_title, l_link, l_picture_url); break; // there are two methods a dialog and a non dialog one, they all perform the same task
					// Without an open session, a login is started instead and this message is not
					// published.
					default: FacebookLogin();
					}
				} } );
    		}
    	}
    
    public void FacebookPublishReal(String p_msg, String p_title, String p_sub_title, String p_link, String p_picture_url)
    	{
        Session session = Session.getActiveSession();
    
        if (session != null)
        	{
        	// Check for publish permissions
            List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
            List<String> permissions = session.getPermissions();
            // Missing publish permissions are requested and the method returns without posting; it
            // has to be called again once they are granted.
            if (!permissions.containsAll(PERMISSIONS))
            	{
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            	}
        	
        	Bundle postParams = new Bundle();
            postParams.putString("name", p_title);
            postParams.putString("caption", p_sub_title);
            postParams.putString("description", p_msg);
            postParams.putString("link", p_link);
            postParams.putString("picture", p_picture_url);

            Request.Callback callback = new Request.Callback()
	            {
            	@Override
                public void onCompleted(Response response)
            		{
            		if (response.getGraphObject() != null) // no graph object on failed requests
            			{
            			JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
	                    String postId = null;
	                    // Success is reported only for a non-empty post ID. A failed request has
	                    // no graph object and reports nothing.
	                    try { postId = graphResponse.getString("id"); if (postId != null && postId.length() > 0) GL2JNILib.FBPublishSucceeded(); } // the app seems to have been published
	                    	catch (JSONException e) {} // postId remains null
            			}
                    response.getError();
                	}
	            };

	        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
        	}
        }
    
    public void FacebookPublishRealDialog(String p_msg, String p_title, String p_sub_title, String p_link, String p_picture_url)
    	{
        Bundle params = new Bundle();
        params.putString("name", p_title);
        params.putString("caption", p_sub_title);
        params.putString("description", p_msg);
        params.putString("link", p_link);
        params.putString("picture", p_picture_url);

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
        	.setOnCompleteListener(new WebDialog.OnCompleteListener()
        		{
        		@Override
        		public void onComplete(Bundle values, FacebookException error)
        			{
        			if (error == null)
        				{
        				// When the story is posted, report the success
        				final String postId = values.getString("post_id");
        				if (postId != null) GL2JNILib.FBPublishSucceeded(); // the app seems to have been published
        				}
        				else if (error instanceof FacebookOperationCanceledException)
        					{
        					// The user clicked the Cancel button
        					}

        			GL2JNILib.FBPublishShowing(0); // which means the request has been ended
        			}
        		}).build();
        
        // Native code is told the dialog is showing before it opens. The listener reports 0 on
        // every completion, including errors and cancel.
        GL2JNILib.FBPublishShowing(1); // which means the request is currently displayed
        feedDialog.show();
    	}
    
    public static void FacebookSendScore(String p_score)
		{
		if (FacebookAppID != null)
			{
			final String l_score = p_score;
			app_context.runOnUiThread(new Runnable() { @Override public void run()
	    		{
				switch (Session.getActiveSession().getState())
					{
					case OPENED:
					// Scores go out only with an open session; otherwise the call is dropped
					// without starting a login.
					case OPENED_TOKEN_UPDATED: app_context.FacebookSendScoreReal(l_score); break; // get current score
					default:
					}
	    		} } );
			}
		}
    
    public void FacebookSendScoreReal(String p_score)
		{
    	final String l_score = p_score;
        Session session = Session.getActiveSession();
        if (session != null)
        	{
        	// read the current score and only send the new one if it is higher
        	Request request = new Request(session, "me/scores", new Bundle(), HttpMethod.GET, new Request.Callback()
				{
				@Override
				public void onCompleted(Response response)
					{
					if (response.getGraphObject() != null)
						{
						JSONObject l_json = response.getGraphObject().getInnerJSONObject(); // convert to JSON
						if (l_json != null)
							{
							try {
								if (l_json.getJSONArray("data").length() == 0) app_context.DoFacebookScoreSending(l_score); // no score stored yet, so the first one is sent
								else if (l_json.getJSONArray("data") != null)
									{
									JSONObject l_array = l_json.getJSONArray("data").getJSONObject(0);
										String l_score_str = l_array.getString("score"); // there should never be more than one entry
										if (l_score_str != null)
											{
											long l_score_old = Long.parseLong(l_score_str);
											long l_score_new = Long.parseLong(l_score);
											// The score is posted only when the new one is higher.
											// For example, stored "120" and new "150" sends; an
											// equal or lower score sends nothing.
											if (l_score_old < l_score_new) app_context.DoFacebookScoreSending(l_score);
											}
									}
								}
								catch (JSONException e) {} // parsing has failed
							}
						}
					}
				});

			Request.executeBatchAsync(request);
        	}
    	}
    
    // sends the new score to Facebook on the UI thread using the active session
    public void DoFacebookScoreSending(String p_score)
		{
    	final String l_score = p_score;
		app_context.runOnUiThread(new Runnable() { @Override public void run()
			{
			Session session = Session.getActiveSession();
			if (session != null) // send score here to Facebook
				{
				Bundle fbParams = new Bundle();
				fbParams.putString("score", "" + l_score);
				Request request = new Request(session, "me/scores", fbParams, HttpMethod.POST, new Request.Callback()
					{
					@Override
					public void onCompleted(Response response) // callback after Graph API response with score object of current user
						{ // the result is not used
						}
					});
				
				Request.executeBatchAsync(request);
				}
			} } );
		}
    
    // runs the native function behind p_c_pointer in a new thread
    public static void LaunchThread(long p_c_pointer) { class MyThread extends Thread { long c_ptr;
    	/**
    	 * Each call starts a new Java thread that runs the native function once, with the pointer
    	 * passed through unchanged.
    	 */
    	MyThread(long p_c_ptr) { c_ptr = p_c_ptr; } public void run() { GL2JNILib.RunThread(c_ptr); } };
    	MyThread l_thread = new MyThread(p_c_pointer); l_thread.start(); }
	}
