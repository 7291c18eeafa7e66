package com.norravex.android.card;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the assets, each loaded once and kept for later calls.
 */
public class Typefaces {

	private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

	public static synchronized Typeface get(Context context, String name) {
		Typeface tface = sCache.get(name);
		// Keyed by asset name alone: later calls get the first load, whatever context they pass.
		if (tface == null) {
			tface = Typeface.createFromAsset(context.getAssets(), name);
			sCache.put(name, tface);
		}
		return tface;
	}
}
