/*
 * Bridges the Android activity and a native game engine: it renders through
 * GLSurfaceView.Renderer, loads the packs and profile data files and hands them to native code,
 * and relays audio, analytics, leaderboard, ad, browser and billing requests. The static request
 * methods only record a flag, an index or a queue entry. onDrawFrame, running on the GL thread,
 * calls nativeRender and then drains those requests in a fixed order each frame. The first frame
 * after Live Tuning finishes decrypts or creates the data files, pushes them to native code, calls
 * nativeInit and sets m_bNativeRunning, which gates pause, resume, resize and rendering. Audio
 * goes through the snd slot table: the J*Audio methods set each slot's SOUND_ACTION and the frame
 * loop carries it out through FrameworkAudioManager.
 */
package com.zenlelor.madtracks;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSession;

import com.flurry.android.FlurryAgent;
import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.CrypterSession;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Also implements InputMethodSession so that ShowHideKeyboard can route through its own
 * toggleSoftInput; the other session methods do nothing.
 */
class mainRenderer implements GLSurfaceView.Renderer, InputMethodSession {
	
	/**
	 * While true, onDrawFrame skips rendering and all queued work. The achievement unlock
	 * callbacks clear it whether the unlock succeeds or fails.
	 */
	public static boolean gamePaused = false;
	
	/**
	 * Static, so a value set by appDestroy persists until onSurfaceCreated clears it; while true,
	 * every frame goes to the finish branch instead of rendering.
	 */
	public static boolean finish = false;
	
	/**
	 * Queue of achievement positions waiting for the next frame. achievNum counts the entries and
	 * is reset to 0 once onDrawFrame has sent them, so at most 25 unlocks can be queued between
	 * two frames.
	 */
	static int[] achievID = new int[25];
	static int achievNum = 0;
	
    // Main activity object
    static main m_MainObject;

    // GlSurfaceView
    mainGLSurfaceView mGlSurfaceView;
    
    /**
     * Static and shared by all the static audio entry points; the constructor resets it to null.
     */
    public static FrameworkAudioManager audioManager = null;
    
    // Leaderboards & Achievement
    static Leaderboard l;
	/**
	 * s and l are rebuilt on each pending submission. The j* fields hold the single pending score
	 * written by addLeaderboardScore, so a second call before the next frame replaces the first.
	 */
	static Score s;
	static String jLeaderboardID;
	static long jScoreValue;
	static String jDisplayText;
	// OpenFeint leaderboard IDs, indexed by the native leaderboard number
	static String[] OFLeaderboardID = {"972736",
            "747887",
            "972726",
            "972746",
            "747887",
            "829406",
            "829416",
            "829466",
            "747887",
            "829396",
            "747887",
            "972716",
            "829426",
            "829436",
            "747887",
            "747887",
            "829446",
            "747887",
            "829456",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887",
            "747887", 
            "747887", 
            "747887", 
            "747887", 
            "747887", 
            "747887", 
            "747887", 
            "747887", 
            "747887", 
            "747887",
        };
    /**
     * Indexed by the achievementPos values queued in achievID; with 26 entries, valid positions
     * run from 0 to 25.
     */
    String[] OFAchievementID = {
    		"1069022", 
            "1068772",          
            "1068782", 
            "1068792",
            "1068802", 
            "1068812",                    
            "1068822",                      
            "1068832",                 
            "1068842",           
            "1068852",                       
            "1068862",          
            "1068872",                
            "1068882",                     
            "1068892",                         
            "1068902",           
            "1068912", 
            "1068922",                     
            "1068932",           
            "1068942",                      
            "1068952",           
            "1068962",           
            "1068972",           
            "1068982", 
            "1068992",
            "1069002",
            "1069012"
            };

	/**
	 * Sound slots indexed by the native location number. A null slot means nothing is registered
	 * there, and each slot's action is carried out on the next frame.
	 */
	static sndProps[] snd = new sndProps[200];
	/**
	 * Both volumes run from 0 to 1. The JSetAndApplyVolume* methods set them, and they are applied
	 * when a sound starts or is resumed; musicVolume is also reapplied every frame to looped
	 * tracks that are playing.
	 */
	static float musicVolume = 1;
	static float soundVolume = 1;
	
    /**
     * Default constructor
     *
     * @param c main activity
     * @param m GL surface view
     */
    public mainRenderer(main c, mainGLSurfaceView m){
    	// Resets shared static state so a new renderer starts with no audio manager and does not
    	// call native code until its first frame has run nativeInit.
    	audioManager = null;
    	m_bNativeRunning = false;
        //set main activity object
    	m_MainObject = c;
    	mGlSurfaceView = m;
    	
    	//Set the InputMethodManager
    	m_MainObject.ApplicationInputManager = (InputMethodManager)m_MainObject.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
	
    /**
     * The argument is ignored; the request only takes effect on the next onDrawFrame, which
     * finishes the activity.
     */
    public static void appDestroy(boolean closeAppClean){	
    	finish = true;
    }
    public static void launchOpenFeint(){	
    	Dashboard.open();
    }
    public static void launchOpenFeintLeaderboards(){	
    	Dashboard.openLeaderboards();
    }
    /**
     * Only queues the position when a user is logged in. The unlock itself is sent later from
     * onDrawFrame through OFAchievementID[achievementPos], and achievementID is used only for
     * logging.
     */
    public static void unlockAchievement(int achievementPos, String achievementID){	
    	if (OpenFeint.isUserLoggedIn()){
    	    Log.d("MT", "Trying to unlock achievement " + achievementID);
    		achievID[achievNum] = achievementPos;
    		achievNum++;
    	    Log.i("MT", "unlocked achievement " + achievementID);
    	}
    }
    /**
     * Zero scores and indexes outside 0 to 39, which is the range of OFLeaderboardID, are dropped.
     * For example, index 5 maps to the sixth ID string, and onDrawFrame submits it on the next
     * frame.
     */
    public static void addLeaderboardScore(long longScoreValue, String displayText, int leaderboardID){	
    	if (longScoreValue != 0 && leaderboardID <= 39 && leaderboardID >= 0){
	    	jScoreValue = longScoreValue;
	    	jDisplayText = displayText;
	    	jLeaderboardID = OFLeaderboardID[leaderboardID];
	    	submitScore = true;
    	}
    }
    
    static String browserURL;
	/**
	 * The URL is opened on the next rendered frame, not here.
	 */
	public static void openURLInBrowser(String url){	
		launchMoreGames = true;
		browserURL = url;
	}
	static boolean nameShouldBeUpdated = false;
    /**
     * On the next frame onDrawFrame passes the current userName to nativeUpdatePlayerName once and
     * then clears the flag.
     */
    public static void JUpdatePlayerName(){
    	nameShouldBeUpdated = true;
    }
    
    static String userName = "";
    
	/**
	 * Deferred: the next frame calls AdBar.setAdVisible and, when the bar is shown, places it posX
	 * pixels to the left of the display's right edge.
	 */
	public static void showNamcoBar(boolean bShow, int posX){
		callAdvertView = true;
		advertViewVisible = bShow;
		namcoBarXPos = posX;
    }
	
    /**
     * -1 means no purchase is pending. Any other value is sent to
     * billingAction.MakeRequestPurchase on the next frame and then reset.
     */
    static int idBilling = -1;
    public static void startBillingActivity(int id) {
    	idBilling = id;
    	Log.i("JNI", "start billing activity");
    }
    
    /**
     * Unlike the static requests, this calls native code directly on the calling thread.
     */
    public void addPurchasedMP(int value) {
    	Log.i("JNI", "purchased " + value + " MP");
    	nativeAddMP(value);
    }
    
    // Requests a connectivity check on the next rendered frame
    public static void JNetMustBeChecked()
    {
        // Resetting the status to 0 means JIsNetAvailable reports no network until
        // RefreshNetConnectivityStatus has run on a frame.
        ms_nIsNetAvaible = 0; 
        ms_bNetMustBeChecked = true;
    }
    
    public static  int JIsNetAvailable()
    {
        return ms_nIsNetAvaible;
    }
    
    /**
     * WiFi is checked first and wins. For example, with both WiFi and mobile data connected the
     * result is 2; with only mobile it is 1; with neither, or with no NetworkInfo of either type,
     * it stays 0.
     */
    public void RefreshNetConnectivityStatus()
    {
        ms_bNetMustBeChecked = false;
        ms_nIsNetAvaible = 0;
        ConnectivityManager netMng = (ConnectivityManager) m_MainObject.getSystemService(m_MainObject.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoWiFi = netMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(netInfoWiFi != null && netInfoWiFi.isConnected())
        {
            ms_nIsNetAvaible = 2;
        }
        else
        {
            NetworkInfo netInfoMobile = netMng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(netInfoMobile != null && netInfoMobile.isConnected())
            {
                ms_nIsNetAvaible = 1;
            }
        }
    }
    
    /**
     * MPFILE_POS_MAX is the number of CR-terminated header lines at the start of the packs file.
     * LEVEL_FIELDS is the number of lines each level takes in the pack section.
     */
    static int MPFILE_POS_MAX = 21;
    static int LEVEL_FIELDS = 11;

    /**
     * Gets the packs file as bytes, strips comments from its 21-line header and copies each pack's
     * level count and level lines into one buffer, then passes both buffers to nativeUpdatePacks.
     * The parser expects CR LF line endings throughout, because it looks for CR (0x0D) and skips
     * two bytes after it.
     */
    public boolean getPacksList(Context context) throws IOException {
        byte[] decFileBytes;

        InputStream is = null;

        // getProfile and SaveProfile use the same key and IV, so files written by one path can be
        // read by the others.
        final byte[] gameKey = "0123456789ABCDEF".getBytes();
        final String hexNullIV = "2923BE84E16CD6AE529049F1F1BBE9EB";

        CrypterSession cs = new CrypterSession();

        byte[] nullIV = CrypterSession.hexToByte(hexNullIV);

        String filesPath = LiveTuningUpdateManager.getDownloadDirAbsolutePath();

        // Lookup order: the encrypted copy in the download directory, then an encrypted asset,
        // then the plain-text asset.
        File f = new File(filesPath + "/ToW/MadTracks_packs/Packs.enc");
        if (f.exists()){
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            is = new DataInputStream(bis);
        } else {
            try {
                is = context.getAssets().open("ToW/MadTracks_packs/Packs.enc");

            } catch (Exception e) {
                // fall back to the plain-text asset below
            }
        }

        // No encrypted source was found. The plain asset is read and encrypted, and the result is
        // written to the download directory, so the first branch is taken on the next launch.
        if (is == null) {
            is = context.getAssets().open("ToW/MadTracks_packs/Packs.txt");
            // The whole file is taken with one read() into a buffer sized by available().
            decFileBytes = new byte[is.available()];
            is.read(decFileBytes);

            Log.d("test", "file plain: " + new String(decFileBytes));

            byte[] encBytes = cs.encrypt(gameKey, nullIV, decFileBytes);

            String filePath = LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/ToW/MadTracks_packs/Packs.enc";

            File fout = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/ToW/MadTracks_packs");
            if (!fout.exists()) {
                fout.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(encBytes);
            fos.flush();
            fos.close();
        } else {
            byte[] encFileBytes = new byte[is.available()];
            is.read(encFileBytes);

            decFileBytes = cs.decrypt(gameKey, nullIV, encFileBytes);

            Log.d("test", "file dec: " + new String(decFileBytes));
        }

        // Walks the header until 21 CR bytes have been seen. It counts the characters of each
        // comment, which starts at a '#', space or tab and runs up to but not including the CR, so
        // the stripped copy can be sized exactly.
        int field = 0;
        int curPos = 0;
        int commentsNumChars = 0;
        int commentField = -1;
        while(field < MPFILE_POS_MAX) {
            // commentField stops a second comment start on the same line from being counted twice.
            if (commentField != field &&
                (decFileBytes[curPos] == '#' || decFileBytes[curPos] == ' ' || decFileBytes[curPos] == 0x09)) {
                commentField = field;
                int commentPos = curPos;
                while(decFileBytes[commentPos] != 0x0D) {
                    commentPos++;
                    commentsNumChars++;
                }
            }
            if(decFileBytes[curPos] == 0x0D) {
                field++;
            }
            curPos++;
        }

        // Keeps curPos + 2 bytes from the start; after the loop curPos is the index just past the
        // 21st CR.
        byte[] tempMPStr = new byte[curPos+2];
        for(int i = 0; i < curPos+2; i++) {
            tempMPStr[i] = decFileBytes[i];
        }

        // Copies the header while skipping every comment run up to its CR. The CR itself is still
        // copied, so each header line keeps its terminator.
        byte[] finalMPStr = new byte[curPos+2-commentsNumChars];
        int finalMPPos = 0;
        for(int i = 0; i < curPos+2; i++) {
            if(tempMPStr[i] == ' ' || tempMPStr[i] == '#' || tempMPStr[i] == 0x09) {
                while(tempMPStr[i] != 0x0D) {
                    i++;
                }
            }
            finalMPStr[finalMPPos] = tempMPStr[i];
            finalMPPos++;
        }

        Log.d("test", "file MPValues: " + new String(finalMPStr));

        int numPacks = 0;
        String resFile = "";
        int szResFile = 0;
        byte[] tempStr = new byte[1024];
        tempStr[0] = 0;
        int p = 0;
        // The pack section starts right after the header's final CR and LF. begin marks the start
        // of the current line.
        int i = curPos + 1;
        int k = 0;
        int begin = i;
        int numRaces = 0;

        byte[] packsStr = new byte[decFileBytes.length];
        int size = decFileBytes.length;
        for (; i < size; i++) {
            // At each CR the line from begin is gathered into tempStr, dropping any tab followed
            // by '#' through the end of the line.
            if(decFileBytes[i] == 0x0d) {
                p = 0;
                for (int j = 0; j < (i - begin); j++) {
                    if(decFileBytes[begin + j] == 0x09 && decFileBytes[begin + j + 1] == '#') {
                        while(decFileBytes[begin+j] != 0x0D) {
                            j++;
                        }
                    } else {
                        tempStr[p] = decFileBytes[begin + j];
                        p++;
                    }
                }
                tempStr[p] = 0;
                // k counts lines within a pack: the first two lines are skipped and the third is
                // read as the number of levels.
                if(k == 0) {
                    k++;
                } else if(k == 1) {
                    k++;
                } else {
                    int value = 0;
                    // each pack follows the packs before it in packsStr
                    int c = szResFile;

                    // Reads the line's digits as a decimal number, copying them as it goes; for
                    // example "12" gives 1 and then 1*10+2 = 12.
                    for(int j = begin; j < begin + p; j++) {
                        value *= 10;
                        value += decFileBytes[j] - 48;
                        packsStr[c] = decFileBytes[j];
                        c++;
                    }
                    packsStr[c] = 0x0D;
                    packsStr[c+1] = 0x0A;
                    c += 2;

                    // Counts CRs from the line after the number until LEVEL_FIELDS * value lines
                    // have passed; for value 2 that is the 22nd CR.
                    int levelFields = 0;
                    int j = i + 2;
                    int tempSize = 0;
                    for (; j < size; j++) {

                        if (decFileBytes[j] == 0x0d) {
                            levelFields++;
                            if (levelFields == LEVEL_FIELDS * value) {
                                // Appends the bytes from the first level line through the LF after
                                // the last counted CR, leaving out tab-'#' comments, and ends with
                                // a zero byte.
                                for (int n = i + 2; n < j + 2; n++) {
                                    if(decFileBytes[n] == 0x09 && decFileBytes[n+1] == '#') {
                                        while(decFileBytes[n] != 0x0D) {
                                            n++;
                                        }
                                    }
                                    packsStr[c] = decFileBytes[n];
                                    c++;
                                }
                                packsStr[c] = 0;
                                // tempSize is this pack's byte count including the number line. i
                                // jumps to the last level CR, and j is pushed past size to end the
                                // scan.
                                tempSize = c - szResFile;
                                i = j;
                                j = size + 1;
                            }
                        }
                    }
                    // A pack with zero levels does not advance szResFile, so the next pack is
                    // written over its bytes. numRaces keeps a running total, but resFile is only
                    // logged.
                    if(value != 0) {
                        numRaces += value;
                        resFile = resFile + numRaces + "\r\n";
                        resFile = resFile + new String(packsStr);
                        szResFile += tempSize;
                    }
                    k = 0;
                    numPacks++;
                }
                // Skips the CR and LF so the next line starts at its first character.
                begin = i + 2;
            }
        }
        Log.d("test", "file Res: " + resFile);

        // finalMPStr carries the comment-free header, and packsStr the packs, each pack ending in
        // a zero byte.
        nativeUpdatePacks(finalMPStr, packsStr);

        packsStr = null;

        if (is != null)
            is.close();
        
        return true;
    }
    
    /**
     * Loads the player profile as decrypted bytes and hands it to nativeSetProfile. It follows the
     * same lookup and first-run encryption as getPacksList, using the profile paths.
     */
    public boolean getProfile(Context context) throws IOException {
        byte[] decFileBytes;

        InputStream is = null;

        UtilLog.i("ASSETS", context.getAssets().toString());

        final byte[] gameKey = "0123456789ABCDEF".getBytes();
        final String hexNullIV = "2923BE84E16CD6AE529049F1F1BBE9EB";

        CrypterSession cs = new CrypterSession();

        byte[] nullIV = CrypterSession.hexToByte(hexNullIV);

        String filesPath = LiveTuningUpdateManager.getDownloadDirAbsolutePath();

        File f = new File(filesPath + "/ToW/save/profiles/profileEnc.bin");
        if (f.exists()){
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            is = new DataInputStream(bis);
        } else {
            try {
            	UtilLog.i("ASSETS2", context.getAssets().toString());
                is = context.getAssets().open("ToW/save/profiles/profileEnc.bin");

            } catch (Exception e) {
                // fall back to the plain profile asset below
            }
        }

        // Neither encrypted file exists. The plain asset becomes the profile, and its encrypted
        // form is saved where SaveProfile writes, so later launches read the saved copy.
        if (is == null) {
            is = context.getAssets().open("ToW/save/profiles/profile.bin");
            decFileBytes = new byte[is.available()];
            is.read(decFileBytes);

            Log.d("test", "profile plain: " + new String(decFileBytes));

            byte[] encBytes = cs.encrypt(gameKey, nullIV, decFileBytes);

            String filePath = LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/ToW/save/profiles/profileEnc.bin";

            File fout = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/ToW/save/profiles");
            if (!fout.exists()) {
                fout.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(encBytes);
            fos.flush();
            fos.close();
            Log.d("test", "profile null");
        } else {
            Log.d("test", "profile dec 1");

            byte[] encFileBytes = new byte[is.available()];
            Log.d("test", "profile dec 2");

            is.read(encFileBytes);
            Log.d("test", "profile dec 3");

            decFileBytes = cs.decrypt(gameKey, nullIV, encFileBytes);
            Log.d("test", "profile dec: " + new String(decFileBytes));
        }

        // Builds a space-separated list of the signed byte values for the log only; for example
        // bytes 1, -2 give "1 -2 ".
        String debug = "";
        for(int i = 0; i < decFileBytes.length; i ++) {
            debug += decFileBytes[i];
            debug += " ";
        }

        Log.d("Profile", "Load Profile: " + debug);
        nativeSetProfile(decFileBytes);

        if (is != null)
            is.close();

        return true;
    }
    
    /**
     * Writes the profile to the same file getProfile reads first, creating the directory if
     * needed. Write errors are only printed, so a failed save leaves the old file in place and the
     * caller is not told.
     */
    public static void SaveProfile(byte[] profile) {
        final byte[] gameKey = "0123456789ABCDEF".getBytes();
        final String hexNullIV = "2923BE84E16CD6AE529049F1F1BBE9EB";

        CrypterSession cs = new CrypterSession();

        byte[] nullIV = CrypterSession.hexToByte(hexNullIV);

        byte[] encBytes = cs.encrypt(gameKey, nullIV, profile);

        String filePath = LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/ToW/save/profiles/profileEnc.bin";

        File fout = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/ToW/save/profiles");
        if (!fout.exists()) {
            fout.mkdirs();
        }

        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(encBytes);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    Display d;
    
    /**
     * Static, so it depends on the constructor having already set m_MainObject.
     */
    public static void callAlert(){
    	m_MainObject.getWindowManager().getDefaultDisplay().getWidth();
    	m_MainObject.getWindowManager().getDefaultDisplay().getHeight();
		AlertWindow.getAlerts(m_MainObject.rl, null, 12, 0, 0);
    }
    
    static boolean ms_bNetMustBeChecked = false;
    static int ms_nIsNetAvaible = 0; //0-not available, 1-use mobile internet, 2-wifi connection
    
    static Boolean submitScore = false;
    static Boolean callAdvertView = false;
    static int namcoBarXPos = 0;
    static Boolean advertViewVisible = false;
    static boolean launchMoreGames = false;
    
    static boolean soundsPaused = false;
    
    /**
     * Pending request for a sound slot. The J*Audio methods set it and the frame loop in
     * onDrawFrame acts on it, usually resetting it to ACTION_NONE.
     */
    enum SOUND_ACTION{
    	ACTION_NONE ,
    	ACTION_LOAD,
    	ACTION_PLAY,
    	ACTION_SET_VOLUME,
    	ACTION_STOP,
    	ACTION_PAUSE,
    	ACTION_RELEASE
    }
    /**
     * State of one sound slot. A new slot starts as ACTION_LOAD, not loaded and not looping.
     */
    static class sndProps {
    	public sndProps(String sndName) {
    		name = sndName;
    		loaded = false;
    		action = mainRenderer.SOUND_ACTION.ACTION_LOAD;
    		volume = 100;
    		loop = false;
    	}
    	public SOUND_ACTION action;
    	public String name;
    	public float volume;
    	public Boolean loop;
    	public Boolean loaded;
    }
    /**
     * Maps a native sound name to the path given to FrameworkAudioManager. For example,
     * "assets/sfx/engine_slow.wav" becomes "sfx/engine_slow.ogg", while "assets/sfx/horn.wav"
     * becomes "sfx/horn.wav".
     */
    public static String GetPath(String name)
    {
    	String res = name;
    	if (name.contains("assets/"))
    		res=name.replaceAll("assets/", "");
    	
    	// Only friction, engine and shield sounds get the ogg swap, and replaceAll changes every
    	// "wav" in the name, not just the extension.
    	boolean okToReplace = res.contains("friction.wav");
    	if ((res.contains("engine")) || (res.contains("Engine")))
    		okToReplace = true;
    	if (res.contains("shield"))
    		okToReplace = true;
        if (okToReplace)
    	    res=res.replaceAll("wav", "ogg");
    	return res;
    }
    /**
     * Registers a sound at a slot. Nothing is loaded here; the next frame loads slots marked
     * ACTION_LOAD or ACTION_PLAY that are not loaded yet.
     */
    public static boolean JLoadAudio(String name, int location)
    {
    	if (audioManager.NB_OF_MUSIC == 0)
    		audioManager.NB_OF_MUSIC = 70;
    	if (audioManager == null)
    	{
			audioManager = new FrameworkAudioManager(m_MainObject);
		}
    	// Re-registering an existing slot keeps its name and only asks for a load again.
    	if (snd[location] != null)
    	{
    		snd[location].action = SOUND_ACTION.ACTION_LOAD;
    	}
    	else
    	{
    		snd[location] = new sndProps(name);
    		// These bonus sounds start as ACTION_NONE, so they are not loaded up front; the frame
    		// loop loads them the first time they are played.
    		if (name.contains("bonus_boost_launch") || name.contains("bonus_freeze_launch") || name.contains("bonus_mortar_launch") || name.contains("bonus_rocket_launch") || name.contains("bonus_shield_launch") || name.contains("bonus_timewarp_launch") || name.contains("bonus_oil_launch") || name.contains("bonus_oil_hit"))
        		snd[location].action = SOUND_ACTION.ACTION_NONE;
    	}
    	return true;
    }
    static boolean shieldPlay = false;
    /**
     * Marks a slot to play on the next frame. Empty slots and slots waiting on a pause are
     * ignored.
     */
    public static void JPlayAudio(String name, int location, boolean loop)
    {
    	if ((snd[location] == null) || (snd[location].action == SOUND_ACTION.ACTION_PAUSE))
    		return;
    	if (snd[location].name.contains("shield"))
    		shieldPlay = true;
    	Log.i("JNI", "Play sound:" + snd[location].name + " with id:" + location);
    	snd[location].action = SOUND_ACTION.ACTION_PLAY;
    	snd[location].loop = loop;
    	// Engine, friction and shield_launch sounds always loop, whatever the caller passes.
    	if ((snd[location].name.contains("engine")) || (snd[location].name.contains("Engine")) || (snd[location].name.contains("friction"))|| (snd[location].name.contains("shield_launch")))
    	{
    		snd[location].loop = true;
		}
    }
    public static void JSetAudioPosition(String name, int location, long time)
    {
    }
    /**
     * The name "sfxAll" stops every slot whose sound is playing at the moment and ignores
     * location.
     */
    public static void JStopAudio(String name, int location)
    {
    	if (name.contains("sfxAll"))
    	{
    		for (int i=0; i < snd.length; i++)
    		{
                if (snd[i] != null && audioManager.isPlayingMusic(GetPath(snd[i].name)) == 1)
            		snd[i].action = SOUND_ACTION.ACTION_STOP;
    		}
    	}
    	else if (snd[location] != null)
        {
        	if (snd[location].name.contains("shield"))
        		shieldPlay = false;
        	// Ogg sounds are stopped right away and then released, so the next frame unloads them
        	// and clears the slot; other sounds are stopped on the next frame.
        	if (snd[location].name.contains(".ogg"))
        	{
	        	audioManager.stopMusic(GetPath(snd[location].name));
	    		snd[location].action = SOUND_ACTION.ACTION_RELEASE;
        	}
        	else
        	{
        		snd[location].action = SOUND_ACTION.ACTION_STOP;
        	}
        	soundsPaused = false;
        }
    }
    /**
     * The next frame stops and unloads the sound and clears this slot and any other loaded slot
     * with the same name.
     */
    public static void JReleaseAudio(String name, int location)
    {
    	if (snd[location] != null)
    		snd[location].action = SOUND_ACTION.ACTION_RELEASE;
    }
    /**
     * Arguments are ignored; the method acts on every playing slot. soundsPaused also makes the
     * frame loop drop play requests for engine sounds until audio is resumed or stopped.
     */
    public static void JPauseAudio(String name, int location)
    {
    	Log.i("JNI", "Pause Audio");
    	soundsPaused = true;
		for (int i1 = 0; i1 < snd.length; i1++)
        {
            if (snd[i1] != null && audioManager.isPlayingMusic(GetPath(snd[i1].name)) == 1)
        	{
                // Countdown sounds and looped sounds other than engine, friction or shield_launch
                // are stopped outright. The rest are paused with their volume forced to 0.
                if (snd[i1].name.contains("countdown") || (snd[i1].loop && (!snd[i1].name.contains("engine") && !snd[i1].name.contains("Engine") && !snd[i1].name.contains("friction")&& !snd[i1].name.contains("shield_launch"))))
                {
                	Log.i("SOUND", " STOP COUNTDOWN");
                	snd[i1].action = SOUND_ACTION.ACTION_STOP;
                }
                else
                {
            	String str = GetPath(snd[i1].name);
            	audioManager.pauseMusic(str);
            	snd[i1].action = SOUND_ACTION.ACTION_PAUSE;
            	audioManager.setVolume(str, 0);
            	audioManager.applySetVolume(str);
                }
        	}
        }
    }
    /**
     * A name containing "mute" resumes in silence: paused slots are set to volume 0 and stopped
     * instead of resumed.
     */
    public static void JResumeAudio(String name, int location)
    {
		for (int i = 0; i < snd.length; i++)
        {
        	// Looped sounds other than engine, friction or shield_launch are restarted from a play
        	// request. This also takes them out of the paused branch below.
        	if ((snd[i] != null) && !name.contains("mute") && snd[i].loop && !(snd[i].name.contains("engine") || snd[i].name.contains("Engine") || snd[i].name.contains("friction")|| snd[i].name.contains("shield_launch")))
        	{
        		snd[i].action = SOUND_ACTION.ACTION_PLAY;
        	}
        	// Each paused slot gets its volume back by category. For example, with soundVolume
        	// 0.8, engine_fast gets 0.24, other engines get 0.32 and one-shot sounds get 0.8,
        	// while looped music uses musicVolume.
        	if (snd[i] != null && snd[i].action == SOUND_ACTION.ACTION_PAUSE)
        	{
        		String str = GetPath(snd[i].name);
        		if (name.contains("mute"))
                	audioManager.setVolume(str, 0);
        		else if (snd[i].name.contains("engine_fast"))
                	audioManager.setVolume(str, (soundVolume * 3) / 10);
        		else if (snd[i].name.contains("engine") || snd[i].name.contains("Engine"))
                    audioManager.setVolume(str, (soundVolume * 4) / 10);
        		else if (snd[i].loop && !(snd[i].name.contains("friction")|| snd[i].name.contains("shield_launch")))
                	audioManager.setVolume(str, musicVolume);
        		else
                	audioManager.setVolume(str, soundVolume);
        		
            	audioManager.applySetVolume(str);
            	if (name.contains("mute"))
                	snd[i].action = SOUND_ACTION.ACTION_STOP;
            	else
            	{
                	audioManager.resumeMusic(str);
                	// The sound is resumed where it stopped, so no new play request is left for
                	// the frame loop.
                	snd[i].action = SOUND_ACTION.ACTION_NONE;
            	}
        	}
        	// When muting, every ogg slot is still set to play, so the frame loop restarts it at
        	// its category volume on the next frame.
        	if (snd[i] != null && name.contains("mute") && ((snd[i].name.contains(".ogg"))))
        	{
        		snd[i].action = SOUND_ACTION.ACTION_PLAY;
        	}
    	}
		soundsPaused = false;
		Log.i("JNI", "Resume Audio");
    }
    
    public static void JSetNbOfSounds(int nbOfSounds)
    {
    }
    
    /**
     * Converts a 0 to 100 setting into the 0 to 1 scale; for example, 75 gives 0.75. Name and
     * location are ignored.
     */
    public static void JSetAndApplyVolumeSFX(String name, int location, int vol)
    {
    	soundVolume = vol / 100.0f;
    }
    public static void JSetAndApplyVolumeMusic(String name, int location, int vol)
    {
    	musicVolume = vol / 100.0f;
    }
    /**
     * Returns the installed package's versionName. It throws a RuntimeException if the package
     * cannot be found.
     */
    public static String GetNamcoAppVersion(){
    	PackageManager packMgmr = m_MainObject.getPackageManager();
		String versionNumber = "";
		try {
			versionNumber = packMgmr.getPackageInfo(m_MainObject.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate package version name, aborting...");
		
		}
		return versionNumber;
    	
    }
    
    /**
     * Kind of a queued analytics call, which decides how onDrawFrame sends the matching flurryStr
     * entry.
     */
    enum FLURRY_EVENT_TYPE{
    	FLURRY_EVENT_NONE,
    	FLURRY_LOG_EVENT,
    	FLURRY_LOG_EVENT_PARAM,
    	FLURRY_START_TIMED_EVENT,
    	FLURRY_START_TIMED_EVENT_PARAM,
    	FLURRY_END_TIMED_EVENT,
    }
    static int numFlurryEvents = 0;
    /**
     * Fixed queue of 15 events filled by the JFlurry* methods and emptied each frame; callers must
     * queue no more than 15 between frames.
     */
    static FLURRY_EVENT_TYPE[] flurryEventType = new FLURRY_EVENT_TYPE[15];
    static String[] flurryStr = new String[15];
    
    public static void JFlurryLogEvent(String buf){
    	flurryEventType[numFlurryEvents] = FLURRY_EVENT_TYPE.FLURRY_LOG_EVENT;
    	flurryStr[numFlurryEvents] = buf;
    	numFlurryEvents++;
    }
    public static void JFlurryLogEventParam(String param){
    	flurryEventType[numFlurryEvents] = FLURRY_EVENT_TYPE.FLURRY_LOG_EVENT_PARAM;
    	flurryStr[numFlurryEvents] = param;
    	numFlurryEvents++;
    }
    public static void JFlurryStartTimedEvent(String buf){
    	flurryEventType[numFlurryEvents] = FLURRY_EVENT_TYPE.FLURRY_START_TIMED_EVENT;
    	flurryStr[numFlurryEvents] = buf;
    	numFlurryEvents++;
    }
    public static void JFlurryStartTimedEventParam(String param){
    	flurryEventType[numFlurryEvents] = FLURRY_EVENT_TYPE.FLURRY_START_TIMED_EVENT_PARAM;
    	flurryStr[numFlurryEvents] = param;
    	numFlurryEvents++;
    }
    public static void JFlurryEndTimedEvent(String buf){
    	flurryEventType[numFlurryEvents] = FLURRY_EVENT_TYPE.FLURRY_END_TIMED_EVENT;
    	flurryStr[numFlurryEvents] = buf;
    	numFlurryEvents++;
    }
    
    /**
     * Set only after nativeInit has run on the first frame. Until then, pause, resume, resize and
     * rendering do not call native code.
     */
    public boolean m_bNativeRunning;
    /**
     * Called when the activity is paused
     * This simply pauses the native application
     * if it is running
     */
    public void onPause() {

        if(m_bNativeRunning)
            nativePause();
        Log.i("MT","onPause()");


    }

    /**
     * Called when the activity is resumed
     * This simply resumes the native application
     * if it is running
     */
    public void onResume() {

        if(m_bNativeRunning)
            nativeResume();
        Log.i("MT","onResume()");


        // Asks the next frame to reapply the ad bar's visibility and position after resuming.
        callAdvertView = true;
    }

    /**
     * Draws the native application, starting it on the first frame
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is done until Live Tuning has finished updating the asset files
        if(!LiveTuningUpdateManager.isOperationDone()){
            return;
        }
        // For two seconds after main.lastTimeRestarted, each frame collapses the status bar
        // through reflection, because StatusBarManager is not part of the public SDK. Failures are
        // only logged.
        if (System.currentTimeMillis() - main.lastTimeRestarted < 2000) {
            try
            {

                Object service  = m_MainObject.getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method collapse = statusbarManager.getMethod("collapse");
                collapse.invoke(service);
            }
            catch(ClassNotFoundException x)
            {
                Log.e("mainRenderer", "reflection 1 " + x.getMessage());
            }
            catch(NoSuchMethodException x)
            {
                Log.e("mainRenderer", "reflection 2 " + x.getMessage());

            }
            catch(IllegalAccessException x)
            {
                Log.e("mainRenderer", "reflection 3 " + x.getMessage());

            }
            catch (InvocationTargetException x) {
                Throwable cause = x.getCause();
                Log.e("mainRenderer", "reflection 4 " + cause.getMessage());
           }
        }
    	// finish takes priority over everything else. The activity is asked to finish once, since
    	// later frames see isFinishing() return true.
    	if(finish == true){ 
            if(m_MainObject != null && !m_MainObject.isFinishing()){
                m_MainObject.finish();
                Log.i("mainRenderer", "Activity finish request");
            }
            Log.i("mainRenderer", "nativeAppDestroy()");
    	}
        else if(m_bNativeRunning)
        {
        	
        	if(!gamePaused){
	            try{
	            		// A native exception is printed and swallowed, so the queued requests
	            		// below still run this frame.
	            		nativeRender();
	                	// And request the GLSurfaceView to render again
	                	mGlSurfaceView.requestRender();
	                    mGlSurfaceView.updateSynchronizeInput();
	            }
	            catch(Exception e){
	                e.printStackTrace();
	            }
            
	            // The connectivity check runs here so that JNetMustBeChecked only has to set a
	            // flag.
	            if (ms_bNetMustBeChecked)
	                RefreshNetConnectivityStatus();
            
	            // Opens the URL stored by openURLInBrowser, blocking the GL thread for half a
	            // second before and after starting the browser activity.
	            if (launchMoreGames)
	            {
	            	try {
						Thread.sleep(500);
						
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserURL));
	            	m_MainObject.startActivity(browserIntent);
	            	launchMoreGames = false;
	            	
	            	try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	            }
            
	            if (idBilling != -1)
	            {
	            	m_MainObject.billingAction.MakeRequestPurchase(idBilling);
	            	idBilling = -1;
	            }

            // Sends the single pending score. The callbacks only log, so a failed submission is
            // not retried.
            if (submitScore == true){
            	s = new Score(jScoreValue, jDisplayText);
	        	l = new Leaderboard(jLeaderboardID);
        		s.submitTo(l, new Score.SubmitToCB(){
		        	@Override
		        	public void onSuccess(boolean newHighScore) {
		                Log.i("MT", "Succesfully added score to leaderboards");
		            }
		
		            @Override
		            public void onFailure(String exceptionMessage) {
		                Log.i("MT", "Failed to add score to leaderboards");
		            }
		        });
        		submitScore = false;
            }
            
	            // Sends every queued unlock; the queue is emptied at once, before any callback
	            // returns.
	            for (int i = 0; i < achievNum; i++)
	    		{
	    			Achievement a = new Achievement(OFAchievementID[achievID[i]]);
	            	a.unlock(new Achievement.UnlockCB() {
	    	            @Override
	    	            public void onSuccess(boolean bool) {
	    	                Log.i("MT", "Succesfully added achievement (" + bool + ")");
	    	                gamePaused = false;
	    	            }
	
	    	            @Override
	    	            public void onFailure(String exceptionMessage) {
	    	                Log.i("MT", "Failed to add achievement " + exceptionMessage);
	    	                gamePaused = false;
	    	            }
	    	        });
	    		}
	    		achievNum = 0;
            	
	    	    String key, value, buf;
	    		// Replays the queued analytics calls in the order they were queued, then empties
	    		// the queue.
	    		for(int j=0; j<numFlurryEvents; j++){
					switch(flurryEventType[j]){
						case FLURRY_LOG_EVENT:
							FlurryAgent.logEvent(flurryStr[j]);
							break;
						case FLURRY_LOG_EVENT_PARAM:
							buf = "";
							value = "";
							// Splits "event/param/value": for "Race/Track/Desert", buf is "Race",
							// value is "Track" and key is "Desert", so the event "Race" is sent
							// with {Track=Desert}. With no slash, the whole string becomes key and
							// buf stays empty.
							int startPos = 0;
							for(int i=0; i<flurryStr[j].length(); i++){
								char ch = flurryStr[j].charAt(i);
								if(ch == '/'){
									if(startPos == 0){
										buf = flurryStr[j].substring(startPos, i);
									} else {
										value = flurryStr[j].substring(startPos, i);
									}
									startPos = i+1;
								}
							}
							key = flurryStr[j].substring(startPos, flurryStr[j].length());
							HashMap<String, String> flurry_param = new HashMap<String, String>();
							flurry_param.put(value, key);
							FlurryAgent.logEvent(buf, flurry_param);
							break;
						case FLURRY_START_TIMED_EVENT:
							FlurryAgent.logEvent(flurryStr[j], true);
							break;
						case FLURRY_START_TIMED_EVENT_PARAM:
							buf = "";
							value = "";
							startPos = 0;
							for(int i=0; i<flurryStr[j].length(); i++){
								char ch = flurryStr[j].charAt(i);
								if(ch == '/'){
									if(startPos == 0){
										buf = flurryStr[j].substring(startPos, i);
									} else {
										value = flurryStr[j].substring(startPos, i);
									}
									startPos = i+1;
								}
							}
							key = flurryStr[j].substring(startPos, flurryStr[j].length());
							HashMap<String, String> flurry_timed_param = new HashMap<String, String>();
							flurry_timed_param.put(value, key);
							FlurryAgent.logEvent(buf, flurry_timed_param, true);
							break;
						case FLURRY_END_TIMED_EVENT:
							FlurryAgent.endTimedEvent(flurryStr[j]);
							break;
					}
			    }
	    		numFlurryEvents = 0;
				
	    		// Ad requests from showNamcoBar, onResume and onSurfaceChanged are applied here.
	    		// For example, a width of 800 with namcoBarXPos 200 puts the bar at x 600.
	    		if(callAdvertView == true){
	    			 AdBar.setAdVisible(advertViewVisible);
	    	         if (advertViewVisible == true){
		        		 AdBar.setPosition(d.getWidth() - namcoBarXPos, 0, 10);
		        		 UtilLog.i("AD POS", d.getWidth() + " - " + namcoBarXPos + " ; " + d.getHeight());
	    	         }
		             callAdvertView = false;
	    		}
	    		if (nameShouldBeUpdated)
	    			nativeUpdatePlayerName(userName);
				// Cleared every frame, so a name update is only sent in the frame that follows the
				// request.
				nameShouldBeUpdated = false;
				
            // Update sound system with native commands
            for (int location = 0; location < snd.length; location++)
    		{
                if (snd[location] != null  )
                {
                	try
                	{
                		// While JPauseAudio's pause is in effect, play requests for engine sounds
                		// are dropped instead of started.
                		if (snd[location].action == SOUND_ACTION.ACTION_PLAY && soundsPaused && (snd[location].name.contains("engine") || snd[location].name.contains("Engine")))
                			snd[location].action = SOUND_ACTION.ACTION_NONE;
                		if ((snd[location].action == SOUND_ACTION.ACTION_LOAD || snd[location].action == SOUND_ACTION.ACTION_PLAY) && !snd[location].loaded)
                		{
                			if (snd[location].action == SOUND_ACTION.ACTION_LOAD)
                				snd[location].action = SOUND_ACTION.ACTION_NONE;
                			// If another slot already holds the same sound loaded, it is reused:
                			// this slot's loop flag is copied onto it and nothing new is loaded.
                			// This slot stays marked as not loaded, so the check runs again on
                			// each later play.
                			Boolean found = false;
                			for (int j = 0; j < snd.length; j++)
                			{
                				if (snd[j] != null && location != j && snd[location].name.equals(snd[j].name) && snd[j].loaded)
                				{
                					found = true;
                					snd[j].loop = snd[location].loop;
                				}
                			}
                			if (!found){
                				Log.i("Sound", "Location: " + location + "   Name: " + GetPath(snd[location].name));
                				try
                				{
                					// Load failures are only logged. The slot stays unloaded, so
                					// the next load or play request tries again.
                					int id = audioManager.loadMusic(GetPath(snd[location].name));
                					Log.i("SND", "ID = " + id);
                					audioManager.mpVol[id] = 100;
                					snd[location].loaded = true;
                				}
                				catch (Exception e)
                				{
                					Log.i("SND", "Exception caught");
                				}
                			}
                		}
                		if (snd[location].action == SOUND_ACTION.ACTION_PLAY)
        				{
        					Log.i("JNI", "Apply play sound " + snd[location].name);
        					snd[location].action = SOUND_ACTION.ACTION_NONE;
        					String str = GetPath(snd[location].name);
        					// Volume is chosen by category before playing: engine_fast at 30% and
        					// other engines at 40% of soundVolume, one-shot, friction and
        					// shield_launch sounds at soundVolume, and other looped sounds at
        					// musicVolume.
        					if (snd[location].name.contains("engine_fast"))
        						audioManager.setVolume(str, (soundVolume * 3) / 10);
        					else if ((snd[location].name.contains("engine") || snd[location].name.contains("Engine")))
                    			audioManager.setVolume(str, (soundVolume * 4) / 10);
                            else if (!snd[location].loop || snd[location].name.contains("friction")|| snd[location].name.contains("shield_launch"))
                                audioManager.setVolume(str, soundVolume);
                            else
                                audioManager.setVolume(str, musicVolume);
        					
        					
                        	audioManager.applySetVolume(str);
        					audioManager.playMusic(str, snd[location].loop);
        				}
        				// A paused slot keeps its action and is set back to volume 0 on every
        				// frame until it is resumed.
        				if (snd[location].action == SOUND_ACTION.ACTION_PAUSE)
        				{
        					audioManager.setVolume(GetPath(snd[location].name), 0);
        	           		audioManager.applySetVolume(GetPath(snd[location].name));
        				}
        				if (snd[location].action == SOUND_ACTION.ACTION_STOP)
        				{
        					if (snd[location] != null)
        					{
	        					snd[location].action = SOUND_ACTION.ACTION_NONE;
	        					audioManager.stopMusic(GetPath(snd[location].name));
        					}
        				}
        				// Releasing clears every other loaded slot with the same name before the
        				// sound is unloaded, so no slot is left pointing at an unloaded sound.
        				if (snd[location].action == SOUND_ACTION.ACTION_RELEASE)
        				{
        					if (snd[location] != null)
        					{
	        					snd[location].action = SOUND_ACTION.ACTION_NONE;
	        					audioManager.stopMusic(GetPath(snd[location].name));
	        					for (int j = 0; j < snd.length; j++)
	                			{
	                				if (snd[j] != null && location != j && snd[location].name.equals(snd[j].name) && snd[j].loaded)
	                				{
	                					snd[j] = null;
	                				}
	                			}
        						audioManager.unloadMusic(GetPath(snd[location].name));
        						snd[location] = null;
        					}
        				}
        				// Looped music that is still playing gets musicVolume on every frame, so a
        				// new music volume takes effect without restarting the track.
        				if ((snd[location] != null) && snd[location].loop && (snd[location].name != null) && !snd[location].name.contains("engine") && !snd[location].name.contains("Engine") && !snd[location].name.contains("friction") && !snd[location].name.contains("shield_launch") && ((snd[location].action != SOUND_ACTION.ACTION_PAUSE) ))
        				{
        					 if (audioManager.isPlayingMusic(GetPath(snd[location].name)) == 1)
                            {
                            String str = GetPath(snd[location].name);
                            audioManager.setVolume(str, musicVolume);
                            audioManager.applySetVolume(str);
                            
                            }
        				}
                	} catch (Exception e)
                	{
                	}
				}
    		}
		}
    	}
        else
        {
            // First frame: locate the resources and start the native application
            PackageManager packMgmr = m_MainObject.getPackageManager();
            String apkFilePath;
            try {
                // The APK path is the first argument to nativeInit; without it, startup ends with
                // a RuntimeException.
                apkFilePath = packMgmr.getApplicationInfo("com.zenlelor.madtracks", 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("Unable to locate assets, aborting...");
            }
            UtilLog.i("MAIN PATH", m_MainObject.getFilesDir().getAbsolutePath());
            String filesPathDocs = m_MainObject.getFilesDir().getAbsolutePath();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            m_MainObject.ReinitDisplay(true);
            // The native side always gets the longer side as width
            int width;
            int height;
            // Native code always receives the longer side as width; for example, a 480x800 display
            // gives width 800 and height 480.
            if (d.getWidth() > d.getHeight()) {
                width = d.getWidth();
                height = d.getHeight();
            } else {
                width = d.getHeight();
                height = d.getWidth();
            }
            AdBar.start();
            // Packs and profile reach native code before nativeInit. An IOException from either is
            // printed and startup goes on without that data.
            try {
                getPacksList(m_MainObject);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                getProfile(m_MainObject);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            UtilLog.i("MAIN OBJ", apkFilePath + " ; " + LiveTuningUpdateManager.getDownloadDirAbsolutePath());
            m_MainObject.filesPath = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
            // The ANDROID_ID setting is passed to native code as its device identifier before
            // initialisation.
            String androidID = Settings.Secure.getString(m_MainObject.getContentResolver(), Settings.Secure.ANDROID_ID);
            nativeSetUDID(androidID);
            nativeInit(apkFilePath, m_MainObject.filesPath, filesPathDocs, width, height, m_MainObject.lightmapEnabled, mandatoryDownload);
            // From the next frame on, onDrawFrame takes the render branch; requestRender asks for
            // that frame straight away.
            m_bNativeRunning = true;
            mGlSurfaceView.requestRender();
        }
        
    }//onDrawFrame

    /**
     * Public wrapper that forwards a back request to native code; nativeBack's boolean result is
     * discarded.
     */
    public void nativeAppBack() {
        nativeBack();
    }

    ///////////////////////////////////////////////////////////
    // Native functions
    ///////////////////////////////////////////////////////////
    
    public native boolean nativeBack();
    public native void nativePause();
    public native void nativeResume();
    public native void nativeTouchEvent (int eventType, float pointer_x, float pointer_y, float pressure, float touch_width, long eventTime);
    public native void nativeKeyboardText (int which);
    public native void nativeKeyPressed (int keyCode);
    public native void nativeKeyReleased (int keyCode);
    public native void nativeInit(String packFilePath, String filesPathRobocode, String filesPathDocs, int width, int height, boolean lightmapEnabled, boolean mandatoryDwnl);
    public native void nativeResize(int w, int h);
    public native void nativeRender();
    public native void nativeSetProfile(byte[] decProfileStr);
    public native void nativeUpdatePlayerName(String playerName);
    public native void nativeUpdatePacks(byte[] mpValues, byte[] packs);
    public native void nativeUpdateProfile(byte[] profile);
    public native void nativeOnSoundCompletion(String snd);
    public native void nativeOnAccelerometerChanged(float ax, float ay, float az);
    public native void nativeAddMP(int value);
    public native void nativeSetUDID(String UDID);
    
    public boolean downloadSkipped = true; 
    public boolean mandatoryDownload = false;
    boolean keyboardShown = false;
    /**
     * Shows or hides the soft keyboard
     */
    public void ShowHideKeyboard(boolean show) {
    	// A request for the state already recorded is ignored, so repeated calls do not toggle the
    	// keyboard twice.
    	if ((show && keyboardShown) || (!show && !keyboardShown))
    		return;
    	if (show)
    	{
    		// Goes through this class's toggleSoftInput, which forwards non-zero show flags to the
    		// activity's InputMethodManager.
    		this.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    		keyboardShown = true;
    	}
    	else if (m_MainObject.ApplicationInputManager.isActive())
    	{
	        // Hiding sends a synthetic BACK key press through Instrumentation. If the input
	        // manager is not active, nothing is sent and keyboardShown stays true.
	        Instrumentation instr = new Instrumentation();
	    	instr.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
	    	keyboardShown = false;
    	}
    }

    /**
     * Called when the GL surface is created.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	Log.i("mainRenderer", "onSurfaceCreated(GL)");
        // Clears a finish request left over from an earlier appDestroy, so a newly created surface
        // does not end the activity on its first frame.
        finish = false; 
	}

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h){
        // Before nativeInit has run there is no native state to resize, and the size is read from
        // the display on the first frame instead.
        if(m_bNativeRunning)
            nativeResize(w,h);
        Log.i("mainRenderer", "onSurfaceChanged(GL)");

    	// Makes the next frame reposition the ad bar for the new surface size.
    	callAdvertView = true;
    }
    
    /**
     * Vibrates for ms milliseconds through the system Vibrator service.
     */
    public void setVibrate(int ms){
    	Vibrator v = (Vibrator)m_MainObject.getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(ms);
    }
    
    /**
     * The InputMethodSession callbacks that follow are empty except toggleSoftInput, so key,
     * cursor, selection and completion updates are ignored.
     */
    public void appPrivateCommand(String action, Bundle data) {
    	//empty
    }
    public void dispatchKeyEvent(int seq, KeyEvent event, EventCallback callback) {
    	//empty
    }
    public void dispatchTrackballEvent(int seq, MotionEvent event, EventCallback callback) {
    	//empty
    }
    public void displayCompletions(CompletionInfo[] completions) {
    	//empty
    }
    public void finishInput() {
    	//empty
    }
    /**
     * With showFlags 0 the call is ignored, so this method can only toggle the keyboard toward
     * showing.
     */
    public void toggleSoftInput(int showFlags, int hideFlags) {
    	if (showFlags != 0)
    		m_MainObject.ApplicationInputManager.toggleSoftInput(showFlags, hideFlags);
    }
    public void updateCursor(Rect newCursor) {
    	//empty
    }
    public void updateExtractedText(int token, ExtractedText text) {
    	//empty
    }
    public void updateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
    	//empty
    }
    public void viewClicked(boolean focusChanged) {
    	//empty
    }
    public void dispatchGenericMotionEvent(int seq, MotionEvent event, EventCallback callback) {
    	//empty
    }
    public void updateCursorAnchorInfo(CursorAnchorInfo cursorAnchorInfo) {
    	//empty
    }
    public void removeImeSurface() {
    	//empty
    }
    HashSet<String> soundSet;
    TextWatcher textListener;
}//mainRenderer
