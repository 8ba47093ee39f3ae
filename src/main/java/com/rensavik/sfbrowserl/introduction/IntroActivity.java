/*
 * Builds a three-slide onboarding screen on the AppIntro library. onCreate adds the slides, each
 * with a localized title, body text and illustration on one shared blue background, then sets the
 * separator color, status bar, skip and done buttons, vibration and depth transition. Skip and
 * done both just close the screen; slide changes and next presses add nothing.
 */
package com.rensavik.sfbrowserl.introduction;

import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.rensavik.sfbrowserl.R;

public class IntroActivity extends AppIntro {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Slide n pairs intro_titleN with intro_pageN, so reordering these calls reorders the
		// pages the user sees.
		addSlide(AppIntroFragment.newInstance(
		getResources().getString(R.string.intro_title1),
		getResources().getString(R.string.intro_page1),
		R.drawable.bookmarks_intro,
		Color.parseColor("#2196f3")));

   addSlide(AppIntroFragment.newInstance(
		getResources().getString(R.string.intro_title2),
		getResources().getString(R.string.intro_page2),
		R.drawable.popup_menu,
		Color.parseColor("#2196f3")));

   addSlide(AppIntroFragment.newInstance(
		getResources().getString(R.string.intro_title3),
		getResources().getString(R.string.intro_page3),
		R.drawable.tabs_intro,
		Color.parseColor("#2196f3")));


		setSeparatorColor(Color.parseColor("#00BCD4"));
		showStatusBar(true);
		showSkipButton(true);
		showDoneButton(true);

		setVibrate(false);
		
  setDepthAnimation();
	}

	@Override
	public void onSkipPressed() {
		finish();
	}

	@Override
	public void onDonePressed() {
		finish();
	}

	@Override
	public void onSlideChanged() {
		
	}

	@Override
	public void onNextPressed() {
		
	}

}
