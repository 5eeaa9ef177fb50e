// Stand-in for the Google Maps MarkerOptions: keeps position, icon and snippet (the anchor only matters for drawing).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
