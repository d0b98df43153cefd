/*
 * Holds a message type's id, code and label. It is built from JSON, or from an id alone when
 * Message.setMessageType receives an Integer.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONObject;

public class MessageType extends BaseModel {

    private static final long serialVersionUID = 7748955321035678933L;

    private Integer id_message_type = null;

    private String code = null;

    private String label = null;

    public MessageType() {
        super();
    }

    /**
     * Only the id is set; code and label stay null.
     */
    public MessageType(final Integer _messageType) {
        super();
        this.id_message_type = _messageType;
    }

    /**
     * A missing id becomes 0 and missing code or label become "".
     */
    public MessageType(JSONObject _json) {
        super(_json);
        this.id_message_type = _json.optInt("id_message_type");
        this.code = _json.optString("code");
        this.setLabel(_json.optString("label"));
    }

    public final Integer getId() {
        return id_message_type;
    }
    public final String getCode() {
        return code;
    }
    public final String getLabel() {
        return label;
    }

    public void setLabel(final String _label) {
        this.label = _label;
    }
}
