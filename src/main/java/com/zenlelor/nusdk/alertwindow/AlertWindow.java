/*
 * Fetches a list of alerts from a server and shows them one at a time over a host layout, either
 * as a native AlertDialog or as a WebView panel placed by screen percentages. getAlerts starts a
 * ResponseThread that waits for SDK init and network, requests the list, then for each JSON entry
 * calls parseResponseJSON and polls until bGotoNextAlert is set by a dialog dismissal, the skip
 * button, the AlertTimerThread or stop/stopAll. All state is static and shared between worker
 * threads and the UI work posted through m_ActivityHandler. init must run first, on a thread with
 * a Looper, because it creates the Handler, WebView, skip button and connection that every later
 * call uses.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertWindow
{
	/**
	 * Values of an entry's "type" field: AT_MODAL with a buttons array gives an AlertDialog,
	 * AT_WEBVIEW_SKIP a web panel with a skip button, and every other value (including AT_WEBVIEW,
	 * or AT_MODAL without buttons) an HTML panel without one.
	 */
	public static final int	AT_MODAL				= 1;
	public static final int	AT_WEBVIEW_SKIP			= 2;
	public static final int	AT_WEBVIEW				= 3;

	/**
	 * Keys read from each alert entry; pos_x, pos_y, width and height are percentages of the
	 * display, and timeout is in seconds.
	 */
	private static final String	ALERT_BG_COLOR_KEY	= "backgroundcolor";
	/**
	 * A link starting with this prefix is opened outside the WebView, with the prefix stripped.
	 */
	private static final String	ALERT_POPUP_KEY		= "popup://";
	private static final String	ALERT_IGA_KEY		= "iga";
	private static final String	ALERT_WIDTH_KEY		= "width";
	private static final String	ALERT_HEIGHT_KEY	= "height";
	private static final String	ALERT_XPOS_KEY		= "pos_x";
	private static final String	ALERT_YPOS_KEY		= "pos_y";
	private static final String	ALERT_BODY_KEY		= "body";
	private static final String	ALERT_URL_KEY		= "url";
	private static final String	ALERT_TITLE_KEY		= "title";
	private static final String	ALERT_TYPE_KEY		= "type";
	private static final String	ALERT_TIMEOUT_KEY	= "timeout";

	/**
	 * Each element of the buttons array carries a type (one of the AT_BUT_* codes) and a label.
	 */
	private static final String	ALERT_BUTTONS_KEY			= "buttons";
	private static final String	ALERT_MDL_BUT_TYPE_KEY		= "type";
	private static final String	ALERT_MDL_BUT_LABEL_KEY		= "label";

	/**
	 * Button type codes mapped onto the dialog's positive, negative and neutral slots.
	 */
	private static final int AT_BUT_POSITIVE = 1;
	private static final int AT_BUT_NEGATIVE = 2;
	private static final int AT_BUT_NEUTRAL = 3;

	/**
	 * Created in init; all view work is posted through it, so it runs on the thread that called
	 * init.
	 */
	private static Handler				m_ActivityHandler						= null;

	private static RelativeLayout	m_MainLayout							= null;
	/**
	 * Host layout size captured in getAlerts; mUpdateTimeTask compares it with the current size to
	 * detect a resize.
	 */
	private static int				mainLayoutWidth							= 0;
	private static int				mainLayoutHeight						= 0;
	private static Activity			m_OwnerActivityContext					= null;

	/**
	 * Container holding the WebView and skip button; it is moved into the current host layout for
	 * each panel alert.
	 */
	private static AlertLayout		m_AlertModuleLayout						= null;

	private static WebView			m_WebView								= null;
	private static AlertWindowButton	m_SkipButton							= null;
	/**
	 * One connection reused for every alert request; a null value tells init that its setup has
	 * not run yet.
	 */
	private static WebConnection	m_AlertResponseConn						= null;

	/**
	 * m_bIsLoaded is set when a page finishes and read by AlertTimerThread before it starts
	 * counting; m_bAcceptAlert must be true for a ResponseThread to send a request at all.
	 */
	private static boolean			m_bIsLoaded								= false;
	private static boolean			m_bAcceptAlert							= true;
	private static boolean			m_bIsEncryptionEnabled					= false;

	/**
	 * Used only to number thread names.
	 */
	private static int				m_iResponseThreadCounter				= 0;
	private static int				m_iAlertTimerThreadCounter				= 0;

	/**
	 * At most one timer runs; parseResponseJSON starts a new one only when this is null or the old
	 * one has ended.
	 */
	private static Thread			m_pAlertTimerThread						= null;

	/**
	 * bGotoNextAlert releases the ResponseThread's wait for the alert on screen; bCancel ends the
	 * whole sequence; bShuttingDown, set by stopAll, makes the loop stop after the current alert
	 * instead of showing the next.
	 */
	private static boolean			bGotoNextAlert							= false;
	private static boolean			bCancel									= false;
	private static boolean			bShuttingDown							= false;
	private static ResponseThread	crtResponseThread						= null;

	private static String strInGameActionMessage = null;

	/**
	 * True from the first parsed entry until ResponseThread.reset runs at the end of the sequence.
	 */
	private static boolean m_bAlertVisible = false;

	/**
	 * Receives iga actions and is told when a web page starts and finishes loading.
	 */
	private static AlertWindowListener inGameActionListener;
	public static boolean isAlertVisible()
	{
		return m_bAlertVisible; 
	}

	/**
	 * Posting lets the timer thread call this; the container is only made invisible, and
	 * placeAlertModuleLayout later re-adds and shows it.
	 */
	private static void hideView()
	{
		Runnable alertRun = new Runnable()
		{
			public void run()
			{
				m_AlertModuleLayout.setVisibility(View.INVISIBLE);
			}
		};

		m_ActivityHandler.post(alertRun);

	}

	/**
	 * Loads the given data into this WebView using a 'data' scheme URL.
	 * <p>
	 * Note that JavaScript's same origin policy means that script running in a
	 * page loaded using this method will be unable to access content loaded
	 * using any scheme other than 'data', including 'http(s)'. To avoid this
	 * restriction, use {@link WebView#loadDataWithBaseURL loadDataWithBaseURL()}
	 * with an appropriate base URL.
	 * @param html A String of HTML data
	 */
	private static void webViewLoadData(String html)
	{
		// loadData reads the string as a data URL, so #, %, ' and ? are percent-encoded to keep
		// them from being taken as fragment, escape or query markers; for example "50% off?"
		// becomes "50%25 off%3f", and all other characters pass through unchanged.
		StringBuilder buf = new StringBuilder(html.length());
		for (char c : html.toCharArray())
		{
			switch (c)
			{
				case '#':
					buf.append("%23");
					break;
				case '%':
					buf.append("%25");
					break;
				case '\'':
					buf.append("%27");
					break;
				case '?':
					buf.append("%3f");
					break;
				default:
					buf.append(c);
					break;
			}
		}

		m_WebView.loadData(buf.toString(), "text/html", "utf-8");
	}

	/**
	 * Stores every argument on the container so resetDim can repeat the same placement later, then
	 * converts the percentages to pixels against the full display metrics rather than the host
	 * layout's size. Must run on the UI thread, which is why every caller reaches it through a
	 * posted Runnable.
	 */
	private static void placeAlertModuleLayout(RelativeLayout mainView, int x, int y, int width, int height, int color, int align)
	{
		m_AlertModuleLayout.mainView = mainView;
		m_AlertModuleLayout.x = x;
		m_AlertModuleLayout.y = y;
		m_AlertModuleLayout.width = width;
		m_AlertModuleLayout.height = height;
		m_AlertModuleLayout.color = color;
		m_AlertModuleLayout.align = align;

		m_AlertModuleLayout.setBackgroundColor(color);

		float xPer = (float) x / 100;
		float yPer = (float) y / 100;
		float wPer = (float) width / 100;
		float hPer = (float) height / 100;

		DisplayMetrics metrics = new DisplayMetrics();
		m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Percent to pixels: x = 10 and width = 80 on a display 1080 pixels wide give a left
		// margin of 108 and a width of 864.
		int posX = (int) (metrics.widthPixels * xPer);
		int posY = (int) (metrics.heightPixels * yPer);

		int viewWidth = (int) (metrics.widthPixels * wPer);
		int viewHeight = (int) (metrics.heightPixels * hPer);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		lp.addRule(align);
		lp.setMargins(posX, posY, 0, 0);

		// Removing first lets the container be placed again in the same host without addView
		// rejecting a child that already has a parent.
		mainView.removeView(m_AlertModuleLayout);
		mainView.addView(m_AlertModuleLayout, lp);

		m_AlertModuleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Repeats the last placement from the stored percentages, for example after a rotation; does
	 * nothing while the panel is hidden or before init.
	 */
	public static void resetAlertViewDimensions()
	{
		if (m_AlertModuleLayout != null && m_AlertModuleLayout.getVisibility() == View.VISIBLE)
		{
			m_AlertModuleLayout.resetDim();
		}
	}

	/**
	 * Container that remembers the arguments of its last placement so it can be laid out again
	 * with the same percentages.
	 */
	private static class AlertLayout extends RelativeLayout
	{
		int				x						= 0;
		int				y						= 0;
		int				width					= 0;
		int				height					= 0;
		RelativeLayout	mainView				= null;
		int				color					= 0;
		int				align					= 0;

		public AlertLayout(Context context)
		{
			super(context);
		}

		protected void resetDim()
		{
			AlertWindow.placeAlertModuleLayout(mainView, x, y, width, height, color, align);
		}

	}

	/**
	 * Reads one alert entry, settles its geometry and picks how to show it. Caller x/y in 1..100
	 * win; otherwise the entry's pos_x/pos_y are used. Width and height are then clamped to reach
	 * at most the right and bottom edges: with x = 30, a width of 0 or 90 becomes 70. Runs on the
	 * ResponseThread; the actual view work is posted to the UI thread by the start* methods.
	 */
	private static void parseResponseJSON(RelativeLayout mainLayout, int x, int y, ModalAlertClickHandler clickHandler, JSONObject respJSON)
	{
		// Set before anything is shown, so isAlertVisible is already true while the view work is
		// still queued.
		m_bAlertVisible = true;
		UtilLog.d("NAW_DEBUG", "parseResponseJSON");

		JSONMessagePayload response = new JSONMessagePayload(respJSON);

		UtilLog.d("NAW_DEBUG", "finished parseResponseJSON");

		String strAlertBody = response.getPayloadStringValue(ALERT_BODY_KEY);
		String strAlertUrl = response.getPayloadStringValue(ALERT_URL_KEY);
		String strAlertTitle = response.getPayloadStringValue(ALERT_TITLE_KEY);

		int nAlertType = response.getPayloadIntValue(ALERT_TYPE_KEY);
		int nAlertTimeout = response.getPayloadIntValue(ALERT_TIMEOUT_KEY);
		int nAlertBgcolor = response.getPayloadColorValue(ALERT_BG_COLOR_KEY);
		int nAlertWidth = response.getPayloadIntValue(ALERT_WIDTH_KEY);
		int nAlertHeight = response.getPayloadIntValue(ALERT_HEIGHT_KEY);

		if (x <= 0 || x > 100)
		{
			x = response.getPayloadIntValue(ALERT_XPOS_KEY);
		}

		if (y <= 0 || y > 100)
		{
			y = response.getPayloadIntValue(ALERT_YPOS_KEY);
		}

		if (nAlertWidth <= 0 || nAlertWidth > (100 - x))
		{
			nAlertWidth = (100 - x);
		}

		if (nAlertHeight <= 0 || nAlertHeight > (100 - y))
		{
			nAlertHeight = (100 - y);
		}

		UtilLog.d("NAW_DEBUG", "r_body " + strAlertBody);
		UtilLog.d("NAW_DEBUG", "r_url " + strAlertUrl);
		UtilLog.d("NAW_DEBUG", "r_title " + strAlertTitle);
		UtilLog.d("NAW_DEBUG", "r_type " + nAlertType);
		UtilLog.d("NAW_DEBUG", "r_timeout " + nAlertTimeout);
		UtilLog.d("NAW_DEBUG", "r_bgcolor " + nAlertBgcolor);
		UtilLog.d("NAW_DEBUG", "r_width " + nAlertWidth);
		UtilLog.d("NAW_DEBUG", "r_height " + nAlertHeight);

		JSONArray jsonButtons = null;
		// The buttons array is optional; when it is absent jsonButtons stays null and an AT_MODAL
		// entry falls through to the panel branch.
		try
		{
			jsonButtons = respJSON.getJSONArray(ALERT_BUTTONS_KEY);

		} catch (JSONException e1)
		{
		}

		if (nAlertType == AT_MODAL && jsonButtons != null)
		{
			UtilLog.d("NAW_DEBUG", "modal dialog");
			String strButtonPositive = null;
			String strButtonNegative = null;
			String strButtonNeutral = null;

			// Exactly the first three elements are tried; a missing index or a bad field throws
			// JSONException, which is logged and skipped, so fewer buttons are fine. When two
			// elements share a type, the later label wins, and unknown types are ignored.
			for (int i = 0; i < 3; ++i)
			{
				try
				{
					String strButtonLabel = jsonButtons.getJSONObject(i).getString(ALERT_MDL_BUT_LABEL_KEY);
					int nButtonType = jsonButtons.getJSONObject(i).getInt(ALERT_MDL_BUT_TYPE_KEY);

					UtilLog.d("NAW_DEBUG", "Button label: " + strButtonLabel);
					UtilLog.d("NAW_DEBUG", "Button type: " + nButtonType);

					switch (nButtonType)
					{
						case AT_BUT_POSITIVE:
							strButtonPositive = strButtonLabel;
						break;
						case AT_BUT_NEGATIVE:
							strButtonNegative = strButtonLabel;
						break;
						case AT_BUT_NEUTRAL:
							strButtonNeutral = strButtonLabel;
						break;
					}
				} catch (JSONException e1)
				{
					UtilLog.d("NAW_DEBUG", "JSONException at modal dialog");
				}
			}

			// Without a caller handler, every button just dismisses the dialog.
			startModalAlert(strAlertTitle, (clickHandler == null) ? new ModalAlertClickHandler()
			{
				public void onModalPositive(DialogInterface dialog)
				{
					dialog.dismiss();

				}

				public void onModalNeutral(DialogInterface dialog)
				{
					dialog.dismiss();
				}

				public void onModalNegative(DialogInterface dialog)
				{

					dialog.dismiss();
				}
			} : clickHandler, strAlertBody, strAlertUrl, strButtonPositive, strButtonNegative, strButtonNeutral);
		}
		else if (m_pAlertTimerThread == null || !m_pAlertTimerThread.isAlive())
		{
			// Timeout is given in seconds, so 5 becomes 5000 ms; with 0 or less no timer runs and
			// the panel stays until skipped or stopped.
			if(nAlertTimeout > 0)
			{
				m_pAlertTimerThread = new AlertTimerThread(nAlertTimeout * 1000);
				m_pAlertTimerThread.setName("AlertModule-AlertTimerThread-" + m_iAlertTimerThreadCounter);
				m_pAlertTimerThread.start();
	
			}
			if (nAlertType == AT_WEBVIEW_SKIP)
			{
				startCustomAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
			}
			else
			{
				startIngameAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
			}
		}

	}

	/**
	 * Sets up the shared views and connection once; later calls only replace the owner activity,
	 * since both creation blocks are guarded by null checks. The Handler is bound to the calling
	 * thread, so this must be called from the UI thread for the posted view work to run there.
	 */
	public static void init(Activity activity, boolean usePhoneAutoDensity, String closeNormalAsset,String closeDownAsset)
	{
		if (activity == null)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.Initialize("AlertWindow.init: Passed Activity is null."));
		}

		m_OwnerActivityContext = activity;

		if (m_AlertResponseConn == null)
		{
			m_ActivityHandler = new Handler();

			m_bIsLoaded = false;

			m_AlertResponseConn = new WebConnection();
		}

		if (m_AlertModuleLayout == null)
		{
			m_AlertModuleLayout = new AlertLayout(m_OwnerActivityContext);

			if (usePhoneAutoDensity == false)
			{
				// When usePhoneAutoDensity is false, the density in the resources' display metrics
				// is set to 1.
				m_AlertModuleLayout.getContext().getResources().getDisplayMetrics().density = 1;
			}

			// WebView
			m_WebView = new WebView(m_OwnerActivityContext)
			{
				@Override
				public boolean onTouchEvent(MotionEvent ev)
				{
					switch (ev.getAction())
					{
						case MotionEvent.ACTION_UP:
							requestFocusFromTouch();
						break;
					}
					return super.onTouchEvent(ev);
				}
				
				@Override
				public boolean onCheckIsTextEditor()
				{
					return super.onCheckIsTextEditor();
				}

			};

			m_WebView.setWebViewClient(new AlertWebViewClient());
			m_WebView.setHorizontalScrollBarEnabled(false);
			m_WebView.setHorizontalScrollbarOverlay(false);
			m_WebView.setVerticalScrollBarEnabled(false);
			m_WebView.setVerticalScrollbarOverlay(false);


			m_WebView.setInitialScale(0); 
			
			m_WebView.getSettings().setJavaScriptEnabled(true);
			m_WebView.getSettings().setBuiltInZoomControls(true);
			m_WebView.getSettings().setSupportZoom(true);

            m_WebView.getSettings().setLightTouchEnabled(true);
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(false);

			
			// Asset names are passed without the .png suffix; AlertWindowButton adds it and falls
			// back to default images.
			m_SkipButton = new AlertWindowButton(m_OwnerActivityContext,closeNormalAsset,closeDownAsset);
			m_SkipButton.setId(0);
			m_SkipButton.setTag(0);
			m_SkipButton.setOnClickListener(new SkipButtonListener());

			// The WebView fills the container and the skip button sits at the top-right; the
			// button is added second so it draws above the page.
			RelativeLayout.LayoutParams SKIP_BUTTON_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams WEB_VIEW_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			m_AlertModuleLayout.addView(m_WebView, WEB_VIEW_LP);
			m_AlertModuleLayout.addView(m_SkipButton, SKIP_BUTTON_LP);
		}

	}

	/**
	 * Replaces the activity used for display metrics, dialogs and popup intents; views created in
	 * init keep the context they were built with.
	 */
	public static void changeOwner(Activity activity)
	{
		m_OwnerActivityContext = activity;
	}

	/**
	 * Normalises the key to exactly 16 characters: shorter keys are padded with '0', so "abc"
	 * becomes "abc" plus 13 zeros, and longer keys keep their first 16. Each request in
	 * ResponseThread.run sets encryption on with the game key again, overriding this setting on
	 * the shared connection.
	 */
	public static void enableEncryption(String strKey)
	{
		if (strKey == null)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is null."));
			return;
		}
		else if (strKey.length() <= 0)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is empty."));
		}

		m_bIsEncryptionEnabled = true;

		int i, keyLength = strKey.length();
		if (keyLength < 16)
		{
			for (i = 0; i < (16 - keyLength); i++)
			{
				strKey += "0";
			}
		}
		else if (keyLength > 16)
		{
			strKey = strKey.substring(0, 16);
		}

		if (m_AlertResponseConn != null)
		{
			m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
			m_AlertResponseConn.setEncryptionKey(strKey);
		}
	}

	public static void disableEncryption()
	{
		m_bIsEncryptionEnabled = false;

		if (m_AlertResponseConn != null)
		{
			m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
		}
	}

	/**
	 * One fetch-and-show pass over an alert list for a given entry point. The child and parent
	 * layouts are static and shared by all instances, so a new thread reuses the previous child
	 * layout.
	 */
	private static class ResponseThread extends Thread
	{
		private static RelativeLayout	m_childView		= null;
		private static RelativeLayout	m_parentView	= null;
		private int						nEntryPoint		= -1;
		private int						nX				= -1;
		private int						nY				= -1;

		private ModalAlertClickHandler	m_clickHandler	= null;

		ResponseThread(int x, int y, int entrypoint, final RelativeLayout mainView, final ModalAlertClickHandler clickHandler)
		{
			nEntryPoint = entrypoint;
			nX = x;
			nY = y;

			m_clickHandler = clickHandler;
			m_parentView = mainView;

			// Posted so the view tree is touched only on the UI thread; because the handler runs
			// posts in order, this attachment runs before any placement the thread posts later.
			// Reusing the child clears earlier alerts' views and resets the load and accept flags,
			// then it is moved into the new host and brought to the front so alerts draw above the
			// host's content.
			m_ActivityHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_childView == null)
					{
						m_childView = new RelativeLayout(m_parentView.getContext());
					}
					else
					{
						m_bIsLoaded = false;
						m_bAcceptAlert = true;

						m_childView.removeAllViews();
					}

					ViewParent parentView = m_childView.getParent();
					if (parentView != null && parentView instanceof RelativeLayout)
					{
						((RelativeLayout) parentView).removeView(m_childView);
					}

					m_parentView.addView(m_childView);
					m_parentView.bringChildToFront(m_childView);
				}
			});

			// Incremented before getAlerts reads it for the thread name, so the first thread ends
			// in 1.
			m_iResponseThreadCounter++;
		}

		/**
		 * Does nothing when another request is in flight (m_bAcceptAlert false). Otherwise polls
		 * once a second until NuCore is initialised and the network is up, requests server URL
		 * plus "?awid=" and the entry point (entry 3 gives "?awid=3"), and shows each array
		 * element in turn.
		 */
		public void run()
		{
			if (m_bAcceptAlert == true)
			{
				while (NuCore.isInitSuccessfull() == false || Utils.isNetworkAvailable(m_OwnerActivityContext) == false)
				{
					if(bCancel)
					{
						reset();
						return;
					}
					try
					{
						sleep(1000);
					}
					catch (Exception e)
					{
					}
				}

				try
				{
					String strURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow));

					strURL += "?awid=" + nEntryPoint;
					String response;

					m_bIsLoaded = false;
					// Cleared before sending so a ResponseThread started meanwhile skips its run
					// instead of sending a second request.
					m_bAcceptAlert = false;
					
					m_AlertResponseConn.addUniteInitHeader();
					m_AlertResponseConn.enableEncryption(true);
					m_AlertResponseConn.setEncryptionKey(NuCore.getGameKey());
					m_AlertResponseConn.sendRequest(strURL);
					UtilLog.d("NAW_DEBUG", "sendRequest: " + strURL);
					
					m_AlertResponseConn.waitForServerResponse();
					
					// Any error code other than -1 counts as a failure; accepting is re-enabled so
					// the next getAlerts can retry.
					if (m_AlertResponseConn.getError() != -1)
					{
						m_bAcceptAlert = true;
						return;
					}

					response = m_AlertResponseConn.getResponseBody();
					UtilLog.d("NAW_DEBUG", "receivedResponse: " + response);

					JSONArray jsonArray;
					// The body must be a JSON array of alert objects; a parse failure lands in the
					// catch below, which also re-enables requests.
					jsonArray = new JSONArray(response);

					// Clears stop flags left over from an earlier sequence before the first entry
					// is shown.
					bCancel = false;
					bShuttingDown = false;

					for (int i = 0; i < jsonArray.length(); ++i)
					{
						if(bCancel)
						{
							break;
						}
						bGotoNextAlert = false;
						parseResponseJSON(m_childView, nX, nY, m_clickHandler, jsonArray.getJSONObject(i));
						
						m_bAcceptAlert = true;
						// Polls every 65 ms until the shown alert ends (dismissal, skip, timer or
						// stop) or the sequence is cancelled.
						while (!bGotoNextAlert && !bCancel)
						{
							try
							{
								sleep(65);
							}
							catch(Exception e)
							{
								
							}
							UtilLog.d("test", "waiting for alert to dissapear");
						}
						
						// stopAll sets this together with bGotoNextAlert, so the wait ends and the
						// loop breaks instead of placing the next entry; the flag is cleared for
						// later sequences.
						if(bShuttingDown)
						{
							bShuttingDown = false;
							break;
						}
						
						UtilLog.d("test", "goto next advert");
					}
					
					reset();

				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					m_bAcceptAlert = true;
					reset();
				}
			}
		}
		
		public void cancel()
		{
			bCancel = true;
		}
		
		/**
		 * Runs at every exit of a sequence so the next one starts uncancelled and isAlertVisible
		 * reports false.
		 */
		private static void reset()
		{
			bCancel = false;
			m_bAlertVisible = false;
		}
	}

	/**
	 * Starts a new alert sequence for entryPoint. A running sequence is cancelled first, with a 65
	 * ms sleep, one poll period of the wait loop, to give it time to see bCancel. posX/posY in
	 * 1..100 override the entries' own positions.
	 */
	public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickHandler, int entryPoint, int posX, int posY)
	{
		if(crtResponseThread != null && crtResponseThread.isAlive())
		{
			crtResponseThread.cancel();
			try
			{
				Thread.sleep(65);
			}catch(Exception e){}
		}
		
		if (mainView == null)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.getAlerts: Passed Layout is null."));
			return;
		}

		// Stored for mUpdateTimeTask's resize check.
		mainLayoutWidth = mainView.getWidth();
		mainLayoutHeight = mainView.getHeight();

		crtResponseThread = new ResponseThread(posX, posY, entryPoint, mainView, clickHandler);
		crtResponseThread.setName("AlertModule-ResponseThread-" + m_iResponseThreadCounter);
		crtResponseThread.start();
	}

	public static boolean isUpdating()
	{
		return (crtResponseThread != null && crtResponseThread.isAlive());
	}

	/**
	 * Hides a panel after its timeout, in two phases: first it waits up to the timeout for the
	 * page to load, then it waits the full timeout again. With 5000 ms and a load at 1200 ms the
	 * panel hides near 6200 ms; if the page never loads, near 10000 ms.
	 */
	private static class AlertTimerThread extends Thread
	{
		private final long m_AlertTimeout;

		AlertTimerThread(long alertTimeout)
		{
			m_AlertTimeout = alertTimeout;
			m_iAlertTimerThreadCounter++;
		}

		public void run()
		{
			// a page that never loads (an in-game action, a load error) ends the wait after the timeout too
			final long loadStart = System.currentTimeMillis();
			while (m_bIsLoaded == false && System.currentTimeMillis() < (m_AlertTimeout + loadStart))
			{
				try
				{
					sleep(100);
				}
				catch (InterruptedException ignored)
				{
				}
			}

			final long timerStart = System.currentTimeMillis();
			while (System.currentTimeMillis() < (m_AlertTimeout + timerStart))
			{
				try
				{
					sleep(100);
				}
				catch (InterruptedException ignored)
				{
				}
			}

			hideView();
			bGotoNextAlert = true;

			// Clearing the reference leaves parseResponseJSON free to start the next entry's
			// timer.
			m_pAlertTimerThread = null;
		}
	}

	/**
	 * Posts the placement of a skip-button panel. A null url shows the body as HTML; a url
	 * starting with "iga" is not shown but handed to the in-game action listener; any other url is
	 * loaded into the WebView with a spinner.
	 */
	private static void startCustomAlert(RelativeLayout mainView, String body, String url, int posX, int posY, int width, int height, int color)
	{
		class PlaceAlertRunnable implements Runnable
		{
			private RelativeLayout	mainView	= null;
			private String			body		= null;
			private String			url			= null;

			int						posX		= 0;
			int						posY		= 0;
			int						width		= 0;
			int						height		= 0;
			int						color		= 0;

			PlaceAlertRunnable(RelativeLayout _mainView, String _body, String _url, int _posX, int _posY, int _width, int _height, int _color)

			{
				mainView = _mainView;
				body = _body;
				url = _url;

				posX = _posX;
				posY = _posY;

				width = _width;
				height = _height;

				color = _color;
			}

			@Override
			public void run()
			{
				if (mainView == null)
				{
					NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
				}

				m_SkipButton.setVisibility(View.VISIBLE);
				
                UtilLog.d("NAW_DEBUG", "body "+body);

                if (url == null)
				{
					placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
					webViewLoadData("<html>" + body
							+ "</html>");
				}
				else if (url.toLowerCase().startsWith(ALERT_IGA_KEY.toLowerCase()))
				{
					bCancel= true;
					if(inGameActionListener != null)
					{
					    inGameActionListener.onInGameActionReceived(url.substring("iga://".length()));
					}
					else
					{
		                NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));						    
					}
				}
				else
				{
					placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);

					// add a spinner, and remove it (using a custom chromeclient)
					// on completion of page load.
					ProgressBar pbLoading = new ProgressBar(m_WebView.getContext(), null, android.R.attr.progressBarStyle);
					// A fresh spinner layer is laid over the WebView for each load and hidden once
					// progress reaches 100.
					pbLoading.setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					final RelativeLayout progressLayout = new RelativeLayout(m_WebView.getContext());
					progressLayout.addView(pbLoading, progressParams);

					ViewParent parent = progressLayout.getParent();
					if (parent != null && parent instanceof RelativeLayout)
					{
						((RelativeLayout) parent).removeView(progressLayout);
					}

					m_WebView.addView(progressLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					m_WebView.setWebChromeClient(new WebChromeClient()
					{
						public void onProgressChanged(WebView view, int newProgress)
						{
							if (newProgress == 100)
							{
								progressLayout.setVisibility(View.GONE);
							}
						}
					});

					// Blanks the previous page so it does not show while the new URL loads.
					m_WebView.clearView();
					m_WebView.loadUrl(url);
				}
			}
		}

		m_ActivityHandler.post(new PlaceAlertRunnable(mainView, body, url, posX, posY, width, height, color));
	}
	
	public static void setInGameActionListener(AlertWindowListener listener)
	{
	    inGameActionListener = listener;
	}

	/**
	 * Posts an AlertDialog built on the owner activity. Buttons with null or empty labels are left
	 * out, and the same handler serves all three, so ModalAlertClickHandler must be a
	 * DialogInterface.OnClickListener. The dismiss listener advances the sequence however the
	 * dialog closes, by a button or by back.
	 */
	private static void startModalAlert(String title, ModalAlertClickHandler handler, String message, String url, String buttonPositive, String buttonNegative,
			String buttonNeutral)
	{
		class PlaceAlertRunnable implements Runnable
		{
			private ModalAlertClickHandler	handler				= null;
			private String					message				= null;
			private String					title				= null;
			private String					url					= null;
			private String					buttonPositive		= null;
			private String					buttonNegative		= null;
			private String					buttonNeutral		= null;

			PlaceAlertRunnable(String _title, ModalAlertClickHandler _handler, String _message, String _url, String _buttonPositive, String _buttonNegative,
					String _buttonNeutral)
			{
				handler = _handler;
				message = _message;
				title = _title;
				url = _url;
				buttonPositive = _buttonPositive;
				buttonNegative = _buttonNegative;
				buttonNeutral = _buttonNeutral;
			}

			@Override
			public void run()
			{
				if (handler == null)
				{
					NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startModalAlert: ModalAlertClickHandler is null."));
				}

				AlertDialog alert = new AlertDialog.Builder(m_OwnerActivityContext).create();
				UtilLog.d("NAW_DEBUG", "Show modal alert dialog");
				if (buttonPositive != null && !buttonPositive.equalsIgnoreCase(""))
				{
					alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositive, handler);
				}
				if (buttonNegative != null && !buttonNegative.equalsIgnoreCase(""))
				{
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegative, handler);
				}
				if (buttonNeutral != null && !buttonNeutral.equalsIgnoreCase(""))
				{
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, buttonNeutral, handler);
				}
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						UtilLog.d("test", "onDismiss ALERT WINDOW");
						bGotoNextAlert = true;
					}
				});
				alert.setTitle(title);
				alert.setMessage(message);
				alert.show();
			}
		}

		 m_ActivityHandler.post(new PlaceAlertRunnable(title, handler, message, url, buttonPositive, buttonNegative, buttonNeutral));
	}

	/**
	 * Posts a panel that always renders the body as HTML with the skip button hidden, so it is
	 * hidden only by the timer; stop and stopAll advance the sequence without hiding it.
	 */
	private static void startIngameAlert(RelativeLayout mainView, String body, String url, int posX, int posY, int width, int height, int color)
	{
		class PlaceIngameAlertRunnable implements Runnable
		{
			private RelativeLayout	mainView	= null;
			private String			body		= null;
			private String			url			= null;

			int						posX		= 0;
			int						posY		= 0;
			int						width		= 0;
			int						height		= 0;
			int						color		= 0;

			PlaceIngameAlertRunnable(RelativeLayout _mainView, String _body, String _url, int _posX, int _posY, int _width, int _height, int _color)

			{
				mainView = _mainView;
				body = _body;
				url = _url;

				posX = _posX;
				posY = _posY;

				width = _width;
				height = _height;

				color = _color;
			}

			@Override
			public void run()
			{
				if (mainView == null)
				{
					NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
				}

				m_SkipButton.setVisibility(View.GONE);
                UtilLog.d("NAW_DEBUG", "body "+body);
				placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
				webViewLoadData("<html>" + body + "</html>");
			}
		}

		m_ActivityHandler.post(new PlaceIngameAlertRunnable(mainView, body, url, posX, posY, width, height, color));
	}

	/**
	 * Skip tap on the UI thread: blanks the page, hides the container and lets the ResponseThread
	 * move on.
	 */
	private static class SkipButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			m_WebView.clearView();
			hideView();
            UtilLog.d("NAW_DEBUG", "SKIP Button for WebView");
			bGotoNextAlert = true;
		}
	}

	/**
	 * True only after the last page finished loading; a new page start, a load error or a reused
	 * child layout clears it.
	 */
	public static boolean isLoaded()
	{
		return m_bIsLoaded;
	}

	/**
	 * Ends the wait for the current alert only; the next entry is still shown.
	 */
	public static void stop()
	{
		bGotoNextAlert = true;
	}
	
	/**
	 * Ends the wait and makes the ResponseThread stop after the current alert.
	 */
	public static void stopAll()
	{
		bGotoNextAlert = true;
		bShuttingDown = true;
	}

	/**
	 * Feeds page load state into m_bIsLoaded and m_bAcceptAlert for the timer and ResponseThread,
	 * and tells the listener true when a page starts and false when it finishes.
	 */
	private static class AlertWebViewClient extends WebViewClient
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			m_bIsLoaded = false;
			m_bAcceptAlert = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			m_bIsLoaded = false;
			m_bAcceptAlert = false;
						
			if (inGameActionListener != null)
			{
			    inGameActionListener.onAlertVisibilityChanged(true);
			}
			else
			{
				NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
			}	
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			m_bIsLoaded = true;
			m_bAcceptAlert = true;

			m_WebView.setVisibility(View.VISIBLE);
			
			if (inGameActionListener != null)
			{
			    inGameActionListener.onAlertVisibilityChanged(false);
			}
			else
			{
				NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
			}
			
		}

		private static String getFinalUrl(String url)
		{
			if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https"))
			{
				url = "http://" + url;
			}

			return url;
		}

		/**
		 * Returning true in both branches keeps WebView from handling the link itself: popup links
		 * go out through an ACTION_VIEW intent on the owner activity, and every other link is
		 * loaded again inside the same WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.startsWith(ALERT_POPUP_KEY))
			{
				String s = url.replace(ALERT_POPUP_KEY, "");

				if (m_OwnerActivityContext != null)
				{
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(getFinalUrl(s)));
					m_OwnerActivityContext.startActivity(intent);
				}
			}
			else
			{
				view.loadUrl(url);
			}

			return true;
		}
	}
	
	/**
	 * Close button whose normal and pressed images come from assets named without .png, with
	 * default names when none are given. Any IOException clears both images, and the button then
	 * draws with no background.
	 */
	private static class AlertWindowButton extends Button
	{
	    Drawable pressed = null;
	    Drawable normal = null;
	    RelativeLayout.LayoutParams lp = null;
	    public AlertWindowButton(Context context, String closeUp, String closeDown)
	    {
	        super(context);

	        lp = new RelativeLayout.LayoutParams(20,20);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        
	        try
	        {
	            if (closeDown != null && closeDown.length() > 0)
	            {
	                pressed = Drawable.createFromStream(context.getAssets().open(closeDown + ".png"), null);
	            }
	            else
	            {
	                pressed = Drawable.createFromStream(context.getAssets().open("NUSDK_close_down.png"), null);
	            }
	            
	            if (closeUp != null && closeUp.length() > 0)
	            {
	                normal = Drawable.createFromStream(context.getAssets().open(closeUp + ".png"), null);
	            }
	            else
	            {
	                normal = Drawable.createFromStream(context.getAssets().open("NUSDK_close_normal.png"), null);
	            }

	            
	        }
	        catch (IOException e)
	        {
	            pressed = null;
	            normal = null;
	            e.printStackTrace();
	        }
	    }

	    /**
	     * Each draw resizes the button to 10% of the container's smaller side, so an 800x600
	     * container gives a 60x60 button, and picks the image for the current pressed state.
	     */
	    @Override
	    public void onDraw(Canvas canvas)
	    {
	        super.onDraw(canvas);
	        
	        int nWidth = m_AlertModuleLayout.getWidth();
	        int nHeight = m_AlertModuleLayout.getHeight();
	        
	        int nDim = nWidth;
	        
	        if(nWidth>nHeight)
	        {
	            nDim = nHeight;
	        }
	        
	        lp.width = (int) (nDim*0.1f);
	        lp.height = (int) (nDim*0.1f);
	        
	        setLayoutParams(lp);
	        
	        if (pressed != null && normal != null)
	        {
	            if (isPressed())
	            {
	                setBackgroundDrawable(pressed);
	            }
	            else
	            {
	                setBackgroundDrawable(normal);

	            }
	        }
	        else
	        {
	            setBackgroundDrawable(null);
	        }
	    }
	}
	
	/**
	 * Shared with mUpdateTimeTask: tickCount counts unchanged polls, and pauseRotate forces an
	 * immediate re-placement.
	 */
	static int tickCount = 0;
	static boolean pauseRotate = false;

	/**
	 * Polls every 200 ms. When the host size differs from the stored size, after five unchanged
	 * polls (the sixth run, about a second in) or when pauseRotate is set, it re-places a visible
	 * container and stops rescheduling. A visible container that has no parent yet is retried
	 * after 200 ms.
	 */
	private static Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			int curWidth = m_MainLayout.getWidth();
			int curHeight = m_MainLayout.getHeight();

			if (!(curWidth == mainLayoutWidth && curHeight == mainLayoutHeight) || tickCount > 4 || pauseRotate)
			{
				if (m_AlertModuleLayout != null && m_AlertModuleLayout.getVisibility() == View.VISIBLE)
				{
					tickCount = 0;
					final RelativeLayout mainView = (RelativeLayout) m_AlertModuleLayout.getParent();

					if (mainView == null)
					{
						m_ActivityHandler.postDelayed(mUpdateTimeTask, 200);
						return;
					}

					mainLayoutWidth = curWidth;
					mainLayoutHeight = curHeight;

					m_AlertModuleLayout.resetDim();
				}
				m_ActivityHandler.removeCallbacks(mUpdateTimeTask);
			}
			else
			{
				m_ActivityHandler.postDelayed(mUpdateTimeTask, 200);
				tickCount++;
			}
		}
	};
}
