// Stand-in for the ad service's SDK, which is not served here: a plain box in the banner's place
// that keeps its request and listener and loads nothing.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {

	private AdRequest mRequest;
	private AdListener mAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	public void loadAd(AdRequest request) {
		// Only keeps the request: nothing loads and the listener is never called, unlike the SDK,
		// which fetches an ad and reports back.
		mRequest = request;
	}

	@Override
	public void stopLoading() {
		mRequest = null;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}
}
