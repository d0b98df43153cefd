/*
 * Describes one recipient's delivery state for a message: name parts, email, four yes/no flags and
 * the opened and read timestamps, all read from JSON. getName joins the name parts for display.
 */
package com.pelsavan.wideovox.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.belrato.core.BaseModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MessageRecipientStats extends BaseModel {

    private static final long serialVersionUID = -5987250134405218270L;

    private String firstname;
    private String lastname;
    private String email;

    private Boolean readed;
    private Boolean opened;
    private Boolean pushed;
    private Boolean emailed;

    private Date date_opened;
    private Date date_readed;


    public MessageRecipientStats() {
        super();
    }

    /**
     * The isNull check maps both a missing key and JSON null to null, so names and email are null
     * rather than "" when absent.
     */
    public MessageRecipientStats(JSONObject json) {
        super(json);
        this.firstname = json.isNull("firstname") ? null : json.optString("firstname", null);
        this.lastname = json.isNull("lastname") ? null : json.optString("lastname", null);
        this.email = json.isNull("email") ? null : json.optString("email", null);

        // Each flag is false when missing or not a boolean.
        this.readed = json.optBoolean("readed", false);
        this.opened = json.optBoolean("opened", false);
        this.pushed = json.optBoolean("pushed", false);
        this.emailed = json.optBoolean("emailed", false);

        // Both dates share one try block, so a malformed date_opened also leaves date_readed null.
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String tmpDate;

            tmpDate = json.isNull("date_opened") ? null : json.optString("date_opened");
            if (!TextUtils.isEmpty(tmpDate))
                this.date_opened = sdf.parse(tmpDate);

            tmpDate = json.isNull("date_readed") ? null : json.optString("date_readed");
            if (!TextUtils.isEmpty(tmpDate))
                this.date_readed = sdf.parse(tmpDate);
        } catch (ParseException _err) {
            Log.e(toString(), ": error durring SimpleDateFormat.parse(~date_opened/date_readed~): " + _err.getLocalizedMessage());
        }
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getReaded() {
        return readed;
    }

    public Boolean getOpened() {
        return opened;
    }

    public Boolean getPushed() {
        return pushed;
    }

    public Boolean getEmailed() {
        return emailed;
    }

    public Date getDateOpened() {
        return date_opened;
    }

    public Date getDateReaded() {
        return date_readed;
    }

    /**
     * Joins whichever parts are non-empty, then trims: first "A" and last "B" give "A B"; an empty
     * first name and last "B" give " B", trimmed to "B"; both empty give "", returned as null.
     */
    public String getName() {
        String name = "";
        if (!TextUtils.isEmpty(firstname))
            name += firstname;
        if (!TextUtils.isEmpty(lastname))
            name += " "+lastname;
        name = name.trim();
        return name.isEmpty() ? null : name;
    }
}
