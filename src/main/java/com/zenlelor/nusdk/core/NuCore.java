/*
 * Central static hub of the SDK. init stores the settings, reads the WebView user agent and starts
 * a worker thread. That thread first asks the service redirector for the game id and the
 * per-service URLs, then repeats an encrypted UNITE.INIT request until the server answers, ideally
 * with a session cookie. All state lives in static fields shared by the caller's thread, that
 * worker and a main-thread Handler, so init must run before getters such as getMarket, and
 * onDestroy clears it through reset. Lifecycle hooks track the foreground, send a PUSH.CLICK once
 * init succeeded and drive optional modules by class name through reflection, and every failure
 * reaches the registered NuListener through notifyErrorListener.
 */
package com.zenlelor.nusdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NuCore
{	
	/**
	 * Game callback run by pushCallback after a push click has been reported; set through
	 * setPushCallback.
	 */
	static NuCallBack m_npnCB = null;
	
	private static Application app;
	private static NuListener userListener;
	/**
	 * Guards userListener so that registering a listener and reporting an error from different
	 * threads do not overlap.
	 */
	private static Object userListenerLock = new Object();
    private static ConfigInfo configInfo;

    /**
     * Fixed key that encrypts the redirector and UNITE.INIT requests; it is also the default
     * gameKey of a ConfigInfo.
     */
    private static final String UNITE_INIT_KEY = "0123456789ABCDEF";

	/**
	 * Volatile because the init worker writes it while the PUSH.CLICK thread and callers read it
	 * from other threads.
	 */
	private static volatile boolean bInitSuccessfull = false;

	/**
	 * Filled from the UNITE_SESSID cookie of the init answer; reset sets it back to null.
	 */
	private static String strSessionId = null;
	/**
	 * Comes from the redirector answer and stays -1 until that answer is parsed.
	 */
	private static int nGameId = -1;
	private static String strGameKey = null;
	private static int nPlatformId = -1;
	private static String strUserAgent = null;
	/**
	 * Together with isForeground decides isInApplication; set by init and onCreate, cleared by
	 * reset.
	 */
	private static boolean isStarted = false;
	private static boolean isForeground = false;
	/**
	 * Set by sendPushClickEvent so the next onResume reports a push click even without the onClick
	 * intent extra.
	 */
	private static boolean bSendPushClickEvent = false;
	private static Activity m_mainActivity = null;		//store this on init for convinence
	private static Handler m_Handler = null;			//stroe this on init for convinence
	
    /** The major and minor version of the api*/    
	private static final int nVerMajor = 2;
	private static final int nVerMinor = 0;
	
	/**
	 * Counts the network-unavailable checks within one makeInitCall.
	 */
	private static int netFailCount = 0;
	
	/**
	 * Platform id sent as devIDType and platform_id.
	 */
	private class DeviceType 	{public static final int Android = 2;}	
	class Save 					{public static final String FILENAME = "unite.ini";
								 public class Key 	{public static final String SESSION_ID = "session_id";}}	
	/**
	 * Field names of the redirector JSON answer, plus the service type names that also serve as
	 * keys of Servers.map.
	 */
	private class SDRKEYS		{private static final String SERVICES = "services"; 
								 private static final String SERVICE_TYPE = "service_type"; 
								 private static final String SERVICE_URL = "url"; 
								 private static final String GAMEID = "game_id"; 
								 private static final String SECRET = "secret_key"; 
								 private static final String REGISTER = "Register Event";
								 private static final String NAB = "Ad-Bar";
								 private static final String NPN = "Push";
								 private static final String NAW = "Alert Window";
								 private static final String NLT = "Live Tuning";}
		
	/**
	 * Settings passed to init. carrierId has package access, so callers outside this package keep
	 * "unknown". A netFailCountToReport of 0 or less means a missing network is never reported and
	 * init keeps waiting.
	 */
	public static class ConfigInfo {
		public int    	 gameId           = -1;
        public String 	 gameKey          = UNITE_INIT_KEY;
		String 	 carrierId        = "unknown";
		public String 	 appVersion;
		public Config.eMarket	 market				= Config.eMarket.Unknown;
		public int		 netFailCountToReport = 3;
	}
	
	/**
	 * Service URL table: the static block puts defaults, and the redirector answer overwrites
	 * entries per service type. getServerUrl returns null for a type that was never put.
	 */
	public static class Servers 
	{
		private static final Map<String, String> map = new HashMap<String, String>();
		private static String SDR = "http://unite.example/unite/index.php/api/ServiceRedirector";
		 
		static																		  
		{
			//set the defaults here
			map.put("Register Event",	"http://dev.unite.example/unite/index.php/api/RegisterEvent");
			map.put("Ad-Bar",	        "http://dev.unite.example/unite/index.php/api/RegisterEvent");							
			map.put("Push",	        	"http://dev.unite.example/unite/index.php/api/Push");
			map.put("Alert Window",	    "http://dev.unite.example/unite/index.php/api/GetNaw");
			map.put("Live Tuning",	    "http://dev.unite.example/unite/index.php/api/GetNlt");
		}			

		private static String getFinalUrl(String url) 
		{
			if(!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https"))
			{
				url = "http://" + url;
			}
			return url;
		}	
		
		private static void setServerUrl(String key, String url)
		{
			// A null or empty URL from the redirector keeps the value already in the map.
			if(url!=null && !url.equals(""))
			{
				map.put(key, getFinalUrl(url));
			}
		}

		public static String getServerUrl(String key) 
		{
			return map.get(key);
		}
	}		
	
	/**
	 * Reverse of getSdrKeyForModuleId; a key that matches no service type gives null.
	 */
	private static Config.eNuModule getModuleIdForSdrKey(String key)
	{
		if(key.equals(SDRKEYS.NAB))			return Config.eNuModule.AdBar;
		if(key.equals(SDRKEYS.NPN))			return Config.eNuModule.PushNotification;
		if(key.equals(SDRKEYS.NAW))			return Config.eNuModule.AlertWindow;
		if(key.equals(SDRKEYS.NLT))			return Config.eNuModule.LiveTuning;
		if(key.equals(SDRKEYS.REGISTER))	return Config.eNuModule.ServerEvents;
		
		return null;
	}

	public static String getSdrKeyForModuleId(Config.eNuModule moduleId)
	{
		// Matches by getId rather than by identity; a module with no service gives an empty
		// string.
		if(moduleId.getId() == Config.eNuModule.AdBar.getId())				return SDRKEYS.NAB;
		if(moduleId.getId() == Config.eNuModule.PushNotification.getId())	return SDRKEYS.NPN;
		if(moduleId.getId() == Config.eNuModule.AlertWindow.getId())		return SDRKEYS.NAW;
		if(moduleId.getId() == Config.eNuModule.LiveTuning.getId())			return SDRKEYS.NLT;
		if(moduleId.getId() == Config.eNuModule.ServerEvents.getId())		return SDRKEYS.REGISTER;
		
		return "";
	}
	
	/**
	 * Becomes true only after an init answer with a session id; cleared by onDestroy.
	 */
	public static boolean isInitSuccessfull()	{return bInitSuccessfull;}
	private static void   setSessionId(String strSessionId) {NuCore.strSessionId = strSessionId;}
	public  static String getSessionId() 		{return strSessionId;} 
	public  static int    getGameId() 			{return nGameId;}
	public  static int    getPlatformId() 		{return nPlatformId;}	
	public  static String getGameKey() 			{return strGameKey;}
	public  static String getUserAgent()		{return strUserAgent;}
	/**
	 * Gives "2.0", which is sent as unite_ver.
	 */
	public  static String getVersion()			{return nVerMajor + "." + nVerMinor;}
	public  static Application getApplication() { return app; }
	/**
	 * Needs init first, since configInfo is only set there.
	 */
	public 	static Config.eMarket getMarket() {return configInfo.market;}
	
	public  static String getServerUrl(String key) 	{return Servers.getServerUrl(key);}
	
	public 	static void registerListener(NuListener ul)
	{
		synchronized(userListenerLock)
		{
			userListener = ul;
		}
	}   
	
	/**
	 * Must be called on the UI thread: creating a WebView requires it, and m_Handler is bound to
	 * the activity's main looper so results can be posted back. Returns at once; the outcome
	 * reaches the listener later, either as CoreInitSuccess through onNotify or as an error
	 * through onError.
	 */
	public static void init(ConfigInfo ci, final Activity activity, NuListener ul)
	{
		configInfo = ci;
		isStarted = true;	//we are in a started phase
		app = activity.getApplication();
		m_mainActivity = activity;
		m_Handler = new Handler(m_mainActivity.getMainLooper());
		strGameKey = configInfo.gameKey;
		nPlatformId = DeviceType.Android;
		
		//take the user agent from a webview, it is sent with the web requests
		strUserAgent = new WebView(activity).getSettings().getUserAgentString();
		
		registerListener(ul);
		
		//clear the log
		UtilLog.clearLogFile();
		
		Thread thread = new Thread("NuSdk.init"){
			
			public void run()
			{
				try
				{
					// The redirector must answer first, because makeInitCall sends nGameId and
					// posts to the Register Event URL that this answer may change.
					getServersFromSDR(activity, configInfo.market.getId(), nPlatformId);
					final NuError error = makeInitCall(activity, configInfo.appVersion, configInfo.carrierId, nPlatformId);
					// makeInitCall returns null once the server has answered, and
					// notifyErrorListener ignores null, so only a network-unavailable error goes
					// out here.
					notifyErrorListener(error);
				}
				catch(Exception e)
				{
					// Also reached when parseResponseFromSDR throws, so an unusable redirector
					// answer ends init with an InternalException.
					String errMsg = "Unhandled exception with message " + "\"" + e.getLocalizedMessage() + "\"";				
					e.printStackTrace();
					UtilLog.print(UtilLog.eOutTarget.LogAndFile, Log.ERROR, "CONNECTION_DEBUG", errMsg);
					final CoreErrors.InternalException error = new CoreErrors.InternalException(errMsg);
					error.e = e;
					notifyErrorListener(error);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Sends one encrypted GET to the fixed redirector URL with the query
	 * ?appID=<package>&appIDType=<market id>&devID=<UDID>&devIDType=2. A transport error is only
	 * logged. The body is parsed whatever it holds, and a body that is not the expected JSON makes
	 * the parse throw.
	 */
	private static void getServersFromSDR(Activity activity, int marketId, int platformId)
	{
		WebConnection conn = new WebConnection();
		
		//enable encryption and set the key
		conn.setEncryptionKey(NuCore.UNITE_INIT_KEY);
		conn.enableEncryption(true);
			
		
		//construct the strings
		String strAppend = String.format("?appID=%s&appIDType=%s&devID=%s&devIDType=%s",
				GameSettingsNuSdk.MAIN_CLASS.getPackage().getName(), 
				marketId, 
				Utils.getUDID(activity),
				platformId
				);
		
		//useful output to see what is being sent
		UtilLog.i("NuCore", "SDR Request: " + Servers.SDR + strAppend);
		conn.sendRequest(Servers.SDR + strAppend);
		
		
		NuError err = conn.waitForServerResponse();
        if(err != null)
            UtilLog.i("NuCore", "SDR Error: " + err.details);
        String strResponse = conn.getResponseBody();
		UtilLog.i("NuCore", "SDR Response: " + strResponse);		
		
		parseResponseFromSDR(strResponse);

		conn.stopConnection();
	}

	/**
	 * Sets nGameId, then puts each service's url under its service_type, including types that have
	 * no default. A service entry that lacks a key throws mid-loop, and the entries before it stay
	 * applied.
	 */
	private static void parseResponseFromSDR(String strResponse)
	{		
		try 
		{
			JSONObject jsonSDR = new JSONObject(strResponse);			
			
			nGameId = jsonSDR.getInt(SDRKEYS.GAMEID);
			
			JSONArray jsonServices = jsonSDR.getJSONArray(SDRKEYS.SERVICES);
			
			for(int i=0; i<jsonServices.length(); i++)
			{
				JSONObject jsonService = jsonServices.getJSONObject(i);
				String strServiceType = jsonService.getString(SDRKEYS.SERVICE_TYPE);
				String strServiceUrl = jsonService.getString(SDRKEYS.SERVICE_URL);
								
				Servers.setServerUrl(strServiceType, strServiceUrl);
			}
			UtilLog.d("test", "test");
		} 
		catch (JSONException e) 
		{
			
			e.printStackTrace();
			// init goes no further: the error reaches the listener as an InternalException
			throw new IllegalStateException("Service redirector answer not usable: " + strResponse, e);
		}
	}	
	
	/**
	 * Blocks the worker until the server answers. Each round first checks the network: when it is
	 * absent, the round counts the check and sleeps a second. It returns NetworkUnavailable on
	 * exactly the netFailCountToReport-th absent check. When the network is present, it posts
	 * UNITE.INIT to the Register Event URL. A server error only sleeps a second and retries, with
	 * no limit.
	 */
	private static NuError makeInitCall(Activity activity, String appVersion, String carrierId, int platformId)
	{
		int width = 0;
		int height = 0;
		
		width = activity.getWindowManager().getDefaultDisplay().getWidth();
		height = activity.getWindowManager().getDefaultDisplay().getHeight();		
	  
	    WebConnection conn = new WebConnection();
        
        //send the user agent taken in init
        conn.addHeader("User-Agent", getUserAgent());
        
        //enable encryption and set the key
        conn.setEncryptionKey(NuCore.UNITE_INIT_KEY);
        conn.enableEncryption(true);
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "UNITE.INIT");
        params.put("values[game_id]" ,      "" + nGameId);
        params.put("values[os_name]" , 	    Utils.getOSCodename());
        params.put("values[os_ver]"  , 	    Utils.getOSVersion());
        params.put("values[resolution]" ,   width + "x" + height);
        params.put("values[carrier_id]"  ,  carrierId);
        params.put("values[platform_id]" , 	"" + nPlatformId);
        params.put("values[lang]" , 		Utils.getLocale());
        params.put("values[model]" , 		Utils.getModel());
        params.put("values[app_ver]" ,      appVersion);
        params.put("values[manufacturer]" , Utils.getManufacturer());
        params.put("values[unite_ver]" ,    NuCore.getVersion());
        params.put("values[udid]" , 		Utils.getUDID(activity));
        params.put("values[legacy_udid]" , 	Utils.getUDID(activity));
        
        // Both arrays come from the same unmodified HashMap, so keys[i] and values[i] stay paired,
        // in whatever order the map iterates.
        String[] keys 	= params.keySet().toArray(new String[params.keySet().size()]);
        String[] values = params.values().toArray(new String[params.values().size()]);
    	
        // the count starts again with every init
        netFailCount = 0;
        while (true)
        {
	        if(!Utils.isNetworkAvailable(activity))
	        {
	        	netFailCount++;
	        	// With netFailCountToReport 3, the third unavailable check returns the error.
	        	// Rounds with network between the checks do not reset the count; only the reset
	        	// before the loop does.
	        	if(configInfo.netFailCountToReport > 0 && netFailCount == configInfo.netFailCountToReport)
	        	{
	        		final String errorDetails = "Making initital connect in NuCore. Number of attempts to connect = " + netFailCount;
	        		final NuError error = new CoreErrors.NetworkUnavailable(errorDetails);
	        		// the caller hands the returned error to the listener
	        		return error;
	        	}
	    		try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
				
				}
	    	}	
	    	else
	    	{
	        	conn.sendRequest(Servers.getServerUrl(SDRKEYS.REGISTER), keys, values);
	            
	        	conn.waitForServerResponse();
	            
	            Cookie cookie = conn.getCookie( "UNITE_SESSID");
	            if(cookie != null)//only overwrite on success
	            {
	            	setSessionId(cookie.getValue());	            
	            }
	
	            //if succesfull, then break out else try it again
	            int respError = conn.getError();
	            // A getError of -1 is taken as a server answer; the outcome is then judged by
	            // whether a session id is set.
	            if(respError == -1)
	            {	            	
			        conn.stopConnection();				
					// A session id kept from an earlier round also counts, since a later answer
					// without the cookie leaves it unchanged.
					bInitSuccessfull = strSessionId != null;
					if(userListener != null && m_Handler != null)
					{
						// The listener is called on the main thread through the handler. Without a
						// listener nothing is posted, yet bInitSuccessfull is still set.
						m_Handler.post(new Runnable()
						{
							public void run()
							{
								if(bInitSuccessfull)
									userListener.onNotify(new CoreEvents.CoreInitSuccess());
								else
									notifyErrorListener(new CoreErrors.Initialize("Core Failed to Retrieve Session ID"));
							}
						});
					}					
					return null;
	            }	   
	            // the server failed: wait before the next try, as without network
	    		try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
				
				}
	    	}
        }
        
	}
	
	/**
	 * Only sets the flag; the request is sent at the next onResume.
	 */
	public static void sendPushClickEvent()
	{
		bSendPushClickEvent = true;
	}
	
	public static void onCreate(Activity activity)
	{
		UtilLog.d("NUCORE", "onCreate");
		isStarted = true;
	}
	
	public static void onStart(Activity activity)
	{
		UtilLog.d("NUCORE", "onStart");
	}
	
	public static void onResume(Activity activity, RelativeLayout rl)
	{
		UtilLog.d("NUCORE", "onResume");
		
		//if this is from a push notification, then fire event
		if(bSendPushClickEvent || activity.getIntent().hasExtra("onClick"))
		{
			//reset it and remove the extra so it is ignored in the future
			bSendPushClickEvent = false;
			// Removing the extra keeps a later onResume with the same intent from reporting the
			// click again.
			activity.getIntent().removeExtra("onClick");
		
			Thread thread = new Thread("PUSH.CLICK")
			{
				public void run()
				{	
					//wait for init to finish
					while(!isInitSuccessfull())
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(Exception e)
						{
							
						}
					}
					
					NuCore.sendPushClickEventRequest();
					
					//we are in the foreground now
					isForeground = true;
					
					pushCallback();
					
				}				
			};
			thread.start();
		}
		else//normal resume handling
		{
			isForeground = true;
		}
		
		// Without a layout the ad bar is not reloaded. A missing AdBar class is reported to the
		// listener, not thrown.
		if(rl != null)
		{
			invokeStaticMethodVoid("com.zenlelor.nusdk.adbar.AdBar", "reload", new Class<?>[] { RelativeLayout.class }, new Object[] { rl });//reload the ad bar
		}
	}
	
	public static void onPause(Activity activity)
	{
		UtilLog.d("NUCORE", "onPause");
		invokeStaticMethodVoid("com.zenlelor.nusdk.adbar.AdBar", "pauseAdvert", new Class<?>[] { boolean.class }, new Object[] { true });//pause the ad bar		
	}
	
	public static void onStop(Activity activity)
	{
		UtilLog.d("NUCORE", "onStop");
		isForeground = false;
	}
	
	public static void onRestart(Activity activity)
	{
		UtilLog.d("NUCORE", "onRestart");
	}
	
	public static void onDestroy(Activity activity)
	{		
		UtilLog.d("NUCORE", "onDestroy");
		
		invokeStaticMethodVoid("com.zenlelor.nusdk.adbar.AdBar", "stop");
		invokeStaticMethodVoid("com.zenlelor.nusdk.alertwindow.AlertWindow", "stopAll");
		
		//reset the init status
		reset();
	}	
	
	/**
	 * Blocking: waits for the answer but never reads it. It is encrypted with the game key, so it
	 * relies on init having set strGameKey. The URL gets a query such as
	 * ?type=PUSH.CLICK&campaign_id=12&state=in, and a failed campaign id lookup puts
	 * Integer.MIN_VALUE there.
	 */
	public static void sendPushClickEventRequest()
	{
		WebConnection web = new WebConnection();
		
		//add the header
		web.addUniteInitHeader();
		
		//enable encryption
		web.enableEncryption(true);
		
		//set the key
		web.setEncryptionKey(NuCore.getGameKey());

		String strReq = "";
		strReq += Servers.getServerUrl(SDRKEYS.REGISTER);
		strReq+= String.format("?type=%s&campaign_id=%s&state=%s",
				"PUSH.CLICK",
				invokeStaticMethodInt("com.zenlelor.nusdk.pushnotification.AbstractC2DMPushNotificationReceiver", "getCampaignId"),
				isInApplication() ? "in" : "out");							
		web.sendRequest(strReq);
		
		web.waitForServerResponse();
		
	}
	
	public static void setPushCallback(NuCallBack cb)
	{
		m_npnCB = cb;
	}
	
	//the Push notification callback to the game
    protected static void pushCallback()
    {
    	// Does nothing until setPushCallback has been given a callback.
    	if(m_npnCB != null)
    	{
    		m_npnCB.invoke();
    	}
    }

	//return if we are in the foreground or background
	public static boolean isInApplication()
	{
		// True only when the session is started and the app is in the foreground.
		return isStarted & isForeground;
	}
	
	public static void invokeStaticMethodVoid(String fullClassName, String methodName) {invokeStaticMethodVoid(fullClassName, methodName, new Class<?>[] { }, new Object[] { });}
	
	/**
	 * Calls a static method declared on that class itself, since getDeclaredMethod skips inherited
	 * ones; the receiver argument is ignored for static methods. Any failure, including an
	 * exception thrown inside the called method, is logged and goes to the listener as an
	 * InternalException, never rethrown.
	 */
	public static void invokeStaticMethodVoid(String fullClassName, String methodName, Class<?>[] paramsType, Object[] paramsObj)
	{		
		try
		{
			Class<?> clsObj     = Class.forName(fullClassName);
			Method   methodObj  = clsObj.getDeclaredMethod(methodName, paramsType);
			
			methodObj.invoke(clsObj, paramsObj);            	 					            
			return;
		}
		catch(Exception ex)
        {
            final CoreErrors.InternalException error = new CoreErrors.InternalException("Class of method not found: " + ex.getMessage());
            error.e = ex;
            notifyErrorListener(error);
            UtilLog.e("NUCORE", "Class of method not found: " + ex.getMessage()); 
        }
	}

	public static int invokeStaticMethodInt(String fullClassName, String methodName) {return invokeStaticMethodInt(fullClassName, methodName, new Class<?>[] { }, new Object[] { });}
	
	public static int invokeStaticMethodInt(String fullClassName, String methodName, Class<?>[] paramsType, Object[] paramsObj)
	{		
		// Integer.MIN_VALUE is returned when the call fails or its result is not an Integer.
		int retValue = Integer.MIN_VALUE;
		try
		{
			Class<?> clsObj     = Class.forName(fullClassName);
			Method   methodObj  = clsObj.getDeclaredMethod(methodName, paramsType);
			
			Object obj = methodObj.invoke(clsObj, paramsObj);
            if(obj instanceof Integer)
            	retValue = (Integer)obj;
            	 
			return retValue;
		}
		catch(Exception ex)
        {
            final CoreErrors.InternalException error = new CoreErrors.InternalException("Class of method not found: " + ex.getMessage());
            error.e = ex;
            notifyErrorListener(error);
            UtilLog.e("NUCORE", "Class of method not found: " + ex.getMessage());
        }
		
		return retValue;
	}
	
	public static String invokeStaticMethodString(String fullClassName, String methodName) {return invokeStaticMethodString(fullClassName, methodName, new Class<?>[] { }, new Object[] { });}
	
	public static String invokeStaticMethodString(String fullClassName, String methodName, Class<?>[] paramsType, Object[] paramsObj)
	{		
		// null is returned when the call fails or its result is not a String.
		String retValue = null;
		try
		{
			Class<?> clsObj     = Class.forName(fullClassName);
			Method   methodObj  = clsObj.getDeclaredMethod(methodName, paramsType);
			
			Object obj = methodObj.invoke(clsObj, paramsObj);
            if(obj instanceof String)
            	retValue = (String)obj;
            	 
			return retValue;
		}
		catch(Exception ex)
		{
            final CoreErrors.InternalException error = new CoreErrors.InternalException("Class of method not found: " + ex.getMessage());
            error.e = ex;
            notifyErrorListener(error);
			UtilLog.e("NUCORE", "Class of method not found: " + ex.getMessage());
		}
		
		return retValue;
	}
	
	/**
	 * Leaves the server URL table, configInfo, app, the handler and the listener untouched, so a
	 * later init starts from the last redirector URLs.
	 */
	private static void reset()
	{
		bInitSuccessfull = false;

		strSessionId = null;
		nGameId = -1;
		strGameKey = null;
		nPlatformId = -1;
		strUserAgent = null;
		
		isStarted = false;
		isForeground = false;

		bSendPushClickEvent = false;		
	}
	
	/**
	 * A null error or a missing listener is ignored. Exceptions thrown by the listener are caught
	 * and logged, so they never break the caller, such as the init worker.
	 */
	public static void notifyErrorListener(NuError error)
	{
		synchronized(userListenerLock)
		{
			if(userListener != null && error != null)
			{
				try
				{
					userListener.onError(error);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					UtilLog.print(UtilLog.eOutTarget.LogAndFile, Log.ERROR, "CONNECTION_DEBUG", "Exception in user code in nuCore userListner. " + e.toString() + "\n");
				}
			}
		}
	}

}
