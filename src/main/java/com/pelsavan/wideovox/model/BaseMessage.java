/*
 * Holds a message's id and its insertion time, parsed from JSON with the "yyyy-MM-dd HH:mm:ss"
 * pattern. update lets another message's values replace both.
 */
package com.pelsavan.wideovox.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.belrato.core.BaseModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BaseMessage extends BaseModel {
	/**
	 * ID used for Serialization purpose.
	 */
	private static final long	serialVersionUID	= 6298985233743358254L;

	private String				id_message			= null;
	private Date				date_insert			= null;

	public BaseMessage() {
		super();
	}

	@SuppressLint("SimpleDateFormat")
	public BaseMessage(JSONObject _json) {
		super(_json);

		this.id_message = _json.optString("id_message");

		try {
			// An unparsable or missing date_insert is logged and leaves the field null. The
			// pattern is read in the device's default time zone.
			date_insert = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(_json.optString("date_insert"));
		} catch (ParseException _err) {
			Log.e(this.toString(), ": error durring SimpleDateFormat.parse(~date_insert~): " + _err.getLocalizedMessage());
		}
	}
	
	public final void update(BaseMessage _newMessage) {
		// Copies references, so both messages then share the same Date object.
		this.id_message = _newMessage.id_message;
		this.date_insert = _newMessage.date_insert;
	}

	public String getId() {
		return this.id_message;
	}
	
	public Date getDateInsert() {
		return this.date_insert;
	}
}
