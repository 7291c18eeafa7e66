// Stand-in for the ad service's SDK, which is not served here: only the members the app calls.
package com.google.ads;

public interface AdListener {

	void onDismissScreen(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onLeaveApplication(Ad ad);

	void onPresentScreen(Ad ad);

	void onReceiveAd(Ad ad);
}
