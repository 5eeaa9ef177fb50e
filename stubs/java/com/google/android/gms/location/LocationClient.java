// Stand-in for Google Play services' LocationClient: hands the device's positions on from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

	private final Context context;
	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final List<android.location.LocationListener> forwarders = new ArrayList<android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/**
	 * Calls onConnected at once, on the caller's thread, with a null hint; the real client
	 * connects asynchronously and may call the failure listener, which this stub drops.
	 */
	public void connect() {
		callbacks.onConnected(null);
	}

	public void disconnect() {
		for (android.location.LocationListener forwarder : forwarders) {
			manager.removeUpdates(forwarder);
		}
		forwarders.clear();
	}

	// A new request replaces the previous one; each provider gets its own forwarder, run on the main looper.
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		disconnect();
		android.location.LocationRequest androidRequest = new android.location.LocationRequest.Builder(request.interval)
				.setMinUpdateIntervalMillis(request.fastestInterval).setQuality(request.priority).build();
		for (String provider : PROVIDERS) {
			android.location.LocationListener forwarder = listener::onLocationChanged;
			manager.requestLocationUpdates(provider, androidRequest, context.getMainExecutor(), forwarder);
			forwarders.add(forwarder);
		}
	}
}
