package com.weltera.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This is the process-wide Application object. Its public fields act as shared mutable state for
 * the whole app and have no synchronization. Most fields stay null until code outside onCreate
 * assigns them, and only the device uuid is set here.
 */
public class GlobalAppClass extends Application {

	/**
	 * Log or request TAG
	 */
	public final String DEBUG_TAG = "CIRRUSDEBUG";
	
	
	/**
	* DeviceType 
	*/   
	public String deviceType = "p"; // p = phone, t= tablet
	
	
	/**
	* We need to know when the app is in landscape mode 
	*/
	public String deviceOrientation = "p"; // p = portrait, l=landscape
	
	/**
	* Are we in car mode
	*/
	public Boolean isInCarMode = false;
		
	/**
	* Are we using a backup stream
	*/
	public Boolean isInBackup = false;
	
	
	/**
	* Is the user or callSign for this app part of the "AccessControl"
	* feature.
	*/
	public Boolean userIsLoggedIn = false;
	
	
	/**
	* Auth Token
	*/
	public String authToken;
	
	
	
    /**
	* This is the stream mode the user has selected
	*/
	public String currentStreamMode = "";
	
		
	/**
	* Are streams even enabled
	*/
	public Boolean enableStream = true;
	
	
	
	
	/**
	* Delay applied before metadata updates start
	*/
	public Long metadataUpdateOffset = 0L;
	
	
	
	
	/**
	* enable album art
	*/
	public Boolean enableAlbumArt;
	
	
	
	
	/**
	* enable album art under ad
	*/
	public Boolean enableAlbumArtUnderAd = true;
	
	
	
	
	/**
	* persist the song info in the notification
	*/
	public Boolean persistSongInfo = false;
	
	
	
	
		
	
	/**
	* Image to use when no album art is detected
	*/
	public Drawable albumArtDefaultDrawable;
	
	
	
	
	/**
	* Is the station demographic info enabled
	*/
	public Boolean enableDemographics;
	
	
	
	
	/**
	* List of all streams for this station
	*/
	public ArrayList<Station> stations;
	
	
	/**
	* Android device UUID
	* Generated once and stored in the shared preferences
	*/
	public String deviceUuid;
	
	
	/**
	* initialCallSign is the original callSign of the app
	*/
	public String initialCallSign;
	
	
	public String callSign;
		
	/**
	 * OneSignal App ID 
	*/ 

 	private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
	
	/**
	 * Song Info Prefix according to stream language
	 */
	 
	public String songAlertsPrefix_en;
	
	public String songAlertsPrefix_es;
	
	
	
	/**
	 * Station slogan
	 */
	
	public String stationSlogan = "";
	
	
	
	
	/**
	 * Splash screen display time.
	 */
	public Double splashDisplayTime = 0.0;
	
	
	
	/**
	 * List of available podcasts for the channel
	 */
	 public ArrayList<PodcastChannel> podcasts;
	 
	 
	 
	 public Boolean didSendMediaRating = false;
	 
	 
	 public Boolean isSleepTimerRunning = false;
	 
	 
	 public Colors colors;
	 
	 public Advertising ads;
	 
	 public Urls urls;
	 
	 
	 
	 
	 
	 
	/**
	* Hosted Podcast Auto Start
	*/   
	public Boolean podcastAutoStart = false;
	
	
	
	/**
	* Hosted Podcasts Exist
	*/   
	public Boolean hasHostedPodcasts = false;
	
	
	
	
	/**
	* Hosted Podcast Title for View
	*/   
	public String podcastViewTitle;
	
	
	
	
	
	/**
	* Hosted Podcast Auto Start Limit
	*/
	public int podcastLimitAuto = 50;
	
	
	
	
	/**
	* Should we show the station chooser first 
	*/
	public Boolean showStationMenuFirst;
	
	
	/**
	* Station header info
	*/
	public String stationInfo;
	
	
	
	public String brandText;
	
	
	/**
	* Current Song Alerts
	*/
	public ArrayList<SongAlertItem> currentSongAlerts;
	
	
	public String liveStreamMenuTitle;
	
	
	/**
	* Active polls and questions
	*/
	
	public ArrayList<ListenerPoll> listenerPolls;
	
	/**
	* The station's demographic questions, asked once per device
	*/
	public ArrayList<ListenerPoll> demographicQuestions;
	
	/**
	 * Used together with listenerPolls. Nothing here checks its range.
	 */
	public int currentPoll;
	
	
	public Boolean enableMediaRating;
	
	public Boolean enableAlarmClock;
	
	public Boolean enableSleepTimer;
	
	public Boolean enableAppStoreLinkShare;
	
	public Boolean enableSongRequest;
	
	public Boolean enableSongAlerts;
	
	public Boolean enableShoutout;
	
	public Boolean enableAccessControl;
	
	public Boolean enableCustomAlarmSound;
	
	public int shoutoutMaxDuration;
	
	
	

	
	
	
	/**
	 * Fixed menu ids run from 900 to 918. They must stay outside the polling block (1000-1020) and
	 * the custom block (2000-2999) so that one id never matches two kinds of item.
	 */
	public static final int MENU_ID_HOME = 900;
	public static final int MENU_ID_SONG_HISTORY = 901;
	public static final int MENU_ID_SONG_ALERTS = 902;
	public static final int MENU_ID_SHOUTOUT = 903;
	public static final int MENU_ID_SONG_REQUEST = 904;
	public static final int MENU_ID_PODCAST = 905;
	public static final int MENU_ID_INFO_CONTACT = 906;
	public static final int MENU_ID_OTHER_STATIONS = 907;
	public static final int MENU_ID_FACEBOOK = 908;
	public static final int MENU_ID_TWITTER = 909;
	public static final int MENU_ID_YOUTUBE = 910;
	public static final int MENU_ID_NEWS = 911;
	public static final int MENU_ID_SPORTS = 912;
	public static final int MENU_ID_ENTERTAINMENT = 913;
	public static final int MENU_ID_ALARM_CLOCK = 914;
	public static final int MENU_ID_SLEEP_TIMER = 915;
	public static final int MENU_ID_SHARE = 916;
	public static final int MENU_ID_PRIVACY = 917;
	public static final int MENU_ID_EXIT = 918;
	
	/**
	* Start of the custom menu item ID block
	*/
	public static final int MENU_ID_CUSTOM_BLOCK_START = 2000;
	
	/**
	* End of the custom menu item ID block
	*/
	public static final int MENU_ID_CUSTOM_BLOCK_END = 2999;  
	
	/**
	* Start of the polling item ID block
	*/
	public static final int MENU_ID_POLLING_BLOCK_START = 1000;
	
	/**
	* End of the polling item ID block
	*/
	public static final int MENU_ID_POLLING_BLOCK_END = 1020;	
	
	/**
	 * Location Services Request code
	 */
	public static final int LOCATION_REQUEST_CODE = 456;

	/**
	* The list of menu items
	* group, identifier, label, drawable id for icon
	*/
	public List<MenuItem> menuList;

   
	
	
	/**
	 * A plain holder for the values of one menu entry. iconRes is a drawable resource id.
	 */
	public static class MenuItem {
		int groupId;
		int id;
		String label;
		int iconRes;
		
		public MenuItem(int groupId, int id, String label, int iconRes) {
			this.groupId = groupId;
			this.id = id;
			this.label = label;
			this.iconRes = iconRes;
		}
	}
	
	
	public List<Map<String,String>> customMenuItems;
	
	
	
	/**
	* Latitude and Longitude of the Device
	*/
	public Double curLat;
	public Double curLon;
	
	/**
	* The station's allowed area: {latitude, longitude, radius in km}, or null for anywhere
	*/
	public double[] geoArea;
	
	

	
	
	/**
	* The Current Session ID used for the AppStats calls
	*/
	public String playSessionId;
	
	
	
	
	/**
	* Stream start mode. Live or on-demand. 
	*/
	public String streamStartMode;
	
	
	
	
	/**
	* Current file playing. For on-demand scenarios only
	*/
	public String currentFilePlaying;
	
	
	
	
	/**
	* Other Stations Title
	*/
	public String otherStationsTitle;

		
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(DEBUG_TAG,"GlobalAppClass onCreate");
		
	    
		// Get/Init a persistent device uuid per install
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs",0);			
		SharedPreferences.Editor editor = prefs.edit();

		// The uuid is created only when no "device_uuid" key is stored yet, so it stays the same
		// across launches until the app data is cleared. commit() writes synchronously, so the
		// value is saved before the OneSignal steps below read deviceUuid.
		if (prefs.getString("device_uuid", null) == null) {
			deviceUuid = UUID.randomUUID().toString();
			editor.putString("device_uuid", deviceUuid);
			editor.commit();
	    }
		else {
			// Reads the key a second time. It cannot be null here because the null case was
			// handled above.
			deviceUuid = prefs.getString("device_uuid", null);
		}
		
		Log.d(DEBUG_TAG,"Getting device UUID = "+deviceUuid);
		
        
		

		// Enable verbose OneSignal logging to debug issues if needed.
		OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

		// OneSignal Initialization
		OneSignal.initWithContext(this);
		// setAppId comes after initWithContext, following the order of the OneSignal API used
		// here. Every OneSignal call below depends on both of these having run.
		OneSignal.setAppId(ONESIGNAL_APP_ID);

		
		/*** Removes the External User ID 10s later **/
		
		Log.d(DEBUG_TAG,"Waiting 10s for OneSignal initialization to complete");
		// Runs on the looper of the thread that calls onCreate, the main thread, after a fixed
		// 10000 ms wait. It is not tied to OneSignal reporting that it is ready, so if
		// initialization takes longer, the removal can run too early.
		new Handler().postDelayed(
			   () -> {
	        		Log.d(DEBUG_TAG,"Trying to remove OneSignal External User ID");
	        		// The external user id is always removed before it is set again, whether the
	        		// removal succeeds or fails. Both callbacks end in the same setExternalUserId
	        		// call, so a change to how the id is set must be made in both places.
	        		OneSignal.removeExternalUserId(new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
	                	public void onSuccess(JSONObject results) {
	                		Log.d(DEBUG_TAG,"Onesignal External User ID removed");
	                		
	                		// Set the External User ID
	                    	if (deviceUuid != null) {
	                    		Log.d(DEBUG_TAG,"Setting new Onesignal External User ID: "+deviceUuid);
	                			OneSignal.setExternalUserId(deviceUuid);
	                		}
	                	}
	            		
	              		// A failed removal must not stop registration, so this path sets the
	              		// device id the same way onSuccess does.
	              		public void onFailure(OneSignal.ExternalIdError error) {
	            			Log.d(DEBUG_TAG,"Error removing Onesignal External User ID: "+error.getMessage());
	            			
	                		// Anyway set the External User ID
	                    	if (deviceUuid != null) {
	                    		Log.d(DEBUG_TAG,"Setting new Onesignal External User ID = "+deviceUuid);
	                			OneSignal.setExternalUserId(deviceUuid);
	                		}
	            		}
	                });
			   },
			   10000 // 10s
			);
		
		/*** Removes the External User ID **/
	
	}


}
