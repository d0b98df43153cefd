/*
 * Adds to the base configuration a subscription URL and audio and video recording durations read
 * from JSON, with the durations defaulting to 0. It pins the store id to a fixed value, and the
 * store URL is built from that id.
 */
package com.pelsavan.wideovox.model;

import org.json.JSONObject;

public final class ApplicationConfiguration extends BaseApplicationConfiguration {

	/**
	 * ID used for Serialization purpose.
	 */
	private static final long		serialVersionUID	= 8730670783233902420L;

	// Attributes
	protected String				subscribeURL		= null;
	protected int					recAudioDuration	= 0;
	protected int					recVideoDuration	= 0;

	// Methods
	public ApplicationConfiguration() {
		super();
	}

	public ApplicationConfiguration(JSONObject json) {
		super(json);

		this.subscribeURL = json.optString("subscribe_url");
		this.recAudioDuration = json.optInt("record_audio_duration", 0);
		this.recVideoDuration = json.optInt("record_video_duration", 0);
	}

	// Setters and Getters
	public final String getSubscribeURL() {
		return subscribeURL;
	}

	public final int getRecAudioDuration() {
		return recAudioDuration;
	}

	public final int getRecVideoDuration() {
		return recVideoDuration;
	}

	/**
	 * Ignores the store_id value read by the base class.
	 */
	@Override
	public final String getAppStoreId() {
		return "1";
	}
	
	@Override
	public final String getAppStoreURL() {
		return "https://play.google.com/store/apps/details?id=" + getAppStoreId();
	}

	/**
	 * True when alert_kill holds any non-empty text.
	 */
	public final boolean isKillAlert() {
		return this.getAlertKill() != null && !this.getAlertKill().isEmpty();
	}
}
