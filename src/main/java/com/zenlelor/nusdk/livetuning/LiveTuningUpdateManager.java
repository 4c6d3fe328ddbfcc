/*
 * Runs a LiveTuning content update. `init` records the activity, the directories and a key-value
 * config file. `getAndExecuteCommands` then shows `BusyStateActivity` and starts a daemon service
 * thread. That thread waits for `NuCore`, posts the stored file list, app version and trigger to
 * the LiveTuning server, and parses the JSON reply into the static Packs/Files tables. It then
 * downloads into a temp directory, picks a save location and installs. All state is static and
 * shared by the caller, the UI callbacks and the service thread, which signal each other through
 * flags such as `bAlive`, `m_bUpdating` and `BusyStateActivity.confirmOK`. `reset` clears most of
 * it when the thread ends, so `init` must run again before another update.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebConnectionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LiveTuningUpdateManager.
 */
public class LiveTuningUpdateManager
{
    /** The constant used to identify the log stream of this class. */
    private static final String TAG = "LiveTuningUpdateManager";

    // Key entries for DM_DATA_FILE
    /** The key entry for the save directory. */
    private static final String SAVE_DIR_NLT = "SaveDirNLT";
    /** The value of the server's application version corresponding to the current database. */
    static final String UPD_APPVER = "appver";
    /** The value of the server's version of a specific pack. */
    static final String UPD_PACK_VERSION = "version";
    /** The value of the name of a specific pack. */
    static final String UPD_PACK_NAME = "name";

    // Values for executing SQL file commands.
    /** The value of the command to be executed. */
    static final String CMD_COMMAND = "command";
    /** The value of the command to be executed when executing SQL. */
    static final String CMD_SQL_BODY = "body";
    /** The value of the overwrite flag, whether or not the file should be overwritten if it exists. */
    static final String CMD_OVERWRITE = "overwrite";
    /** The value of the source file, specifies where the file can be downloaded from. */
    static final String CMD_SOURCE = "source";
    /** The value of the destination to where the file will be saved. */
    static final String CMD_DESTINATION = "dest";
    /** The value of the COPY Command. */
    static final String CMD_COMMAND_COPY = "COPY";
    /** The value of the DELETE Command. */
    static final String CMD_COMMAND_DEL = "DEL";
    /** The value of the SQL Command. */
    static final String CMD_COMMAND_SQL = "SQL";

    // Values for execution modes.
    /** The value of an update section. */
    static final String UPD_UPDATE = "update";
    /** The value of the a pack section. */
    static final String UPD_PACK = "pack";
    /** The value of a body section. */
    static final String UPD_BODY = "body";

    // Data used in the verification of LiveTuning
    /** The DM_CONFIG data file */
    private static DataFile m_pDMConfig = null;
    /** The application's main activity. */
    private static Activity m_pMainActivity = null;
    /** The path to the LiveTuning directory i.e. save location for the LiveTuning files */
    private static String m_pLiveDirectoryName = null;
    /** The path to the temporary LiveTuning directory. */
    private static String m_pTempDirectoryName = null;
    /** The absolute path to the internal filesystem. */
    private static String m_pInternalDirectory = null;
    /** The absolute path to the external filesystem. */
    private static String m_pExternalDirectory = null;
    /** The directory where live LiveTuning files will be saved. */
    private static String m_pLiveDir = null;
    /** The trigger to request a new LiveTuning version. */
    private static String strTrigger = null;

    /** The HTTP WEB CONNECTION used for downloading the LiveTuning files. */
    private static WebConnection m_pHTTPWebConn = null;
    /** Keeps the service thread running while true. */
    private static boolean bAlive = true;
    /** The Live Tuning Listener. */
    private static LiveTuningUpdateListener listener = null;
    /** True while an update is in progress, false otherwise. */
    private static boolean m_bUpdating = false;
    /** True if the operation started, false otherwise. */
    private static boolean m_bStarted = false;
    /** True if there is no available memory for the read/write operations. */
    private static boolean m_bNoMemory = false;
    /** True if there is no connectivity for the HTTP client to establish a connection. */
    private static boolean m_bNoConnectivity = false;
    /** The service thread that runs the update. */
    private static Thread m_pDMServiceThread = null;
    /** The total size of pack(s). */
    private static long m_nTotalSize = 0;
    /** The total unzipped size of pack(s). */
    private static long m_nTotalUnzippedSize = 0;
    /** The current size of downloaded and installed pack(s). */
    private static int m_nCurrentSize = 0;
    /** Used to mark the orientation/rotation of the busy state activity */
    private static int m_nOrientation = 1;
    /** The title of the busy state activity */
    private static String m_strTitle = "";
    /** The icon of the busy state activity */
    private static int m_nIcon = -1;
    /** The info text of the busy state text */
    private static String m_strInfoText = "";
    /** The text of the OK button */
    private static String m_strActionText = "";
    /** Used to mark whether a "No Connectivity" error should be displayed or not. */
    private static boolean m_bShowNoConnectivity = false;
    /** The timeout in milliseconds for waiting on the core initialization. */
    private static int m_nGlobalTimeout = 60000;
    /** Used to mark whether or not the notification dialog is being displayed. */
    private static volatile boolean waitForLiveTuneErrorDialog = false;

    /**
     * The Class FileSpec.
     */
    static class FileSpec
    {
        /** The value of the key "command", which specifies whether the file will be COPIED or DELETED. */
        public String Command = null;
        /** The value of the key "overwrite", which specifies if the file will be overwritten. */
        public boolean Overwrite = false;
        /** The value of the key "source", which specifies where the file will be downloaded from. */
        public String Source = null;
        /** The value of the key "crc", which specifies the crc of the file, used when downloading. */
        public long CRC = 0;
        /** The value of the key "unzip", which specifies if the file has to be unzipped or not. */
        public boolean Unzip = false;
        /** The size of the file that will be downloaded. */
        public long Size = 0;
    }

    /**
     * The Class Mock_FilesDB. It looks like an SQL table.
     */
    static class Mock_FilesDB
    {
        /**
         * The Class Tables.
         */
        static class Tables
        {
            /**
             * The pack table stored as a mock DB, keyed by pack name.
             */
            static HashMap<String, PackSpec> Packs = new HashMap<String, PackSpec>();
            /**
             * The file table stored as a mock DB, keyed by destination file name.
             */
            static HashMap<String, FileSpec> Files = new HashMap<String, FileSpec>();
        }
    }

    /**
     * Updates the DB with the new values of the parsed JSON Update Object.
     *
     * @param updateJSON
     *            the parsed JSON Update Object
     *
     * @throws JSONException
     *             the jSON exception
     */
    private static void updateDB_JSONUpdate(JSONObject updateJSON) throws JSONException
    {
        // The reply must have the shape {"update": {"appver", "file": [...], "pack": [{"name",
        // "version", "file": [...]}]}}. Each `getJSONObject`/`getJSONArray` throws `JSONException`
        // when a key is missing, and that exception reaches the service thread's catch. The total
        // starts at zero because it only sums the sizes found in this one reply.
        m_nTotalSize = 0;
        JSONObject update = updateJSON.getJSONObject(UPD_UPDATE);
        JSONArray fileArray = update.getJSONArray("file");
        JSONArray packArray = update.getJSONArray(UPD_PACK);
        // The server's app version is saved before any file is parsed, so it is kept even if a
        // later entry throws. `getStoredFiles` sends this value back on the next request.
        setConfigValue(UPD_APPVER, update.getString(UPD_APPVER));

        long sz;
        int i, j;
        // Top-level files are grouped under a pseudo pack with version 0. It is stored under the
        // key "null", which the download and install phases look up to handle loose files first.
        // Because it is also a key of Packs, the pack loops later compare its version against the
        // stored one like any other pack.
        PackSpec nullPackSpec = new PackSpec();
        nullPackSpec.Version = 0;
        for (i = 0; i < fileArray.length(); i++)
        {
            sz = addFileToDB(fileArray.getJSONObject(i), nullPackSpec);
            // SQL commands and skipped destinations add 0. For example, entries of sizes 100 and
            // 250 plus one SQL command give a total of 350.
            m_nTotalSize += sz;
        }
        // `HashMap.put` replaces an existing key, so a later pack named "null", or two packs with
        // the same name, replace the earlier entry. Their files stay in the Files table.
        Mock_FilesDB.Tables.Packs.put("null", nullPackSpec);
        JSONObject crtPack = null;
        JSONArray packFileArray = null;
        PackSpec packSpec = null;
        UtilLog.i("Pack Length", packArray.length() + "");
        for (i = 0; i < packArray.length(); i++)
        {
            crtPack = packArray.getJSONObject(i);
            packSpec = new PackSpec();
            // The version arrives as a string and is parsed as a decimal int, so "version":"3"
            // gives 3. It is compared later against the version stored for the pack.
            packSpec.Version = Integer.parseInt(crtPack.getString(UPD_PACK_VERSION));
            packFileArray = crtPack.getJSONArray("file");
            for (j = 0; j < packFileArray.length(); j++)
            {
                // Files are keyed by destination across all packs. If two packs list the same
                // destination, both packs keep the name, but only the last FileSpec survives.
                sz = addFileToDB(packFileArray.getJSONObject(j), packSpec);
                m_nTotalSize += sz;
                UtilLog.i("File SIZE (" + i + " , " + j + ")", "" + packFileArray.getJSONObject(j).toString() + " , " + packSpec.toString() + " , " + sz);
            }
            Mock_FilesDB.Tables.Packs.put(crtPack.getString(UPD_PACK_NAME), packSpec);
        }

        // This picks where compressed downloads are staged. It needs room for `m_nTotalSize`, the
        // sum of the declared sizes.
        String state = Environment.getExternalStorageState();
        String internalPath, externalPath = "";
        long freeC = 0, freeM = 0;

        //check for SDCard
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            externalPath = Environment.getExternalStorageDirectory().getPath();
            StatFs statfsC = new StatFs(externalPath);
            // The block count is cast to long before multiplying. Otherwise 1,000,000 blocks ×
            // 4096 bytes = 4,096,000,000 would overflow int.
            freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize();
        }

        internalPath = m_pMainActivity.getFilesDir().getPath();
        StatFs statfsM = new StatFs(internalPath);
        freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize();

        // Internal storage is preferred and both checks are strict. With a total of 500, freeM 400
        // and freeC 800, the external root is used. freeC stays 0 when the card is not mounted, so
        // only internal can qualify then.
        if (freeM > m_nTotalSize)
        {
            m_pTempDirectoryName = m_pInternalDirectory; //download in TEMP directory on Internal Memory
        }
        else if (freeC > m_nTotalSize)
        {
            m_pTempDirectoryName = externalPath;
        }
        else
        {
            // When neither location fits, the temp name keeps its previous value and still gets
            // the "/temp" suffix. The service thread checks `m_bNoMemory` right after this call
            // returns.
            m_bNoMemory = true;
        }
        m_pTempDirectoryName += "/temp";
        UtilLog.i("TMP DIR",m_pTempDirectoryName);
        UtilLog.i("TMP Size",""+m_nTotalSize);

        // The download progress bar is shown only when there is something to fetch. The
        // `WebConnection` listener set in `init` advances it per received chunk against this
        // maximum.
        if (m_nTotalSize > 0)
        {
            BusyStateActivity.startProgress(true);
            BusyStateActivity.setMaxProgress(m_nTotalSize);
        }
    }
    
    /**
     * Gets the value of a config parameter in the DM_DATA_FILE which uses key-value pairs.
     *
     * @param value
     *            the name of the parameter which value is to be retrieved
     * @return the value of the parameter
     */
    private static String getConfigValue(String value)
    {
        // The config file is reloaded on every call, so the result reflects the last saved state.
        // The method returns null when the file can't be loaded, has no hash, or lacks the key.
        boolean bConfigExists = m_pDMConfig.loadDataFilePrivate(m_pMainActivity, "LiveTuningDM.CFG");
        if (bConfigExists)
        {
            HashMap<String, String> hmConfig = m_pDMConfig.readHash();
            if (hmConfig != null)
            {
                return hmConfig.get(value);
            }
        }
        return null;
    }
    
    /**
     * Sets a config parameter value in the DM_DATA_FILE which uses key-value pairs.
     *
     * @param key
     *            the name of the parameter which value is to be retrieved
     * @param value
     *            the value which will be assigned to the config parameter
     */
    private static void setConfigValue(String key, String value)
    {
        // The load result is ignored. If no hash can be read, an empty map is created and handed
        // to `writeHash` before the key is added. A failed save is only printed, so callers never
        // learn that the value was not persisted.
        m_pDMConfig.loadDataFilePrivate(m_pMainActivity, "LiveTuningDM.CFG");
        HashMap<String, String> hmConfig = m_pDMConfig.readHash();
        if (hmConfig == null)
        {
            hmConfig = new HashMap<String, String>();
            m_pDMConfig.writeHash(hmConfig);
        }
        hmConfig.put(key, value);
        try
        {
            m_pDMConfig.saveDataFile();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds a new file in the Files DB mock table, or executes it directly if it is an SQL command. Used by
     * updateDB_JSONUpdate.
     *
     * @param fileCmd
     *            the JSON Object that will be parsed and added to a FileSpec
     * @param pack
     *            the PackSpec where the FileSpec will be added
     * @return the file size, or 0 for SQL commands
     */
    private static long addFileToDB(JSONObject fileCmd, PackSpec pack)
    {
        long l = 0;
        // SQL entries run immediately while the reply is parsed, before any download, and are
        // never stored in the tables. Every other command, including DEL and unknown ones, becomes
        // a FileSpec.
        JSONMessagePayload cmdPayload = new JSONMessagePayload(fileCmd);
        String command = cmdPayload.getPayloadStringValue(CMD_COMMAND);
        if (CMD_COMMAND_SQL.equals(command))
        {
            SQLDBManager.executeSQL(cmdPayload.getPayloadStringValue(CMD_SQL_BODY));
        }
        else
        {
            String destination = cmdPayload.getPayloadStringValue(CMD_DESTINATION);
            // A destination with a ".." segment is dropped entirely. It adds no size and joins no
            // pack. A null destination passes this check.
            if (!isContainedPath(destination))
            {
                UtilLog.d(TAG, "Skipping file with invalid destination: " + destination);
                return l;
            }
            FileSpec fileSpec = new FileSpec();
            fileSpec.Command = command;
            fileSpec.Overwrite = cmdPayload.getPayloadBooleanValue(CMD_OVERWRITE);
            fileSpec.Source = cmdPayload.getPayloadStringValue(CMD_SOURCE);
            fileSpec.CRC = cmdPayload.getPayloadLongValue("crc");
            // "unzip" is read as an int and any nonzero value means the file is extracted. The crc
            // and size are read as longs.
            fileSpec.Unzip = 0!=cmdPayload.getPayloadIntValue("unzip");
            fileSpec.Size = cmdPayload.getPayloadLongValue("size");
            // The FileSpec is keyed by destination. The pack keeps only the name, so install and
            // download look the spec up again through this table.
            Mock_FilesDB.Tables.Files.put(destination, fileSpec);
            pack.Files.add(destination);
            l = fileSpec.Size;
        }
        return l;
    }

    /**
     * Checks that a destination name has no parent directory segments, so it resolves inside its base directory.
     *
     * @param name
     *            the destination name
     * @return true, if the name stays inside its base directory
     */
    private static boolean isContainedPath(String name)
    {
        // The name is split on both '/' and '\'. Only a segment that is exactly ".." is rejected:
        // "a/../b" and "..\x" give false, while "a/..b", "" and null give true.
        if (name == null)
        {
            return true;
        }
        for (String part : name.split("[/\\\\]"))
        {
            if ("..".equals(part))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks if the operation is finished.
     *
     * @return true, if the operation is finished, false otherwise
     */
    public static boolean isOperationDone()
    {
        // This is false until `getAndExecuteCommands` has been called once. `reset` never clears
        // `m_bStarted`, so after the first run it tracks only `m_bUpdating`.
        return m_bStarted && !m_bUpdating;
    }
    
    /**
     * Converts the files stored in the files database to a JSON String that is used, along with the application
     * version and the trigger, as arguments for the request for resources sent to the LiveTuning server.
     *
     * @return the hashtable where the arguments are stored
     */
    private static Hashtable<String, String> getStoredFiles()
    {
        // A null app version is sent as the text "null" because of the string concatenation. The
        // trigger and the JSON file list must be non-null, since `Hashtable.put` throws
        // `NullPointerException` on null values.
        Hashtable<String, String> htStoredFiles = new Hashtable<String, String>();
        String appVer = getConfigValue("appver");
        String jsonFiles = SQLDBManager.generateFileStringJSON();
        htStoredFiles.put("json", jsonFiles);
        htStoredFiles.put("appver", appVer + "");
        htStoredFiles.put("trigger", strTrigger);
        return htStoredFiles;
    }
    
    /**
     * Initializes the variables and objects (like the database, the directory structure, etc) used in LiveTuning
     * application.
     *
     * @param mainActivity
     *            the application's main activity where LiveTuning will be used
     * @param liveDirName
     *            the name of the LiveTuning files save directory
     * @param trigger
     *            the trigger to request a new LiveTuning version
     */
    public static void init (Activity mainActivity, String liveDirName, String trigger)
    {
        // Only the first call after startup or after `reset` has any effect, because `reset` sets
        // `m_pDMConfig` back to null. Later calls keep the earlier activity, directory name and
        // trigger.
        UtilLog.i("LIVETUNING", "INIT");
        if (m_pDMConfig == null)
        {
            m_pMainActivity = mainActivity;
            strTrigger = trigger;
            m_pLiveDir = liveDirName;
            
            m_pInternalDirectory = mainActivity.getFilesDir().getPath();
            m_pDMConfig = new DataFile();
            
            //read name of the directory where you can save/read
            m_pLiveDirectoryName = getConfigValue(SAVE_DIR_NLT);
            if (m_pLiveDirectoryName == null)
            {
                m_pLiveDirectoryName = liveDirName;
                setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
            }
            
            // `getExternalFilesDir` returns null when shared storage is unavailable. In that case
            // `m_pExternalDirectory` keeps its previous value, which is null on the first run, and
            // `equalsIgnoreCase` comparisons against it are false.
            File fDownloadDir = mainActivity.getExternalFilesDir (null);
            if (fDownloadDir != null)
            {
                m_pExternalDirectory = fDownloadDir.getPath() + "/" + liveDirName;
            }
            m_pInternalDirectory = mainActivity.getFilesDir().getPath() + "/" + liveDirName;
            
            UtilLog.i("INTERNAL", m_pInternalDirectory);
            UtilLog.i("EXTERNAL", m_pExternalDirectory + "");
            UtilLog.i("DIRECTORY", m_pLiveDirectoryName);
            
            // This is only a starting temp location. `updateDB_JSONUpdate` replaces it once the
            // download size is known.
            m_pTempDirectoryName = Environment.getDataDirectory().getPath() + "/temp";
            
            m_pHTTPWebConn = new WebConnection();
            
            SQLDBManager.createOrOpenDB(mainActivity, 299);
            
            // One listener serves every file download on this connection. `m_nCurrentSize` keeps
            // accumulating across files, so the bar shows overall progress. `onError` shows a
            // retry message and cancels the busy screen.
            m_pHTTPWebConn.setWebConnectionListener( new WebConnectionListener()
            {
                /*
                 * (non-Javadoc)
                 * @see
                 * com.zenlelor.util.net.WebConnectionListener#onDownloadedData(com.zenlelor.util.net.WebConnection,
                 * byte[], int, long)
                 */
                @Override
                public void onDownloadedData(WebConnection conn, byte[] buffDownloadedData, int copiedSize,
                        long totalDownloadSize)
                {
                    m_nCurrentSize += copiedSize;
                    BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                }

                /* (non-Javadoc)
                * @see com.zenlelor.util.net.WebConnectionListener#onError(int)
                */
                @Override
                public void onError(int nStatus)
                {
                    UtilLog.i("ERROR", "NO CONNECTIVITY");
                    BusyStateActivity.setErrorMessage("Download file error. Please retry.");
                    BusyStateActivity.cancel();
                }
            });
        }
    }
    
    /**
     * Checks whether the live directory differs from the default one, i.e. an update has been installed before.
     * Used for handling Live Tuning cancel action.
     *
     * @return true, if successfull
     */
    public boolean wasMandatoryUpdateSuccessful()
    {
        // Requires `init` to have run, since `m_pLiveDirectoryName` is read directly. It returns
        // true once a save location has been chosen and persisted, which the code takes to mean an
        // update was installed before.
        if (!m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Gets the absolute path of the live tuning download directory.
     *
     * @return the download dir absolute path
     */
    public static String getDownloadDirAbsolutePath()
    {
        // Before a location is chosen this returns the bare live directory name rather than an
        // absolute path.
        return m_pLiveDirectoryName;
    }
    
    /**
     * Gets the absolute path of the live tuning temporary directory.
     *
     * @return the temp dir absolute path
     */
    public static String getTempDirAbsolutePath()
    {
        // The value starts under the system data directory and is replaced on each parsed update.
        return m_pTempDirectoryName;
    }
    
    /**
     * Gets the name of the live tuning download directory.
     *
     * @return the live dir name
     */
    public static String getLiveDirName()
    {
        return m_pLiveDir;
    }
    
    /**
     * Gets the relative path of the live tuning download directory.
     *
     * @return the download dir relative path
     */
    public static String getDownloadDirRelativePath()
    {
        // This reads the persisted config value, not the in-memory field. It returns null if the
        // config can't be read.
        return getConfigValue(SAVE_DIR_NLT);
    }
    
    /**
     * Downloads the files listed in the Mock_DB to the temporary location and sums up their unzipped size.
     *
     * @return true, if every file downloaded and checked
     */
    private static boolean executeDB_JSONDownload()
    {
        // The download runs in two phases: first the loose files under the "null" pack, then every
        // pack whose version is newer than the stored one. Clearing `bAlive` makes it return false
        // at the next file. A failed loose file aborts at once, while pack failures accumulate in
        // `packSuccess`.
        boolean packSuccess = true;
        m_nTotalUnzippedSize = 0;
        long dbCRC = 0;
        PackSpec nullPackSpecDownload = Mock_FilesDB.Tables.Packs.get("null");
        Iterator<String> iterator = nullPackSpecDownload.Files.iterator();
        FileSpec fileSpec;
        File outFile;
        String filename;
        while (iterator.hasNext())
        {
            filename = iterator.next();
            if (!bAlive)
            {
                return false;
            }
            fileSpec = Mock_FilesDB.Tables.Files.get(filename);
            // The temp-relative name is the path after the temp directory prefix, or just the file
            // name when the path lies outside it. With temp "/x/temp" and file "/x/temp/a/b.zip",
            // `tempFile` is "/a/b.zip".
            outFile = UniteFiles.createFile(m_pMainActivity, filename, 304);
            String tempFile = outFile.getName();
            if(outFile.getAbsolutePath().contains(m_pTempDirectoryName))
            {
                tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());
            }

            if (CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
            {
                dbCRC = SQLDBManager.getFilesDB_FileCRC(filename, null);
                // A file is skipped when the target exists and may not be overwritten, or when the
                // stored CRC already equals the expected one. Skipped files `continue` before
                // `increment`, so they do not advance the busy counter.
                if ( (outFile.exists() && !fileSpec.Overwrite) || dbCRC == fileSpec.CRC)
                {
                    continue;
                }
                else
                {
                    
                    // Loose files are fetched by their bare name, while pack files pass the full
                    // destination. A Decompress is built here only to learn the extracted size;
                    // the extraction itself happens during install.
                    if (downloadToTemp(fileSpec.Source,outFile.getName(),fileSpec.CRC,fileSpec.Size))
                    {
                        if (fileSpec.Unzip)
                        {
                            String tmpFilePath = getTempDirAbsolutePath() + "/" + tempFile;
                            Decompress d = new Decompress(tmpFilePath, outFile.getParent());
                            m_nTotalUnzippedSize +=d.getUncompressedTotalSize();
                        }
                        else
                        {
                            // For plain files the declared size counts toward the space needed at
                            // the save location.
                            m_nTotalUnzippedSize += fileSpec.Size;
                        }
                    }
                    else
                    {
                        // A failed or CRC-mismatched loose download abandons the whole update.
                        return false;
                    }
                    
                }
            }
            BusyStateActivity.increment();
        }

        Set<String> packNamesSetDownload = Mock_FilesDB.Tables.Packs.keySet();
        Iterator<String> packNamesDownload = packNamesSetDownload.iterator();
        packSuccess = true;
        while (packNamesDownload.hasNext())
        {
            if (!bAlive)
            {
                return false;
            }
            String crtPackName =  packNamesDownload.next();
            PackSpec crtPackSpec = Mock_FilesDB.Tables.Packs.get(crtPackName);
            PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPackName);
            // A pack missing from the stored table gets -1, so any response version of 0 or more
            // is newer. If the response says 3 and the stored version is 3, the pack is skipped;
            // if the stored version is 2, it is downloaded.
            int dbPackVersion = -1;
            if (dbPackSpec != null)
            {
                dbPackVersion = dbPackSpec.Version;
            }
            if (crtPackSpec.Version <= dbPackVersion)
            {
                UtilLog.d(TAG, "Pack " + crtPackName + " is up to date.");
            }
            else
            {
                // The stored version is set to -1 before work begins. Install writes the real
                // version only after every file of the pack is done, so an interrupted update is
                // retried on the next run.
                SQLDBManager.updatePacksTable(crtPackName, -1);
                UtilLog.d(TAG, "Updating pack " + crtPackName + " to version " + crtPackSpec.Version);
                iterator = crtPackSpec.Files.iterator();
                while (iterator.hasNext())
                {
                    filename = iterator.next();
                    UtilLog.i("pack + file", "Pack " + crtPackName + ", filename = " + filename);
                    if (!bAlive)
                    {
                        return false;
                    }
                    UtilLog.d(TAG, "Pack " + crtPackName + ", filename = " + filename);
                    fileSpec = Mock_FilesDB.Tables.Files.get(filename);
                    outFile = UniteFiles.createFile(m_pMainActivity, filename, 304);
                    
                    if (CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
                    {
                        // Pack files, unlike loose files, are not skipped on a matching stored
                        // CRC. Only an existing file with overwrite off is skipped.
                        if (outFile.exists() && !fileSpec.Overwrite)
                        {
                            packSuccess &= true;
                            continue;
                        }
                        else
                        {
                            // With `&=` the download still runs for later files after a failure,
                            // but `packSuccess` stays false. The unzipped size of every later file
                            // is then not counted.
                            packSuccess &= downloadToTemp(fileSpec.Source, filename, fileSpec.CRC, fileSpec.Size);
                            if (packSuccess)
                            {
                                if (fileSpec.Unzip)
                                {
                                    String tempFile = outFile.getName();
                                    if(outFile.getAbsolutePath().contains(m_pTempDirectoryName))
                                    {
                                        tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());
                                    }
                                    String tmpFilePath = getTempDirAbsolutePath() + "/" + tempFile;
                                    Decompress d = new Decompress(tmpFilePath, outFile.getParent());
                                    m_nTotalUnzippedSize +=d.getUncompressedTotalSize();
                                }
                                else
                                {
                                    m_nTotalUnzippedSize +=fileSpec.Size;
                                }
                            }
                        }
                    }
                    BusyStateActivity.increment();
                }
                UtilLog.i("UNZIPPED SIZE", ""+m_nTotalUnzippedSize);
                UtilLog.d(TAG, "packSuccess: " + packSuccess);
            }
        }
        // A false result means at least one pack file failed, even though the remaining files were
        // still fetched.
        return packSuccess;
    }
    
    /**
     * Install - copy files from temporary location to the save direcory
     *
     * @return false if the thread was stopped during the install or a file could not be copied, true otherwise
     */
    private static boolean executeDB_JSONInstall()
    {
        // When the space check in `executeDB_JSONUpdate` set `m_bNoMemory`, nothing is installed
        // and true is returned. The service thread then reads `m_bNoMemory` to show an
        // incomplete-update dialog instead of success.
        if (m_bNoMemory)
        {
            return true;
        }
        PackSpec nullPackSpecInstall = Mock_FilesDB.Tables.Packs.get("null");
        Iterator<String> iterator = nullPackSpecInstall.Files.iterator();
        FileSpec fileSpec;
        File outFile;
        String filename;
        long dbCRC = 0;
        while (iterator.hasNext())
        {
            filename = iterator.next();
            if (!bAlive)
            {
                return false;
            }
            fileSpec = Mock_FilesDB.Tables.Files.get(filename);
            outFile = UniteFiles.createFile(m_pMainActivity, filename, 303);
            // The temp-relative name uses the same prefix-stripping rule as the download phase, so
            // install looks for the downloaded file under the same relative name.
            String tempFile = outFile.getName();
            if(outFile.getAbsolutePath().contains(m_pTempDirectoryName))
            {
                tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());
            }
            if (CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
            {
                dbCRC = SQLDBManager.getFilesDB_FileCRC(filename, null);
                // The skip rule matches the download phase, so exactly the files fetched there are
                // installed here.
                if ( (outFile.exists() && !fileSpec.Overwrite) || dbCRC == fileSpec.CRC)
                {
                    // nothing to install for this file
                }
                else
                {
                    // Zip files are extracted into the target's parent directory, reporting chunk
                    // progress. Plain files are copied, and a failed copy aborts the install. The
                    // stored CRC is written afterwards, which lets later runs skip the file when
                    // the server's CRC is unchanged.
                    if (fileSpec.Unzip)
                    {
                        String tmpFilePath = getTempDirAbsolutePath()+"/"+tempFile;
                        Decompress d = new Decompress (tmpFilePath,outFile.getParent());
                        d.setListener(new DecompressListener()
                        {
                            @Override
                            public void onProgressChanged(byte[] buffChunk, int chunkSize, long totalSize)
                            {
                                m_nCurrentSize += chunkSize;
                                BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                            }
                        });
                        d.unzip();
                    }
                    else if (!copyFromTemp(tempFile,outFile))
                    {
                        return false;
                    }
                    UniteFiles.deleteFileOrDeleteOnExit(UniteFiles.createFile(m_pMainActivity,tempFile, 304));
                    SQLDBManager.updateFilesTable(filename, null, fileSpec.CRC);
                }
            }
            else if (CMD_COMMAND_DEL.equalsIgnoreCase(fileSpec.Command))
            {
                UniteFiles.deleteFileOrDeleteOnExit(outFile);
                SQLDBManager.deleteFromFilesTable(filename, null);
            }
        }

        Set<String> packNamesSetInstall = Mock_FilesDB.Tables.Packs.keySet();
        Iterator<String> packNamesInstall = packNamesSetInstall.iterator();
        PackSpec crtPackSpec;
        // Progress restarts for the install of packs. The new maximum is the uncompressed total
        // measured during download.
        m_nCurrentSize = 0;
        if (m_nTotalUnzippedSize > 0)
        {
            BusyStateActivity.startProgress(false);
            BusyStateActivity.setMaxProgress(m_nTotalUnzippedSize);
        }
        while (packNamesInstall.hasNext())
        {
            String crtPackName =  packNamesInstall.next();
            crtPackSpec = Mock_FilesDB.Tables.Packs.get(crtPackName);
            PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPackName);
            int dbPackVersion = -1;
            if (dbPackSpec != null)
            {
                dbPackVersion = dbPackSpec.Version;
            }
            if (crtPackSpec.Version <= dbPackVersion)
            {
                UtilLog.d(TAG, "Pack " + crtPackName + " is up to date.");
            }
            else
            {
                // The pack is marked -1 again, so a failure partway through leaves it marked for
                // retry.
                SQLDBManager.updatePacksTable(crtPackName, -1);
                UtilLog.d(TAG, "Updating pack " + crtPackName + " to version " + crtPackSpec.Version);
                iterator = crtPackSpec.Files.iterator();
                while (iterator.hasNext())
                {
                    filename = iterator.next();
                    if (!bAlive)
                    {
                        return false;
                    }
                    UtilLog.d(TAG, "SUCCESS! ->Pack " + crtPackName + ", filename = " + filename);
                    fileSpec = Mock_FilesDB.Tables.Files.get(filename);
                    outFile = UniteFiles.createFile(m_pMainActivity, filename, 303);
                    String tempFile = outFile.getName();
                    if(outFile.getAbsolutePath().contains(m_pTempDirectoryName))
                    {
                        tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());
                    }
                    if (CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
                    {
                        if (outFile.exists() && !fileSpec.Overwrite)
                        {
                            continue;
                        }
                        else
                        {
                            if (fileSpec.Unzip)
                            {
                                String tmpFilePath = getTempDirAbsolutePath()+"/"+tempFile;
                                Decompress d = new Decompress (tmpFilePath,outFile.getParent());
                                d.setListener(new DecompressListener()
                                {
                                    @Override
                                    public void onProgressChanged(byte[] buffChunk, int chunkSize, long totalSize)
                                    {
                                        m_nCurrentSize += chunkSize;
                                        BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                                    }
                                });
                                d.unzip();
                            }
                            else
                            {
                                // For plain files, progress advances by the declared size before
                                // the copy is attempted.
                                m_nCurrentSize += (int)fileSpec.Size;
                                BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                                if (!copyFromTemp(tempFile, outFile))
                                {
                                    return false;
                                }
                            }
                            UniteFiles.deleteFileOrDeleteOnExit(UniteFiles.createFile(m_pMainActivity,tempFile, 304));
                            // Pack files are recorded together with their pack name, while loose
                            // files are recorded with a null pack.
                            SQLDBManager.updateFilesTable(filename, crtPackName, fileSpec.CRC);
                        }
                    }
                    else if (CMD_COMMAND_DEL.equalsIgnoreCase(fileSpec.Command))
                    {
                        UniteFiles.deleteFileOrDeleteOnExit(outFile);
                        SQLDBManager.deleteFromFilesTable(filename, crtPackName);
                    }
                }
                // The real pack version is stored only after all its files, so every early return
                // above leaves the pack at -1.
                SQLDBManager.updatePacksTable(crtPackName, crtPackSpec.Version);
            }
        }
        String versionTune = getConfigValue(SAVE_DIR_NLT);
        // If the persisted save directory reads "Tune" (case ignored), it is replaced with the
        // in-memory directory name.
        if (versionTune.equalsIgnoreCase("Tune"))
        {
            setConfigValue(SAVE_DIR_NLT,m_pLiveDirectoryName);
        }
        // Only the pseudo pack is removed here. The other packs and the Files table stay until
        // `reset` clears them.
        Mock_FilesDB.Tables.Packs.remove("null");
        return true;
    }
    
    /**
     * Downloads the pack(s), chooses the save location and installs the pack(s) i.e. copy files to the target folder.
     *
     * @return true, if the update succeeded
     */
    private static boolean executeDB_JSONUpdate()
    {
        // The save location is chosen only after downloading, because the uncompressed total
        // needed for the space check is known only then.
        boolean packSuccess = false;

        if(executeDB_JSONDownload())
        {
            String state = Environment.getExternalStorageState();
            UtilLog.i("SDCARD STATE",state);
            
            String internalPath, externalPath;
            StatFs statfsC = null, statfsM = null;
            long freeC = 0, freeM = 0;
            
            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            {
                externalPath = Environment.getExternalStorageDirectory().getPath();
                UtilLog.i("EXTERNAL STORAGE",externalPath);
                statfsC = new StatFs(externalPath);
                freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize();
                UtilLog.i("EXTERNAL SIZE", freeC + "");
            }
            
            internalPath = m_pMainActivity.getFilesDir().getPath();
            statfsM = new StatFs(internalPath);
            freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize();
            UtilLog.i("INTERNAL SIZE", freeM + "");
            
            // save location not chosen yet
            if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
            {
                int option = 0;
                if (freeC > m_nTotalUnzippedSize)
                {
                    option +=1;
                    m_pLiveDirectoryName = m_pExternalDirectory;
                }
                if (freeM > m_nTotalUnzippedSize)
                {
                    option +=2;
                    m_pLiveDirectoryName = m_pInternalDirectory;
                }
                
                // no space left on either location
                if (option == 0)
                {
                    m_bNoMemory = true;
                    return false;
                }
                
                // both locations fit, let the user choose
                if (option == 3)
                {
                    // `locationSet` is cleared first, then this thread spins until the dialog
                    // writes a nonzero value. 1 selects internal and any other nonzero value
                    // selects external.
                    BusyStateActivity.locationSet = 0;
                    BusyStateActivity.startChooseLocation(m_nTotalUnzippedSize, freeM, freeC);
                    while (BusyStateActivity.locationSet == 0) {}
                    if (BusyStateActivity.locationSet == 1)
                    {
                        m_pLiveDirectoryName = m_pInternalDirectory; //default
                    }
                    else
                    {
                        m_pLiveDirectoryName = m_pExternalDirectory;
                    }
                    
                }
                // The choice is persisted, so later runs take the else branch and skip this
                // question.
                setConfigValue(SAVE_DIR_NLT,m_pLiveDirectoryName);
            }
            else
            {
                // Once a location is chosen, only that location is checked. A shortfall sets
                // `m_bNoMemory`, which makes install return true without installing, and the
                // thread reports the update as incomplete.
                if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory) && freeC <= m_nTotalUnzippedSize)
                {
                    m_bNoMemory = true;
                }
                if (m_pLiveDirectoryName.equalsIgnoreCase(m_pInternalDirectory) && freeM <= m_nTotalUnzippedSize)
                {
                    m_bNoMemory = true;
                }
            }
            packSuccess = executeDB_JSONInstall();
        }
        return packSuccess;
    }
    
    /**
     * Error call.
     */
    private static void liveTunerError(String error)
    {
        // Without a listener, nothing is shown and the method returns at once. Otherwise it
        // reports failure, passing whether no location has been chosen yet, and blocks the calling
        // thread until the dialog's button clears the flag.
        if (listener != null)
        {
            listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
            waitForLiveTuneErrorDialog = true;
            BusyStateActivity.showCustomErrorDialog(error, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    waitForLiveTuneErrorDialog = false;
                    BusyStateActivity.stop();
                }
            });
            while (waitForLiveTuneErrorDialog) {}
        }
    }
    
    /**
     * Download file to temporary location.
     */
    private static boolean downloadToTemp(String source, String destination, long CRC, long totalSize)
    {
        // File downloads turn encryption off; the server request turns it back on before each
        // post. Success requires `getError()` to be -1 and the received CRC to equal the expected
        // one. A CRC mismatch returns false without showing any dialog.
        boolean downloaded = false;
        OutputStream dld_os;
        try
        {
            UtilLog.i("Dest",destination);
            FileOutputStream stream = UniteFiles.createFileOutputStream(m_pMainActivity, destination, 304, false);
            dld_os = stream;
            
            // If no output stream can be opened, an error dialog is shown and false is returned.
            if (dld_os == null)
            {
                liveTunerError("Download Failed!\nPlease try agian later.");
            }
            else
            {
                m_pHTTPWebConn.addUniteInitHeader();
                m_pHTTPWebConn.enableEncryption(false);
                m_pHTTPWebConn.downloadFile(source,dld_os,totalSize);
                m_pHTTPWebConn.waitForServerResponse( -1);
                if (m_pHTTPWebConn.getError() == -1)
                {
                    if (m_pHTTPWebConn.getLastCrc() == CRC)
                    {
                        downloaded = true;
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            liveTunerError("Download Failed!\nPlease try agian later.");
        }
        return downloaded;
    }

    private static boolean copyFromTemp(String tempFile, File outFile)
    {
        // Copies in 1 KB chunks and truncates any existing target. On any exception both streams
        // are closed, a partly written target is deleted, an error dialog is shown, and false is
        // returned.
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = UniteFiles.createFileInputStream(m_pMainActivity, tempFile, 304);
            out = new FileOutputStream(outFile, false);
            
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        }
        catch(Exception e)
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                    UniteFiles.deleteFileOrDeleteOnExit(outFile);
                }
                liveTunerError("Update Failed!\nPlease try agian later.");
            }
            catch (Exception ex)
            {
                liveTunerError("Update Failed!\nPlease try agian later.");
            }
            return false;
        }
    }
    
    /**
     * Shows the busy state activity and starts the service thread that requests and executes the LiveTuning
     * commands.
     */
    public static void getAndExecuteCommands()
    {
        UtilLog.i("LIVETUNING", "START");
        // `m_bStarted` is set before anything else, so `isOperationDone` becomes true as soon as
        // `m_bUpdating` is later cleared.
        m_bStarted = true;
        BusyStateActivity.startBusyActivity(m_pMainActivity);
        // `onCancel` clears `bAlive` only while the service thread is alive; the loops then return
        // false and the thread ends in `reset`. `onClose` reports failure only if cancel was
        // pressed, then stops the thread and marks the operation finished.
        BusyStateActivity.setListener(new BusyStateListener()
        {
            
            @Override
            public void onCancel()
            {
                BusyStateActivity.cancel();
                if (m_pDMServiceThread != null && m_pDMServiceThread.isAlive() )
                {
                    bAlive = false;
                }
            }
            
            @Override
            public void onClose()
            {
                if (BusyStateActivity.m_bCancelPressed && listener != null)
                {
                    listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                }
                LiveTuningUpdateManager.stop();
                UtilLog.i("START_UPDATE", m_bStarted + " , " + m_bUpdating);
                m_bStarted = true;
                m_bUpdating = false;
                BusyStateActivity.stop();
            }
        });
        
        // A call made while an update is already running only reshows the busy screen and replaces
        // its listener.
        if (m_bUpdating == false)
        {
            UtilLog.i("LIVETUNING","UPDATE");
            m_bUpdating = true;
            if (m_pDMServiceThread == null || !m_pDMServiceThread.isAlive())
            {
                m_pDMServiceThread = new Thread ( "LiveTuningUpdateManager-ServiceThread" ){
                    
                    @Override
                    public void run()
                    {
                        // This gives the service thread a Looper, which Android requires before a
                        // Handler can be created on the thread.
                        Looper.prepare();
                        // The thread spins until the busy activity exists, because every progress
                        // update and error below goes through it.
                        while (BusyStateActivity.getActivity() == null) {}
                        long lStart = System.currentTimeMillis();
                        int count = 0;
                        // The loop polls `NuCore` every 3 s. With `count` starting at 0, the
                        // fourth check (`count++ == 3`) fails after about 12 s. The timeout is
                        // tested at about 0, 3, 6 and 9 s, so it only matters when set below
                        // roughly 9000 ms.
                        while( (!NuCore.isInitSuccessfull()) && m_bUpdating)
                        {
                            if (System.currentTimeMillis() - lStart > m_nGlobalTimeout)
                            {
                                m_bNoConnectivity = true;
                                error("No connectivity!\nPlease check your settings.");
                                if (listener != null)
                                {
                                    listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                                }
                                // After the user confirms, `run` returns straight away, so `reset`
                                // at the end of `run` is not reached on this path.
                                while(true)
                                {
                                    if (BusyStateActivity.confirmOK)
                                    {
                                        break;
                                    }
                                }
                                return;
                            }
                            //sleep for a while
                            try
                            {
                                Thread.sleep( 3000 );
                            }
                            catch( Exception e)
                            {
                            
                            }
                            
                            if (!m_bUpdating || count ++ == 3)
                            {
                                m_bNoConnectivity = true;
                                error("No connectivity!\nPlease check your settings.");
                                if (listener != null)
                                {
                                    listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                                }
                                while(true)
                                {
                                    if (BusyStateActivity.confirmOK)
                                    {
                                        break;
                                    }
                                }
                                return;
                            }
                        }
                        
                        // The server request is encrypted with the game key. This is why `NuCore`
                        // had to finish initializing first.
                        m_pHTTPWebConn.addUniteInitHeader();
                        m_pHTTPWebConn.enableEncryption(true);
                        m_pHTTPWebConn.setEncryptionKey(NuCore.getGameKey());

                        // The loop runs until `stop` or cancel clears `bAlive`. Each handled
                        // outcome clears `m_bUpdating`, after which the thread idles in 1 s sleeps
                        // until stopped.
                        while (bAlive)
                        {
                            UtilLog.d("NLT_DEBUG", "IN THREAD!!!");

                            if (m_bUpdating)
                            {
                                //check SDCard state
                                String state = Environment.getExternalStorageState();
                                // The card is checked when no location is chosen yet or external
                                // is chosen. Shared or checking media triggers a spin until the
                                // USB dialog sets `m_bSDCardOK`, after which the external path is
                                // rebuilt. Any other unmounted state with external chosen ends the
                                // update.
                                BusyStateActivity.m_bSDCardOK = true;
                                if ((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) || m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory) )&&
                                    (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)))
                                {
                                    if (state.equalsIgnoreCase(Environment.MEDIA_SHARED) || state.equalsIgnoreCase(Environment.MEDIA_CHECKING))
                                    {
                                        BusyStateActivity.m_bSDCardOK = false;
                                        BusyStateActivity.startRemoveUSBDialog();
                                        while (!BusyStateActivity.m_bSDCardOK) {}
                                        
                                        File fDownloadDir = m_pMainActivity.getExternalFilesDir (null);
                                        if (fDownloadDir != null)
                                        {
                                            m_pExternalDirectory = fDownloadDir.getPath() + "/" + m_pLiveDir;
                                        }
                                    }
                                    else
                                    {
                                        if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
                                        {
                                            m_bNoMemory = true;
                                            error("Insert SDCard or reinstall application");
                                            if (listener != null)
                                            {
                                                listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                                            }
                                            m_bUpdating = false;
                                            
                                            while(true)
                                            {
                                                if (BusyStateActivity.confirmOK)
                                                {
                                                    break;
                                                }
                                            }
                                            continue;
                                        }
                                    }
                                }

                                Hashtable<String, String> htStoredFiles = getStoredFiles();
                                // The table becomes parallel key and value arrays for
                                // `sendRequest`. The loop below only logs them.
                                String[] keys = new String[htStoredFiles.keySet().size()];
                                keys = htStoredFiles.keySet().toArray(keys);
                                String[] vals = new String[htStoredFiles.values().size()];
                                vals = htStoredFiles.values().toArray(vals);
                                
                                //send post request to server
                                String receivedResponse;
                                for (int i=0; i < keys.length; i++)
                                {
                                    UtilLog.i("KEY_VAL "+i,keys[i] + " ; " + vals[i]);
                                }
                                UtilLog.i("NLT ",NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning)));
                                m_pHTTPWebConn.enableEncryption(true);
                                m_pHTTPWebConn.sendRequest(NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning)),keys,vals);
                                m_pHTTPWebConn.waitForServerResponse();
                                // Only -1 is treated as success here. Any other error skips
                                // straight to clearing `m_bUpdating` with no dialog.
                                if (m_pHTTPWebConn.getError() == -1) {
                                    receivedResponse = m_pHTTPWebConn.getResponseBody();
                                    UtilLog.d(TAG, "receivedResponse: " + receivedResponse);
                                    UtilLog.i("RESPONSE", receivedResponse);
                                    try
                                    {
                                        updateDB_JSONUpdate(new JSONObject(receivedResponse));
                                        // `m_bNoMemory` now means the compressed downloads fit in
                                        // neither location. On a first run, "Not enough memory" is
                                        // shown and updating stops. Otherwise the shortfall is
                                        // shown and the thread stops: with 500 to download and 200
                                        // free, the dialog receives 300.
                                        if (m_bNoMemory)
                                        {
                                            if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
                                            {
                                                error("Not enough memory");
                                                if (listener != null)
                                                {
                                                    listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                                                }
                                                
                                                while(true)
                                                {
                                                    if (BusyStateActivity.confirmOK)
                                                    {
                                                        break;
                                                    }
                                                }
                                                
                                                m_bUpdating = false;
                                                continue;
                                            }
                                            else
                                            {
                                                if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
                                                {
                                                    String externalPath = Environment.getExternalStorageDirectory().getPath();
                                                    StatFs statfsC = new StatFs(externalPath);
                                                    long freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize();
                                                    
                                                    // `confirmOK` is cleared before the dialog opens, so
                                                    // the spin waits for this dialog's OK and not an
                                                    // earlier one.
                                                    BusyStateActivity.confirmOK = false;
                                                    BusyStateActivity.incomplete(m_nTotalSize - freeC, "SDCard");
                                                    while (true)
                                                    {
                                                        if (BusyStateActivity.confirmOK)
                                                        {
                                                            break;
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    String dataDir = Environment.getDataDirectory().getPath();
                                                    StatFs statfsM = new StatFs(dataDir);
                                                    long freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize();
                                                    
                                                    BusyStateActivity.confirmOK = false;
                                                    BusyStateActivity.incomplete(m_nTotalSize - freeM, "Memory");
                                                    
                                                    while (true)
                                                    {
                                                        if (BusyStateActivity.confirmOK)
                                                        {
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (listener != null)
                                                {
                                                    listener.onFailed(false);
                                                }
                                                LiveTuningUpdateManager.stop();
                                                continue;
                                            }
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        UtilLog.d(TAG, "Response parsing failed.\n");
                                        UtilLog.d(TAG, e.getStackTrace().toString());
                                        // A malformed reply is reported, then updating stops and
                                        // the thread idles.
                                        error("Response parsing failed.");
                                        if (listener != null)
                                        {
                                            listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                                        }
                                        while(true)
                                        {
                                            if (BusyStateActivity.confirmOK)
                                            {
                                                break;
                                            }
                                        }
                                        m_bUpdating = false;
                                        continue;
                                    }
                                    if (executeDB_JSONUpdate())
                                    {
                                        // On success with `m_bNoMemory` set, install was skipped
                                        // for lack of space at the chosen location. The dialog
                                        // shows `m_nTotalUnzippedSize` minus the free bytes, and
                                        // failure is reported without the first-run flag.
                                        if (m_bNoMemory)
                                        {
                                            if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
                                            {
                                                String externalPath = Environment.getExternalStorageDirectory().getPath();
                                                StatFs statfsC = new StatFs(externalPath);
                                                long freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize();
                                                
                                                BusyStateActivity.confirmOK = false;
                                                BusyStateActivity.incomplete(m_nTotalUnzippedSize - freeC, "SDCard");
                                                while (true)
                                                {
                                                    if (BusyStateActivity.confirmOK)
                                                    {
                                                        break;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                String dataDir = Environment.getDataDirectory().getPath();
                                                StatFs statfsM = new StatFs(dataDir);
                                                long freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize();
                                                
                                                BusyStateActivity.confirmOK = false;
                                                BusyStateActivity.incomplete(m_nTotalUnzippedSize - freeM, "Memory");
                                                
                                                while (true)
                                                {
                                                    if (BusyStateActivity.confirmOK)
                                                    {
                                                        break;
                                                    }
                                                }
                                            }
                                            if (listener != null)
                                            {
                                                listener.onFailed(false);
                                            }
                                        }
                                        else
                                        {
                                            // The completion dialog appears only when something
                                            // was unpacked or copied. Otherwise the operation is
                                            // marked finished silently before `onSuccess`.
                                            if (m_nTotalUnzippedSize > 0)
                                            {
                                                BusyStateActivity.confirmOK = false;
                                                BusyStateActivity.complete();
                                                while(true)
                                                {
                                                    if (BusyStateActivity.confirmOK == true)
                                                    {
                                                        break;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                m_bStarted = true;
                                                m_bUpdating = false;
                                            }
                                            if (listener != null)
                                            {
                                                listener.onSuccess();
                                            }
                                        }
                                        //STOP here
                                        UtilLog.i("COMPLETE", "STOP");
                                        LiveTuningUpdateManager.stop();
                                    }
                                    else
                                    {
                                        // A false result with `m_bNoMemory` set comes from neither
                                        // location having room for the unzipped total. Any other
                                        // false result is a download, copy or cancel failure.
                                        if (m_bNoMemory)
                                        {
                                            error("Not enough memory");
                                        }
                                        else
                                        {
                                            error("Pack download failed.");
                                        }
                                        if (listener != null)
                                        {
                                            listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
                                        }
                                        while(true)
                                        {
                                            if (BusyStateActivity.confirmOK)
                                            {
                                                break;
                                            }
                                        }
                                    }
                                    // The update is over whatever the outcome. Unless `stop`
                                    // already cleared `bAlive`, the thread now idles.
                                    m_bUpdating = false;
                                }
                            }
                            else
                            {
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException e)
                                {
                                
                                }
                            }
                        }
                        // This is reached only when `bAlive` turns false. It clears shared state
                        // so that `init` can run again.
                        reset();
                    }
                };
                m_pDMServiceThread.setDaemon(true);
                m_pDMServiceThread.start();
            }
        }
    }
    
    /**
     * Resets the state the management activity.
     */
    private static void reset()
    {
        // `m_bStarted`, the thread reference, the directory names and the global timeout are not
        // cleared. `isOperationDone` therefore stays true, and the persisted save location still
        // applies after a new `init`.
        m_pDMConfig = null;
        m_pMainActivity = null;
        strTrigger = null;

        if (m_pHTTPWebConn!=null)//this can be null depending on when reset is called
        {
            m_pHTTPWebConn.stopConnection();
        }
        m_pHTTPWebConn = null;
        bAlive = true;
        listener = null;
        m_bUpdating = false;
        m_nTotalSize = 0;
        m_nCurrentSize = 0;
        m_nOrientation = 1;
        m_strTitle = "";
        m_nIcon = -1;
        m_strInfoText = "";
        m_strActionText = "";
        m_bShowNoConnectivity = false;
        m_bNoMemory = false;
        Mock_FilesDB.Tables.Packs.clear();
        Mock_FilesDB.Tables.Files.clear();
    }
    
    /**
     * This allows us to gracefully shutdown the thread.
     */
    public static void stop()
    {
        // The thread notices only at its next check, which is between files in the download and
        // install loops or at the top of the main loop. A download in progress is not interrupted.
        bAlive = false;
    }

    /**
     * Sets the listener.
     *
     * @param listener
     *            the new listener
     */
    public static void setListener(LiveTuningUpdateListener listener)
    {
        // `reset` clears the listener, so it has to be set again for every run.
        LiveTuningUpdateManager.listener = listener;
    }

    /**
     * Sets the busy state activity customized parameters.
     *
     * @param orientation
     *            the screen orientation
     * @param title
     *            the title
     * @param icon
     *            the icon
     * @param infoText
     *            the info text
     * @param actionText
     *            the OK button text
     * @param showNoConnectivity
     *            whether a "No Connectivity" error should be displayed
     */
    public static void setBusyStateProps(int orientation, String title, int icon, String infoText, String actionText, boolean showNoConnectivity)
    {
        // Requires `init` first, since `m_pLiveDirectoryName` is compared here. Once a save
        // location exists, the caller's info text is replaced with "Checking for updates..."
        // before the settings reach `BusyStateActivity`.
        m_nOrientation = orientation;
        m_strTitle = title;
        m_nIcon = icon;
        m_strInfoText = infoText;
        m_strActionText = actionText;
        m_bShowNoConnectivity = showNoConnectivity;

        if (!m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
        {
            m_strInfoText = "Checking for updates...";
        }

        BusyStateActivity.init(orientation,title,icon,m_strInfoText,actionText);
    }
    
    /**
     * Sets the global timeout.
     *
     * @param timeout
     *          the operation timeout
     */
    public static void setGlobalTimeout(int timeout)
    {
        // The timeout is read only while waiting for `NuCore`. Because that wait also gives up on
        // its fourth 3 s poll, values above about 9000 ms have no effect.
        m_nGlobalTimeout = timeout;
    }
    
    /**
     * Displays the error.
     *
     * @param error
     *          the error message
     */
    private static void error(String error)
    {
        // When connectivity is missing, the caller hid that error and a location already exists,
        // the thread is stopped quietly. `confirmOK` is set so the caller's wait loop ends at
        // once. The next check still runs afterwards; on a first run the message is always shown.
        if (m_bNoConnectivity && !m_bShowNoConnectivity && !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
        {
            stop();
            UtilLog.i("NO CONNECT", m_bStarted + " , " + m_bUpdating);
            m_bStarted = true;
            m_bUpdating = false;
            BusyStateActivity.confirmOK = true;
            BusyStateActivity.stop();
        }
        if (!m_bShowNoConnectivity && !m_bNoMemory && !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
        {
            BusyStateActivity.stop();
        }
        else
        {

            UtilLog.i("NO CONNECT", "FIRST TIME");
            BusyStateActivity.setErrorMessage(error);
            BusyStateActivity.cancel();
        }
    }
    
    /**
     * Stops the busy state activity.
     */
    public static void stopBusyState()
    {
        // Closes the busy screen without changing any of the service thread's flags.
        BusyStateActivity.stop();
    }
}
