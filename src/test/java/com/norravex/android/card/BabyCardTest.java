package com.norravex.android.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BabyCardTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	/** Starts the app as the launcher does, from the manifest's launcher intent. */
	private ActivityController<CardActivity> start() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<CardActivity> screen = (Class<CardActivity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<CardActivity> controller = Robolectric.buildActivity(screen, launch).setup();
		frames(100);
		return controller;
	}

	/** Lets time pass frame by frame, running what is due as a device would. */
	private static void frames(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int i = 0; i < 100 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
		}
	}

	private static int shown(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static PageView card(CardActivity main) {
		return (PageView) main.mGallery.getSelectedView();
	}

	private static String name(CardActivity main) {
		TextView text = card(main).findViewById(R.id.text);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void startShowsTheFirstCard() throws Exception {
		CardActivity main = start().get();
		assertEquals("Apple", name(main));
		assertEquals(R.drawable.apple, shown(card(main).findViewById(R.id.img)));
		assertEquals(R.drawable.btn_star_off, shown(card(main).findViewById(R.id.star)));
	}
}
