package com.norravex.android.card;

import java.util.Map;

/**
 * One card: its id (also the name of its drawable and sound), its names by language and whether it
 * has an animal sound or is a favourite.
 */
public class CardData {

	/**
	 * Only field that changes; setting it does not store it, PageAdapter.UpdateCard does.
	 */
	private final String mId;
	private final boolean mSound;
	private boolean mFavorite;
	private final Map<String, String> mNames;

	public CardData(String id, boolean sound, boolean favorite, Map<String, String> names) {
		mId = id;
		mSound = sound;
		mFavorite = favorite;
		mNames = names;
	}

	public String getId() {
		return mId;
	}

	public boolean getSound() {
		return mSound;
	}

	public boolean getFavorite() {
		return mFavorite;
	}

	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
	}

	/**
	 * The name for a code such as "zh_CN", else for its language part ("en" for "en_US"), else "".
	 */
	public String getCardName(String lang) {
		String name = mNames.get(lang);
		if (name == null) {
			// A code without "_" splits to itself, so this repeats the lookup; a null lang throws
			// here.
			name = mNames.get(lang.split("_")[0]);
		}
		return (name == null ? "" : name);
	}
}
