/*
 * Turns a route pattern with :name placeholders into a regular expression. For a URL that matches
 * it in full, it builds an instance of the route class and sets each placeholder's captured text
 * as a property.
 */
package com.pelsavan.wideovox.router.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Matcher {
	
	private static final String TAG = "MATCHER";
	
	private Pattern routePattern;
	private String pattern;
	/**
	 * Placeholder names in the order they appear in the pattern, which is also the order of the
	 * capture groups, so entry i here pairs with group i+1.
	 */
	private ArrayList<String> properties;
	private Class routeClass;

	public Matcher(String _pattern, Class _routeClass) {
		super();

		pattern = _pattern;
		String rp = pattern.toString();
		
		routeClass = _routeClass;
		properties = new ArrayList<String>();

		// Replace each ":name" placeholder with a capturing group
		Pattern p = Pattern.compile(":([A-Za-z0-9_]+)");
		java.util.regex.Matcher m = p.matcher(pattern);
		while (m.find()) {
			String property_name = m.group(1);
			properties.add(property_name);
			rp = rp.replace(":" + property_name, "([A-Za-z0-9-_]+)");
		}
		
		Log.i(TAG, "Route matcher created with pattern : " + rp);

		routePattern = Pattern.compile(rp);
	}
	
	public BaseRoute matchUrl(String _url) {
		
		java.util.regex.Matcher m = routePattern.matcher(_url);		
		BaseRoute route = null;
		
		// matches() requires the whole URL to fit. On no match, or if the class cannot be created
		// through its no-argument constructor, null is returned; for a URL ending in
		// /recipient/ab-12, identifier is set to ab-12.
		if (m.matches()) {			
			try {
				route = (BaseRoute) routeClass.newInstance();
				int group = 1;
				for(String property_name:properties) {
					route.setProperty(property_name, m.group(group));
					group++;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}		
		}			
		
		return route;
	}

}
