/*
 * Runs the main card screen: it applies the saved locale, builds a PageAdapter sized to the
 * display, gives it to a CardGallery, and wires the play and settings buttons, the Back and Menu
 * keys and an ad banner. Playback itself lives in CardGallery. This activity only starts or stops
 * it, passes on pause and resume, and hides its buttons when the gallery reports a new card.
 * Settings open as a separate activity for result. On return the gallery's play settings are
 * reloaded, and a change of language or favorite mode restarts the activity so the locale and
 * adapter are rebuilt.
 */
package com.norravex.android.card;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Locale;

import org.norravex.babycard.fruit.R;

public class CardActivity extends Activity implements AdListener,
		View.OnClickListener, CardGallery.CardListener {
	PageAdapter mAdapter;
	CardGallery mGallery;
	RelativeLayout mSetting;
	ImageButton mBtnSetting;
	ImageButton mBtnPlay;
	ImageButton mBtnPlaySound;

	private static final int REQ_SYSTEM_SETTINGS = 0;
	private static final int DATABASE_VERSION = 1;

	String mLanguage = "";
	boolean mFavoriteMode = false;
	/**
	 * Only setCatalog assigns this; onCreate passes whatever it holds at that moment to
	 * PageAdapter.
	 */
	private String mCatalog;
	
	public void setCatalog(String catalog) {
		this.mCatalog = catalog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Must run before setContentView so the layout is inflated with strings from the saved
		// locale.
		setupLanguage();

		setContentView(R.layout.main);

		// The activity of the media volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 记录播放中使用的 Adapter
		mAdapter = new PageAdapter(this, width, height, mCatalog, DATABASE_VERSION);
		
		mGallery = (CardGallery) findViewById(R.id.library);
		mSetting = (RelativeLayout) findViewById(R.id.settings);
		mGallery.setAdapter(mAdapter);
		// 设置初始播放位置(卡片总数 * ((2^30 - 1) / 卡片总数))
		int len = mAdapter.getCardNum();
		// The starting index is the largest multiple of len not above 1073741823, e.g. len 10
		// gives 107374182 * 10 = 1073741820, which leaves a huge range on both sides; an empty
		// adapter keeps the default selection.
		if (len != 0) mGallery.setSelection(1073741823 / len * (len));

		// Needs the inflated layout, since it looks the buttons up by id.
		initSetting();

		// 设置卡片每次播放后的回调函数 
		mGallery.setCardListener(this);

		// 判断当前状态使用的是 Ganeral card 还是 Favorite card
		mFavoriteMode = SettingPreference.getFavorite(this);
		
		// AD 
		AdView adview = (AdView)findViewById(R.id.adView);
		AdRequest request = new AdRequest();
		request.setGender(AdRequest.Gender.FEMALE); //偏向女性广告
		// With this activity as listener, each failed load triggers onFailedToReceiveAd, which
		// requests a new ad.
		adview.setAdListener(this);
		adview.loadAd(request);
	}

	/**
	 * 语言设置
	 */
	void setupLanguage() {
		
		// Falls back to the current configuration locale as text when no language was saved.
		mLanguage = SettingPreference.getLanguage(this);
		Resources res = getResources(); // Resource object to get Drawables
		DisplayMetrics dm = res.getDisplayMetrics(); // Display Metrics
		Configuration conf = res.getConfiguration(); // Get the configuration
	
		// A bare code such as FR becomes Locale("fr"), and a pair such as zh_CN becomes
		// Locale("zh", "CN"); one or three or more parts after the split leave the locale as it
		// was, though the configuration is still re-applied.
		if (!mLanguage.contains("_")) {
			conf.locale = new Locale(mLanguage.toLowerCase());
		} else {
			String language[] = mLanguage.split("_"); //$NON-NLS-1$
			if (language.length == 2) {
				conf.locale = new Locale(language[0], language[1]);
			}
		}
	
		res.updateConfiguration(conf, dm); // Update the configuration
	}

	/**
	 * 画面Button初始化
	 */
	void initSetting() {

		mBtnPlay = (ImageButton) findViewById(R.id.btnPlay);
		mBtnPlay.setOnClickListener(this);
		mBtnSetting = (ImageButton) findViewById(R.id.btnSetting);
		mBtnSetting.setOnClickListener(this);

		mBtnPlaySound = (ImageButton) findViewById(R.id.btnPlaySound);
		mBtnPlaySound.setOnClickListener(this);
		// The sound button starts hidden, and nothing in this class shows it again.
		mBtnPlaySound.setVisibility(View.GONE);

	}

	/**
	 * CardGallery calls this on each selection of a non-null card view; the Menu key brings the
	 * hidden buttons back through toggleButtons.
	 */
	@Override
	public void onCardShow() {
		// 卡片播放时,隐藏这些按钮
		mBtnPlay.setVisibility(View.GONE);
		mBtnSetting.setVisibility(View.GONE);
	}

	/**
	 *  画面显示按钮的状态统一管理
	 */
	public void toggleButtons() {

		// Each button flips on its own, so after onCardShow has hidden both, one Menu press shows
		// both again.
		if (mBtnPlay.getVisibility() == View.GONE)
			mBtnPlay.setVisibility(View.VISIBLE);
		else
			mBtnPlay.setVisibility(View.GONE);

		if (mBtnSetting.getVisibility() == View.GONE)
			mBtnSetting.setVisibility(View.VISIBLE);
		else
			mBtnSetting.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {

		// Stops the slideshow, pending sound and slide callbacks, and shake detection before the
		// activity pauses.
		mGallery.onPause();

		mBtnPlay.setImageResource(R.drawable.stop);
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Shows the play icon, which matches the stopped state that onPause left in the gallery.
		mBtnPlay.setImageResource(R.drawable.play);
		
		mGallery.onResume();
		
		super.onResume();
	}

	/**
	 * Counts Back presses for the whole life of the activity and is never reset, so only whether
	 * the count is odd or even matters.
	 */
	private int click_back = 0;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// 按BACK键一次弹出退出提示，再次按后退键即退出 
			this.click_back++;
			// With the home-exit preference set, every Back press only shows a toast and is
			// consumed, never reaching the default handling.
			if (SettingPreference.getHomeExit(this)) {
				Toast.makeText(this, R.string.exit_str, Toast.LENGTH_LONG).show();
				return true;
			} else {
				
				// Odd presses show a hint and are consumed, and even ones fall through to
				// super.onKeyDown: press 1 gives the toast, and press 2 takes the default Back
				// path.
				if ((this.click_back % 2) != 0) {
					Toast.makeText(this, R.string.back_str, Toast.LENGTH_LONG).show();
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu显示按钮
			toggleButtons();
			return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// Each failure stops the banner and loads a fresh request, without the gender hint set in
		// onCreate.
		ad.stopLoading();
	    ad.loadAd(new AdRequest());
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		
	}
	
	/**
	 * 从设置画面返回后的处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the settings request is handled, and the result code is ignored, so the values are
		// read again however the settings screen was left.
		switch (requestCode) {
		case REQ_SYSTEM_SETTINGS:

			// 语音次数／间隔／噪音是否播放
			mGallery.setPlayParams(SettingPreference.getPlayTimes(this), SettingPreference.getPlayInterval(this), 
								   SettingPreference.getIncludeNoisy(this));

			// 语言和Card显示状态(favorite 或 general)被修改 
			if (mLanguage.equals(SettingPreference.getLanguage(this)) == false
					|| mFavoriteMode != SettingPreference.getFavorite(this)) {
				// 再显示
				Intent intent = getIntent();
				// Restarting through the same intent makes onCreate re-apply the locale and
				// rebuild the adapter in the new mode.
				finish();
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {

		// 播放／停止操作
		if (mBtnPlay == v) {
			// mIsPlay still holds the old state here: starting shows the stop icon, stopping shows
			// the play icon, and the gallery is then given the opposite state.
			if (mGallery.mIsPlay == false) {
				mBtnPlay.setImageResource(R.drawable.stop);
			} else {
				mBtnPlay.setImageResource(R.drawable.play);
			}
			mGallery.setPlayStart(mGallery.mIsPlay == false);
		} else if (v == mBtnSetting) {
			// 启动设置显示画面
			Intent intent = new Intent(this, SettingPreference.class);
			// The request code sends the return to onActivityResult.
			startActivityForResult(intent, REQ_SYSTEM_SETTINGS);
		}
	}
}
