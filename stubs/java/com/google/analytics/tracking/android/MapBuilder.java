// Stand-in for Google Analytics v3's MapBuilder: builds the hit's parameter map (Measurement Protocol names);
// campaign data from a URL is left out, since the stand-in tracker drops every hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> params = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		params.put(key, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> values) {
		params.putAll(values);
		return this;
	}

	public MapBuilder setCampaignParamsFromUrl(String url) {
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
