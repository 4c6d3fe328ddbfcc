package com.zenlelor.nusdk.adbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The Class AdBar.
 */
public final class AdBar {

    /**
     * Do not allow to make a copy of this class
     */
    private AdBar() {
    }
    
    /**
     * Ad types supported
     */
    private final static int AD_AdSense = 1;
    private final static int AD_AdMob = 3;
    private final static int AD_iAd = 2; // skipped when loading ads
    private final static int AD_Namco = 100;
    
    /**
     * Keys used to parse adBar url's headers
     */
    private static final String AD_TIMEOUT_KEY = "x-nad-timeout";
    private static final String AD_SOURCE_KEY = "x-nad-adsource";
    private static final String AD_SESSION_ID_KEY = "x-nad-sessionid";
    private static final String AD_ERROR_KEY = "x-nad-error";
    private static final String AD_LUAD_KEY = "x-nad-luad";
    private static final String AD_GTO_KEY = "x-nad-gto";
    
    /**
     * Default refresh time for ads (10 sec).
     */
    private final static int AD_DEFAULT_REFRESH_TIME = 10000;
    
    /** Info for AdMob */
    private static class AdMobInfo {
    	private static String UNIT_ID = null;
    }

    /** Info for AdSense */
    private static class AdSenseInfo {
    	private static String CLIENT_ID = null;
    	private static String COMPANY_NAME = null;
    	private static String APP_NAME = null;
    	private static String CHANNEL_ID = null;
    	
    	/** Defines if ads should be set as test ads */
		private static boolean bAdSenseTest = true;
    }
    
    /** Ad event codes sent to the server */
    private static class AdEventCode {
    	private static final int SHOW = 1;
    	private static final int CLICK = 2;
    	private static final int ERROR = 3;
    }
    
    
    /** The ad sense spec. */
    private static AdSenseSpec adSenseSpec = null;
    
    /** The google ad view. */
    private static GoogleAdView googleAdView = null;
    
    /** Admob */
    private static AdView googleAdMobView = null;
    private static AdRequest adRequest = null;
    
    /** The cross view. */
    private static WebView namcoCrossView = null;

    /** Maximum ad width. */
    private static int MAX_WIDTH;
    
    /** Maximum ad height. */
    private static int MAX_HEIGHT = 50;

    /** The relative layout. */
    private static RelativeLayout parentLayout = null;
	
	/** The advert layout. */
	private static AdLayout advertLayout = null;

    /** The target url. */
    private static String strServerUrl = "";
    
    /** The loaded advert. */
    private static String strLoadedResponse = "";
    private static int nLoadedAdType = -1;
    private static int nErrorID = -1;
    
    /** The luad. */
    private static int nLuad = 0;
    
    /** These are used to handle server GTO. Server will return an integer describing * seconds * we will multiply it by 1000 in order to keep our system
     * milliseconds-based
     */
    private static long lServerGTO = 0;
    private static long lGTOStartTime = System.currentTimeMillis();
    private static long lClientGTO = 0;
    private static boolean bEnableGTO = false;
    
    /** The ad order. */
    private static Hashtable<Integer,Integer> adOrder = new Hashtable<Integer, Integer>(); 
    
    /** The ad order timeouts. */
    private static Hashtable<Integer,Integer> adOrderTimeouts = new Hashtable<Integer, Integer>(); 
    
    /** The ad order keys. */
    private static Integer[] sortedKeys = null; 
    
    /** The current advert index. */
    private static int nCurrentAdvertIndex = -1; 
    
    /** The ad refresh. */
    private static int nAdvertRefresh = 0; 
    
    /** The ad start. */
    private static long lAdvertStart = 0; 
    /**
     * lAdvertLag has two meanings. While a load is being measured it holds the start timestamp, and
     * once measured it is the lag itself. Any nonzero value makes the main loop sleep instead of
     * rotating, until stopCountingServerLag adds the lag to nAdvertRefresh and clears it to 0.
     */
    private static long lAdvertLag = 0; // This is the measured lag in milliseconds between ad.loadUrl() and onPageFinished() which is called after the ad has really got loaded into screen
    
    /** The first advert loaded. */
    private static boolean bLoadedAtLeastOnce = false;
    
    /** Visible flag. */
    private static boolean bVisible = false; 
    
    /** Disabled flag. */
    private static boolean bDisable = false; 
    
    /** Set when the server configuration could not be loaded. */
    private static boolean bLoadConfigError = false;
    
    /** The current advert rule. */
    private static int nCurrentAdvertRule = AdAlign.LEFT + AdAlign.RIGHT; 
    
    /** The ad pause. */
    private static boolean bPauseAdvert = false; 
    
    /** The thread that delivers the ads. */
    private static Thread adThread = null; 
    
    /** The advert alive. */
    private static boolean bAdvertAlive = true; 
    
    /** Whether data passed via network should be encrypted. */
	private static boolean isEncryptionEnabled = false;
	
	/** The web connection object (used to download ads configs). */
	private static WebConnection webConnection = null;
	
	/** The web connection object (used to send ad events such "show", "click", "failed"). */
	private static WebConnection webConnectionForEvents = null;
	
	/** Position where the advert bar should be placed */
	private static int m_nXOffset = 0;
	private static int m_nYOffset = 0;
	
	/** if TRUE, the AdPosition uses the relative position of the RelativeLayout (relative to other views) */
	private static boolean bUseRelativePosition = true;
	
	/** This is used to download ad server configuration only once */
	private static boolean bDownloadedServerConfig = false;
	
	/** Display density of the phone's screen */
	private static float nPhoneDensity = 1.0F;
	
	/** Response from downloading server data */
	private static String strServerResponse = null;
	private static Map<String, List<String>> mapServerHeaders = null;
	
	/** Encryption Key */
	private static String strEncryptionKey = "";
	
	private static boolean bInitNamcoAd = false;
	private static boolean bInitAdSense = false;
	private static boolean bInitAdMob = false;
	
	/**
	 * new Handler() binds to the looper of the thread that creates it. reset() replaces it with one
	 * on the main looper, which drops tasks still queued on the old one.
	 */
	private static Handler mHandler = new Handler();
	
	private static Activity parentActivity = null;
	
    /**
     * Constants for screen positions.
     * 
     */
    public static class AdAlign {
    	
    	/** Align on top.*/
    	public static final int TOP = 1;
    	
    	/** The Constant BOTTOM. */
    	public static final int BOTTOM = 2;
    	
    	/** The Constant LEFT. */
    	public static final int LEFT = 4;
    	
    	/** The Constant RIGHT. */
    	public static final int RIGHT = 8;
    	
    }
    
    /** Lock object for user listeners */
    private static Object userListenerLock = new Object();
    
    /**
     * Class extending the relative layout in order to notify when the parent resizes.
     */
    public static class AdLayout extends RelativeLayout {
    	
    	/** The con. */
    	Context con = null;
    	
    	/**
		 * Instantiates a new ad layout.
		 *
		 * @param context the context
		 */
		public AdLayout(Context context)
    	{
    		super(context);
    		con = context;
    	}
    	
    	/**
    	 * Alignment is re-applied on every resize so clamping and centring use the new parent
    	 * size, for example after rotation.
    	 */
    	@Override
    	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    	{
    		super.onSizeChanged(w, h, oldw, oldh);
    		AdBar.resetPosition();
    	}
    }
    
    /**
     * Initialize the AdBar.
     *
     * @param activity the activity
     * @param layout the layout
     * @param enableTestMode test mode
     * @return the nu error
     */
    public static NuError init(Activity activity, RelativeLayout layout, boolean enableTestMode) {
    	UtilLog.i("NAB", "INIT");
    	UtilLog.i("NAB URL", "*** " + NuCore.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar)));
    	return init(activity, layout, NuCore.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar)), true, enableTestMode);
    }

    /**
     * Initializes the AdBar.
     *
     * @param activity the activity
     * @param layout the layout
     * @param url of servlet from where to get advert codes
     * @param usePhoneAutoDensity - true if we should use screen auto density, false otherwise
     * @param enableTestMode - if true, sets ad network in test mode
     * @return the nu error
     */
    private static NuError init(Activity activity, RelativeLayout layout, String url, boolean usePhoneAutoDensity, boolean enableTestMode) {
    	UtilLog.i("NAB", "INIT");
    	// reset() runs before anything else so no state from an earlier run survives. It also
    	// replaces mHandler.
    	reset();
    	
		UtilLog.d("NAB_DEBUG", "Initializing with url=" + url + ", align=BOTTOM (Default), use auto denisity=" + usePhoneAutoDensity);
	
    	NuError error = null;
		
		// Check for activity
		if (activity == null) {
			error = new AdBarErrors.Initialize("AdBar.init : Activity is null.");
		}
		// Failed checks do not return early. Each one overwrites error, so only the last failing
		// check is reported and init carries on.
		parentActivity = activity;
		
		 // Notification area.
        advertLayout = new AdLayout(layout.getContext());
        advertLayout.setBackgroundColor(Color.GRAY);
    	
		// Check for layout
		if (layout == null) {
			error = new AdBarErrors.Initialize("AdBar.init : Layout is null.");
		}
		parentLayout = layout;
		
		// Setup the proper url to get the advert codes if it was not set
		if (url == null) {
			error = new AdBarErrors.Initialize("AdBar.init : URL is null.");
		} else if (url.length() <= 0) {
			error = new AdBarErrors.Initialize("AdBar.init : URL is empty.");
		}
		strServerUrl = url;
			
		// Default ad size
		MAX_WIDTH = 320;
		MAX_HEIGHT = 50;

		// Default to phone's density 
		if (usePhoneAutoDensity) {
			nPhoneDensity = advertLayout.getContext().getResources().getDisplayMetrics().density;
		} else {
			nPhoneDensity = 1.0F;
			// Besides nPhoneDensity, this overwrites the density field of the DisplayMetrics
			// object returned by the resources.
			advertLayout.getContext().getResources().getDisplayMetrics().density = 1.0F;
		}
		
		// This needs advertLayout and parentLayout assigned above, since positioning adds the ad
		// layout to the parent.
		setAdProperties(AdAlign.BOTTOM);
		advertLayout.setVisibility(View.INVISIBLE);
		
		// Initialize ads info
		initNamcoAd();
		initAdSense(enableTestMode);
		initAdMob(enableTestMode);
		
		// Enable encryption and set the encryption key
		enableEncryption(NuCore.getGameKey());

    	// If we have an error condition, send it back to user's error listener
    	if (error != null) {
    		NuCore.notifyErrorListener(error);
    	}
		
    	// Return init result
		return error;
    }
	
    private static void initNamcoAd() {
    	bInitNamcoAd = true;
    	
    	UtilLog.i("NAB", "initNamcoAd");
    }
    
    private static void initAdSense(boolean bTest) {
    	bInitAdSense = true;
    	
    	AdSenseInfo.CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
    	AdSenseInfo.COMPANY_NAME = "Example Publisher";
    	AdSenseInfo.APP_NAME = "Flight Control Demo Android";
    	AdSenseInfo.CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
    	AdSenseInfo.bAdSenseTest = bTest;
    	
    	UtilLog.i("NAB", "initAdSense");
    }
    
    private static void initAdMob(boolean bTest) {
    	bInitAdMob = true;
    	
    	AdMobInfo.UNIT_ID = "YOUR_ADMOB_UNIT_ID";
    	
    	UtilLog.i("NAB", "initAdMob");
    	
    	adRequest = new AdRequest();
    	adRequest.setTesting(bTest);
    }
    
    /**
     * Enable encryption.
     *
     * @param strKey to use in AES encription
     */
    public static void enableEncryption(String strKey) {
		if (strKey == null) {
			// If key is null, throw error back
			NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter("AdBar.enableEncryption : Key is null."));
		} else {
			if (strKey.length() <= 0) {
				// If key is empty, throw error back
				NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter("AdBar.enableEncryption : Key is empty."));				
			}
		}
		// A null or empty key is still stored and encryption is still enabled. The error listener
		// is the only signal.
		strEncryptionKey = strKey;
		isEncryptionEnabled = true;
    }

    /**
     * Disable Data Encryption.
     *
     */
    public static void disableEncryption() {
    	isEncryptionEnabled = false;
    	if (webConnection != null) { webConnection.enableEncryption(false); }
    	if (webConnectionForEvents != null) { webConnectionForEvents.enableEncryption(false); }
    }
    
    /**
     * Start.
     *
     * @return the nu error
     */
    public static NuError start() {
    	NuError error = null;
    	
    	// Only one ad thread runs at a time. A thread that has ended can be replaced by a new
    	// start().
    	if (adThread != null && adThread.isAlive() ) {
    		error = new AdBarErrors.AlreadyStarted("Ignoring request to start the AdBar.");
    		NuCore.notifyErrorListener(error);
    	} else {
        	adThread = new Thread("NuSdk.AdBar") {
        		@Override
        		public void run() {
        			try {
            			// Prepare a looper for this thread
            			Looper.prepare();
            			
            			// Initialize web connections
            			initializeObjects();
            			
            			// Parse handlers to make sure everything is set
            			checkAdConfigurations();
            			
            			// Wait for NuCore to finish Init process. We will not invoke getPageBody(...) from main thread, since this would
            			// cause some warnings caused by network operations on main thread.
            			while (!NuCore.isInitSuccessfull()) {
            				try {
            					Thread.sleep(3000);
            				} catch (Exception ignored) {
            				}
            			}
            			
            			// Download the server's configurations if network is available
            			if ( Utils.isNetworkAvailable(advertLayout.getContext()) ) {
                			downloadServerConfig(buildUrl(strServerUrl));
                			loadServerConfig();
            			}

            			// Main ad loop
    	    			do {
        	    			if (bPauseAdvert) {
            	    			// * SLEEP TIME *
        	    				try {
        	    					Thread.sleep(65);
        	    				} catch (Exception e) { }
        	    			} else {
            	    			String errDetails;
            	    			
            	    			if(Utils.isNetworkAvailable(advertLayout.getContext())) {
                            		// An empty or missing rotation order counts as a configuration
                            		// error. The server URL is re-read from NuCore and the
                            		// download flag is cleared so a fresh configuration is fetched
                            		// right away.
                            		if ( sortedKeys == null || sortedKeys.length == 0 ) {
                                		UtilLog.i("NAB_DEBUG", "--- BAD HEADERS ---");
                                		bLoadConfigError = true;
                                		
                                		strServerUrl = NuCore.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar));
                                    	bDownloadedServerConfig = false;

                                    	downloadServerConfig(buildUrl(strServerUrl));
                                    	loadServerConfig();
                            		} else {
	            	    				bLoadConfigError = false;
	            	    			}
        	    				} else {
                            		UtilLog.i("NAB_DEBUG", "--- NO CONNECTIVITY ---");
                            		bLoadConfigError = true;
                            		errDetails = "Cannot start the AdBar because network is not available";
                            		NuCore.notifyErrorListener(new AdBarErrors.Network_Connection(errDetails));
        	    				}
            	    			
            	    			
        	    				if (bLoadConfigError) {
        	    					
    	    						// The ad is hidden only if nothing was ever shown, so an ad
    	    						// already on screen stays visible during outages and
    	    						// configuration errors.
    	    						if (!bLoadedAtLeastOnce) {
            	    					// Hide ad
    	    							disableAd(true);
    	    						}
        	    					
    	    						// * SLEEP TIME *
        	    					try {
        	    						Thread.sleep(3000);
        	    					} catch (Exception e) { }
        	    					
        	    				} else {
            	    				if (lAdvertLag != 0) {
                    					// Wait for lAdvertLag to be calculated
        	    						try {
            	    						Thread.sleep(65);
            	    					} catch (Exception e) { }
            	    				} else {
        	    						// This is a no-op while bDownloadedServerConfig is set. So
        	    						// it fetches the next configuration at most once per
        	    						// cycle, and the configuration is only applied later by
        	    						// loadServerConfig when the rotation wraps.
        	    						downloadServerConfig(buildUrl(strServerUrl));
            	    				
                	    				if (!bVisible) {
                	    					// * SLEEP TIME *
                	    					try {
                	    						Thread.sleep(65);
                	    					} catch (Exception e) { }
                	    				}
                	    				else {
                	    					disableAd(false);
                	    					
                	    					if (!advertLayout.isShown()) {
                	    						parentLayout.post(new Runnable() { public void run() { parentLayout.bringChildToFront(advertLayout); } });
                	    					}
                	    					
                	    					// An index of -1 means nothing has been shown yet, so
                	    					// the first pass always goes to the else branch and
                	    					// starts at slot 0.
                	    					if (nCurrentAdvertIndex != -1 && System.currentTimeMillis() - lAdvertStart <= nAdvertRefresh) {
                	    						// Current ad is still within its refresh time, reload only when the GTO expired
                	    						if (bEnableGTO) {
                	    							long lGTO;
                	    							// A client GTO of -1 defers to the server value. Any
                	    							// other client value wins, and 0 (the initial value)
                	    							// means the GTO reload never fires, because of the
                	    							// lGTO > 0 check below.
                	    							if (lClientGTO != -1) {
                	    								lGTO = lClientGTO;
                	    							} else {
                	    								lGTO = lServerGTO;
                	    							}
                	    							
                	    							// The elapsed time is measured from the last
                	    							// successful download, set in getPageBody. For
                	    							// example, a server GTO header of 30 gives 30000 ms,
                	    							// so the configuration is re-applied and the ad
                	    							// reloaded once 30 s have passed since that
                	    							// download.
                	    							if (lGTO > 0 && System.currentTimeMillis() - lGTOStartTime > lGTO) {
                	    								UtilLog.d("NAB_DEBUG", "GTO expired");
                	    								loadServerConfig();
                	    								// the applied configuration can have fewer slots
                	    								if (sortedKeys != null && sortedKeys.length > 0) {
                	    									nCurrentAdvertIndex %= sortedKeys.length;
                	    								}
                	    								runAdverts();
                	    							}
                	    						}
                	    					} else {
                	    						// Move on to the next ad source
                	    						nCurrentAdvertIndex++;
                	    						// After the last slot, the configuration prefetched
                	    						// during this cycle is applied, then a new one is
                	    						// requested and rotation restarts at slot 0.
                	    						// Applying it rebuilds sortedKeys, so its length can
                	    						// change here.
                	    						if (nCurrentAdvertIndex == sortedKeys.length) {
                	    							loadServerConfig();
                	    							downloadServerConfig(buildUrl(strServerUrl));
                	    							nCurrentAdvertIndex = 0;
                	    						} else {
                	    							// If sortedKeys shrank when the last configuration
                	    							// was applied, the index can be past the end. The
                	    							// modulo brings it back into range.
                	    							nCurrentAdvertIndex %= sortedKeys.length;
                	    						}
                    	    					runAdverts();
                	    					}
                	    					
                            	    		try {
                            					Thread.sleep(250);
                            				} catch (Exception ignored) { }
                	    				}
            	    				}
            	    			}
        	    			}
    	    			} while (bAdvertAlive);
    	    			
    	    			// NAB is destroyed, cleanup all surfaces
    	    			reset();
    	    		} catch (Exception ex) {
    	    			// flag up any errors
    	    			ex.printStackTrace();
    	    			UtilLog.e("NAB_DEBUG", "AdBar FAILED: " + ex.getMessage());
    	    			NuCore.notifyErrorListener(new AdBarErrors.Initialize("AdBar FAILED: " + ex.getMessage()));
    	    		}
    			}
    		};
    		adThread.start();
    	}
    	
    	return error;
    }
    
    /**
     * Stop the AdBar.
     */
    public static void stop() {
    	// The loop exits after its current iteration, and the thread then calls reset().
    	bAdvertAlive = false;
    	
    	if (advertLayout != null) {
    		advertLayout.setVisibility(View.INVISIBLE);
    	}
    }

    /**
     * Show or hide the adChrome.
     *
     * @param flag when true we force the adChrome to be shown at its defined position
     */
    public static void setAdVisible(boolean flag) {
    	// flag if the adChrome is visible, when true the adChrome will show at the time of
    	// the next page reload, otherwise the adChrome will be hidden
    	bVisible = flag;
    	
    	refreshVisibility();
    }
    
    /**
     * pause the advert calling
     *
     * @param flag - when true the advert rotation will pause
     */
    public static void pauseAdvert(boolean flag) {
    	bPauseAdvert = flag;
    }
    
    /**
     * Checks if is advert visible - provided for completeness.
     *
     * @return true, if is advert visible
     */
    public static boolean isAdVisible() {
    	return advertLayout != null && advertLayout.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Gets the height of the adChrome bar
     *
     * @return height
     */
    public static int getAdHeight() {
    	return advertLayout == null ? -1 : advertLayout.getHeight();
    }

    /**
     * Gets the width of the adChrome bar
     *
     * @return width
     */
    public static int getAdWidth() {
    	return advertLayout == null ? -1 : advertLayout.getWidth();
    }
    
    /**
     * Sets the position (absolute)
     *
     * @param x - co-ordinate of the left corner for the advert
     * @param y - co-ordinate of the top corner for the advert
     * @param align - alignment code
     */
    public static void setPosition(int x, int y, int align) {
    	
    	// If a former position setup was done, override it
    	bUseRelativePosition = false;

        // Setup button alignemnt if it is specified in setAdPos()
        nCurrentAdvertRule = align;
        
        // setup rule parameters
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		m_nXOffset = x;
		m_nYOffset = y;

		// setup rule margin
    	int nTop = 0;
    	int nBottom = 0;
		int nLeft = 0;
		int nRight = 0;

		// This shifts the origin so the scaled ad fits inside the parent. For example, with
		// MAX_WIDTH 320 at density 1.5 the ad is 480 px wide; in a 720 px parent, x=300 becomes
		// 240. Negative results are not corrected.
		x = clampX(x, parentLayout);
		y = clampY(y, parentLayout);
		
		// setup vertical alignement
		if ((align & AdAlign.TOP) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nTop = y;
		} else if ((align & AdAlign.BOTTOM) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			nBottom = y;
		} else {
			NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter("alignement code= " + align));
		}
		
		// setup horizontal alignement
		if ((align & AdAlign.LEFT) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nLeft = x;
		} else if ((align & AdAlign.RIGHT) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nRight = x;
		} else {
			float w = 0;
			if (parentLayout != null)
				w = ((float)parentLayout.getWidth()) / 2.0F;
			
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        // With no horizontal flag, x is an offset from the centre. For example, parent 720,
	        // density 1.5 and x=0 give 360 - 240 + 0 = 120.
	        nLeft = (int) (w - MAX_WIDTH*nPhoneDensity / 2.0F + x);
		}

		// set the margin for all the above cases
		lp.setMargins(nLeft, nTop, nRight, nBottom);
		
		// add all the views as required
		if (parentLayout != null) {
			// Re-adding is posted to the parent's UI thread because this method is also reached
			// from non-UI callers.
			parentLayout.post(new Runnable() {
				@Override
				public void run() {
					if (parentLayout != null && advertLayout != null) {
						parentLayout.removeView(advertLayout);
						parentLayout.addView(advertLayout, lp);    	        
					}
					// setSize is called after addView because the layout params only exist once
					// the view has been added, and setSize does nothing while they are null.
					setSize(MAX_WIDTH, MAX_HEIGHT);					
				}
			});
		}
    }

    private static int clampX(int x, ViewGroup containingView)
    {
    	if (containingView != null)
    	{
	    	int width = containingView.getWidth();
	    	if (x + MAX_WIDTH*nPhoneDensity > width)
	    	{
	    		x = (int) ((x - (x + MAX_WIDTH*nPhoneDensity - width)));
			}
    	}
		return x;
	}

    private static int clampY(int y, View containingView)
    {
    	if (containingView != null)
    	{
	    	int height = containingView.getHeight();
	    	if (y + MAX_HEIGHT*nPhoneDensity > height)
	    	{
	    		y = (int) ((y - (y + MAX_HEIGHT*nPhoneDensity - height)));
			}
    	}
		return y;
	}

    /**
     * Sets the position.
     *
     * @param nRule to where the advert has to move, the nRule is represented by one of the constants in AdAlign
     */
    public static void setPosition(int nRule) {
    	// If a former absolute position setup was done, override it
    	bUseRelativePosition = true;
    	
        // Setup button alignemnt if it is specified in setAdPos()
        nCurrentAdvertRule = nRule;
        
        // setup rule parameters
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// setup vertical alignement
		if ((nRule & AdAlign.TOP) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else if ((nRule & AdAlign.BOTTOM) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter("alignement code= " + nRule));
		}
		
		// setup horizontal alignement
		if ((nRule & AdAlign.LEFT) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if ((nRule & AdAlign.RIGHT) != 0) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}

		// Unlike the absolute variant, this edits the view tree directly, so it has to run on the
		// thread that owns parentLayout, and parentLayout must not be null.
		parentLayout.removeView(advertLayout);
		parentLayout.addView(advertLayout, lp);
		
        setSize(MAX_WIDTH, MAX_HEIGHT);
    }
    
    /**
     * Sets the size of the ad layout, scaled by the phone's density.
     *
     * @param nWidth the new width
     * @param nHeight the new height
     */
    private static void setSize(int nWidth, int nHeight) {
    	if (advertLayout != null) {
    		if (advertLayout.getLayoutParams() != null) {
		        // For example, 320x50 at density 1.5 becomes 480x75 px.
		        advertLayout.getLayoutParams().width  = (int)(nWidth*nPhoneDensity);
		        advertLayout.getLayoutParams().height = (int)(nHeight*nPhoneDensity);
    		}
    	}
    }
    
    /**
     * Use the GTO to reload the ads if this boolean flag is set to true
     * @param flag - Set this to true to enable GTO reloading
     */
    public static void enableGto(boolean flag) {
    	bEnableGTO = flag;
    }
    
    /**
     * This will set a client-based advert refresh time in seconds
     * @param seconds - a int expressing the desired advert refresh time in seconds
     */
    public static void setClientGto(int seconds) {
    	// seconds*1000 is computed in int before widening, so values above 2147483 overflow.
    	lClientGTO = seconds*1000;
    }
    
    /**
     * This will remove the client gto from use allowing the server to dictate the refresh rate
     */
    public static void resetClientGto() {
    	// -1 is the sentinel that selects the server GTO in the main loop.
    	lClientGTO = -1;
    }
    
    /**
     * Reload adChrome.
     *
     * @param layout the new parent layout
     */
    public static void reload(RelativeLayout layout) {
    	bPauseAdvert = false;
    	
    	// RE-INIT ad
    	if ( isRunning() && parentLayout != layout ) {
    		if ( advertLayout.getParent() instanceof RelativeLayout) {
    			((RelativeLayout)advertLayout.getParent() ).removeView( advertLayout );
    		}
    		parentLayout = layout;
            setAdProperties(nCurrentAdvertRule);        
    	}
    }
    
    /**
     * Allows to set a position for the ad based on new rotation and size.
     */
    public static void resetPosition()
    {
    	if (advertLayout != null)
    	{
            setAdProperties(nCurrentAdvertRule);    		
    	}
    }
    
    /**
     * Checks if is running - provided for completeness.
     *
     * @return true, if is running
     */
    public static boolean isRunning() {
    	// Return TRUE if ad thread is started
    	return adThread != null && adThread.isAlive();
    }

    /**
     * Refresh the visibility of the adChrome based on user setup
     */
    private static void refreshVisibility() {
    	// The extra thread only posts the change. The visibility itself is set on the parent's UI
    	// thread.
    	new Thread() {
    		@Override
    		public void run() {
    	    	if (parentLayout != null) {
    	    		parentLayout.post(new Runnable() {
    	    			@Override
	    	    		public void run() {
	    	    			if (advertLayout != null) {
	    	                    // Fix for no ad to show
				    			if (nLoadedAdType == -1) {
            						// Until some ad type has loaded, the layout stays hidden
            						// whatever bVisible says.
            						advertLayout.setVisibility(View.INVISIBLE);	
	    	                    } else {
	    	                    	// Valid ad type
	    	                    	int visibility = ((!bVisible) || bDisable) ? View.INVISIBLE : View.VISIBLE;
	    	                    	advertLayout.setVisibility(visibility);
	    	                    }
	    	    			}		    	    					
	    	    		}
    	    		});
    	    	}
    		}
    	}.start();
    }
    
    /**
     * Download the adChrome configuration from server
     */
    private static void downloadServerConfig(String strUrl)
    {
    	// Download server config only once
    	if (!bDownloadedServerConfig) {
    		UtilLog.i("NAB_DEBUG", "Download server configuration from server");
    		
			strServerResponse = getPageBody(strUrl);
			bDownloadedServerConfig = true;
    	}
    }

    /**
     * Load adChrome into memory so it is quick to show the ajax request if the adChrome is visible
     */
    private static void loadServerConfig()
    {
    	UtilLog.d("NAB_DEBUG", "Load server configuration");
    	
    	// sortedKeys stays null when there are no headers, which the main loop treats as a
    	// configuration error.
    	sortedKeys = null;
    	// getPageBody leaves mapServerHeaders unchanged on a failed request, so after a failure
    	// the previous headers are processed again together with a null body.
    	strLoadedResponse = strServerResponse;
    	processHeaders(mapServerHeaders);
    	
    	// Get ready for a new download
    	bDownloadedServerConfig = false;
    }
    
    /**
     * Keep the adChrome alive and show the adChrome
     * This, under normal circumstances, will cause the adViews to be reloaded
     *
     * NOTE: this keeps the adChrome alive but is not like the adChrome initialisation
     * The adChrome should be already have been initialised before calling runAdverts
     */
    private static void runAdverts() {
    	refreshVisibility();
    	
    	// load the current ad
    	loadAd();
    }

    /**
     * Adds and shows the loaded ad view in the ad layout.
     */
    private static void addViewToScreen() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					bLoadedAtLeastOnce = true;
					advertLayout.removeAllViews();

					UtilLog.i("AD BAR", "Add to screen " + bVisible + " , " + bDisable);

					// Add ad to screen if it is still needed
					if (nLoadedAdType == AD_AdSense) {
						UtilLog.i("AD BAR", "AdSense");

						advertLayout.addView(googleAdView,
								new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT));
						googleAdView.showAds(adSenseSpec);
					} else if (nLoadedAdType == AD_AdMob) {
						UtilLog.i("AD BAR", "AdMob");

						advertLayout.addView(googleAdMobView,
								new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT));
						startCountingServerLag();
						googleAdMobView.loadAd(adRequest);
					} else if (nLoadedAdType == AD_Namco) {
						try {
							Thread.sleep(65);
						} catch (Exception e) {
						}

						UtilLog.i("AD BAR", "AD_Namco");

						advertLayout.addView(namcoCrossView,
								new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
    }
    
    /**
     * get the body of the output page for the specified url passed as parameter.
     *
     * @param strUrl get the body of this url
     * @return the page body
     */
	private static String getPageBody(String strUrl) {	
    	String strBuff = null;
    	
    	try {
			webConnection.addUniteInitHeader();
			webConnection.enableEncryption(isEncryptionEnabled);
			webConnection.sendRequest(strUrl);
			webConnection.waitForServerResponse();

	    	// An error code of -1 means success. Headers and the GTO start time are only updated
	    	// in that case.
	    	if (webConnection.getError() != -1) {
	    		strBuff = null;
	    	} else {
	    		mapServerHeaders = webConnection.getResponseHeaders();
	
	        // Set up start time
	        lGTOStartTime = System.currentTimeMillis();
	        
	        // Set up response body
	        strBuff = webConnection.getResponseBody();
	        }
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
        return(strBuff);
    }
    
    /**
     * Send event to server.
     *
     * @param adEvent the event code (show, click, error)
     * @param adID type of ad the event is for
     */
    private static void sendEventToServer(final int adEvent, final int adID) {
    	// The event type is appended as the first query parameter, and the ad id is appended after
    	// it.
    	String strUrl = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
    	
    	if (webConnectionForEvents != null) {
    		switch(adEvent) {
    			case AdEventCode.SHOW:
    				strUrl += "?type=NAB.AD_SHOWN";
    			break;
    		
    			case AdEventCode.CLICK:
    				strUrl += "?type=NAB.AD_CLICKED";
    			break;
    		
    			case AdEventCode.ERROR:
    				strUrl += "?type=NAB.AD_FAILED";
    			break;
    			
    			default: break;
    		}
    		
    		webConnectionForEvents.enableEncryption(isEncryptionEnabled);
    		webConnectionForEvents.addUniteInitHeader();
    		// Events are sent without waiting for a result, and the completion code is ignored.
    		webConnectionForEvents.sendRequest(strUrl + String.format("&values[adid]=%d", adID), new WebConnection.WebConnectionCallBack() {
    			@Override
    			public void connectionComplete(int errorCode) { }
    		});
    	}
    }
    
    /**
     * This method builds an URL by appending some GET-fashion parameters used by ad-servers
     * At the moment only the "ca" field is dumped to the returned URL
     *
     * @param url to which to append GET parameters
     * @return the string
     */
    private static String buildUrl(String url) {
    	// For example, nLuad 0 gives url + "?ca=0". URL encoding is skipped when encryption is on.
    	return url + "?ca=" + prepareStringForWeb(nLuad + "");
    }
    
    /**
     * prepareStringForWeb adds encoding for strings to be used in GET URL's
     * 
     * @param str - the string to added encoded to URL
     * @return the string
     */
    private static String prepareStringForWeb(String str) {
    	if (isEncryptionEnabled) {
    		return str;
    	} else {
    		return URLEncoder.encode(str);
    	}
    }
    
    /**
     * processHeaders parses response's headers to retrieve rotation parameters
     *
     * @param map Ad response's headers
     */
    private static void processHeaders(Map<String, List<String>> map) {
    	UtilLog.d("NAB_DEBUG", "\n\n\n");
    	UtilLog.d("NAB_DEBUG", "---------------------------------------------");
		UtilLog.d("NAB_DEBUG", "Processing Headers...");
    	
    	if (map == null) {
    		UtilLog.i("NAB_DEBUG", "Null headers received");
    		return;
    	} else {
    		Iterator<String> itr;
	    	int nAdSourceID;
	    	int nTimeout;
	        
	    	String strKey;
	    	Set<String> setKeys = map.keySet();
	    	itr = setKeys.iterator();
	    	
	    	adOrder.clear();
	    	adOrderTimeouts.clear();

	    	while (itr.hasNext()) {
	    		strKey = itr.next();
	    		UtilLog.d("NAB_DEBUG", strKey + "\t\t\t -> " + map.get(strKey));

	    		// Header names are lowercased and matched with contains(), but the numeric suffix
	    		// is cut from the original key by prefix length, so only keys that start with the
	    		// prefix parse. For example "x-nad-adsource2: 3" stores adOrder{2 -> 3}, meaning
	    		// rotation slot 2 uses source type 3 (AD_AdMob). Entries that do not parse are
	    		// skipped.
	    		if (strKey.toLowerCase().contains(AD_SOURCE_KEY)) {
	    			try {
	    				nAdSourceID = Integer.parseInt(strKey.substring(AD_SOURCE_KEY.length()));
	    				adOrder.put(nAdSourceID, Integer.parseInt(map.get(strKey).get(0)));
	    			} catch(Exception ex) { ex.printStackTrace(); }
	    		} else if (strKey.toLowerCase().contains(AD_SESSION_ID_KEY)) {
	    			// Session id header is not used
	    		} else if (strKey.toLowerCase().contains(AD_TIMEOUT_KEY)) {
	    			try {
	    				nTimeout = Integer.parseInt(strKey.substring(AD_TIMEOUT_KEY.length()));
	    				adOrderTimeouts.put(nTimeout, Integer.parseInt(map.get(strKey).get(0)));
	    			} catch(Exception ex) { ex.printStackTrace(); }
	    		} else if (strKey.toLowerCase().contains(AD_ERROR_KEY)) {
	    			try {
	    				nErrorID = Integer.parseInt(map.get(strKey).get(0));
	    			} catch(Exception ex) { nErrorID = -1; }
	    		} else if (strKey.toLowerCase().contains(AD_LUAD_KEY)) {
	    			try {
	    				nLuad = Integer.parseInt(map.get(strKey).get(0));
	    			} catch(Exception ex) { nLuad = 0; }
	    		} else if (strKey.toLowerCase().contains(AD_GTO_KEY)) {
	    			try {
	    				// The server sends seconds and they are stored as milliseconds, for
	    				// example 30 becomes 30000. An unparsable value gives 0, which disables
	    				// the server GTO.
	    				lServerGTO = Integer.parseInt(map.get(strKey).get(0)) * 1000;
	    			} catch(Exception ex) { lServerGTO = 0; }
	    		}
	    	}

	    	// Sort ad sources
	    	sortedKeys = new Integer[adOrder.keySet().size()];
	    	sortedKeys = adOrder.keySet().toArray(sortedKeys);
	    	Arrays.sort(sortedKeys);
	    	
	    	//Finished parsing click headers
	    	UtilLog.d("NAB_DEBUG", "Done.");
	    	UtilLog.d("NAB_DEBUG", "---------------------------------------------");
	    	UtilLog.d("NAB_DEBUG", "\n\n\n");
    	}
    }
    
    /**
     * Check headers and call specific configurator
     */
    private static void loadAd() {
    	// Any error header value other than -1 stops all ad loading, as does a missing body or
    	// missing rotation order.
    	if (strLoadedResponse == null || sortedKeys == null || nErrorID != -1) {
    		// Ad server has not responded, has no live ads
    	} else if (adOrder.containsKey(AD_AdSense) && adOrder.get(AD_AdSense) == 0) {
    		// adbar target os=android not allowed for this publisher
    	} else {
    		UtilLog.i("AD BAR", "Load Ad");
			
    		// Get keys sorted values of AdSource IDs corresponding to Priorities
    		for (int i=0; i< sortedKeys.length; i++) {
    			int nAdSourceID = adOrder.get(sortedKeys[nCurrentAdvertIndex]);
    			
    			if (nAdSourceID == AD_iAd) {
    				// iAd sources are skipped
    				continue;
    			} else if (nAdSourceID == AD_AdSense) {
    				loadAdSenseConfiguration();
    				break;
    			} else if (nAdSourceID == AD_AdMob) {
    				loadAdMobConfiguration();
    				break;
    			} else if (nAdSourceID >= AD_Namco) {
    				// Ad source is the cross advert source
    				loadNamcoBarConfiguration();
    				break;
    			} else {
    				break;
    			}
    		}
    	}
    }
	
    /**
     * Load AdSense ad configuration
     *
     */
    private static void loadAdSenseConfiguration() {
	    if (googleAdView != null) {
			UtilLog.i("NAB_DEBUG", "--- load adsense config ---");

			// Unlike setAdStart, this unboxing is not guarded, so an AdSense slot needs a matching
			// x-nad-timeout header.
			int nTimeout = adOrderTimeouts.get(sortedKeys[nCurrentAdvertIndex]);		    
		    
	        nLoadedAdType = AD_AdSense;

	        googleAdView.setAutoRefreshSeconds(nTimeout);
	        addViewToScreen();
	        setAdStart();
	    }    	
    }
	
    /**
     * Load AdMob ad configuration
     *
     */
    private static void loadAdMobConfiguration() {
    	if (googleAdMobView != null) {
			UtilLog.i("AD BAR", "Load AdMob Config");
			
	        nLoadedAdType = AD_AdMob;
	        addViewToScreen();
	        setAdStart();
	    }
    }
    
    /**
     * Load cross ad configuration
    */
    private static void loadNamcoBarConfiguration() {
    	if (namcoCrossView != null && strLoadedResponse != null && strLoadedResponse.compareTo("") != 0) {
    		UtilLog.i("NAB_DEBUG", "--- load namco cross config ---");
	        // Load the cross advert.
	        nLoadedAdType = AD_Namco;
	
			// Setup unite session id for the ad view
			Cookie cookieSessionId = new BasicClientCookie("UNITE_SESSID", NuCore.getSessionId() );
			CookieSyncManager.createInstance(advertLayout.getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			

			String domainList = Utils.getServerDomain(NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar)));
			
			cookieManager.setCookie(domainList, cookieSessionId.getName() + "=" + cookieSessionId.getValue());
			
			// WebView methods run on the UI thread; this runs on the ad thread
			final WebView crossView = namcoCrossView;
			final String page = strLoadedResponse;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
	        // Clear the cache and force download of content.
					crossView.clearCache(true);
					crossView.clearHistory();
			
	    	// The downloaded configuration body is itself the page shown. The view is attached in
	    	// onPageFinished, not here.
			    	crossView.loadDataWithBaseURL("empty://url", page,  "text/html", "utf-8", null);
				}
			});
	    	
	    	setAdStart();
    	}
    }

    /**
     * Set ad start time configuration.
     *
     */
    private static void setAdStart() {
    	try {
    		// Get refresh rate from server's GTO configuration
    		nAdvertRefresh = adOrderTimeouts.get(sortedKeys[nCurrentAdvertIndex])*1000;
    	} catch(Exception ex) {
    		// Use default GTO
    		nAdvertRefresh = AD_DEFAULT_REFRESH_TIME;
    		ex.printStackTrace();
    	}
    	
		// This is used to check against refresh time configured from server
    	lAdvertStart = System.currentTimeMillis();
    }

    /**
     * Apply the position and background color to the ad layout.
     *
     * @param align the rule used to add the advert to the view e.g. AdAlign.TOP
     */    
    private static void setAdProperties(int align)
    {    	
    	if (bUseRelativePosition) {
    		// The absolute variant reuses the offsets from the last setPosition(x, y, align) call.
    		setPosition(align);
    	} else {
    		setPosition(m_nXOffset, m_nYOffset, align);
    	}
    	
	    advertLayout.setBackgroundColor(Color.DKGRAY);	    
    }
    
    /**
     * Check the ad configurations and throw error code if necessary
     */
    private static void checkAdConfigurations() throws AdBarException {
    	// Detect a bad configuration of the various Ad SDKs
    	checkNamcoBarConfiguration();
    	checkAdSenseConfiguration();
    	checkAdMobConfiguration();
    }
    
    /**
     * Check the NamcoBar configuration
     */
    private static void checkNamcoBarConfiguration() throws AdBarException {
    	if (namcoCrossView == null) {
    		UtilLog.w("NAB_DEBUG", "NamcoBar is disabled!");
    	}
    }

    /**
     * Check the AdSense configuration and throw error code if necessary
     */
    private static void checkAdSenseConfiguration() throws AdBarException {
    	if (googleAdView == null) {
    		UtilLog.w("NAB_DEBUG", "AdSense is disabled!");
    	} else {
        	if (AdSenseInfo.CLIENT_ID == null || AdSenseInfo.CLIENT_ID == "" ||
            	AdSenseInfo.COMPANY_NAME == null || AdSenseInfo.COMPANY_NAME == "" ||
            	AdSenseInfo.APP_NAME == null || AdSenseInfo.APP_NAME == "" ||
            	AdSenseInfo.CHANNEL_ID == null || AdSenseInfo.CHANNEL_ID == "") {
        		throw new AdBarException("Bad configuration for AdSense");        		
        	}
        	
        	UtilLog.w("NAB_DEBUG", "setAdTestEnabled is set to " + (AdSenseInfo.bAdSenseTest?"TRUE":"FALSE") + " !!!");
    	}
    }

    /**
     * Check the AdMob configuration and throw error code if necessary
     */
    private static void checkAdMobConfiguration() throws AdBarException {
    	if (googleAdMobView == null) {
    		UtilLog.w("NAB_DEBUG", "AdMob is disabled!");
    	} else {
        	if (AdMobInfo.UNIT_ID == null || AdMobInfo.UNIT_ID == "") {
        		throw new AdBarException("Bad configuration for AdMob");        		
        	}
    	}
    }
    
   /**
    * Check network availability 
    * 
	* @return boolean value reflecting whether a network connection is available
	*/
	private static boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) advertLayout.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		return (netInfo != null);
	}
    
    /**
     * Disable ad.
     *
     * @param flag the flag
     */
    private static void disableAd(boolean flag) {
    	bDisable = flag;
    	
    	refreshVisibility();
    }
    
    /**
     * Used for ads to be able to tell when the displayed ad starts to appear 
     */
    private static void startCountingServerLag() {
    	lAdvertLag = System.currentTimeMillis();
    }
    
    /**
     * Used for ads to be able to tell when the displayed ad stops appearing 
     */
    private static void stopCountingServerLag() {
    	if (lAdvertLag != 0) {
        	lAdvertLag = System.currentTimeMillis() - lAdvertLag;
    	} // else do not change anything
    	
    	// add lAdvertLag to nAdvertRefresh
    	nAdvertRefresh += lAdvertLag;
    	
    	UtilLog.d("NAB_DEBUG", "adLag: " + lAdvertLag);
    	UtilLog.d("NAB_DEBUG", "refresh: " + nAdvertRefresh);
    	
    	// Reset the lag measurement
    	lAdvertLag = 0;
    }
    
    /**
     * Initialize the web connections and the ad views.
     *
     */
    private static void initializeObjects() {
    	webConnection = new WebConnection();
    	webConnectionForEvents = new WebConnection();
    	
    	webConnection.setProtocolProperties(NuCore.getGameId() + "");
    	webConnectionForEvents.setProtocolProperties(NuCore.getGameId() + "");
    	
    	// Initialize Ads tags
    	if (bInitNamcoAd) {
    		// Each initialize* call posts view creation to mHandler and then polls every 500 ms
    		// until the view exists. These calls run on the ad thread, so the handler's looper
    		// must be a different, running thread, or these loops never end.
    		initializeNamcoAds();
    	}
    	if (bInitAdSense) {
    		initializeAdSense();
    	}
    	if (bInitAdMob) {
    		initializeAdMob();
    	}
    	
    	initializeEncryption();
    	
    	String strAdverts = "";
    	if (namcoCrossView != null) { strAdverts += "NamcoBar, "; }
    	if (googleAdView != null) { strAdverts += "AdSense, "; }
    	if (googleAdMobView != null) { strAdverts += "AdMob"; }
    	if (strAdverts.endsWith(", ")) { strAdverts = strAdverts.substring(0, strAdverts.length()-2); }
    	UtilLog.i("NAB_DEBUG", "*** adView Properties ***");
    	UtilLog.i("NAB_DEBUG", "Enabled ads: " + strAdverts);

    	// Set up user agent used to retrieve the ad content
    	webConnection.addHeader("User-Agent", namcoCrossView.getSettings().getUserAgentString());
    	webConnectionForEvents.addHeader("User-Agent", namcoCrossView.getSettings().getUserAgentString());
    }
    
    /**
     * Initialize the cross ad view
     */
    private static void initializeNamcoAds() {
    	UtilLog.i("NAB_DEBUG", "Initializng Namco Ads");
    	
		// Start the job for the adViews on UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Setup cross view
				namcoCrossView = new WebView(advertLayout.getContext());
				namcoCrossView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView webView, String url) {
						UtilLog.d("NAB_DEBUG", "overriding url loading");
						
						// Only links to this host load inside the ad view. Returning true tells
						// WebView that other URLs were handled here.
						if ( "www.ad-host.example".equals(Uri.parse(url).getHost()) ) {
						    // Links to the ad host are loaded in this view
							return (false);
						} else {
							// Otherwise, the link opens in the browser
							webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						
						return (true);
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						
						UtilLog.i("NAB_DEBUG", "ERROR on receiving from server in webview: " + errorCode);
					}
					
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						
						UtilLog.i("NAB_DEBUG", "Namco cross view - page started");
							// Page load timing goes into the same lag measurement used for
							// refresh.
							startCountingServerLag();
						}
						
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						
						UtilLog.i("NAB_DEBUG", "Namco cross view - page finished");
							stopCountingServerLag();
							// The cross view is added to the bar only after its page has finished
							// loading.
							addViewToScreen();
						}
					});	        			
						
					// Set the initial zoom to 100% scaled by the phone's density
					namcoCrossView.setInitialScale((int)(100*nPhoneDensity));        				

					// Ensure vertical scrollbar is never shown and prevent horizontal scrolling
					namcoCrossView.setVerticalScrollBarEnabled(false);
					namcoCrossView.setHorizontalScrollBarEnabled(false);
						
					// Set layout of the view page
					namcoCrossView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				}
		});
		
		// Wait for initialization to be finished
		while (namcoCrossView == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
		}
		UtilLog.d("NAB_DEBUG", "namcoCrossView is OK");
	}
    
    /**
     * Initialize Google AdSense adTags
     */
    private static void initializeAdSense() {
    	UtilLog.i("NAB_DEBUG", "Initializng Google AdSense");

		// Now initialize the adSenseSpec
		adSenseSpec = new AdSenseSpec(AdSenseInfo.CLIENT_ID);
		adSenseSpec.setCompanyName(AdSenseInfo.COMPANY_NAME);
		adSenseSpec.setAppName(AdSenseInfo.APP_NAME);
		adSenseSpec.setChannel(AdSenseInfo.CHANNEL_ID);
		adSenseSpec.setAdType(AdSenseSpec.AdType.TEXT_IMAGE);
		adSenseSpec.setAdTestEnabled(AdSenseInfo.bAdSenseTest);
				
		// Start the job for the adViews on UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// First of all setup the Google AdSense view
				googleAdView = new GoogleAdView(advertLayout.getContext());
				googleAdView.setAdViewListener(new AdViewListener() {
				    @Override
				    public void onStartFetchAd() {
       					UtilLog.i("NAB_DEBUG", "AdSense view - onStartFetchAd");
					    
			        	// Ads start lag measuring
			        	startCountingServerLag();
				    }
	
				    @Override
				    public void onFinishFetchAd() {
       					UtilLog.i("NAB_DEBUG", "AdSense view - onFinishFetchAd");
       					sendEventToServer(AdEventCode.SHOW, AD_AdSense);			    	
       					
       					stopCountingServerLag();									
				    }
					    
				    @Override
				    public void onClickAd() {
				      	UtilLog.i("NAB_DEBUG", "onClickAd");
				      	sendEventToServer(AdEventCode.CLICK, AD_AdSense);
				    }
				 });
			}
		});
		
		// Wait for initialization to be finished
		while (googleAdView == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
		}
		UtilLog.d("NAB_DEBUG", "googleAdView is OK");
	}
    
    /**
     * Initialize Google AdMob adTags
     */
    private static void initializeAdMob() {
    	UtilLog.i("NAB_DEBUG", "Initializng Google AdMob");
    	
		// Start the job for the adViews on UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Create a banner ad.
			    googleAdMobView = new AdView(parentActivity, AdSize.BANNER, AdMobInfo.UNIT_ID);
			    googleAdMobView.setAdListener(new AdListener() {
					@Override
					public void onReceiveAd(Ad arg0) {
       					UtilLog.i("NAB_DEBUG", "AdMob view - onReceiveAd");
       					sendEventToServer(AdEventCode.SHOW, AD_AdMob);			    	
       					
       					stopCountingServerLag();									
						
					}
					@Override
					public void onPresentScreen(Ad arg0) {
       					UtilLog.i("NAB_DEBUG", "AdMob view - onPresentScreen");
       					sendEventToServer(AdEventCode.CLICK, AD_AdMob);
						
					}
					@Override
					public void onLeaveApplication(Ad arg0) {
       					UtilLog.i("NAB_DEBUG", "AdMob view - onLeaveApplication");
						
					}
					@Override
					public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
       					UtilLog.i("NAB_DEBUG", "AdMob view - onFailedToReceiveAd. ErrorCode: " + arg1);
       					sendEventToServer(AdEventCode.ERROR, AD_AdMob);			    	
       					
       					stopCountingServerLag();									
						
					}
					@Override
					public void onDismissScreen(Ad arg0) {
       					UtilLog.i("NAB_DEBUG", "AdMob view - onFailedToReceiveAd");
						
					}
				});
			}
		});
		
		// Wait for initialization to be finished
		while (googleAdMobView == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
		}
		UtilLog.d("NAB_DEBUG", "googleAdMobView is OK");
	}
    
    /**
     * Initialize data encryption engine.
     *
     */
    private static void initializeEncryption() {
    	// This has to follow creation of both connections in initializeObjects.
    	webConnection.enableEncryption(isEncryptionEnabled);
    	webConnectionForEvents.enableEncryption(isEncryptionEnabled);
    	
		if (isEncryptionEnabled) {
			// Prepare the key to be used in encryption and set the encryption data
			int keyLength = strEncryptionKey.length();
			// The key is forced to exactly 16 characters. For example, a 10-character key gets six
			// '0' characters appended, and a 20-character key keeps its first 16.
			final int AES_SIZE = 16; 
			if (keyLength < AES_SIZE) {
				// pad the key with zeros up to 16 characters
				for (int i=0; i<(AES_SIZE-keyLength); i++) {
					strEncryptionKey += "0";
				}
			} else if (keyLength > AES_SIZE) {
				//cut the string to 16 bytes
				strEncryptionKey = strEncryptionKey.substring(0, AES_SIZE);  
			} 
		    webConnection.setEncryptionKey(strEncryptionKey);
		    webConnectionForEvents.setEncryptionKey(strEncryptionKey);
		}
	}
    
    /**
     * Reset AD.
     */
    private static void reset()
    {
    	// A new handler will reset all tasks posted to old one. It runs on the main looper, also when
    	// the ad thread resets on its way out and a later start() posts to it.
    	mHandler = new Handler(Looper.getMainLooper());
    	
    	// Stop any connections in progress
		if (webConnection != null) {
			webConnection.stopConnection();
			webConnection = null;
		}
		if (webConnectionForEvents != null) {
			webConnectionForEvents.stopConnection();
			webConnectionForEvents = null;
		}

		// Destroy the ad view.
		setAdVisible(false);
		disableAd(true);
    	
    	googleAdMobView = null;
    	adRequest = null;
    	googleAdView = null;
    	adSenseSpec = null;
    	
    	if (namcoCrossView != null) {
	        namcoCrossView.stopLoading();
	        namcoCrossView.clearView();
	        // The view is blanked before the reference is dropped.
	        namcoCrossView.loadData("<html></html>", "text/html", "utf-8");
	        
    		namcoCrossView = null;
    	}

    	/** The target url. */
    	strServerUrl = "";
    	
    	/** The loaded advert. */
    	strLoadedResponse = "";
    	nLoadedAdType = -1;
    	nErrorID = -1;
    	
    	/** The luad. */
    	nLuad = 0;
    	
    	/** These are used to handle server GTO. Server will return an integer describing * seconds * we will multiply it by 1000 in order to keep our system
    	 * milliseconds-based
    	 */
    	lServerGTO = 0;
    	lGTOStartTime = System.currentTimeMillis();
    	lClientGTO = 0;
    	bEnableGTO = false;
    	
    	/** The ad order. */
    	adOrder = new Hashtable<Integer, Integer>(); 
    	
    	/** The ad order timeouts. */
    	adOrderTimeouts = new Hashtable<Integer, Integer>(); 
    	
    	/** The ad order keys. */
    	sortedKeys = null; 
    	
    	/** The current advert index. */
    	nCurrentAdvertIndex = -1; 
    	
    	/** The ad refresh. */
    	nAdvertRefresh = 0; 
    	
    	/** The ad start. */
    	lAdvertStart = 0; 
    	lAdvertLag = 0;		// This is the measured lag in milliseconds between ad.loadUrl() and onPageFinished() which is called after the ad has really got loaded into screen
    	
    	/** Visible flag. */
    	bVisible = false; 
    	
    	/** Disabled flag. */
    	bDisable = false; 
    	
    	/** Set when the server configuration could not be loaded. */
    	bLoadConfigError = false;
    	
    	/** The current advert rule. */
    	nCurrentAdvertRule = AdAlign.LEFT + AdAlign.RIGHT; 
    	
    	/** The ad pause. */
    	bPauseAdvert = false; 
    
    	/** The advert alive. */
    	bAdvertAlive = true; 
    	
    	/** Whether data passed via network should be encrypted. */
    	isEncryptionEnabled = false;
    	
    	/** The web connection object (used to download ads configs). */
    	webConnection = null;
    	
    	/** The web connection object (used to send ad events such "show", "click", "failed"). */
    	webConnectionForEvents = null;
    	
    	/** Position where the advert bar should be placed */
    	m_nXOffset = 0;
    	m_nYOffset = 0;
    	
    	/** This is used to download ad server configuration only once */
    	bDownloadedServerConfig = false;
	}
}
