/*
 * Keeps one lazily created list of URL matchers and resolves a URL to the route object of the
 * first matcher, in registration order, that accepts it.
 */
package com.pelsavan.wideovox.router.core;

import android.util.Log;

import com.pelsavan.wideovox.router.route.MessageReadRoute;

import java.util.ArrayList;

public class Router {

	private static final String TAG = "Router";

	private static Router instance;

	private ArrayList<Matcher> routes;

	public static Router getInstance() {
		if (instance == null) {
			instance = new Router();
		}
		return instance;
	}

	private Router() {
		this.routes = new ArrayList<Matcher>();
		this.registerRoutes();
	}

	protected void registerRoutes() {
		this.addRoute("wdvox://message/read/recipient/:identifier", MessageReadRoute.class);
	}

	public void addRoute(String pattern, Class routeClass) {
		// Classes that are not BaseRoute subtypes are logged and dropped, so Matcher's cast to
		// BaseRoute only sees fitting classes.
		if (BaseRoute.class.isAssignableFrom(routeClass)) {
			this.routes.add(new Matcher(pattern, routeClass));
		} else {
			Log.e(TAG, "Route class must extends BaseRoute");
		}
	}

	/**
	 * Returns null when no registered pattern matches.
	 */
	public BaseRoute match(String url) {
		BaseRoute route = null;
		for (Matcher matcher : routes) {
			route = matcher.matchUrl(url);
			if (route != null) {
				break;
			}
		}
		return route;
	}


}
