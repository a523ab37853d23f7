/*
 * Looks up the connectivity service once, at construction, and answers each call from the network
 * that is active at that moment.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Asked by NetworkUtility before every request whether Android reports a connected network.
 */
public class NetworkInfo {
	
	private ConnectivityManager connectivityManager;
	
	public NetworkInfo(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public boolean isConnectedNetwork() {
		// Fully qualified because this class shares the platform class's simple name.
		android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// No active network, as when the tests clear it, counts as not connected instead of
		// throwing.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
