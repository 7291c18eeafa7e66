/*
 * Provides the settings screen and the static getters that the other classes use to read those
 * settings from the default shared preferences. Each getter takes its key from a string resource,
 * the same keys onCreate uses to find the preferences, and turns the stored value into a number or
 * flag with a fixed default. The screen applies the saved locale before loading its preferences
 * and restarts itself when a different language is picked. CardActivity compares the values after
 * this activity returns.
 */
package com.norravex.android.card;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.norravex.babycard.fruit.R;

/**
 * 系统设置
 * 
 */
public class SettingPreference extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	ListPreference mTimes;
	ListPreference mInterval;
	/**
	 * Only the language list gets a change listener, so it alone restarts the screen.
	 */
	ListPreference mLanguage;

	SharedPreferences mShareSetting;
	String mStrLanguage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before addPreferencesFromResource so titles and summaries load in the saved
		// locale.
		setupLanguage();

		mShareSetting = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.settings);

		String times_key = getResources().getString(R.string.play_times_key);
		String intvl_key = getResources().getString(R.string.play_intvl_key);
		String language_key = getResources().getString(R.string.language_key);

		mTimes = (ListPreference) findPreference(times_key);
		mInterval = (ListPreference) findPreference(intvl_key);
		mLanguage = (ListPreference) findPreference(language_key);

		mLanguage.setOnPreferenceChangeListener(this);

	}

	void setupLanguage() {

		// Parses like CardActivity.setupLanguage: a single code sets only the language, and a
		// two-part code sets language and country.
		mStrLanguage = getLanguage(this);

		Resources res = getResources(); // Resource object to get Drawables
		DisplayMetrics dm = res.getDisplayMetrics(); // Display Metrics
		Configuration conf = res.getConfiguration(); // Get the configuration

		if (!mStrLanguage.contains("_")) {
			conf.locale = new Locale(mStrLanguage.toLowerCase());
		} else {
			String language[] = mStrLanguage.split("_"); //$NON-NLS-1$
			if (language.length == 2) {
				conf.locale = new Locale(language[0], language[1]);
			}
		}

		res.updateConfiguration(conf, dm); // Update the configuration
	}

	/**
	 * 取得是否当下有噪音设置
	 * 
	 * @param context application context
	 * @return		 是否有噪音
	 */
	public static boolean getIncludeNoisy(Context context) {
		SharedPreferences shareSetting = PreferenceManager.getDefaultSharedPreferences(context);
		String noisy_key = context.getResources().getString(R.string.include_nosiy_key);
		// Defaults to true, so noise plays until the user turns it off.
		return (shareSetting.getBoolean(noisy_key, true));
	}

	/**
	 * 取得卡片语音播放次数
	 * 
	 * @param context application context
	 * @return		 播放次数
	 */
	public static int getPlayTimes(Context context) {
		SharedPreferences shareSetting = PreferenceManager.getDefaultSharedPreferences(context);
		String times_key = context.getResources().getString(R.string.play_times_key);
		// List preferences store strings, hence the parse; the default is two plays, and a stored
		// value that is not a number would throw NumberFormatException.
		return (Integer.parseInt(shareSetting.getString(times_key, "2")));
	}

	/**
	 * 取得卡片语音播放间隔
	 * 
	 * @param context application context
	 * @return		 播放间隔(秒)
	 */
	public static int getPlayInterval(Context context) {
		SharedPreferences shareSetting = PreferenceManager.getDefaultSharedPreferences(context);
		String intvl_key = context.getResources().getString(R.string.play_intvl_key);
		// Seconds between plays; CardGallery multiplies this by 1000.
		return (Integer.parseInt(shareSetting.getString(intvl_key, "2")));
	}
	
	/**
	 * 取得是否设定直接按HOME键主动退出?
	 * 
	 * @param context application context
	 * @return		 是否按HOME键退出
	 */
	public static boolean getHomeExit(Context context) {
		SharedPreferences shareSetting = PreferenceManager
				.getDefaultSharedPreferences(context);
		String home_exit = context.getResources().getString(R.string.home_exit_key);
		// Defaults to false, which gives CardActivity's two-press Back exit.
		return (shareSetting.getBoolean(home_exit, false));
	}

	/**
	 * 取得是否设定只显示favorite的卡片
	 * 
	 * @param context application context
	 * @return		 false - 显示所有卡片，true - 仅显示favorite的卡片
	 */
	public static boolean getFavorite(Context context) {
		SharedPreferences shareSetting = PreferenceManager
				.getDefaultSharedPreferences(context);
		String card_select = context.getResources().getString(R.string.select_card_key);
		// Only the stored value 1 selects favorites; 0, which is the default, and any other number
		// show all cards.
		return (Integer.parseInt(shareSetting.getString(card_select, "0")) == 1);
	}

	/**
	 * 取得是否设定语言
	 * 
	 * @param context application context
	 * @return		 当前语言
	 */
	public static String getLanguage(Context context) {
		SharedPreferences shareSetting = PreferenceManager
				.getDefaultSharedPreferences(context);
		String language_key = context.getResources().getString(R.string.language_key);

		Resources res = context.getResources(); // Resource object to get
												// Drawables
		Configuration conf = res.getConfiguration(); // Get the configuration

		// With no saved choice this returns the current configuration locale as text, such as
		// en_US, which setupLanguage splits at the underscore.
		return (shareSetting.getString(language_key, conf.locale.toString()));
	}

	/**
	 * 语言设定选择项修改回调
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The listener runs before the new value is saved, so getLanguage still returns the old
		// one, and a difference means the language really changed.
		if (newValue.equals(getLanguage(this)) == false) {
			// 语言设定语言重新设定
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		// Returning true lets the value be saved at once, before the restarted screen's onCreate
		// reads it.
		return true;
	}
}
