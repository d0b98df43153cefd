package com.pelsavan.wideovox.router.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A route matched by the Router: holds the url's named parts as properties and does the route's work.
 */
public abstract class BaseRoute {

	protected Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String _name, String _value) {
		properties.put(_name, _value);
	}

	public String getProperty(String _name) {
		return properties.get(_name);
	}

	public abstract void process(Context _context);
}
