/*
 * List of Message items that BaseList can build from a JSON object or array, with getResultItem
 * turning each JSON element into a Message.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageList extends BaseList<Message> {

    private static final long serialVersionUID = 5902720334367117950L;

    public MessageList() {
        super();
    }

    public MessageList(JSONObject _json) {
        super(_json);
    }

    public MessageList(final JSONArray _json) {
        super(_json);
    }

    /**
     * Each element goes through Message's JSON constructor, so it may be either wrapped under
     * "message" or bare.
     */
    @Override
    public Message getResultItem(final JSONObject _json) {
        return new Message(_json);
    }

}
