package com.fenvovex.drivingnj.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	private static final int[] ANSWERS = {R.id.c_answer1, R.id.c_answer2, R.id.c_answer3, R.id.c_answer4};

	@Test
	public void launcherStartsPlayScreenWhileThePageLoads() throws Exception {
		Activity activity = StartApp.launch(new Intent()).get();
		assertTrue(activity instanceof PlayActivity);
		Object[][] views = {{R.id.play, WebView.class}, {R.id.adView, AdView.class}, {R.id.question, TextView.class},
				{R.id.question_pic, ImageView.class}, {R.id.pic, ImageView.class}, {R.id.chart, FrameLayout.class},
				{R.id.pic_frame, FrameLayout.class}, {R.id.choice, LinearLayout.class},
				{R.id.c_submit_answer, Button.class}, {R.id.score15, TextView.class}, {R.id.skip_song, TextView.class}};
		for(Object[] view : views) {
			assertTrue(((Class<?>)view[1]).isInstance(activity.findViewById((Integer)view[0])));
		}
		for(int id : ANSWERS) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals("1 / 50", ((TextView)activity.findViewById(R.id.problem_num)).getText().toString());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
	}
}
