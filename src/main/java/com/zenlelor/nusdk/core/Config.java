package com.zenlelor.nusdk.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Config {
    /**
     * In milliseconds: 20 * 1000 = 20000.
     */
    public static final int CONNECTION_DEFAULT_TIMEOUT = 20 * 1000; //default 20 seconds

    public static final String TAG_XML  = "XML_DEBUG";              //For NuSDK XML Parsers
    public static final String TAG_NLT  = "NLT_DEBUG";              //For Live Tuning related logs
    public static final String TAG_NPN  = "NPN_DEBUG";              //For Push Notification related logs
    public static final String TAG_DEBUG = "NAMCO_DEBUG";           //For generic debugging
    public static final String TAG_CORE  = "NUCORE";                //For NuSDK Core related logs
    public static final String TAG_CRYPTO= "CRYPTO_DEBUG";          //For Crypto debug
    public static final String TAG_CONNECTION = "CONNECTION_DEBUG"; //For webServices
    public static final String TAG_INSTALLER = "INSTALLER_DEBUG";   //For Installer
    public static final String TAG_MARKET = "MARKET_RATING";        //For Market rating
    public static final String TAG_NAB = "NAB_DEBUG";               //For ad bars
    public static final String TAG_NAW = "NAW_DEBUG";               //For alert windows
    public static final String TAG_EVENTS="EVENTS_DEBUG";           //For Server Events

    public static final String CMD_CRC = "crc";                     //For crc of the game key command
    public static final String UPD_UNZIP="unzip";                   //For updating unzip param
    public static final String UPD_FILE ="file";                    //For updating file param
    public static final String UPD_SIZE ="size";                    //For updating size param

    public static final String SESSION_ID_NAME = "UNITE_SESSID";    //Customer SessionID name for Server events.
    public static final String SERVER_EVENT_TEXT = "event";         //For Server Event request type text.
    public static final String SERVER_SESSIONID_TEXT = "sessionid"; //For Server requested SessionId
    public static final String SERVER_ADID_TEXT = "adid";           //For Server Event ad id text.
    public static final String SERVER_CURRENT_AD_TEXT = "ca";       //For Server Event display the current ad text.

    public static final String USER_AGENT = "User-Agent";            //used in SetUp during Net calls

    /* Markets currently supported. Also responsible for returning the urlForRating */
    public enum eMarket {
        Unknown(0, null),
        Google(3, "market://details?id="), //google
        Amazon(4, "http://www.amazon.com/gp/mas/dl/android?p="), //amazon
        Tmobile(5, null), //tmobile - no rating url
        Vcast(6, null); //verizon - no rating url
        /**
         * Reverse lookup by id, built once when the enum is first used. get returns null for
         * unlisted ids, so get(1) is null and get(3) is Google.
         */
        private static final Map<Integer, eMarket>
            map = new HashMap<Integer, eMarket>();
        static {
            // Ids must be unique. A repeated id would overwrite the earlier entry in the map.
            for (eMarket s : EnumSet.allOf(eMarket.class))
                map.put(s.getId(), s);
        }
        private final int id;
        /**
         * Null for markets without a rating link, so callers must check. Non-null values end in a
         * query parameter that still needs its value appended.
         */
        private String urlForRating;

        private eMarket (int marketId, String urlForRating) {
            id = marketId;
            this.urlForRating = urlForRating;
        }

        public int getId() { return id; }

        public String getUrlForRating() {
            return this.urlForRating;
        }

        public static eMarket get(int id) {
            return map.get(id);
        }
    }

    /* Modules that use the back end API */
    public static enum eNuModule{
        /**
         * Uses the one-argument constructor, so getName returns null for it.
         */
        Invalid             (0),
        Core                (1, "Core"),
        AdBar               (2, "AdBar"),
        AlertWindow         (3, "AlertWindow"),
        LiveTuning          (4, "LiveTuning"),
        MarketRating        (5, "MarketRating"),
        PushNotification    (6, "PushNotification"),
        ServerEvents        (7, "ServerEvents"),
        /**
         * getName returns this string exactly as written, which differs from name(). Code matching
         * on the string must use this spelling.
         */
        AdInterstitials     (8, "AdInsterstitials");

        /**
         * get returns null for any id not listed here, such as 9.
         */
        private static final Map<Integer, eNuModule>
            map = new HashMap<Integer, eNuModule>();

        static {
            for (eNuModule x : EnumSet.allOf(eNuModule.class)) {
                map.put(x.getId(), x);
            }
        }

        private final int id;
        private String name = null;

        eNuModule (int moduleId) {
            this.id = moduleId;
        }

        eNuModule (int moduleId, String moduleName) {
            this(moduleId);
            this.name = moduleName;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public static eNuModule get(int id) { return map.get(id); }
    }
}
