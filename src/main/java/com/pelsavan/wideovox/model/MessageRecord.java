/*
 * Holds a media record's preview URL, media URL and duration, set directly or read from JSON.
 * Message builds one from "message_record", or from {} when that key is missing.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONObject;

public class MessageRecord extends BaseModel {

    private static final long serialVersionUID = 1536561439841200251L;

    private String thumbnail_preview_url = null;

    private String url = null;

    private Long duration = null;

    public MessageRecord() {
        super();
    }


    public MessageRecord(final String _thumbnail_preview_url, final String _url, final Long _duration) {
        super();
        this.thumbnail_preview_url = _thumbnail_preview_url;
        this.url = _url;
        this.duration = _duration;
    }

    /**
     * The JSON is not passed to BaseModel here, so only these three fields come from it. A missing
     * duration becomes 0 through optLong, and missing URLs become "".
     */
    public MessageRecord(final JSONObject _json) {
        super();
        this.thumbnail_preview_url = _json.optString("thumbnail_preview_url");
        this.url = _json.optString("url");
        this.duration = _json.optLong("duration");
    }

    public final String getThumbnailPreviewUrl() {
        return thumbnail_preview_url;
    }

    public final String getMediaUrl() {
        return url;
    }

    public final Long getDuration() {
        return duration;
    }
}
