package com.ti.dbgtrc.webapp;

import java.util.concurrent.ConcurrentHashMap;

public class WebAppViewRegistry {
	// tracks how many instances of a given url have been created, so that
	// the view at this url gets decorated with an appropriate "viewInstance=" query string
	static ConcurrentHashMap<String, Integer> viewMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * Decorates the given url with a view instance number for that url.
	 *     
	 * Algo: the initial time through that a viewUrl is passed to this function, a viewInstance=0
	 *       query is appended.
	 *       Second time through the same url, viewInstance=1, etc. 
	 * 
	 * @param url the view url to decorate
	 * @return the url with the "viewInstance=" query appended
	 */
	static synchronized String decorateUrl(String url) {
		int count = 0;
		
		if (viewMap.containsKey(url)) {
			count = viewMap.get(url);
		}
		
		// The map holds the next number to hand out: a url's third call returns viewInstance=2 and
		// stores 3.
		viewMap.put(url, count+1);
		
		String countStr = Integer.toString(count);
		
		String prefix = "?";
		// A url that already carries a query gets "&", so viewInstance joins that query.
		if (url.contains("?")) {
			prefix = "&";
		}
		
		return url + prefix + "viewInstance=" + countStr;
	}
}
