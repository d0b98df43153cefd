/*
 * Builds a message model from a server JSON object whose fields may sit either under a "message"
 * key or at the top level. The JSON constructor hands the same unwrapped object to BaseMessage and
 * then fills the nested customer, status, type, record, record-status and attachment objects, four
 * timestamps and the delivery counters. update overwrites every field here with another instance's
 * values. The direction tag starts as SENT and is switched to RECEIVED only when a received date
 * parses.
 */
package com.pelsavan.wideovox.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseMessage {

    private static final long serialVersionUID = 6468263589156858678L;


    /**
     * Direction of the message; within this class the JSON constructor only ever assigns RECEIVED,
     * so UNDEFINED appears only if a caller sets it.
     */
    public enum TYPE {
        SENT,
        RECEIVED,
        UNDEFINED
    }
    /**
     * Stays SENT unless date_received parses, or setType or update replaces it.
     */
    private TYPE type = TYPE.SENT;

    private String title = null;
    private Customer customer_author = null;
    private Customer parentCustomer = null;
    private MessageStatus messageStatus = null;
    private MessageType messageType = null;
    private String thumbnail_preview_url = null;

    private Date date_received = null;
    private String message_read_identifier = null;

    private Date date_to_send = null;
    private Date date_send_start = null;
    private Date date_send_end = null;

    private Integer openers_count = null;
    private Integer mail_count = null;
    private Integer open_rate = null;
    /**
     * Readers, selected recipients and recipients start at 0 rather than null, so a no-arg Message
     * returns 0 from those getters while the other counters return null.
     */
    private Integer readers_count = 0;
    private Integer read_rate = null;
    private Integer recipients_selected_count = 0;
    private Integer recipients_count = 0;
    private Integer reactivity_rate = null;
    private Integer push_count = null;

    private MessageRecord message_record = null;

    private String share_link = null;

    private String description = null;

    private MessageRecordStatus messageRecordStatus = null;

    // attachments
    private MessageAttachment messageAttachment = null;

    public Message() {
        super();
    }

    /**
     * Accepts both {"message": {...}} and the bare message object; the unwrapped object is chosen
     * once for the base class and again below. Every nested object absent from the JSON is built
     * from an empty JSONObject, so after this constructor those fields hold objects rather than
     * null, except the author, which stays null if its wrapper cannot be built.
     */
    @SuppressLint("SimpleDateFormat")
    public Message(final JSONObject _json) {
        super(_json.has("message") ? _json.optJSONObject("message") : _json);
        final JSONObject jsonMessage = _json.has("message") ? _json.optJSONObject("message") : _json;
        // optString gives "" for a missing key, so a message without a title gets an empty string,
        // not null.
        this.title = jsonMessage.optString("title");
        this.thumbnail_preview_url = jsonMessage.optString("thumbnail_preview_url");

        try {
            // The author is re-serialised and wrapped under a "customer" key before Customer reads
            // it, while the parent customer below is passed unwrapped; a missing author is wrapped
            // as {"customer":{}}.
            final JSONObject obj = jsonMessage.optJSONObject("customer_author") != null ? jsonMessage.optJSONObject("customer_author") : new JSONObject();
            customer_author = new Customer(new JSONObject("{\"customer\":"+obj.toString()+"}"));
        } catch (JSONException _err) {
            Log.e("Message(final JSONObject jsonMessage): ", "erreur generating the author (Customer): " + _err.getLocalizedMessage());
        }
        parentCustomer = new Customer(jsonMessage.has("customer") ? jsonMessage.optJSONObject("customer") : new JSONObject());

        messageStatus = new MessageStatus(jsonMessage.has("message_status") ? jsonMessage.optJSONObject("message_status") : new JSONObject());

        messageType = new MessageType(jsonMessage.has("message_type") ? jsonMessage.optJSONObject("message_type") : new JSONObject());

        message_read_identifier = jsonMessage.optString("message_read_identifier");

        // All four parses share one try block, in the order received, to-send, send-end,
        // send-start, so the first bad string aborts the rest: a malformed date_received leaves
        // the other three null and the type SENT.
        try {
            // The pattern reads year-month-day hours:minutes:seconds in the device's default time
            // zone.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String tmpDate;

            // isNull is true for both a missing key and JSON null, and TextUtils.isEmpty catches
            // "", so only a non-empty string reaches parse; the type switches to RECEIVED only
            // after that parse succeeds.
            tmpDate = jsonMessage.isNull("date_received") ? null : jsonMessage.optString("date_received");
            if (!TextUtils.isEmpty(tmpDate)) {
                date_received = sdf.parse(tmpDate);
                setType(TYPE.RECEIVED);
            }

            tmpDate = jsonMessage.isNull("date_to_send") ? null : jsonMessage.optString("date_to_send");
            if (!TextUtils.isEmpty(tmpDate))
                date_to_send = sdf.parse(tmpDate);

            tmpDate = jsonMessage.isNull("date_send_end") ? null : jsonMessage.optString("date_send_end");
            if (!TextUtils.isEmpty(tmpDate))
                date_send_end = sdf.parse(tmpDate);

            tmpDate = jsonMessage.isNull("date_send_start") ? null : jsonMessage.optString("date_send_start");
            if (!TextUtils.isEmpty(tmpDate))
                date_send_start = sdf.parse(tmpDate);
        } catch (ParseException _err) {
            Log.e(toString(), ": error durring SimpleDateFormat.parse(~date_to_send/date_send_start/date_send_end~): " + _err.getLocalizedMessage());
        }

        // optInt returns 0 for a missing or non-numeric value, so these counters are 0 rather than
        // null after parsing.
        openers_count = jsonMessage.optInt("openers_count");
        mail_count = jsonMessage.optInt("mail_count");
        // The rate fields fall back to 100 instead of 0 when absent; read_rate and reactivity_rate
        // below follow the same rule.
        open_rate = jsonMessage.optInt("open_rate", 100);
        read_rate = jsonMessage.optInt("read_rate", 100);

        recipients_selected_count = jsonMessage.optInt("recipients_selected_count");

        reactivity_rate = jsonMessage.optInt("reactivity_rate", 100);
        push_count = jsonMessage.optInt("push_count");

        message_record = new MessageRecord(jsonMessage.has("message_record") ? jsonMessage.optJSONObject("message_record") : new JSONObject());

        share_link = jsonMessage.optString("share_link");

        // Missing readers or recipients counts become 0, matching the field initialisers.
        readers_count = jsonMessage.optInt("readers_count");
        recipients_count = jsonMessage.optInt("recipients_count");

        description = jsonMessage.optString("description");

        messageRecordStatus = new MessageRecordStatus(jsonMessage.has("message_record_status") ? jsonMessage.optJSONObject("message_record_status") : new JSONObject());

        messageAttachment = new MessageAttachment(jsonMessage.has("attachment") ? jsonMessage.optJSONObject("attachment") : new JSONObject());
    }

    /**
     * _newMessage must be non-null, because its fields are read directly. Nested objects such as
     * the record, status and attachment end up shared by reference with _newMessage, not copied.
     */
    public final void update(final Message _newMessage) {
        // The base class copies its own fields first; the assignments below cover only the fields
        // declared here, including the direction tag.
        super.update(_newMessage);
        type = _newMessage.type;
        title = _newMessage.title;
        customer_author = _newMessage.customer_author;
        parentCustomer = _newMessage.parentCustomer;
        messageStatus = _newMessage.messageStatus;
        messageType = _newMessage.messageType;
        thumbnail_preview_url = _newMessage.thumbnail_preview_url;
        date_received = _newMessage.date_received;
        message_read_identifier = _newMessage.message_read_identifier;
        date_to_send = _newMessage.date_to_send;
        date_send_start = _newMessage.date_send_start;
        date_send_end = _newMessage.date_send_end;
        openers_count = _newMessage.openers_count;
        mail_count = _newMessage.mail_count;
        open_rate = _newMessage.open_rate;
        readers_count = _newMessage.readers_count;
        read_rate = _newMessage.read_rate;
        recipients_selected_count = _newMessage.recipients_selected_count;
        recipients_count = _newMessage.recipients_count;
        reactivity_rate = _newMessage.reactivity_rate;
        push_count = _newMessage.push_count;
        message_record = _newMessage.message_record;
        share_link = _newMessage.share_link;
        description = _newMessage.description;
        messageRecordStatus = _newMessage.messageRecordStatus;
        messageAttachment = _newMessage.messageAttachment;
    }

    public final TYPE getType() {
        return type;
    }
    public final void setType(final TYPE _type) {
        this.type = _type;
    }

    public final String getTitle() {
        return title;
    }
    public final void setTitle(final String _title) {
        this.title = _title;
    }

    public final Customer getAuthor() {
        return customer_author;
    }
    public final Date getDateReceived() {
        return date_received;
    }
    public String getMessageReadId() {
        return message_read_identifier;
    }
    public final Date getDateToSend() {
        return date_to_send;
    }
    public final Date getDateSendStart() {
        return date_send_start;
    }
    public final Date getDateSendEnd() {
        return date_send_end;
    }
    public final void setDateToSend(final Date _date_to_send) {
        this.date_to_send = _date_to_send;
    }

    public final Customer getParentCustomer() { return parentCustomer; }
    public final MessageStatus getMessageStatus() { return messageStatus; }
    public final String getThumbnailPreviewUrl() { return thumbnail_preview_url; }

    public final MessageType getMessageType() { return messageType; }
    public final void setMessageType(final MessageType _messageType) { this.messageType = _messageType; }
    /**
     * Builds a MessageType that carries only the id; its code and label stay null.
     */
    public final void setMessageType(final Integer _messageType) { this.messageType = new MessageType(_messageType); }

    public final MessageRecord getMessageRecord() { return message_record; }
    public final void setMessageRecord(final MessageRecord _message_record) { this.message_record = _message_record; }
    public final MessageRecordStatus getMessageRecordStatus() {
        return messageRecordStatus;
    }
    public final void setMessageRecordStatus(MessageRecordStatus messageRecordStatus) {
        this.messageRecordStatus = messageRecordStatus;
    }

    public final Integer getOpenersCount() {
        return openers_count;
    }
    public final Integer getMailCount() {
        return mail_count;
    }
    public final Integer getOpenRate() {
        return open_rate;
    }

    public final Integer getReadersCount() {
        return readers_count;
    }
    public final Integer getReadRate() {
        return read_rate;
    }

    public final Integer getRecipientsSelectedCount() {
        return recipients_selected_count;
    }
    public void setRecipientsSelectedCount(final Integer _recipients_selected_count) { this.recipients_selected_count = _recipients_selected_count; }

    public final Integer getReactivityRate() {
        return reactivity_rate;
    }
    public final Integer getPushCount() {
        return push_count;
    }

    public final String getShareLink() {
        return share_link;
    }
    public final Integer getRecipientsCount() { return recipients_count; }
    public void setRecipientsCount(final Integer _recipients_count) { this.recipients_count = _recipients_count; }

    public final String getDescription() { return description; }
    public void setDescription(final String _description) { this.description = _description; }

    public final MessageAttachment getAttachment() { return messageAttachment; }
    public void setAttachment(final MessageAttachment _messageAttachment) { this.messageAttachment = _messageAttachment; }
}
