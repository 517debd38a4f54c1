/*
 * Robolectric tests that launch the play screen through StartApp.launch and drive it by clicks,
 * checking the views, answer marking, score, question number, countdown, the result dialog, how
 * choices are laid out, and what pausing does. The clock is split in two. Main-looper work moves
 * only when idle advances Robolectric's clock. The countdown thread sleeps in real time, so tests
 * add Thread.sleep and then idle to let its updates land. tap and answer run the tasks a click
 * posts, and correctAnswerIndex is read from the activity by reflection.
 */
package com.fenvovex.drivingnj.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	/**
	 * Index i of this array is the button that a correctAnswerIndex of i refers to.
	 */
	private static final int[] ANSWERS = {R.id.c_answer1, R.id.c_answer2, R.id.c_answer3, R.id.c_answer4};
	/**
	 * assertEquals compares these with the filters the activity puts on the button backgrounds, so
	 * both colour and mode must match exactly.
	 */
	private static final ColorFilter GREEN = new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
	private static final ColorFilter SELECTED = new PorterDuffColorFilter(0xaa0088ff, PorterDuff.Mode.MULTIPLY);
	private static final ColorFilter RED = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);
	/** The page's pause before the next question, and the 100 ms from its picture to its question. */
	private static final long NEXT_QUESTION_MS = 2100;

	@Test
	public void launcherStartsPlayScreenAndThePagePutsUpQuestionOne() throws Exception {
		// launch only creates the activity, so the loading dialog is still up and the answer
		// buttons are hidden until start and resume.
		ActivityController<? extends Activity> controller = StartApp.launch(new Intent());
		Activity activity = controller.get();
		assertTrue(activity instanceof PlayActivity);
		// Each pair is a view id and the class the layout must inflate it to.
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
		// The latest dialog is the one shown during onCreate.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());

		controller.start().resume().visible();
		// 500 ms covers the page's 100 ms gap between showing its picture and showing its
		// question.
		idle(500);
		assertFalse(loading.isShowing());
		assertTrue(text(activity, R.id.question).length() > 0);
		List<String> labels = new ArrayList<>();
		for(int id : ANSWERS) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			labels.add(text(activity, id));
		}
		String answer = labels.get(correctIndex(activity));
		// The right answer must sit on a labelled button, never on a "-" placeholder or a blank.
		assertFalse(answer.isEmpty() || answer.equals("-"));
		assertEquals("60", text(activity, R.id.timer));
		// The score reads "--%" until a question has been scored.
		assertEquals("--%", text(activity, R.id.score));
		assertEquals("1 / 50", text(activity, R.id.problem_num));
	}

	/** Question 1 up, and its countdown thread given the real time to read its start from the clock. */
	private static ActivityController<? extends Activity> started(Intent extras) throws Exception {
		ActivityController<? extends Activity> controller = StartApp.launch(extras).start().resume().visible();
		idle(500);
		// Real time for the countdown thread, which the main-looper clock does not move.
		Thread.sleep(200);
		return controller;
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs each task that falls due; real time does
		// not pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static int correctIndex(Activity activity) {
		// The generic return type lets the private int field be read without a cast.
		return ReflectionHelpers.getField(activity, "correctAnswerIndex");
	}

	/** Another button than the right one's: the second and third hold labels however many answers there are. */
	private static int wrongIndex(Activity activity) {
		int right = correctIndex(activity);
		// For example, right 1 gives 2, and right 0, 2 or 3 gives 1.
		return right == 1 ? 2 : 1;
	}

	/** The theme's button background is a ripple, which hands its colour filter to its first layer. */
	private static ColorFilter filterOf(Activity activity, int index) {
		Drawable background = activity.findViewById(ANSWERS[index]).getBackground();
		// A background that is not a layer drawable is read directly.
		return (background instanceof LayerDrawable ? ((LayerDrawable)background).getDrawable(0) : background).getColorFilter();
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Zero runs what the click posted without moving the clock.
		idle(0);
	}

	private static void answer(Activity activity, boolean right) {
		tap(activity, ANSWERS[right ? correctIndex(activity) : wrongIndex(activity)]);
		tap(activity, R.id.c_submit_answer);
	}

	@Test
	public void answeringMarksTheRightButtonAndMovesTheScore() throws Exception {
		Activity activity = started(new Intent()).get();
		// Submitting with nothing selected shows no toast and stays on question 1.
		tap(activity, R.id.c_submit_answer);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("1 / 50", text(activity, R.id.problem_num));

		int right = correctIndex(activity);
		tap(activity, ANSWERS[wrongIndex(activity)]);
		assertEquals(SELECTED, filterOf(activity, wrongIndex(activity)));
		tap(activity, ANSWERS[right]);
		assertEquals(SELECTED, filterOf(activity, right));
		// Selecting another button clears the filter of the one selected before.
		assertNull(filterOf(activity, wrongIndex(activity)));
		tap(activity, R.id.c_submit_answer);
		assertEquals("Correct!", ShadowToast.getTextOfLatestToast());
		// After a right answer only the right button stays visible.
		for(int i = 0; i < 4; i++) {
			assertEquals(i == right ? View.VISIBLE : View.INVISIBLE, activity.findViewById(ANSWERS[i]).getVisibility());
		}
		assertEquals(GREEN, filterOf(activity, right));
		assertEquals(0xff00ff00, ((TextView)activity.findViewById(R.id.score1)).getCurrentTextColor());

		// The score and the question number move on with the next question.
		idle(NEXT_QUESTION_MS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.c_submit_answer).getVisibility());
		// One right out of one scored gives 100%.
		assertEquals("100%", text(activity, R.id.score));
		assertEquals("2 / 50", text(activity, R.id.problem_num));
		answer(activity, false);
		assertEquals("Incorrect!", ShadowToast.getTextOfLatestToast());
		// On a wrong answer the right button is tinted red.
		assertEquals(RED, filterOf(activity, correctIndex(activity)));
		idle(NEXT_QUESTION_MS);
		assertEquals(0xffffffff, ((TextView)activity.findViewById(R.id.score2)).getCurrentTextColor());
		// One right out of two gives 50%.
		assertEquals("50%", text(activity, R.id.score));
		assertEquals("3 / 50", text(activity, R.id.problem_num));
	}

	/** Lets the countdown thread, which sleeps in real time, post what Robolectric's clock gives. */
	private static void awaitTimer(Activity activity, String shown) throws InterruptedException {
		// Polls for up to 5000 ms in 20 ms steps, running posted updates after each sleep.
		for(int waited = 0; waited < 5000 && !text(activity, R.id.timer).equals(shown); waited += 20) {
			Thread.sleep(20);
			idle(0);
		}
		assertEquals(shown, text(activity, R.id.timer));
	}

	@Test
	public void countdownReachingZeroCountsTheQuestionWrong() throws Exception {
		Activity activity = started(new Intent()).get();
		// The countdown is read from this clock, so a full minute passes before its next wake.
		idle(60_000);
		awaitTimer(activity, "0");
		assertEquals("Incorrect!", ShadowToast.getTextOfLatestToast());
		// A tap after the time is up does nothing.
		int other = wrongIndex(activity);
		// No idle follows, so nothing posted by this click has run yet.
		activity.findViewById(ANSWERS[other]).performClick();
		assertNull(filterOf(activity, other));
		idle(NEXT_QUESTION_MS);
		// Zero right out of one gives 0%.
		assertEquals("0%", text(activity, R.id.score));
		assertEquals("2 / 50", text(activity, R.id.problem_num));
	}

	/** Answers the 50 questions, the first rightAnswers of them right, and returns the result dialog. */
	private static AlertDialog playExam(Activity activity, int rightAnswers) {
		for(int i = 0; i < 50; i++) {
			// The wait comes first so the previous answer's pause has ended before the next tap.
			idle(NEXT_QUESTION_MS);
			answer(activity, i < rightAnswers);
		}
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void examEndsPassingAtEightyPercentThenReplaysAndGoesBack() throws Exception {
		Activity activity = started(new Intent()).get();
		// 40 of 50 right is 80%, which passes.
		AlertDialog dialog = playExam(activity, 40);
		assertEquals("You Passed!\nFinal Score: 80%", shadowOf(dialog).getMessage().toString());

		// The negative button replays from question 1 with the score and the first score slot
		// reset.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(500);
		assertFalse(dialog.isShowing());
		assertEquals("1 / 50", text(activity, R.id.problem_num));
		assertEquals("--%", text(activity, R.id.score));
		assertEquals(0xffffffff, ((TextView)activity.findViewById(R.id.score1)).getCurrentTextColor());
		assertEquals(0xffbb0000, ((TextView)activity.findViewById(R.id.fifty_fifty)).getCurrentTextColor());

		dialog = playExam(activity, 39);
		// 39 of 50 right is 78%, which fails.
		assertEquals("You Failed!\nFinal Score: 78%", shadowOf(dialog).getMessage().toString());
		// The positive button finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choicesAreSortedOntoTheButtonsTwoInTheMiddleAndThreeLeavingTheFourthBlank() throws Exception {
		// Type 1, the rules of the road, has questions of two, three and four answers.
		Activity activity = started(new Intent().putExtra("questionTypes", "1")).get();
		// Indexed by answer count, so slots 0 and 1 stay unused.
		boolean[] seen = new boolean[5];
		// Seven questions are needed to meet two-, three- and four-answer questions, as the
		// assertion after the loop requires.
		for(int i = 0; i < 7; i++) {
			List<String> labels = new ArrayList<>();
			for(int id : ANSWERS) {
				labels.add(text(activity, id));
			}
			// A "-" on the first button means two answers, a blank fourth means three, and
			// anything else means four.
			int count = labels.get(0).equals("-") ? 2 : labels.get(3).isEmpty() ? 3 : 4;
			seen[count] = true;
			// Two answers occupy buttons 1 and 2; three occupy 0 to 2; four occupy all of them.
			List<String> shown = labels.subList(count == 2 ? 1 : 0, count == 2 ? 3 : count);
			List<String> sorted = new ArrayList<>(shown);
			sorted.sort(String.CASE_INSENSITIVE_ORDER);
			assertEquals(sorted, shown);
			// The fourth label must be "-" for two answers and blank for three; with four, any
			// label passes.
			assertEquals(count == 2 ? "-" : count == 3 ? "" : labels.get(3), labels.get(3));
			assertTrue(shown.contains(labels.get(correctIndex(activity))));
			answer(activity, true);
			idle(NEXT_QUESTION_MS);
		}
		assertTrue(seen[2] && seen[3] && seen[4]);
	}

	@Test
	public void leavingReleasesTheWakeLockAndHoldsTheCountdownUntilComingBack() throws Exception {
		ActivityController<? extends Activity> controller = started(new Intent());
		Activity activity = controller.get();
		idle(5_000);
		// 5 s off the 60 leaves 55.
		awaitTimer(activity, "55");
		controller.pause();
		// Pausing releases the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Neither 10 s on the looper clock nor a real wake of the thread moves the held countdown.
		idle(10_000);
		Thread.sleep(1500); // the countdown thread wakes once a second
		idle(0);
		assertEquals("55", text(activity, R.id.timer));

		controller.resume();
		// Resuming takes the wake lock again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Thread.sleep(1500);
		idle(3_000);
		// 3 s more after resuming gives 52.
		awaitTimer(activity, "52");

		// Leaving before the next question comes holds that question's countdown as well.
		answer(activity, true);
		// The pause comes before the next question is put up.
		controller.pause();
		idle(NEXT_QUESTION_MS);
		Thread.sleep(200);
		idle(10_000);
		Thread.sleep(1500);
		idle(0);
		// The next question arrives during the pause with a full 60, and it does not count down.
		assertEquals("60", text(activity, R.id.timer));
		controller.resume();
		Thread.sleep(1500);
		idle(3_000);
		// After resuming, 3 s takes it to 57.
		awaitTimer(activity, "57");
	}
}
