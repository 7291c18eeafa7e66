/*
 * Drives the app on Robolectric the way a user would: starting it from the launcher, swiping,
 * tapping stars, shaking, pressing keys and changing settings. After each action the tests check
 * the shown card's name, picture and star, the played sounds and the displayed child. Time only
 * passes through frames(), which moves the clock in 16 ms steps and runs whatever main-looper work
 * has come due. Every MediaPlayer the app creates is recorded, so sounds can be counted by
 * resource. Preferences and the card database last across start() calls within one test, which
 * lets the tests restart the app to check that marks and settings persist.
 */
package com.norravex.android.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norravex.babycard.fruit.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BabyCardTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	@Before
	public void setUp() {
		// Every sound reports a length of 1000 ms and no preparation delay, so playback finishes
		// on the simulated clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// played() counts these shadows, so each created player counts as one playing of its
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	/**
	 * commit writes synchronously, so the next start() already sees the value.
	 */
	private void setting(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(key), value).commit();
	}

	/** Starts the app as the launcher does, from the manifest's launcher intent. */
	private ActivityController<CardActivity> start() throws Exception {
		// Follows whichever activity the manifest launches instead of naming it. The cast assumes
		// that activity is CardActivity or a subclass.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<CardActivity> screen = (Class<CardActivity>) Class.forName(launch.getComponent().getClassName());
		// setup runs the activity through create, start and resume to a visible state, and
		// frames(100) then lets its posted work run.
		ActivityController<CardActivity> controller = Robolectric.buildActivity(screen, launch).setup();
		frames(100);
		return controller;
	}

	/** Lets time pass frame by frame, running what is due as a device would. */
	private static void frames(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The clock moves in 16 ms frames. For ms = 100 the loop runs at t = 0, 16, ... 96, which
		// is 7 frames or 112 ms.
		for (long t = 0; t < ms; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// The cap of 100 tasks per frame stops a task that keeps reposting itself from holding
			// the loop.
			for (int i = 0; i < 100 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
		}
	}

	private static int shown(ImageView view) {
		// A picture is identified by the resource id its drawable was created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** How many times the sound raw has been started. */
	private long played(int raw) {
		return sounds.stream().filter(s -> s.getSourceResId() == raw).count();
	}

	private void shake(SensorManager sensors, float force) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// x alternates between +force and -force, so each reading differs from the last by 2 ×
		// force. force 2 gives 4, which stays under ShakeListener's threshold of 10. force 15
		// gives 30, and readings about 64 ms apart stay inside its 500 ms window, so enough jolts
		// follow to report one shake.
		for (int i = 0; i < 4; i++) {
			float x = (i % 2 == 0) ? force : -force;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0, 9.8f }).setTimestamp(SystemClock.uptimeNanos()).build());
			frames(50);
		}
	}

	/**
	 * A positive dx moves to the previous card and a negative dx to the next, as the swipe test
	 * shows. dx 0 is a tap at the centre.
	 */
	private static void swipe(CardActivity main, float dx) {
		CardGallery gallery = main.mGallery;
		long t = SystemClock.uptimeMillis();
		float x = gallery.getWidth() / 2f, y = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Gives the fling a full second to settle on a card.
		frames(1000);
	}

	/** Plays the renderer's part: runs the slide-out animation of the shown card to its end. */
	private static void endSlide(CardActivity main) {
		// The start time is set explicitly, and asking for a time 1 ms past the duration makes the
		// animation finish, so its end handling runs without a renderer.
		Animation out = card(main).getOutAnimation();
		long t = SystemClock.uptimeMillis();
		out.setStartTime(t);
		out.getTransformation(t + out.getDuration() + 1, new Transformation());
	}

	private static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static PageView card(CardActivity main) {
		return (PageView) main.mGallery.getSelectedView();
	}

	private static String name(CardActivity main) {
		TextView text = card(main).findViewById(R.id.text);
		// "" means either that no name is shown or that the name is empty.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void startShowsTheFirstCard() throws Exception {
		CardActivity main = start().get();
		assertEquals("Apple", name(main));
		assertEquals(R.drawable.apple, shown(card(main).findViewById(R.id.img)));
		assertEquals(R.drawable.btn_star_off, shown(card(main).findViewById(R.id.star)));
	}

	@Test
	public void swipeMovesOneCardEitherWayAndWrapsRound() throws Exception {
		CardActivity main = start().get();
		swipe(main, 100);
		assertEquals("Watermelon", name(main));
		assertEquals(R.drawable.water_melon, shown(card(main).findViewById(R.id.img)));
		swipe(main, -100);
		assertEquals("Apple", name(main));
		swipe(main, -100);
		assertEquals("Apricot", name(main));
		assertEquals(R.drawable.apricot, shown(card(main).findViewById(R.id.img)));
	}

	@Test
	public void starMarksAFavouriteThatStaysAfterARestart() throws Exception {
		ActivityController<CardActivity> app = start();
		((ImageView) card(app.get()).findViewById(R.id.star)).performClick();
		assertEquals(R.drawable.btn_star_on, shown(card(app.get()).findViewById(R.id.star)));
		app.pause().stop().destroy();

		app = start();
		ImageView star = card(app.get()).findViewById(R.id.star);
		assertEquals(R.drawable.btn_star_on, shown(star));
		star.performClick();
		assertEquals(R.drawable.btn_star_off, shown(star));
		app.pause().stop().destroy();
		assertEquals(R.drawable.btn_star_off, shown(card(start().get()).findViewById(R.id.star)));
	}

	@Test
	public void favouritesOnlyShowsTheMarkedCards() throws Exception {
		setting(R.string.select_card_key, "1");
		ActivityController<CardActivity> app = start();
		// The setting "1" shows only favourites. With none marked, the gallery count is 0.
		assertEquals(0, app.get().mGallery.getCount());
		app.pause().stop().destroy();

		setting(R.string.select_card_key, "0");
		app = start();
		// Moves to the second card, Apricot, and marks it.
		swipe(app.get(), -100);
		((ImageView) card(app.get()).findViewById(R.id.star)).performClick();
		app.pause().stop().destroy();

		setting(R.string.select_card_key, "1");
		CardActivity main = start().get();
		assertEquals("Apricot", name(main));
		swipe(main, -100);
		// With a single card every position maps to it, so swiping stays on Apricot.
		assertEquals("Apricot", name(main));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void cardNamesFollowTheLanguage() throws Exception {
		ActivityController<CardActivity> app = start();
		// The catalog has no name for this locale, so no name is shown, though the picture still
		// is.
		assertEquals("", name(app.get()));
		assertEquals(R.drawable.apple, shown(card(app.get()).findViewById(R.id.img)));
		app.pause().stop().destroy();

		// The language setting takes precedence over the device locale.
		setting(R.string.language_key, "zh_CN");
		assertEquals("\u82f9\u679c", name(start().get()));
	}

	@Test
	public void cardNameIsSpokenWhenShownTappedOrShaken() throws Exception {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before start so that the activity finds one to register with.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CardActivity> app = start();
		CardActivity main = app.get();
		frames(350);
		// The name is not spoken until a little later than this point after start.
		assertEquals(0, played(R.raw.apple));
		frames(100);
		assertEquals(1, played(R.raw.apple));
		assertFalse(card(main).hasAnimalSound());
		frames(1000);

		// A tap on the card speaks its name again.
		swipe(main, 0);
		assertEquals(2, played(R.raw.apple));
		// A weak shake stays under the jolt threshold and speaks nothing.
		shake(sensors, 2);
		frames(600);
		assertEquals(2, played(R.raw.apple));
		shake(sensors, 15);
		frames(600);
		assertEquals(3, played(R.raw.apple));
		// A shake after pausing and resuming still speaks.
		app.pause().resume();
		shake(sensors, 15);
		frames(600);
		assertEquals(4, played(R.raw.apple));

		// While play runs, shaking speaks nothing.
		main.mBtnPlay.performClick();
		shake(sensors, 15);
		frames(600);
		assertEquals(4, played(R.raw.apple));
	}

	@Test
	public void playSlidesOnAfterEachCardIsSpokenUntilStopped() throws Exception {
		ActivityController<CardActivity> app = start();
		CardActivity main = app.get();
		frames(2000);
		// Play turns the button into a stop icon.
		main.mBtnPlay.performClick();
		assertEquals(R.drawable.stop, shown(main.mBtnPlay));
		swipe(main, 100);
		assertEquals("Apple", name(main));
		// A swipe during play shows child 1 of the card.
		assertEquals(1, card(main).getDisplayedChild());

		// Once the slide-out ends, the next card is shown on child 0 and spoken.
		endSlide(main);
		frames(1500);
		assertEquals("Apricot", name(main));
		assertEquals(1, played(R.raw.apricot));
		assertEquals(0, card(main).getDisplayedChild());
		frames(2200);
		// Apricot is spoken a second time before the card moves on.
		assertEquals(2, played(R.raw.apricot));
		frames(1000);
		assertEquals(1, card(main).getDisplayedChild());
		endSlide(main);
		frames(100);
		assertEquals("Banana", name(main));

		// Stopping restores the play icon, and no card advances during the next 5000 ms.
		main.mBtnPlay.performClick();
		assertEquals(R.drawable.play, shown(main.mBtnPlay));
		frames(5000);
		assertEquals(0, card(main).getDisplayedChild());
		swipe(main, -100);
		assertEquals("Blackberry", name(main));

		main.mBtnPlay.performClick();
		frames(100);
		endSlide(main);
		frames(100);
		// Pausing after a slide has ended leaves the next card shown but never spoken.
		app.pause();
		frames(5000);
		assertEquals("Blueberry", name(main));
		assertEquals(0, card(main).getDisplayedChild());
		assertEquals(0, played(R.raw.blueberry));
	}

	@Test
	public void settingsScreenChangesThePlayParameters() throws Exception {
		ActivityController<CardActivity> app = start();
		CardActivity main = app.get();
		// The menu key reveals the buttons, and the settings button opens the settings screen for
		// a result.
		key(main, KeyEvent.KEYCODE_MENU);
		main.mBtnSetting.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		app.pause().stop();
		SettingPreference settings = Robolectric.buildActivity(SettingPreference.class, opened.intent).setup().get();
		for (int key : new int[] { R.string.play_times_key, R.string.play_intvl_key, R.string.include_nosiy_key,
				R.string.language_key, R.string.select_card_key, R.string.home_exit_key }) {
			// Every listed setting key has a preference on the screen.
			assertNotNull(settings.findPreference(context.getString(key)));
		}
		settings.mTimes.setValue("3");
		settings.mInterval.setValue("1");
		settings.finish();
		// Even a cancelled result leaves the new times and interval in effect once the activity
		// resumes.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		app.start().resume();
		frames(2000);

		main.mBtnPlay.performClick();
		frames(100);
		endSlide(main);
		frames(3000);
		// With times 3 and interval 1, Apricot is spoken three times and then slides on.
		assertEquals(2, played(R.raw.apricot));
		frames(2000);
		assertEquals(3, played(R.raw.apricot));
		assertEquals(0, card(main).getDisplayedChild());
		frames(1000);
		assertEquals(1, card(main).getDisplayedChild());
	}

	@Test
	public void languageOrSelectionChangeRestartsTheScreens() throws Exception {
		ActivityController<CardActivity> app = start();
		CardActivity main = app.get();
		((ImageView) card(main).findViewById(R.id.star)).performClick();
		main.mBtnSetting.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingPreference.class.getName(), opened.intent.getComponent().getClassName());
		app.pause().stop();
		SettingPreference settings = Robolectric.buildActivity(SettingPreference.class, opened.intent).setup().get();
		((android.preference.ListPreference) settings.findPreference(context.getString(R.string.select_card_key))).setValue("1");
		// Calls the change listener as the framework would before storing a value, and stores "pl"
		// only if the listener accepts it.
		if (settings.mLanguage.getOnPreferenceChangeListener().onPreferenceChange(settings.mLanguage, "pl")) {
			settings.mLanguage.setValue("pl");
		}
		// The settings screen finishes and starts itself again with the same intent.
		assertTrue(settings.isFinishing());
		assertEquals(opened.intent, shadowOf(settings).getNextStartedActivity());

		shadowOf(main).callOnActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
		// Back on the main screen, the result makes it finish and start again.
		assertTrue(main.isFinishing());
		Intent again = shadowOf(main).getNextStartedActivity();
		CardActivity restarted = Robolectric.buildActivity(main.getClass(), again).setup().get();
		frames(100);
		assertEquals("Jab\u0142ko", name(restarted));
		// Only the card starred above remains, and its Polish name is shown.
		assertEquals(1, restarted.mAdapter.getCardNum());
		TextView text = card(restarted).findViewById(R.id.text);
		// Text in this language is not drawn with the porkys.ttf typeface.
		assertNotSame(Typefaces.get(context, "porkys.ttf"), text.getTypeface());
	}

	@Test
	public void menuShowsAndHidesTheButtons() throws Exception {
		CardActivity main = start().get();
		// The buttons start hidden, and each menu key press toggles them.
		assertEquals(View.GONE, main.mBtnPlay.getVisibility());
		key(main, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, main.mBtnPlay.getVisibility());
		assertEquals(View.VISIBLE, main.mBtnSetting.getVisibility());
		key(main, KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, main.mBtnSetting.getVisibility());
	}

	@Test
	public void backAsksOnceThenExitsUnlessHomeExits() throws Exception {
		CardActivity main = start().get();
		key(main, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast, and the second one finishes the activity.
		assertEquals(context.getString(R.string.back_str), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());

		// With the home-exit setting on, two back presses show the exit toast and the activity
		// does not finish.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.home_exit_key), true).commit();
		main = start().get();
		key(main, KeyEvent.KEYCODE_BACK);
		key(main, KeyEvent.KEYCODE_BACK);
		assertEquals(context.getString(R.string.exit_str), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
