// Stand-in for the Google ads library: the description of the AdSense ads a GoogleAdView shows.
package com.google.ads;

public class AdSenseSpec {

    public enum AdType {
        TEXT_IMAGE
    }

    private final String clientId;
    private String companyName;
    private String appName;
    private String channel;
    private AdType adType;
    private boolean adTestEnabled;

    public AdSenseSpec(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Setters return nothing here, unlike the AdSense library, whose setters return the spec so
     * calls can be chained.
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setAdTestEnabled(boolean adTestEnabled) {
        this.adTestEnabled = adTestEnabled;
    }

    String getClientId() {
        return clientId;
    }

    @Override public String toString() {
        return "AdSenseSpec(" + clientId + ", " + companyName + ", " + appName + ", " + channel
                + ", " + adType + (adTestEnabled ? ", test" : "") + ")";
    }
}
