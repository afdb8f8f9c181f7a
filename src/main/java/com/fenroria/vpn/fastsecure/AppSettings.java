package com.fenroria.vpn.fastsecure;

/**
 * The app's process-wide settings. Every user starts unpaid: only a purchase that billing reports
 * as purchased (SubscriptionActivity) sets isUserPaid.
 */
public final class AppSettings {
    public static boolean isUserPaid = false;
    public static boolean enableAds = false;
    public static boolean isConnected = false;
    /** Base URL of the IP lookup service. */
    public static String ipApiBaseUrl = "http://ip-api.com/";

    private AppSettings() {
    }

    public static boolean isUserPaid() {
        return isUserPaid;
    }

    public static void setEnableAds(boolean enable) {
        enableAds = enable;
    }

    public static void setConnected(boolean connected) {
        isConnected = connected;
    }
}
