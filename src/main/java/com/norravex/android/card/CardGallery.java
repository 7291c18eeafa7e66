/*
 * Plays the selected card's sounds and, in slideshow mode, moves through the cards by itself.
 * Selecting a card resets a per-card play count and schedules mPlaySoundTask 500 ms later on
 * mHandler. Each run plays one sound. onCompletion then schedules the next run after the interval
 * or posts mSlideShow, whose slide-out animation ends by selecting the next position and so starts
 * the cycle again. The fields remainTime, mIsPlay, mIsNoisyPlayed and mIsAnimalSoundPlaying carry
 * this state between callbacks. While playing, touch is swallowed; when stopped, a tap or shake
 * replays the card and prefers its animal sound.
 */
package com.norravex.android.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;

import org.norravex.babycard.fruit.R;

@SuppressLint("HandlerLeak")
public class CardGallery extends Gallery implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, Animation.AnimationListener,
		MediaPlayer.OnCompletionListener, ShakeListener.OnShakeListener {

	// 当前卡片剩余的语音次数
	private int remainTime = 0;
	// 语音次数
	private int mTime = 2;
	// 语音间隔(单位：秒)
	private int mTimeOut = 2;
	// 是否播放噪音 
	private boolean mIncludeNoisy = false;
	/**
	 * Set once the animal sound has played for the current card in slideshow mode; onItemSelected
	 * clears it.
	 */
	private boolean mIsNoisyPlayed = false;
	
	/**
	 * True while the slideshow runs; CardActivity reads it directly to choose the button icon.
	 */
	public boolean mIsPlay = false;
	public CardGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
		setOnItemSelectedListener(this);
		mInFromRightAnim = AnimationUtils.loadAnimation(context,
				R.anim.slide_in_from_right);
		mOutToLeftAnim = AnimationUtils.loadAnimation(context,
				R.anim.slide_out_to_left);
		// Only the slide-out animation reports back, through onAnimationEnd.
		mOutToLeftAnim.setAnimationListener(this);

		// Shake callbacks are registered in onResume and dropped in onPause.
		mShaker = new ShakeListener(context);

		// 语音播放顺序
		mTime = SettingPreference.getPlayTimes(context);
		mTimeOut = SettingPreference.getPlayInterval(context);
		mIncludeNoisy = SettingPreference.getIncludeNoisy(context);

	}

	/**
	 * Resume卡片显示处理
	 */
	public void onResume() {
		// Touch comes back on resume, since a slideshow stopped by onPause leaves it disabled.
		setDisableTouch(false);

		mShaker.setOnShakeListener(this);
	}

	/**
	 * Pause暂时停止所有的处理
	 */
	public void onPause() {
		mIsPlay = false;

		removeCallbacks();

		mShaker.setOnShakeListener(null);
		mShaker.pause();
	}

	/**
	 * 设定语音播放的顺序
	 * 
	 * @param times		语音次数
	 * @param interval	语音间隔
	 * @param noisy		是否有噪音处理
	 */
	public void setPlayParams(int times, int interval, boolean noisy) {
		// The count and noise choice take effect at the next card selection, as remainTime is
		// computed only there; the interval applies from the next finished sound.
		mTime = times;
		mTimeOut = interval;
		mIncludeNoisy = noisy;
	}

	// Card开始显示回调函数
	public interface CardListener {
		public void onCardShow();
	}

	private CardListener mCardListener;

	/**
	 * 设定Card开始显示回调函数
	 * 
	 * @param l 回调函数
	 */
	public void setCardListener(CardListener l) {
		mCardListener = l;
	}

	private boolean mDisableTouch = false;

	public void setDisableTouch(boolean b) {
		this.mDisableTouch = b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true while disabled consumes the event, so the Gallery cannot scroll during a
		// slideshow.
		return mDisableTouch || super.onTouchEvent(event);
	}

	private boolean isScrollingLeft(MotionEvent event1, MotionEvent event2) {
		// True when the finger moved right, which shows the previous card.
		return event2.getX() > event1.getX();

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Each fling becomes a single arrow-key step, so one card moves per fling whatever the
		// velocity, and returning true skips the Gallery's own fling scrolling.
		boolean leftScroll = isScrollingLeft(e1, e2);
		if (leftScroll) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return true;
	}

	/**
	 * Bound to the constructing thread's looper; only postDelayed and removeCallbacks are used,
	 * never messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/* ***************************************
	 * 语音处理
	 * ***************************************/
	/**
	 * 删除所有回调接口
	 */
	public void removeCallbacks() {
		mHandler.removeCallbacks(mPlaySoundTask);
		mHandler.removeCallbacks(mSlideShow);
	}
	
	/**
	 * 播放和停止的处理
	 * @param play
	 */
	public void setPlayStart(boolean play) {
		mIsPlay = play;
		if (mIsPlay) {
			// Posting with no delay makes the current card slide away at once instead of playing
			// first.
			mHandler.postDelayed(mSlideShow, 0);

			setDisableTouch(true);

		} else {
			setDisableTouch(false);
			// Stopping cancels a pending slide; a sound still playing then completes with mIsPlay
			// false, so onCompletion schedules nothing more.
			mHandler.removeCallbacks(mSlideShow);
		}
	}

	private PlaySound mPlaySoundTask = new PlaySound();

	// 播放卡名/动物叫
	class PlaySound implements Runnable {

		public void run() {
			
			// The task reads the selection when it runs, 500 ms or one interval after posting, so
			// it plays whatever card is selected then.
			PageView curView = (PageView) getSelectedView();
			
			// 有动物叫?
			if (curView.hasAnimalSound()) {
				// 播放模式中本卡是否先播放动物叫？
				if (mIsPlay && mTime + 1 == remainTime && mIncludeNoisy && mIsNoisyPlayed == false) {
					// 播放动物叫
					playSound(curView.getAnimalSoundId());
					// Example with 2 plays and noise on for an animal card: remainTime starts at
					// 3, this branch plays the animal sound and leaves 2, two name plays bring it
					// to 0, and the slide follows.
					mIsNoisyPlayed = true;
					remainTime--;
					return;
				}
			
				// 手动点卡片时播放动物叫
				if (mIsAnimalSoundPlaying) {
					// A tap or shake plays the animal sound and returns without touching
					// remainTime.
					playSound(curView.getAnimalSoundId());
					return;
				}
			}
	
			// Reached for cards without an animal sound, for the automatic play after selection,
			// and for later slideshow repeats.
			playSound(curView.getSoundId());
	
			// 播放模式
			if (mIsPlay)
				remainTime--;
		}
	}

	// 播放语音
	public void playSound(int soundid) {
		// A new player is created for each sound and released in onCompletion; if create returns
		// null, nothing plays and no completion callback follows.
		mMediaPlayer = MediaPlayer.create(this.getContext(), soundid);
		if (mMediaPlayer != null) {
			// 播放
			mMediaPlayer.start();
			// 设置播放结束的回调函数
			mMediaPlayer.setOnCompletionListener(this);
		}
	}

	/**
	 * Chooses the manual branch in PlaySound.run; onItemSelected passes false, and taps or shakes
	 * pass true.
	 */
	private boolean mIsAnimalSoundPlaying = false;
	/**
	 * Stops any sound in progress, then plays the current card after 500 ms. animalSound selects
	 * the animal sound for manual taps or shakes.
	 */
	void PlaySound(boolean animalSound) {

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.reset();
				
				// An interrupted sound goes through onCompletion directly, so the old player is
				// released and nulled before the next one is created.
				this.onCompletion(this.mMediaPlayer);
			}
		}

		// Removing first means rapid taps or selections leave only one pending play, 500 ms after
		// the last one.
		mHandler.removeCallbacks(mPlaySoundTask);
		mHandler.postDelayed(mPlaySoundTask, 500);
		// Setting the flag after posting still works because the task only runs later on the
		// handler.
		mIsAnimalSoundPlaying = animalSound;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Every completion ends this player, whether the player itself or the manual call in
		// PlaySound triggered it.
		mMediaPlayer.release();
		mMediaPlayer = null;

		// 如果是播放中，设置下次语音播放
		if (mIsPlay) {
			// 还有剩余语音次数
			if (remainTime != 0) {
				// The interval is stored in seconds, so 2 becomes a 2000 ms gap between plays.
				mHandler.postDelayed(mPlaySoundTask, mTimeOut * 1000);
			} else {
				// 切换到下一张卡片
				mHandler.postDelayed(mSlideShow, 0);
			}
		}
	}

	// 卡片切换动画
	private Animation mInFromRightAnim;
	private Animation mOutToLeftAnim;

	// SlideShow播放模式
	private Runnable mSlideShow = new Runnable() {
		@Override
		public void run() {

			if (mIsPlay) {

				// The selected page is a ViewAnimator: the next adapter view is added as a child,
				// and showNext animates it in from the right while the current one slides left.
				PageView viewAnimator = (PageView) getSelectedView();
				viewAnimator.setInAnimation(mInFromRightAnim);
				viewAnimator.setOutAnimation(mOutToLeftAnim);

				View view = getAdapter().getView(
						getSelectedItemPosition() + 1, null, null);

				viewAnimator.addView(view);
				viewAnimator.showNext();
			}
		}
	};

	/**
	 * AdapterView.OnItemClickListener回调函数
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// During a slideshow a tap plays nothing; otherwise the card plays again, with the animal
		// sound first where the card has one.
		if (mIsPlay == false) {
			PlaySound(true);
		}

		return;
	}

	/**
	 * AdapterView.OnItemSelectListener回调函数
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		PageView curView = (PageView) view;

		// 播放噪音控制变量
		mIsNoisyPlayed = false;
		
		if (curView != null) {
			PlaySound(false);

			// setCardListener must have run before the first non-null selection, since the
			// listener is called without a check.
			mCardListener.onCardShow();

			// 语音顺序
			remainTime = mTime;
			
			if (curView.hasAnimalSound()) {
				// 增加噪音的执行
				if (mIncludeNoisy) {
					// One extra play is counted for the animal sound, and PlaySound.run detects it
					// by remainTime being equal to mTime + 1.
					remainTime++;
				}
			}
		}
	}

	/**
	 * AdapterView.OnItemSelectListener回调函数
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Animation.AnimationListener回调函数
	 */
	@Override
	public void onAnimationEnd(Animation animation) {

		// Only the slide-out animation moves the selection on, and only while touch is disabled,
		// as setPlayStart(true) arranges; the new selection then reaches onItemSelected and starts
		// the next card's plays.
		if (mOutToLeftAnim == animation && mDisableTouch) {
			setSelection(getSelectedItemPosition() + 1, true);
		}
	}

	/**
	 * Animation.AnimationListener回调函数
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onShake() {

		// A shake replays the card like a tap, but only when no slideshow runs.
		if (this.mIsPlay == false) {
			PlaySound(true);
		}
	}

	private ShakeListener mShaker;
    private MediaPlayer mMediaPlayer;
}
