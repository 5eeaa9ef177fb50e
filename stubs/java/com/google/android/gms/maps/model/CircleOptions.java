// Stand-in for the Google Maps CircleOptions: keeps the radius (centre and colours only matter for drawing).
package com.google.android.gms.maps.model;

public final class CircleOptions {
	double radius;

	public CircleOptions center(LatLng center) {
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}
}
