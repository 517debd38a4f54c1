/*
 * Finds the app's single launcher activity, builds it with the caller's extras and leaves it only
 * created, so each caller chooses when to start and resume it. PlayActivityTest launches through
 * the same method. The start test drives it to visible and lets the page's delayed question
 * arrive. It then prints one snapshot built by screen: the question number, timer and score; the
 * question text; the picture's resource name; the five button labels; and any dialog that is
 * showing.
 */
package com.fenvovex.drivingnj.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as the launcher does and prints what its first screen shows.
 * Surefire runs it only when named: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Resolves the manifest's MAIN/LAUNCHER activity through the package manager and creates it. */
	static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
		// The application Robolectric builds from the merged manifest.
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
		// With no launcher activity, or several, it fails with the count instead of picking one.
		if(found.size() != 1) {throw new IllegalStateException("launcher activities: " + found.size());}
		String name = found.get(0).activityInfo.name;
		// Copying main keeps its action and category, and the class name and extras are added to
		// it.
		Intent intent = new Intent(main).setClassName(context, name).putExtras(extras);
		Class<? extends Activity> activity = Class.forName(name).asSubclass(Activity.class);
		// create() runs onCreate only.
		return Robolectric.buildActivity(activity, intent).create();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch(new Intent()).start().resume().visible().get();
		// The page puts up its question 100 ms after its picture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.println(screen(activity));
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A view that is not visible prints "(hidden)", so the cast to TextView is done only for
		// visible views.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : "(hidden)";
	}

	private static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("--- screen of " + activity.getClass().getSimpleName() + " ---\n");
		out.append("question ").append(text(activity, R.id.problem_num))
			.append(" | timer ").append(text(activity, R.id.timer))
			.append(" | score ").append(text(activity, R.id.score)).append('\n');
		out.append("text: ").append(text(activity, R.id.question)).append('\n');
		ImageView pic = (ImageView)activity.findViewById(R.id.question_pic);
		Drawable drawable = pic.getDrawable();
		// The resource id the drawable was created from, or 0 when there is none or the picture is
		// hidden; 0 prints "none".
		int picId = drawable == null || pic.getVisibility() != View.VISIBLE ? 0 : shadowOf(drawable).getCreatedFromResId();
		out.append("picture: ").append(picId == 0 ? "none" : activity.getResources().getResourceEntryName(picId)).append('\n');
		int[] buttons = {R.id.c_answer1, R.id.c_answer2, R.id.c_answer3, R.id.c_answer4, R.id.c_submit_answer};
		for(int id : buttons) {
			out.append("[").append(text(activity, id)).append("] ");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one that is showing is printed.
		if(dialog != null && dialog.isShowing()) {
			// An AlertDialog shows its message; any other dialog shows its title.
			out.append("\ndialog: ").append(dialog instanceof AlertDialog
					? shadowOf((AlertDialog)dialog).getMessage() : shadowOf(dialog).getTitle());
		}
		return out.toString();
	}
}
