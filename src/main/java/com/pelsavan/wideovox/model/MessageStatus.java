/*
 * Holds a message's status id, code and label read from JSON, with 0 and "" for missing values.
 * isEditable derives the edit permission from the code alone.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONObject;

public class MessageStatus extends BaseModel {

    private static final long serialVersionUID = 1326789525601329856L;

    private Integer id_message_status = null;

    private String code = null;

    private String label = null;

    public MessageStatus() {
        super();
    }


    public MessageStatus(final JSONObject _json) {
        super();
        this.id_message_status = _json.optInt("id_message_status");
        this.code = _json.optString("code");
        this.label = _json.optString("label");
    }

    public final Integer getIdMessageStatus() {
        return id_message_status;
    }
    public final String getCode() {
        return code;
    }
    public final String getLabel() {
        return label;
    }

    /**
     * The match ignores case, so "create" also counts; a JSON-built status with no code has "",
     * which gives false.
     */
    public Boolean isEditable() {
        // only messages still in the "CREATE" status can be edited
        return getCode().equalsIgnoreCase("CREATE");
    }
}
