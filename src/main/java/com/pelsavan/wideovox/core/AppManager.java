/*
 * Process-wide singleton for session and app state: context, shared preferences, locale, device
 * id, configuration, logged-in customer and login time, plus GCM registration. getInstance
 * registers the instance with JSONRPCClient as its IManager, which serves the login hash and
 * device id. initWithContext must run before the locale, preference and logout methods, which use
 * appContext and sharedPrefs. The customer's login hash is stored in preferences, so getLoginHash
 * can fall back to it when no customer is in memory.
 */
package com.pelsavan.wideovox.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belrato.core.IManager;
import com.belrato.core.ImageManager;
import com.belrato.jsonrpc.JSONRPCClient;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.belrato.webservice.ServiceAsyncTask;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.gcm.GcmManager;
import com.pelsavan.wideovox.model.ApplicationConfiguration;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.webservice.CustomerService;
import com.pelsavan.wideovox.webservice.UtilsService;

import java.util.Date;
import java.util.Locale;

public class AppManager implements IManager {
    private Context appContext = null;
    private static AppManager instance = null;
    private GcmManager gcmManager;
    private SharedPreferences sharedPrefs = null;
    private Boolean appInitialized = false;
    private ApplicationConfiguration appConfig = null;
    private ImageManager imageManager = null;
    /**
     * Epoch 0 means no login, or a login that counts as stale.
     */
    private Date loggedSince = new Date(0);//time to 0 milliseconds
    private Customer loggedCustomer = null;
    private Locale currentLocale = null;
    private String deviceId;

    private AppManager() {
    }

    /**
     * The first call creates the instance and hands it to JSONRPCClient; later calls return it.
     */
    public static final AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
            JSONRPCClient.setManager(instance);
        }
        return instance;
    }

    /**
     * Preferences must be loaded before initLocale, which reads the saved "language" and writes it
     * back through setLocale. The device id and GCM setup come afterwards.
     */
    public void initWithContext(Context _appContext) {
        this.appContext = _appContext;
        sharedPrefs = appContext.getSharedPreferences("WideoVoxPrefsFile", 0);
        Constants.initWithContext(_appContext);
        initLocale();

        deviceId = Settings.Secure.getString(appContext.getContentResolver(),
        Settings.Secure.ANDROID_ID);

        initGcm();
    }

    private void initGcm() {
        // Runs once per instance, because gcmManager is kept once created.
        if (gcmManager == null) {
            gcmManager = new GcmManager(appContext, appContext.getString(R.string.gcm_sender_id));
            gcmManager.registerInBackground(new GcmRegistrationCallback(appContext));
        }
    }

    /**
     * Sends the GCM registration id to the web service once GcmManager reports it.
     */
    private class GcmRegistrationCallback implements GcmManager.OnRegisterFinished {
        private Context context = null;

        public GcmRegistrationCallback(Context _context) {
            context = _context;
        }

        /**
         * Sends the token in a background task with no progress dialog and no alert; success and
         * errors are both ignored.
         */
        @Override
        public void registrationIdReceived(final String regid) {
            new CallbackAsyncTask<Void, Void, Void>(context, new IWebServiceCallback<Void, Void>() {
                @Override
                public Void run(Void... params) throws JSONRPCException {
                    UtilsService.getInstance().registerDeviceToken(regid, true);
                    return null;
                }

                @Override
                public void success(Void result) {
                }

                @Override
                public void error(JSONRPCException exc) {
                }
            }, false, false).execute();
        }

    }

    /**
     * A device language other than fr or en becomes en, and a saved "language" preference
     * overrides it. Device "de" with nothing saved gives "en"; saved "fr" gives "fr".
     */
    private void initLocale() {
        String deviceLocale = Locale.getDefault().getLanguage();
        if (deviceLocale != null
                && ( deviceLocale.compareToIgnoreCase("fr") != 0
                    && deviceLocale.compareToIgnoreCase("en") != 0)
                )
            deviceLocale = "en";
        String loc = sharedPrefs.getString("language", deviceLocale);
        this.setLocale(loc);
    }

    @Override
    public final Boolean hasLoginHash() {
        String hash = this.getLoginHash();
        return (hash != null && !hash.isEmpty());
    }

    /**
     * Uses the logged customer's hash first; when that is empty it falls back to the saved
     * "loginHash", whose default is "".
     */
    @Override
    public final String getLoginHash() {
        String hash = null;
        if (hasLoggedCustomer()) {
            hash = loggedCustomer.getLoginHash();
        }
        if (TextUtils.isEmpty(hash) && sharedPrefs != null) {
            hash = sharedPrefs.getString("loginHash", "");
        }
        return hash;
    }

    @Override
    public String getDeviceID() {
        return deviceId;
    }

    public ImageManager getImageManager(Context _context) {
        // The first context passed is the one used; later calls ignore their argument.
        if (imageManager == null) {
            imageManager = new ImageManager(_context, 1L);
        }
        return imageManager;
    }

    public ApplicationConfiguration getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ApplicationConfiguration appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * currentLocale is normally set by initLocale; before that it falls back to the saved
     * language, then to Constants.APP_LANG.
     */
    public Locale getLocale() {
        return (currentLocale != null)
                ? currentLocale
                : ((sharedPrefs != null)
                        ? new Locale(
                            sharedPrefs.getString(
                                    "language", Constants.APP_LANG.getLanguage() ))
                        : Constants.APP_LANG);
    }

    /**
     * Updates the app's resource configuration and saves only the language code, so Locale("fr",
     * "CA") is restored later as plain "fr".
     */
    public void setLocale(Locale _locale) {
        Resources res = this.appContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        conf.locale = _locale;
        currentLocale = _locale;
        res.updateConfiguration(conf, dm);

        this.editSharedPreferences("language", _locale.getLanguage());
    }

    public void setLocale(String _language) {
        Locale locale = new Locale(_language);
        this.setLocale(locale);
    }

    public Boolean getAppInitialized() {
        return appInitialized;
    }

    public void setAppInitialized(Boolean _initialized) {
        this.appInitialized = _initialized;
    }

    public Customer getLoggedCustomer() {
        return loggedCustomer;
    }

    /**
     * A customer sets loggedSince to now and saves its hash; null resets the time to epoch and
     * writes null, which SharedPreferences treats as removing the key.
     */
    public void setLoggedCustomer(Customer _customer) {
        this.loggedCustomer = _customer;
        if (loggedCustomer != null) {
            this.loggedSince = new Date();
            editSharedPreferences("loginHash", loggedCustomer.getLoginHash());

        } else {
            this.loggedSince = new Date(0);//time to 0 milliseconds
            editSharedPreferences("loginHash", null);

        }
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    private void editSharedPreferences(String _key, String _value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(_key, _value);
        editor.commit();
    }

    public final Boolean hasAppConfiguration() {
        return (appConfig != null);
    }

    public Boolean hasLoggedCustomer() {
        return (loggedCustomer != null);
    }

    /**
     * Up to date means the login happened within the last 86,400,000 ms (24 hours); a login 25
     * hours ago is before the cutoff and gives false.
     */
    public Boolean loggedCustomerIsUpToDate() {
        Date outOfDateAt = new Date();
        // The logged customer is considered stale after one day
        outOfDateAt.setTime(outOfDateAt.getTime() - 86400000L);

        return (!loggedSince.before(outOfDateAt)) ? true : false;
    }

    /**
     * Sets loggedSince to epoch in place, so the customer stays set but loggedCustomerIsUpToDate
     * returns false; this always returns true.
     */
    public Boolean invalidateLoggedCustomer() {
        this.loggedSince.setTime(0);
        return true;
    }

    /**
     * The remote logout runs only when a customer is set, and in the background. Local state is
     * cleared straight after execute, without waiting for the remote call.
     */
    public void logout() {

        if(hasLoggedCustomer()) {
            // appContext comes from initWithContext; when it is not an Activity the keep-screen-on
            // step is skipped, and no progress dialog is shown because of the default.
            new ServiceAsyncTask<Void, Void, Void>(appContext) {

                @Override
                protected Void process(Void... p) throws JSONRPCException {
                    CustomerService.getInstance().logout();
                    return null;
                }

                @Override
                protected void success(Void result) {
                }

                @Override
                protected void error(JSONRPCException exc) {
                }
            }.execute();
        }
        this.setLoggedCustomer(null);
    }
}
