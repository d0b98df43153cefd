/*
 * Serializable root for single-item models, which BaseList accepts as elements and picks out of
 * serialized extras.
 */
package com.belrato.core;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for non-list models.
 */
public abstract class BaseModel implements Serializable 
{
	private static final long serialVersionUID = -6119669681427954080L;
	
	// Base Constructor
	public BaseModel() { }
	/**
	 * Ignores the JSON; subclasses parse it themselves.
	 */
	public BaseModel(final JSONObject _json) { }
	public BaseModel(final JSONArray _json) { }
}
