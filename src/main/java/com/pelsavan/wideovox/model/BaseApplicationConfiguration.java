/*
 * Holds the application settings parsed from a JSON object: name and language, version and store
 * data, an optional alert, analytics and tracking switches, and database update flags. Missing
 * keys fall back to the org.json defaults of empty strings and false. Name and language are the
 * exceptions, with explicit defaults. The three query methods at the end turn these fields into
 * decisions: whether a newer store version exists, whether an update must be forced, and whether
 * an alert should be shown.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;
import com.pelsavan.wideovox.core.Constants;
import com.belrato.util.Strings;

import java.util.Comparator;

import org.json.JSONObject;

public class BaseApplicationConfiguration extends BaseModel {

	/**
	 * ID used for Serialization purpose.
	 */
	private static final long	serialVersionUID				= 3691457235965822575L;
		
	// Attributes
	private String				appName							= null;
	private String				appLang							= null;
	private String				appStatus						= null;

	private String				appVersion						= null;
	private String				appVersionMinimum				= null;
	private Boolean				forceAppUpdate					= null;
	private String				appStoreId						= null;
	private String				appStoreVersion					= null;
	private String				appStoreURL						= null;
	
	private String				alertTitle						= null;
	private String				alertUri						= null;
	private String				alertMessage					= null;
	private String				alertKill						= null;

	/**
	 * These false defaults hold only for the no-argument constructor; the JSON constructor
	 * overwrites them.
	 */
	private Boolean				enableGoogleAnalytics			= false;
	private String				googleAnalyticsID				= null;
	private Boolean				enableMobileAppTracking			= false;
	private String				mobileAppTrackingID				= null;
	private Boolean				enablePartnersTracking			= false;
	private String				mobileAppTrackingAdvertiserID	= null;

	private String				sqliteAvailability				= null;
	private Boolean				sqliteForceUpdate				= null;

	// Instance methods
	public BaseApplicationConfiguration() {
		super();
	}

	public BaseApplicationConfiguration(JSONObject json) {
		super(json);

		this.appName = json.optString("app_name", "WideoVox");
		// Language falls back to the language code of Constants.APP_LANG.
		this.appLang = json.optString("app_lang", Constants.APP_LANG.getLanguage());
		this.appStatus = json.optString("app_status");

		// The running version is fixed in code, not read from JSON. hasNewVersion and forceUpdate
		// compare against the same literal.
		this.appVersion = "1.0.5";
		this.appVersionMinimum = json.optString("version_min");
		// optBoolean yields false when the key is missing, so the Boolean fields set here hold a
		// value after this constructor.
		this.forceAppUpdate = json.optBoolean("force_update");
		this.appStoreId = json.optString("store_id");
		this.appStoreVersion = json.optString("version_store");
		this.appStoreURL = json.optString("store_url");
		this.alertTitle = json.optString("alert_title");
		this.alertUri = json.optString("alert_uri");
		this.alertMessage = json.optString("alert_message");
		this.alertKill = json.optString("alert_kill");

		this.enableGoogleAnalytics = json.optBoolean("enable_analytics");
		this.googleAnalyticsID = json.optString("id_analytics");
		this.enableMobileAppTracking = json.optBoolean("enable_mat");
		this.mobileAppTrackingID = json.optString("id_mat");
		this.enablePartnersTracking = json.optBoolean("enable_partners");
		this.mobileAppTrackingAdvertiserID = json.optString("id_mat_advertiser");

		this.sqliteAvailability = json.optString("sqlite_availability");
		this.sqliteForceUpdate = json.optBoolean("sqlite_force_update");
	}

	// Setters and Getters
	public final String getAppName() {
		return this.appName;
	}

	public final String getAppLang() {
		return this.appLang;
	}

	public final String getAppStatus() {
		return this.appStatus;
	}

	public final String getAppVersion() {
		return this.appVersion;
	}

	public final String getAppVersionMinimum() {
		return this.appVersionMinimum;
	}

	public final Boolean getForceAppUpdate() {
		return this.forceAppUpdate;
	}

	/**
	 * Left overridable, unlike most getters, so a subclass can supply its own store id and URL.
	 */
	public String getAppStoreId() {
		return this.appStoreId;
	}

	public final String getAppStoreVersion() {
		return this.appStoreVersion;
	}
	
	public String getAppStoreURL() {
		return this.appStoreURL;
	}

	public final String getAlertTitle() {
		return this.alertTitle;
	}

	public final String getAlertUri() {
		return this.alertUri;
	}

	public final String getAlertMessage() {
		return this.alertMessage;
	}

	public final String getAlertKill() {
		return this.alertKill;
	}

	public final Boolean getEnableGoogleAnalytics() {
		return this.enableGoogleAnalytics;
	}

	public final String getGoogleAnalyticsID() {
		return this.googleAnalyticsID;
	}

	public final Boolean getEnableMobileAppTracking() {
		return this.enableMobileAppTracking;
	}

	public final String getMobileAppTrackingID() {
		return this.mobileAppTrackingID;
	}

	public final Boolean getEnablePartnersTracking() {
		return this.enablePartnersTracking;
	}

	public final String getMobileAppTrackingAdvertiserID() {
		return this.mobileAppTrackingAdvertiserID;
	}

	public final String getSqliteAvailability() {
		return this.sqliteAvailability;
	}

	public final Boolean getSqliteForceUpdate() {
		return this.sqliteForceUpdate;
	}

	/**
	 * True when the natural comparator from Strings orders the built-in version "1.0.5" before
	 * version_store.
	 */
	public final Boolean hasNewVersion() {
		Comparator<String> comparator = Strings.getNaturalComparator();

		return comparator.compare("1.0.5", appStoreVersion) < 0;
	}

	/**
	 * The same comparison against version_min: true when the minimum required version sorts after
	 * the built-in one.
	 */
	public final Boolean forceUpdate() {
		Comparator<String> comparator = Strings.getNaturalComparator();

		return comparator.compare("1.0.5", appVersionMinimum) < 0;
	}
	
	/**
	 * Requires both a title and a message; an alert with only one of them is not reported.
	 */
	public final Boolean hasMessageToDeliver() {
		return this.alertTitle != null && !this.alertTitle.isEmpty() &&
				this.alertMessage != null && !this.alertMessage.isEmpty();
	}
}
