// Stand-in for the ad service's SDK, which is not served here: only the members the app calls.
package com.google.ads;

public interface Ad {

	void loadAd(AdRequest request);

	void stopLoading();
}
