/*
 * Shows one card as an animated page holding a scaled image, an optional caption and a favorite
 * star. setPageInfo(CardData, ...) turns the card id into drawable and raw sound resource ids by
 * reading fields of the generated R classes. It then picks the captioned or the plain layout by
 * whether the localized name is empty. CardGallery reads the sound ids from here, and a star tap
 * saves the new favorite state through PageAdapter before the page changes what it shows.
 */
package com.norravex.android.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.lang.reflect.Field;

import org.norravex.babycard.fruit.R;

public class PageView extends ViewAnimator implements View.OnClickListener {

	/**
	 * Appended to the card id to find the animal sound, e.g. id cat looks up R.raw.cat_s.
	 */
	private final static String SOUND_SUFFIX = "_s";
	
	private Integer mSoundId;
	/**
	 * -1 means no animal sound, and it stays -1 unless the card reports a sound.
	 */
	private Integer mAnimalSoundId = -1;
	
	private TextView mText;
	private ImageView mBtnStar;
	private ImageView mImg;
    private ImageView mImgEmpty;
    private CardData mCard;
    private Context mContext;
    
    /**
     * Set only by the adapter constructor; the star click needs it.
     */
    private PageAdapter mAdapter; 

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitLayout(context);
	}

	public PageView(Context context, PageAdapter adapter) {
		super(context);
		mAdapter = adapter;
		InitLayout(context);
	}

	private void InitLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as root attaches the page layout as a child of the animator.
		View view = inflater.inflate(R.layout.page, this);
		mImg = (ImageView)view.findViewById(R.id.img);
		mImgEmpty = (ImageView)view.findViewById(R.id.img_empty);
		mText = (TextView) view.findViewById(R.id.text);
		mBtnStar = (ImageView)view.findViewById(R.id.star);
		mBtnStar.setOnClickListener(this);
		mContext = context;

		Typeface tface = Typefaces.get(context, "porkys.ttf");
		// The custom typeface is skipped only when the saved language is exactly pl.
		if (SettingPreference.getLanguage(context).equals("pl") == false) {
			mText.setTypeface(tface);
		}
	}

	public void setPageInfo(CardData card, int width, int height) {
	
		mCard = card;
		
		// カード画像
	    Resources res = mContext.getResources();
	    // Throws a RuntimeException if R.drawable has no field named after the card id.
	    Drawable draw = res.getDrawable(getDrawableId(mCard.getId())); 
		
	    String lang = SettingPreference.getLanguage(mContext);
		String name = mCard.getCardName(lang);
		
	    // カードと動物の鳴き声のリソースID
	    mSoundId = getRawId(mCard.getId());
	    if (mCard.getSound() == true) {
	    	// Cards flagged with a sound need a matching raw resource, or the lookup throws.
	    	mAnimalSoundId = getRawId(mCard.getId() + SOUND_SUFFIX);
	    }
	    
		// An empty name hides the caption through the three-argument setPageInfo.
		if (name.length() != 0) {
			setPageInfo(draw, name, width, height);
		} else {
			setPageInfo(draw, width, height);
		}
		
		// お気に入り？
		mBtnStar.setImageResource(mCard.getFavorite() == true ? R.drawable.btn_star_on : R.drawable.btn_star_off);
	}

	// R.java
    private int getDrawableId(String name) {
		return getFieldValue(R.drawable.class, name);
	}

	private int getFieldValue(Class<?> resourceClass, String name) {
		try {
			// Reads the public static int fields of R by reflection; any failure, including an
			// unknown name, is thrown again unchecked.
			Field field = resourceClass.getField(name);
			return field.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int getRawId(String name) {
		return getFieldValue(R.raw.class, name);
	}

	

	public void setPageInfo(Drawable draw, int width, int height) {

		int img_h = draw.getMinimumHeight();
		int img_w = draw.getMinimumWidth();

		// The scale keeps the aspect ratio and fits inside the page less 30 px of width and 80 px
		// of height. For example, a 480x800 page with a 300x400 image gives min(1.5, 1.8) = 1.5
		// and a 450x600 image, and smaller images are enlarged too.
		float rate = Math.min((float) (width - 30) / img_w,
				(float) (height - 80) / img_h);

		img_w = (int) (img_w * rate);
		img_h = (int) (img_h * rate);

		mImg.setScaleType(ImageView.ScaleType.FIT_XY);
		mImg.setLayoutParams(new LinearLayout.LayoutParams(img_w, img_h));

		mImgEmpty.setScaleType(ImageView.ScaleType.FIT_XY);
		// A spacer two pixels tall across the full page width.
		mImgEmpty.setLayoutParams(new LinearLayout.LayoutParams(width, 2));

		mImg.setImageDrawable(draw);

		mText.setVisibility(View.GONE);
	}

	public void setPageInfo(Drawable draw, String note, int width, int height) {

		setPageInfo(draw, width, height);

		mText.setVisibility(View.VISIBLE);
		mText.setText(note);
	}
	
	public void setSoundId(Integer soundId) {
		this.mSoundId = soundId;
	}
	
	public Integer getSoundId() {
		return this.mSoundId;
	}
	
	public void setAnimalSoundId(Integer soundId) {
		this.mAnimalSoundId = soundId;
	}
	
	public boolean hasAnimalSound() {
		return (getAnimalSoundId() != -1);
	}

	public Integer getAnimalSoundId() {
		// The placeholder R.raw.empty counts as no sound, so hasAnimalSound is false for it, as
		// for -1.
		return (this.mAnimalSoundId == R.raw.empty ? -1 : this.mAnimalSoundId);
	}

	// お気に入りボタン処理
	@Override
	public void onClick(View view) {
		// The card and star icon change only after UpdateCard returns true, so they stay in step
		// with the stored value.
		if (mAdapter.UpdateCard(mCard.getId(), mCard.getFavorite() == false) == true) {
			mCard.setFavorite(mCard.getFavorite() == false);
			
			mBtnStar.setImageResource(mCard.getFavorite() == true ? R.drawable.btn_star_on : R.drawable.btn_star_off);
		}
	}
}
