/*
 * Signs an Android game in to up to three Google Play services clients (games, plus, app state),
 * connecting them one at a time and reporting the outcome to a listener as sign-in, sign-out or
 * sign-in failure. A bitmask of pending clients plus the index of the one currently connecting
 * drive the chain: each connect callback clears its bit and starts the next client until none
 * remain. A failed connect either launches a resolution activity, whose result must be forwarded
 * into onActivityResult, or gives up. The host activity must call onStart and onStop from its own
 * lifecycle. Achievement and leaderboard loads complete asynchronously and are turned into XML
 * strings passed to the listener, with the last leaderboard score buffer kept open for paging.
 */
package de.belrifen.mobilegamedev;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.plus.PlusClient;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registers itself as the connection listener of every client and as the load listener, so all
 * asynchronous results arrive in the callback methods below.
 */
public class GameCenter implements GooglePlayServicesClient.ConnectionCallbacks,
  GooglePlayServicesClient.OnConnectionFailedListener, OnAchievementsLoadedListener, OnLeaderboardScoresLoadedListener {

	private Activity activity = null;
	private GameCenterListener listener = null;

	/**
	 * onActivityResult acts only on RC_RESOLVE; the UI screens are started with RC_UNUSED so their
	 * results are ignored.
	 */
	final static int RC_RESOLVE = 9001;
	final static int RC_UNUSED = 9002;
  
	// (OR) of the FLAG_CLIENT_* values of the clients that still
	// have to be connected
	private int clients_to_connect_flags = 0;
  
	final static int INDEX_CLIENT_GAMES = 0;
	final static int INDEX_CLIENT_PLUS = 1;
	final static int INDEX_CLIENT_APPSTATES = 2;
	final static int MAX_CLIENTS = 3;
	
	/**
	 * Each flag is one bit at its client's index: games 1, plus 2, app state 4, so a mask of 5
	 * means games and app state are still pending.
	 */
	final static int FLAG_CLIENT_GAMES = 1 << INDEX_CLIENT_GAMES;
	final static int FLAG_CLIENT_PLUS = 1 << INDEX_CLIENT_PLUS;
	final static int FLAG_CLIENT_APPSTATES = 1 << INDEX_CLIENT_APPSTATES;
	
	// the clients
	private GooglePlayServicesClient[] clients;
	
	// index the currently connecting client
	private int currently_connecting_client_index = -1;
	
	// are the service APKs present
	private boolean services_available = false;
	
	// are all clients connected?
	private boolean all_connected = false;
	
	// waiting for the result of a resolution?
	private boolean expecting_resolution = false;
	
	// was the connect initiated by GUI?
	private boolean user_initiated_signin = false;
	
	// is auto-login active?
	private boolean auto_sign_in = true;	
	  
	// reason for sign in failure
	private SignInFailureReason signin_failure_reason = null;
	
	// last connection result
	ConnectionResult connection_result = null;
  
	// current scopes for oAuth
	String[] oauth_scopes;
	  
	// stopped state  
	boolean stopped = true;
	
	// current loading leaderboard-id
	String current_loading_leaderboard_id = "";	
	
	// current score buffer
	LeaderboardScoreBuffer current_score_buffer = null;
	
	// properties of the current score buffer
	long current_start_rank = 0, current_end_rank = 0;
	
	// the invitation id
	String invitation_id;
	  
	/**
	 * Every client built here gets the same scope array, made of the service scopes chosen by the
	 * flags followed by any extra scopes. For example, games plus app state with no extras gives
	 * two scopes, fills slots 0 and 2, and leaves slot 1 null so IsUsed(1) is false. If Play
	 * services are not available, no client is built and Login does nothing.
	 */
	GameCenter(Activity p_activity, GameCenterListener p_listener, 
			   View p_popup_view,
			   boolean p_use_games, boolean p_use_plus, boolean p_use_appstates,
			   String... p_additional_scopes ) {
		activity = p_activity;
		listener = p_listener;
		
		clients = new GooglePlayServicesClient[MAX_CLIENTS];
	
	    // Check if the Google Play APK is installed
		int l_result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(p_activity);
		if (l_result == ConnectionResult.SUCCESS) {
			Vector<String> l_scopes = new Vector<String>();
			
			if(p_use_games)
				l_scopes.add( "https://www.googleapis.com/auth/games" );
			
			if(p_use_plus)
				l_scopes.add( "https://www.googleapis.com/auth/plus.login" );
			
			if(p_use_appstates)
				l_scopes.add( "https://www.googleapis.com/auth/appstate" );
			
			if(p_additional_scopes != null) {
				for(String str : p_additional_scopes)
					l_scopes.add(str);
			}
			
			oauth_scopes = new String[l_scopes.size()];
			l_scopes.copyInto(oauth_scopes);
			
			if(p_use_games)
			  clients[INDEX_CLIENT_GAMES] = new GamesClient.Builder(activity, this, this)
				.setViewForPopups(p_popup_view)
				.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
			    .setScopes(oauth_scopes)
			    .create();
			
			if(p_use_plus)
			  clients[INDEX_CLIENT_PLUS] = new PlusClient.Builder(activity, this, this)
			    .setScopes(oauth_scopes)
				.build();
			
			if(p_use_appstates)
			  clients[INDEX_CLIENT_APPSTATES] = new AppStateClient.Builder(activity, this, this)
			    .setScopes(oauth_scopes)
			    .create();
			
			services_available = true;
		} else {
			services_available = false;
		}
	}
	
	public void ActivateAutoSign(boolean p_enabled) {
	  auto_sign_in = p_enabled;
	}
	
	/**
	 * Has an effect only when a games client exists.
	 */
	public void SetPopupView(View p_popup_view) {
	  if(IsUsed(INDEX_CLIENT_GAMES))
		((GamesClient)clients[INDEX_CLIENT_GAMES]).setViewForPopups(p_popup_view);
	}
	
	/**
	 * The stored activity is replaced because resolutions and UI screens are started from it. Work
	 * is done only on the change from stopped to started. Login marks the attempt as
	 * user-initiated, so failures get resolved; startConnections does not, so a failure only
	 * notifies the listener.
	 */
	public void onStart(Activity p_activity) {
		activity = p_activity;
		
		if(stopped) {
			stopped = false;
		  
			if(!all_connected) {
				if(auto_sign_in) {
					Login();
				} else {
					startConnections();
				}
			}
		}
	}

	/**
	 * Only a fully connected session is torn down here, and auto sign-in is re-enabled so the next
	 * onStart reconnects.
	 */
	public void onStop() {
		if(all_connected) {
			killConnections();
			auto_sign_in = true;
		}
		
		stopped = true;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if(requestCode == RC_RESOLVE) {
			// Cleared first so resolveConnectionResult can launch a new resolution later.
			expecting_resolution = false;
			
			// only handle the result while a client is connecting
			if(currently_connecting_client_index >= 0) {			
				switch (responseCode) {
				case Activity.RESULT_OK:
					// successfully signed in
					// try to connect again (it should be successful now)
					connectCurrentClient();
					break; 
				// Handled like RESULT_OK: the current client is asked to connect again.
				case 10001:
					connectCurrentClient();
					break;
                    
				case Activity.RESULT_CANCELED:
					// the user canceled the resolution
					auto_sign_in = false;
					user_initiated_signin = false;
					signin_failure_reason = null;
					killConnections();
					notifyListener(-1);
					break;
                  
				default:
					// something went wrong
					if(connection_result != null) {
						giveUp(new SignInFailureReason(connection_result.getErrorCode(),
                          responseCode));
					} else {
						giveUp(new SignInFailureReason(0, responseCode));
					}
					break;
				}
			}
		}
	}
  
	boolean IsLoggedIn() {
		return all_connected;
	}
	
	boolean IsUsed(int p_client_index) {
		return clients[p_client_index] != null;
	}	
  
	boolean IsConnectedOrConnecting(int p_client_index) {
		return clients[p_client_index] != null &&
		       (clients[p_client_index].isConnected() || clients[p_client_index].isConnecting());
	}	
  
	boolean IsConnected(int p_client_index) {
		return clients[p_client_index] != null &&
		       clients[p_client_index].isConnected();
	}	
  
	/**
	 * Every connection attempt passes through this method via startConnections, so each attempt
	 * starts with an empty mask and no leftover failure, invitation or leaderboard state.
	 * expecting_resolution, user_initiated_signin and auto_sign_in are left unchanged here.
	 */
	void killConnections() {
		// disconnect all active clients
		for(int t = 0; t < MAX_CLIENTS; t ++) {
			if(IsConnectedOrConnecting(t)) {
			  clients[t].disconnect();
			}
		}
		
		currently_connecting_client_index = -1;
		clients_to_connect_flags = 0;
		connection_result = null;
		signin_failure_reason = null;
		all_connected = false;
		invitation_id = null;
		current_loading_leaderboard_id = "";
		if(current_score_buffer != null)
			current_score_buffer.close();
		current_score_buffer = null;
	}
	
	void startConnections() {
		// Starts a chain only when none is running and sign-in is not already complete.
		if(!all_connected
           && currently_connecting_client_index < 0) {
          
			killConnections();
			connectNextClient();
		}
	}
  
	/**
	 * Works in two phases. When the mask is empty, it is rebuilt from clients that exist but are
	 * neither connected nor connecting; if it is still empty, sign-in has succeeded. Otherwise the
	 * lowest set bit is connected. Trace: mask 5 connects index 0; onConnected clears bit 0,
	 * leaving 4, so index 2 connects; after that the mask is 0, the rebuild finds nothing idle,
	 * and all_connected becomes true.
	 */
	void connectNextClient() {
		// Only one client connects at a time; the next starts from onConnected.
		if(currently_connecting_client_index >= 0) {
			return;
		}		
		
		if(clients_to_connect_flags == 0) {
			for (int t = 0; t < MAX_CLIENTS; t++) {
				if(IsUsed(t)) {
					if(!IsConnectedOrConnecting(t)) {
						clients_to_connect_flags |= 1 << t;
					}
				}
			}
		
			if(clients_to_connect_flags == 0) {
				// nothing to connect? everything is connected then!
				all_connected = true;
				succeedSignIn();
				return;
			}
		}		
		
		if(clients_to_connect_flags != 0) {
			// There still is another service that we need
			// to connect to. Start next
			for (int t = 0; t < MAX_CLIENTS; t++) {
				if((clients_to_connect_flags & (1 << t)) != 0) {
					currently_connecting_client_index = t;
					connectCurrentClient();
					return;
				}
			}
		}
	}  
	  
	/**
	 * Also used to retry after a resolution; it skips a client that is already connected or
	 * connecting.
	 */
	void connectCurrentClient() {
		if(currently_connecting_client_index >= 0) {
			if(!IsConnectedOrConnecting(currently_connecting_client_index)) {
				clients[currently_connecting_client_index].connect();
			}
		}
	}
  
    /**
     * At most one resolution activity runs at a time. If the stored result can be resolved, its
     * activity is started and the answer returns through onActivityResult with RC_RESOLVE;
     * otherwise sign-in is abandoned with the service error code.
     */
    void resolveConnectionResult() {
    	if(expecting_resolution) {
    		return;
    	}
    	
    	if(connection_result != null) {          
    		if(connection_result.hasResolution()) {
    			// start a resolution
                try {
                    expecting_resolution = true;
                    connection_result.startResolutionForResult(activity, RC_RESOLVE);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent. Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    expecting_resolution = false;
                    connectCurrentClient();
                }
            } else {  
            	// This is not recoverable
                giveUp(new SignInFailureReason(connection_result.getErrorCode()));
            }
        }    		
    }
    
    void giveUp(SignInFailureReason reason) {
    	auto_sign_in = false;
    	// The reason is stored only after killConnections, because killConnections clears
    	// signin_failure_reason.
    	killConnections();
    	signin_failure_reason = reason;
    	notifyListener(-1);
    }
    
    void succeedSignIn() {
    	signin_failure_reason = null;
    	auto_sign_in = true;
    	user_initiated_signin = false;
    	notifyListener(1);
    }
    
	/**
	 * Calls each connected or connecting client's own sign-out method by type, then disconnects
	 * everything. Auto sign-in is disabled afterwards, so the next onStart does not log straight
	 * back in.
	 */
	public void Logout() {
		// forcefully invalidate all API sessions now
		for(int t = 0; t < MAX_CLIENTS; t ++) {
			if(IsConnectedOrConnecting(t)) {
				switch(t) {
					case INDEX_CLIENT_GAMES:
					  ((GamesClient)clients[t]).signOut();
					  break;
					  
					case INDEX_CLIENT_PLUS:
					  ((PlusClient)clients[t]).clearDefaultAccount();
					  break;
					  
					case INDEX_CLIENT_APPSTATES:
					  ((AppStateClient)clients[t]).signOut();
					  break;
				}
			}
		}
		
		killConnections();
	  
		notifyListener(0);
		auto_sign_in = false;
	}
	
	/**
	 * Positive means signed in, negative means failed, and zero means signed out.
	 */
	void notifyListener(int p_success) {
		if(listener != null) {
		  if(p_success > 0)
			listener.onSignIn();
		  else if(p_success < 0)
			listener.onSignInFailed();
		  else
		    listener.onSignOut();
		}
	}
	
	public void ShowAchievements() {
		if(activity != null && IsConnected(INDEX_CLIENT_GAMES)) {
	      activity.startActivityForResult(((GamesClient)clients[INDEX_CLIENT_GAMES]).getAchievementsIntent(), RC_UNUSED);
		}
	}
	
	public void ShowLeaderboard() {
		if(activity != null && IsConnected(INDEX_CLIENT_GAMES)) {
		  activity.startActivityForResult(((GamesClient)clients[INDEX_CLIENT_GAMES]).getAllLeaderboardsIntent(), RC_UNUSED);
		}
	}
	
	/**
	 * The achievements flag takes priority; otherwise a non-empty id opens that leaderboard and a
	 * null or empty id opens the list of all leaderboards.
	 */
	public void ShowGameCenter(String p_leaderboard_id, boolean p_achievements) {
		if(p_achievements) {
			ShowAchievements();
		} else {		  
			if(activity != null && IsConnected(INDEX_CLIENT_GAMES)) {
			  
			  // search for leaderboard popup
			  if(p_leaderboard_id != null && p_leaderboard_id.length() > 0)	{
		        activity.startActivityForResult(((GamesClient)clients[INDEX_CLIENT_GAMES]).getLeaderboardIntent(p_leaderboard_id), RC_UNUSED);			    
			  } else {
			    activity.startActivityForResult(((GamesClient)clients[INDEX_CLIENT_GAMES]).getAllLeaderboardsIntent(), RC_UNUSED);
			  }
			}
		}
	}
	
	/**
	 * Returns an empty string when the games client is not connected or has no current player, so
	 * the XML builders always get text.
	 */
	String GetPlayerName() {
		if(IsConnected(INDEX_CLIENT_GAMES)) {
			Player l_player = ((GamesClient)clients[INDEX_CLIENT_GAMES]).getCurrentPlayer();
			
			if(l_player != null)
				return l_player.getDisplayName();
		}
		return "";
	}
	
	String GetPlayerID() {
		if(IsConnected(INDEX_CLIENT_GAMES)) {
			Player l_player = ((GamesClient)clients[INDEX_CLIENT_GAMES]).getCurrentPlayer();
			
			if(l_player != null)
				return l_player.getPlayerId();
		}
		return "";
	}
	
	public void UnlockAchievement(String p_achievement_id) {
		// Ids shorter than two characters are ignored, as is a null id.
		if(IsConnected(INDEX_CLIENT_GAMES) &&
           p_achievement_id != null && p_achievement_id.length() > 1) {
		  ((GamesClient)clients[INDEX_CLIENT_GAMES]).unlockAchievement(p_achievement_id);
		}
  	}	
	
	public void SubmitScore(String p_leaderboard_id, long p_score) {
		if(IsConnected(INDEX_CLIENT_GAMES)) {
		  ((GamesClient)clients[INDEX_CLIENT_GAMES]).submitScore(p_leaderboard_id, p_score);
		}
	}
	
	/**
	 * The result arrives in onAchievementsLoaded.
	 */
	public void RequestAchievements() {
		if(IsConnected(INDEX_CLIENT_GAMES)) {
		  ((GamesClient)clients[INDEX_CLIENT_GAMES]).loadAchievements(this, false);
		}
	}
	
	/**
	 * Keeps one open score buffer per leaderboard id; a different id closes it and resets the
	 * remembered rank range. Rank 0 or less loads 25 scores centred on the player, rank 1 loads
	 * the top 25, and higher ranks page from the remembered buffer. For example, with ranks 26 to
	 * 50 held, rank 10 pages before them and rank 60 pages after them. All results arrive in
	 * onLeaderboardScoresLoaded.
	 */
	public void RequestOnlineScores(String p_leaderboard_id, int p_rank, int p_time_scope) {
		if(IsConnected(INDEX_CLIENT_GAMES)) {
			// first check if the current buffer serves the requests range already
			
			if(current_loading_leaderboard_id == null
			   ? p_leaderboard_id != null
			   : !current_loading_leaderboard_id.equals(p_leaderboard_id)) {
				current_loading_leaderboard_id = p_leaderboard_id;
				if(current_score_buffer != null)
					current_score_buffer.close();
				current_score_buffer = null;
				current_end_rank = 0;
				current_start_rank = 0;
			}
			
			GamesClient l_client = ((GamesClient)clients[INDEX_CLIENT_GAMES]);
		
			int l_time_span;
			
			switch(p_time_scope) {
				case 2: l_time_span = 1; break; // weekly
				case 3: l_time_span = 0; break; // daily
				// default: 1
				default: l_time_span = 2; break; // all time
			}
			 		
			
			// no specific rank required = get 25 centered scores
			if(p_rank <= 0) {
			  l_client.loadPlayerCenteredScores(this, p_leaderboard_id, l_time_span, 
												0, 25, false); 
			} else if(p_rank == 1) {
			  l_client.loadTopScores(this, p_leaderboard_id, l_time_span, 
										0, 25, false);
			} else if(current_score_buffer != null) {
              l_client.loadMoreScores(this, current_score_buffer, 25,
                p_rank <= current_start_rank
                // load before, i.e. get lower rank
                ? 1
                // load after, i.e. get a higher rank, if possible
                : 0);
			} else {
               // simply load from top
			   l_client.loadTopScores(this, p_leaderboard_id, l_time_span, 
										0, 25, false);
			}
		}		
	}
	
	/**
	 * Parses the XML with external entities resolved to empty input, then unlocks one achievement
	 * for each achievement element. Any parse or configuration error drops the whole input without
	 * unlocking anything.
	 */
	public void SendOnlineScoreInfo(String p_xml) {
		// the input xml looks like this:
		// <achievement value="ACHIEVEMENT_ID_1"/>
		// <achievement value="ACHIEVEMENT_ID_2"/>
		
		DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();

		try {
		  DocumentBuilder l_db = l_dbf.newDocumentBuilder();
		  // never resolve external entities
		  l_db.setEntityResolver(new EntityResolver() {
			  @Override
			  public InputSource resolveEntity(String publicId, String systemId) {
				  return new InputSource(new StringReader(""));
			  }
		  });
	      InputSource l_is = new InputSource();
	      l_is.setCharacterStream(new StringReader(p_xml));
	      
	      Document l_doc = l_db.parse(l_is);
		  NodeList l_doc_list = l_doc.getElementsByTagName("achievement");
	      
	      if(l_doc_list != null) {
	    	for(int t = 0; t < l_doc_list.getLength(); t ++) {
	    	  NamedNodeMap l_attribs = l_doc_list.item(t).getAttributes();
	    	  
	    	  if(l_attribs != null) {
	    		// The first attribute in the map is used, whatever its name.
	    		Node l_value = l_attribs.item(0);
	    		
	    		if(l_value != null) {
	    		  String l_achievement_id = l_value.getNodeValue();
	    		  
	    		  if(l_achievement_id != null) {
	    		    UnlockAchievement(l_achievement_id);
	    		  }
	    		}
	    	  }
	    	}
	      }
		} catch (ParserConfigurationException e) {
			//ignore
		} catch (IOException e) {
			// ignore
		} catch (SAXException e) {
			// ignore
		}
	}
	
	/**
	 * Does nothing when Play services are missing or a connection chain is already running. A
	 * stored failure result is resolved with the user instead of starting a fresh connect.
	 */
	public void Login() {
		if(services_available) {
			if(all_connected) {
				// already connected? repost notification just in case
				notifyListener(1);
			} else if(currently_connecting_client_index < 0) {
				// start a connect process!
				auto_sign_in = true;
				user_initiated_signin = true;
				
				// if connection result is null, start connection as usual
				if(connection_result != null) {
					// otherwise, try get additional feedback from the user
					resolveConnectionResult();
				} else {			
					// try start connect immediately
					startConnections();
				}
			}
		}
	}
	
	/**
	 * The result is stored first because resolveConnectionResult reads it. An attempt that was not
	 * user-initiated fails quietly with a listener notification; a user-initiated one goes to
	 * resolution.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// give up, if not initiated by user
		connection_result = result;
		
		if(!user_initiated_signin) {
			clients_to_connect_flags &= ~(1 << currently_connecting_client_index);
			currently_connecting_client_index = -1;
			killConnections();
			notifyListener(-1);
		} else {
			resolveConnectionResult();
		}
	}	
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// An invitation is only read from the hint delivered when the games client connects.
		if(currently_connecting_client_index == INDEX_CLIENT_GAMES
		   && connectionHint != null) {
			// get invitation id if there is one
			Invitation l_inv = connectionHint.getParcelable("invitation");
		
			if (l_inv != null && l_inv.getInvitationId() != null) {
	            // retrieve and cache the invitation ID
				invitation_id = l_inv.getInvitationId();
			}
		}		
		
		// Clears the connected client's bit before continuing, so connectNextClient moves on to
		// the next pending client.
		if(currently_connecting_client_index >= 0) {
			clients_to_connect_flags &= ~(1 << currently_connecting_client_index);
			currently_connecting_client_index = -1;
		}
				
		connectNextClient();
	}

	@Override
	public void onDisconnected() {
		// Logged out
		all_connected = false;
		// Drops the current client from the pending mask and frees the connecting slot, so a later
		// Login can start a new chain.
		clients_to_connect_flags &= ~(1 << currently_connecting_client_index);
		currently_connecting_client_index = -1;
		signin_failure_reason = null;
		
		notifyListener(0);
	}
	
	// Async Callback: Achievement list received
	@Override
	public void onAchievementsLoaded(int p_status_code, AchievementBuffer p_buffer) {
		if(p_buffer == null)
			return;
		
		if(p_status_code == GamesClient.STATUS_OK) {
			if(listener != null) {
				// send list to caller
				int l_cnt = p_buffer.getCount();
				
				// push username
				String l_xml = "<player value=\"" + ValidateNameForXML(GetPlayerName()) + "\"/>";
				
				if(l_cnt > 0) {
					for(int t = 0; t < l_cnt; t ++) {
						Achievement l_achievement = p_buffer.get(t);
						
						switch(l_achievement.getState()) {
						  // unlocked
						  case Achievement.STATE_UNLOCKED:
							l_xml += "<achievement value=\"" + l_achievement.getAchievementId() + "\"/>";
							break;
							
						  // ignore the rest
						  default: break;
						}
					}
				}
				
				// wrap it into an <onlinesync> tag
				l_xml = "<onlinesync>" + l_xml + "</onlinesync>";
			
				listener.onSendXMLInfoToCore(l_xml);
			}
		}
		
		p_buffer.close();
	}	
	
	/**
	 * Only double quotes are changed, to single quotes, so the name cannot end the quoted
	 * attribute early; other characters pass through unchanged.
	 */
	private String ValidateNameForXML(String p_in) {
		return p_in.replace('"','\'');
	}
	
	// Async Callback: Leaderboard list received
	@Override
	public void onLeaderboardScoresLoaded(int p_status_code, Leaderboard p_leaderboard,
                  							LeaderboardScoreBuffer p_score_buffer) {
		if(p_leaderboard == null || p_score_buffer == null)
			return;
		
		if(p_status_code == GamesClient.STATUS_OK) {
			if(listener != null) {
				// send list to caller
				int l_cnt = p_score_buffer.getCount();
				
				// push username
				String l_xml = "<player value=\"" + ValidateNameForXML(GetPlayerName()) + "\"/>";
			
				String l_leaderboard_id = p_leaderboard.getLeaderboardId();
				
				if(l_cnt > 0) {
					// remember score buffer for future requests; the one it replaces is released
					if(current_score_buffer != null && current_score_buffer != p_score_buffer)
						current_score_buffer.close();
					current_score_buffer = p_score_buffer;
					
					String l_player_id = GetPlayerID();
					
					for(int t = 0; t < l_cnt; t ++) {
						LeaderboardScore l_score = p_score_buffer.get(t);
						
						// remember range of current list
						long l_rank = l_score.getRank();
						
						if(t == 0) {
							current_start_rank = l_rank;
							current_end_rank = l_rank;
						} else {
							if(l_rank < current_start_rank)
								current_start_rank = l_rank;
							
							if(l_rank > current_end_rank)
								current_end_rank = l_rank;
						}
						
						String l_name = ValidateNameForXML(l_score.getScoreHolderDisplayName());
						
						l_xml += "<online_entry value=\"" + l_leaderboard_id + "\">";
						l_xml += "<rank value=\"" + l_rank + "\"/>";
						l_xml += "<score value=\"" + l_score.getRawScore() + "\"/>";
						l_xml += "<name value=\"" + l_name + "\"/>";
						
						// highlight player's own score with a <own_score/> tag
						Player l_player = l_score.getScoreHolder();
						if(l_player_id != null
						   && l_player_id.length() > 0
						   && l_player != null
						   && l_player_id.equals(l_player.getPlayerId())) {
							l_xml += "<own_score/>";
						}
						
						l_xml += "</online_entry>";
					}
					
					// add end tag to list
					l_xml += "<online_entry value=\"" + l_leaderboard_id + "\"/>";
				} else {
					// no scores yet, fake an entry this way
					l_xml += "<online_entry value=\"" + l_leaderboard_id + "\">";
					l_xml += "<rank value=\"" + 1 + "\"/>";
					l_xml += "<score value=\"" + 1 + "\"/>";
					l_xml += "<name value=\"No entry\"/>";
					l_xml += "<no_scores_yet/>";
					l_xml += "</online_entry>";					
				}
				
				// wrap it into something of an own
				l_xml = "<onlinesync>" + l_xml + "</onlinesync>";
			
				// Sent inside onlinesync, in the same wrapper as the achievement XML.
				listener.onSendXMLInfoToCore(l_xml);
			}
		} 
		
		// The remembered buffer stays open for loadMoreScores.
		if(p_score_buffer != current_score_buffer)
			p_score_buffer.close();
	}
	
	
    /**
     * Holds the service error code and, when sign-in failed inside a resolution activity, that
     * activity's result code; -100 means there is no activity result. toString then leaves it out,
     * so new SignInFailureReason(4) prints as SignInFailureReason(serviceErrorCode:4).
     */
    public static class SignInFailureReason {
        public static final int NO_ACTIVITY_RESULT_CODE = -100;

        int mServiceErrorCode = 0;
        int mActivityResultCode = NO_ACTIVITY_RESULT_CODE;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        public int getActivityResultCode() {
            return mActivityResultCode;
        }

        public SignInFailureReason(int serviceErrorCode) {
            this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
        }

        @Override
        public String toString() {
            return "SignInFailureReason(serviceErrorCode:" +
                    mServiceErrorCode + (mActivityResultCode == NO_ACTIVITY_RESULT_CODE
                    ? ")" : (",activityResultCode:" + mActivityResultCode + ")"));
        }
    }
	
    /**
     * The three sign-in callbacks come only from notifyListener; onSendXMLInfoToCore receives the
     * onlinesync XML built from achievement and leaderboard loads.
     */
    public interface GameCenterListener {
      public void onSignIn();
      public void onSignOut();
      public void onSignInFailed();
      public void onSendXMLInfoToCore(String p_xml);
    }
}
