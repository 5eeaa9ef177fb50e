// Stand-in for the Google Maps Circle: keeps its radius; remove() takes it off the map that holds it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private final CircleOptions options;
	private final List<Circle> map;

	public Circle(CircleOptions options, List<Circle> map) {
		this.options = options;
		this.map = map;
	}

	public double getRadius() {
		return options.radius;
	}

	public void remove() {
		map.remove(this);
	}
}
