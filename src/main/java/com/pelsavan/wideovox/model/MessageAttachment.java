/*
 * Holds one attachment's image flag, original name, type string, URL and preview URL, set either
 * field by field or read from JSON. Message builds one from its "attachment" object, or from {}
 * when that key is absent.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONObject;

public final class MessageAttachment extends BaseModel {

    private static final long serialVersionUID = 2758321085413203027L;

    private Boolean is_image = null;

    private String original_name = null;

    private String type = null;

    private String url = null;

    private String preview_url = null;

    public MessageAttachment() {
        super();
    }


    /**
     * Stores the values as given, nulls included, and passes nothing to BaseModel.
     */
    public MessageAttachment(final Boolean _is_image, final String _original_name, final String _type, final String _url, final String _preview_url) {
        super();
        this.is_image = _is_image;
        this.original_name = _original_name;
        this.type = _type;
        this.url = _url;
        this.preview_url = _preview_url;
    }

    /**
     * A missing string key becomes "" and a missing is_image becomes false, so a JSON-built
     * attachment has no null fields, unlike one made with the no-arg constructor.
     */
    public MessageAttachment(final JSONObject json) {
        super(json);
        type = json.optString("type");
        is_image = json.optBoolean("is_image");
        original_name = json.optString("original_name");
        url = json.optString("url");
        preview_url = json.optString("preview_url");
    }

    public final Boolean getIsImage() {
        return is_image;
    }
    public final String getOriginalName() {
        return original_name;
    }
    public final String getType() {
        return type;
    }
    public final String getUrl() { return url; }
    public final String getThumbnailPreviewUrl() {
        return preview_url;
    }

    public final void setIsImage(final Boolean isImage) {
        this.is_image = isImage;
    }
    public final void setOriginalName(final String originalName) {
        this.original_name = originalName;
    }
    public final void setType(final String type) {
        this.type = type;
    }
}
