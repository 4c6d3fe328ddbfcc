/*
 * Fetches the list of interstitial ad placements from the alert window server, caches it in a
 * private file, and loads and shows AdMob interstitials by entry point id. init creates a
 * background handler thread and the shared WebConnection. updateAds posts a request to that thread
 * and parses the returned JSON array into m_ads, which maps entry point id to ad unit id. It then
 * reports through the callback and saves the array, and loadAds rebuilds the same map from that
 * file. getAd builds an InterstitialAd for a mapped id, and its listener posts loaded, failed and
 * shown events through the same handler. m_bShowing blocks new requests while an ad is on screen.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.net.WebConnection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitials {

    /**
     * Appended as "?type=4" to the alert window URL in updateAds.
     */
    private static final int            ALERT_TYPE_INTERSTITIAL     = 4; //filter for the server result
    /**
     * Created in init, and while it is null updateAds reports an error and ReportRunnable returns
     * without sending.
     */
    private static WebConnection        m_ResponseConn              = null;
    private static Handler              m_mainHand                  = null;
    /**
     * Replaced on each successful getAd. Listener callbacks compare their ad against it, so events
     * from an earlier ad are ignored.
     */
    private static InterstitialAd       m_inter                     = null;
    /**
     * When true, a loaded ad is shown at once and onAdDownload(true) is not called.
     */
    private static boolean              m_bAutoShow                 = false;
    /**
     * An empty string marks an inactive entry, which getAd reports as NoAdSourceProvided, while an
     * absent key gives NoAdAvailable.
     */
    private static HashMap<Integer, String> m_ads                   = new HashMap<Integer, String>();
    /**
     * Set in showAd and cleared only when the current ad is dismissed, and while it is true getAd
     * returns silently.
     */
    private static boolean              m_bShowing                  = false;
    private static Activity             m_mainAct                   = null;
    private static InterstitialCallBack m_cb                        = null;

    /**
     * Holds the last JSON array that parsed fully, written by saveAds and read by loadAds.
     */
    private static String INTERSTITIAL_FILE     = "InterstitialSave.dat";
    /**
     * Event type names that reportEvent sends as the type query parameter.
     */
    private static String INTERSTITIAL_FAILED   = "INTERSTITIAL.FAILED";
    private static String INTERSTITIAL_LOADED   = "INTERSTITIAL.LOADED";
    private static String INTERSTITIAL_SHOWN    = "INTERSTITIAL.SHOWN";
    
    private static boolean              m_bTest                     = false;
    
    /**
     * onAdListPopulated is called from the handler thread inside updateAds, and onAdDownload from
     * the ad listener in getAd.
     */
    public interface InterstitialCallBack {
        public void onAdDownload(boolean bSuccess);
        public void onAdListPopulated(boolean bSuccess);
    }

    /**
     * Must run before updateAds, getAd or any event report, or those calls bail out. The handler
     * is bound to a thread of its own, so all posted requests run there, off the main thread, in
     * posting order.
     */
    public static void init (Activity mainAct, InterstitialCallBack cb, boolean bTest) {
        m_mainAct   = mainAct;
        HandlerThread requests = new HandlerThread("NuSdk.AdInterstitials");
        requests.start();
        // Binds the handler to the new thread's looper rather than the caller's.
        m_mainHand  = new Handler(requests.getLooper());
        m_ResponseConn = new WebConnection();
        m_cb = cb;
        m_bTest = bTest;
    }

    public static void updateAds () {
        // m_cb is checked here because the posted task calls it without a null check.
        if(m_ResponseConn == null || m_mainHand == null || m_cb == null) {
             NuCore.notifyErrorListener(new AdInterstitialsErrors.Initialize("Module was not initialized successfully before update call"));
             return;
        }
            m_mainHand.post(new Runnable() {
                @Override
                public void run() {
                    if (!NuCore.isInitSuccessfull()) {
                        NuCore.notifyErrorListener(new AdInterstitialsErrors.CoreNotInitialized("Core Not Ready, Before Use"));
                        return;
                    }

                    // For example, the AlertWindow server URL followed by "?type=4".
                    String strURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow)) + "?type=" + ALERT_TYPE_INTERSTITIAL;
                    m_ResponseConn.addUniteInitHeader();

                    boolean fail = false;
                    m_ResponseConn.enableEncryption(true);
                    m_ResponseConn.setEncryptionKey(NuCore.getGameKey());
                    m_ResponseConn.sendRequest(strURL);
                    // Blocks until the server answers, which is why the request runs on the
                    // handler thread.
                    m_ResponseConn.waitForServerResponse();
                    // A value of -1 means success, and any other value is passed on as a
                    // NetworkConnection error.
                    if(m_ResponseConn.getError() == -1 ) {
                        String response = m_ResponseConn.getResponseBody();
                        // An empty body leaves the map and the cache file as they were, and no
                        // callback fires.
                        if (!response.equalsIgnoreCase("")) {
                            // Clearing first keeps entries the server no longer lists from
                            // surviving.
                            clearAds(); //clear before we use the new data
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = new JSONArray(response);
                                for (int i = 0; i < jsonArray.length(); i++){
                                    JSONObject json_data = jsonArray.getJSONObject(i);
                                    parseJSON(json_data);
                                }
                            } catch (JSONException e) {
                                // Entries parsed before the bad element are already in m_ads, so
                                // they are cleared below.
                                fail = true;
                                e.printStackTrace();
                            }
                            if(!fail) {
                                m_cb.onAdListPopulated(true);
                                // Only a fully parsed array is saved, so a bad response never
                                // replaces the cached list.
                                saveAds(jsonArray);
                            } else {
                                m_cb.onAdListPopulated(false);
                                clearAds();
                            }
                        }
                    } else {
                        NuCore.notifyErrorListener(new AdInterstitialsErrors.NetworkConnection("Connection Error: " + m_ResponseConn.getError()));
                    }
                }
            });
    }


    /**
     * Runs on the caller's thread and needs only m_mainAct from init, not the handler.
     */
    public static void loadAds () {
        String allAds = "";
        if(m_mainAct != null) {
            FileInputStream is;
            try {
                // The file is read once just to count bytes, so the buffer can be sized before the
                // real read.
                int len = getFileLen(INTERSTITIAL_FILE);
                if(len > 0) {
                    byte[] jBuffer = new byte[len];
                    is = m_mainAct.openFileInput(INTERSTITIAL_FILE);
                    is.read(jBuffer,0,len);
                    allAds = new String(jBuffer);
                    is.close();
                }
            } catch (FileNotFoundException e) {
                allAds = "";
                e.printStackTrace();
            } catch (IOException e) {
                allAds = "";
                e.printStackTrace();
            }
            // Cleared even when reading failed, so a missing cache leaves no ads from an earlier
            // update.
            clearAds();
            boolean fail = false;
            try {
                // With no file or an empty one, allAds is "", the constructor throws, and the map
                // ends up empty.
                JSONArray jsonArray = new JSONArray(allAds);
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject json_data = jsonArray.getJSONObject(i);
                    parseJSON(json_data);
                }
            } catch (JSONException e) {
                fail = true;
                e.printStackTrace();
            }
            if(fail) {
                clearAds();
            }
        }
    }

    public static void setAutoShow(boolean bAuto) {
        m_bAutoShow = bAuto;
    }

    public static boolean getAutoShow() {
        return m_bAutoShow;
    }

    /**
     * Does nothing until getAd has created an ad, and the SHOWN event is posted before show() is
     * called.
     */
    public static void showAd() {
        if(m_inter != null) {
            if(m_inter.isReady()) {
                m_bShowing = true;
                reportEvent(INTERSTITIAL_SHOWN, 1);
                m_inter.show();
            } else {
                NuCore.notifyErrorListener(new AdInterstitialsErrors.AdInterstitialNotReadyToShow("Ad Not Ready Yet"));
            }
        }
    }

    public static void getAd(final int adID) {
        if(m_mainAct == null || m_cb == null) {
            return;
        }

        String adMobID  = m_ads.get(adID);  // admob id taken from the server response
        // For example, with m_ads {5:""}, getAd(5) reaches the NoAdSourceProvided branch, and
        // getAd(7) reports NoAdAvailable.
        if(m_bShowing || adMobID == null || m_mainAct == null) {
            if(adMobID == null) {
                NuCore.notifyErrorListener(new AdInterstitialsErrors.NoAdAvailable("No AdMob ID for Ad Point: " + adID));
            }
            return;
        }

        if(adMobID.equalsIgnoreCase("")) {
            NuCore.notifyErrorListener(new AdInterstitialsErrors.NoAdSourceProvided("No Ad For: " + adID));
            return;
        } else {
            // Replacing m_inter here makes callbacks from any previous ad fail their identity
            // checks.
            m_inter = new InterstitialAd(m_mainAct, adMobID);
            m_inter.setAdListener(new AdListener() {
                @Override
                public void onDismissScreen(Ad arg0) {
                    if(m_inter != arg0) {
                        return;
                    }
                    // This is the only place m_bShowing is reset, so until the current ad is
                    // dismissed every getAd call is dropped.
                    m_bShowing = false;
                }

                @Override
                public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
                    if(m_inter != arg0) {
                        return;
                    }

                    m_cb.onAdDownload(false);
                    reportEvent(INTERSTITIAL_FAILED, 1);
                }

                @Override
                public void onLeaveApplication(Ad arg0) {
                }

                @Override
                public void onPresentScreen(Ad arg0) {
                }

                @Override
                public void onReceiveAd(Ad ad) {
                    if(m_inter != ad) {
                        return;
                    }
                    reportEvent(INTERSTITIAL_LOADED, 1);
                    // With auto show on, the loaded ad goes through showAd, which posts SHOWN
                    // after LOADED.
                    if(m_bAutoShow) {
                        showAd();
                    } else {
                        m_cb.onAdDownload(true);
                    }
                }

            });
            
            final AdRequest ar = new AdRequest();
            // Uses the test flag given to init.
            ar.setTesting(m_bTest);
            
            m_inter.loadAd(ar);
        }
    }

    /**
     * Each entry needs entryPointId, active and admobid. A missing or wrongly typed key skips that
     * entry without failing the whole list. For example,
     * {"entryPointId":2,"active":0,"admobid":"x"} stores 2 mapped to "", because only active 1
     * keeps the id. Negative ids are dropped, and for a repeated id the later entry wins.
     */
    private static void parseJSON(JSONObject json) {
        boolean fail = false;
        int entryID = -1;
        int active = 0;
        String adMobID = "";
        try {
            entryID = json.getInt("entryPointId");
            active = json.getInt("active");
            adMobID = json.getString("admobid");
        } catch (JSONException e) {
            fail = true;
            e.printStackTrace();
        }

        if(!fail)
        {
            if(active != 1) {
                adMobID = "";
            }
            if(entryID >= 0) {
                m_ads.put(entryID, adMobID);
            }
        }
    }

    /**
     * MODE_PRIVATE replaces the previous file contents, and write errors are only printed.
     */
    private static void saveAds (JSONArray jArray) {
        if(jArray == null || m_mainAct == null){
            return;
        }

        FileOutputStream os;
        try {
            os = m_mainAct.openFileOutput(INTERSTITIAL_FILE, Context.MODE_PRIVATE);
            String jStr = jArray.toString();
            byte[] data = jStr.getBytes();
            os.write(data, 0, data.length);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares m_ResponseConn with updateAds. Both run on the handler's thread, so their requests
     * never overlap.
     */
    private static class ReportRunnable implements Runnable {
        /**
         * Filled in by reportEvent before the runnable is posted.
         */
        String m_type = "";
        int m_adSource = 0;

        @Override
        public void run() {
            // Events go to the ServerEvents module URL, not the AlertWindow one.
            String strUrl = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
            if (m_ResponseConn == null) {
                return;
            }
            strUrl += "?type=" + m_type;
            m_ResponseConn.addUniteInitHeader();
            m_ResponseConn.enableEncryption(true);
            m_ResponseConn.setEncryptionKey(NuCore.getGameKey());
            // For example, INTERSTITIAL.SHOWN with source 1 gives
            // "?type=INTERSTITIAL.SHOWN&values[interstitialSource]=1". The response is awaited but
            // not read.
            m_ResponseConn.sendRequest(strUrl + String.format("&values[interstitialSource]=%d", m_adSource));
            m_ResponseConn.waitForServerResponse();
        }
    }

    /**
     * Drops the event silently if init has not run. Every caller in this class passes 1 as the
     * source.
     */
    private static void reportEvent(String type, int adSource) {
        if(m_mainHand == null) {
            return;
        }

        ReportRunnable r = new ReportRunnable();
        r.m_type = type;
        r.m_adSource = adSource;

        m_mainHand.post(r);
    }

    private static void clearAds () {
        m_ads.clear();
    }

    /**
     * Sums the byte counts of 4-byte reads of INTERSTITIAL_FILE until end of stream, and a missing
     * file or read error gives 0, so loadAds skips reading.
     */
    private static int getFileLen(String file) {
        int sum = 0;
        FileInputStream is;
        try {
            is = m_mainAct.openFileInput(INTERSTITIAL_FILE);
            int curRead = 0;
            byte[] buffer = new byte[4];
            while(curRead >= 0 ) {
                curRead = is.read(buffer,0,4);
                if(curRead < 0) {break;}
                sum += curRead;
            }
            is.close();
        } catch (FileNotFoundException e) {
            sum = 0;
            e.printStackTrace();
        } catch (IOException e) {
            sum = 0;
            e.printStackTrace();
        }

        return sum;
    }
}
