/*
 * Holds the id, code and label of a message record's status read from JSON. A missing id becomes 0
 * and missing strings become "".
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONObject;

public class MessageRecordStatus extends BaseModel {

    private static final long serialVersionUID = 2758321085413203027L;

    private Integer id_message_record_status = null;

    private String code = null;

    private String label = null;

    public MessageRecordStatus() {
        super();
    }

    /**
     * Calls super() without the JSON, so BaseModel receives nothing from the payload.
     */
    public MessageRecordStatus(JSONObject _json) {
        super();
        this.id_message_record_status = _json.optInt("id_message_record_status");
        this.code = _json.optString("code");
        this.label = _json.optString("label");
    }

    public final Integer getId() {
        return id_message_record_status;
    }
    public final String getCode() {
        return code;
    }
    public final String getLabel() {
        return label;
    }

}
