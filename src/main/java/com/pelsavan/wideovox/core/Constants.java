/*
 * Holds app-wide constants and builds the web-service and website addresses at runtime. The
 * web-service host and SSL flag start from built-in defaults until initWithContext replaces them
 * from string and boolean resources. Each URI getter then joins the scheme chosen by that flag, a
 * host, the language of AppManager's current locale and a fixed path.
 */
package com.pelsavan.wideovox.core;

import android.content.Context;

import com.pelsavan.wideovox.R;

import java.util.Locale;

/* Global application constants */
public class Constants {
    // Main App configuration
    public static final String APP_NAME = "WideoVox";
    public static final String APP_VERSION = "1.0.5";
    public static final Locale APP_LANG = Locale.ENGLISH;
    // Key sent as "ak" with the uploads
    public static final String API_KEY = "wdvx-5f2c8e1a9b3d4706";
    // E-mail syntax (search, registration, login)
    public static final java.util.regex.Pattern EMAIL_PATTERN = android.util.Patterns.EMAIL_ADDRESS;

    /* ****************************************
           Preferences names and keys
    **************************************** */
    public static final String PREFS_NAME = APP_NAME + "PrefsFile";
    public static final String PREFS_LOGIN_HASH_KEY = "loginHash";
    public static final String PREFS_LANG_KEY = "language";

    /* ****************************************
           Web URIs used by application
    **************************************** */
    public static final String WEBSITE = "www.videomessages.example";
    public static final String WEBSITE_URL = "http://" + WEBSITE;

    /* ****************************************
           Application constants
    **************************************** */
    public static final long CUSTOMER_OUT_OF_DATE_AFTER = 60*60*1000*24;// 24h => need to update user customer data like subscription

    /**
     * Both products are int arithmetic: 60*60*1000*24 = 86,400,000 ms, well inside int range, then
     * widened to long.
     */
    public static final long CONTACTS_OUT_OF_DATE_AFTER = 60*60*1000*24;// 24h => need to update user contacts

    // add N seconds to the oroiginal duration
    public static final int MESSAGE_DURATION_DELTA = 3; // seconds

    // minimum duration for a record: 1 second
    public static final long MIN_RECORD_DURATION = 1;


    /**
     * All members are static; the constructor is protected, not private, so subclasses can still
     * create an instance.
     */
    protected Constants() {}

    private static Boolean SSL_AVAILABLE = true;
    private static String WEBSERVICE = "www.videomessages.example";
    private static String WEBSERVICE_URL = "http://" + WEBSERVICE;
    private static String SECURE_WEBSERVICE_URL = "https://" + WEBSERVICE;
    /**
     * Final and built from the default WEBSERVICE at class load, so initWithContext leaves it
     * unchanged; getWebsiteUri uses it whenever SSL is on.
     */
    public static final String SECURE_WEBSITE_URL = "https://" + WEBSERVICE;

    /**
     * Takes effect only for URI getters called after it; both web-service URLs are rebuilt from
     * the resource host.
     */
    public static void initWithContext(Context _context) {
        WEBSERVICE = _context.getString(R.string.webservice_url);
        SSL_AVAILABLE = _context.getResources().getBoolean(R.bool.webservice_ssl_active);
        WEBSERVICE_URL = "http://" + WEBSERVICE;
        SECURE_WEBSERVICE_URL = "https://" + WEBSERVICE;
    }

    public static String getWebserviceUri() {
        return (SSL_AVAILABLE ? SECURE_WEBSERVICE_URL : WEBSERVICE_URL) + "/" + getLang() + "/api";
    }

    public static String getWebserviceUploadAttachmentUri() {
        return getWebserviceUri() + "-upload/attachment";
    }

    public static String getWebserviceUploadRecordUri() {
        return getWebserviceUri() + "-upload/record";
    }

    private static String getWebsiteUri() {
        // With language en this ends in /en/mobile, to which the legals and terms getters add
        // /legals or /terms.
        return (SSL_AVAILABLE ? SECURE_WEBSITE_URL : WEBSITE_URL) + "/" + getLang() + "/mobile";
    }

    public static String getWebsiteLegalsUri() {
        return getWebsiteUri() + "/legals";
    }

    public static String getWebsiteTermsUri() {
        return getWebsiteUri() + "/terms";
    }

    public static String getLang() {
        return AppManager.getInstance().getLocale().getLanguage();
    }
}
