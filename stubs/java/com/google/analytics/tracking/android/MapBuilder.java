// Stand-in for Google Analytics v3's MapBuilder: builds the hit's parameter map (Measurement Protocol names).
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private static final String[][] CAMPAIGN_PARAMS = {{"utm_source", "&cs"}, {"utm_medium", "&cm"},
			{"utm_campaign", "&cn"}, {"utm_term", "&ck"}, {"utm_content", "&cc"}};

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
		Uri uri = Uri.parse(url);
		for (String[] param : CAMPAIGN_PARAMS) {
			String value = uri.getQueryParameter(param[0]);
			if (value != null) set(param[1], value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
