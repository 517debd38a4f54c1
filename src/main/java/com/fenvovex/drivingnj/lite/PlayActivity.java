/*
 * Runs a timed multiple-choice quiz whose question flow is scripted in a web page loaded into a
 * WebView, while native buttons, a score line, a countdown and an optional picture show each
 * question. Page script calls the inner bridge methods, and each method posts a Message to the
 * UI-thread Handler, which tells commands from countdown ticks by arg1. Answer buttons and submit
 * call back into the page's selectAnswer and submitAnswer functions through javascript: URLs. Each
 * question runs as startTimer, which posts the picture and then, 100 ms later, starts a fresh
 * TimerThread. An answer stops that timer and reveals the correct button, and endQuiz shows the
 * result dialog.
 */
package com.fenvovex.drivingnj.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Set;
import java.util.TreeSet;

public class PlayActivity extends Activity {

	/**
	 * Command codes travel in arg1 and are negative so they never clash with countdown ticks,
	 * which TimerThread posts as the seconds left, from 60 down to 0.
	 */
	private final int SELECT_ANSWER_ID = -100;
	private final int UPDATE_CHOICES_ID = -101;
	private final int END_QUIZ_ID = -102;
	private final int START_TIMER_ID = -103;
	private final int SHOW_CHART_ID = -104;
	
	private Handler handler;
	/**
	 * Capped at totalProblems in answer(); together with problemsCorrect it gives the rounded
	 * percentage shown in the score view and the dialog.
	 */
	private int problemsAnswered;
	private int problemsCorrect;
	private final int totalProblems = 50;
	
	/**
	 * Created in onCreate but acquired only in onResume, which always follows onCreate, so the
	 * onPause release always pairs with an acquire.
	 */
	private PowerManager.WakeLock wl;
	private String questionTypes;
	private int numVars;
	private int numChoices;
	/**
	 * Button labels indexed as [index][slot]; an empty string in slot 0 means the labels for that
	 * index have not been built yet.
	 */
	private String[][] choices;
	private int numOptions;
	/**
	 * Slot 0 to 3 of the correct option, set when UPDATE_CHOICES builds the labels and read when
	 * SELECT_ANSWER colours the result.
	 */
	private int correctAnswerIndex;
	/**
	 * The countdown of the current question; START_TIMER replaces it, so it stays null until the
	 * first question starts.
	 */
	private TimerThread timer;
	private String typeSelected;
	private boolean fiftyUsed;
	private boolean skipUsed;
	private String[] finalQuestions;
	private ProgressDialog progressDialog;
	/**
	 * Bridge methods and the delayed START_TIMER message check this, because the page and the
	 * handler can still call in after onDestroy.
	 */
	private boolean activityDestroyed;
	
	@Override
	protected void onDestroy() {  
		// Set before stopping the timer so that any bridge call arriving afterwards does nothing.
		activityDestroyed = true;
		// finished() only sets a flag, so the thread leaves its loop at the next check, within
		// about a second.
		if(timer != null) {timer.finished();}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The wake lock that keeps the screen on is held only while the activity is in the
		// foreground, and the countdown holds still meanwhile; onResume acquires the lock again
		// and resumes the countdown.
		wl.release();
		if(timer != null) {timer.pause();}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		wl.acquire();
		// unpause() negates the stored pause moment; when no pause happened it is 0, and negating
		// it changes nothing.
		if(timer != null) {
			timer.unpause();
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.play);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while held; acquiring and releasing it is left to
        // onResume and onPause.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
        
        AdView adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
		
		Intent intent = getIntent();
		questionTypes = intent.getStringExtra("questionTypes");
		// Must be set before clearChoices, which sizes the label array from them, giving one row
		// of four slots.
		numVars = 1;
		numChoices = 4;
		fiftyUsed = false;
		skipUsed = false;
		activityDestroyed = false;
		problemsAnswered = 0;
		problemsCorrect = 0;
		clearChoices();
		
		// The last two arguments make it indeterminate and cancelable; the first startTimer call
		// from the page dismisses it.
		progressDialog = ProgressDialog.show(PlayActivity.this, "", "Loading...", true, true);
		
		final TextView questionView = (TextView)findViewById(R.id.question);
		final ImageView questionPicView = (ImageView)findViewById(R.id.question_pic);
		final WebView itemView = (WebView)findViewById(R.id.play);
		itemView.setBackgroundColor(0x00000000); //transparent
		itemView.getSettings().setJavaScriptEnabled(true);
		// Page script reaches the bridge methods through the global name "interface".
		itemView.addJavascriptInterface(new JavascriptInterface(), "interface");
		
		final FrameLayout chartView = (FrameLayout)findViewById(R.id.chart);
		chartView.setVisibility(View.GONE);
		
		final FrameLayout picFrameView = (FrameLayout)findViewById(R.id.pic_frame);
		picFrameView.setVisibility(View.GONE);
		
		final ImageView picView = (ImageView)findViewById(R.id.pic);
		final TextView timerView = (TextView)findViewById(R.id.timer);
		final TextView scoreView = (TextView)findViewById(R.id.score);
		final TextView problemView = (TextView)findViewById(R.id.problem_num);
		final LinearLayout layout = (LinearLayout)findViewById(R.id.choice);
		final Button cAnswer1View = (Button)findViewById(R.id.c_answer1);
		final Button cAnswer2View = (Button)findViewById(R.id.c_answer2);
		final Button cAnswer3View = (Button)findViewById(R.id.c_answer3);
		final Button cAnswer4View = (Button)findViewById(R.id.c_answer4);
		
		// Each answer button works only while the countdown shows time left (getTimeLeft is 0 once
		// it reaches zero). It highlights itself, clears the other three, and passes its own label
		// to the page's selectAnswer as a quoted string.
		cAnswer1View.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(timer.getTimeLeft() > 0) {
					typeSelected = "choice";
					//set color of clicked (selected)
					cAnswer1View.getBackground().setColorFilter(0xaa0088ff, PorterDuff.Mode.MULTIPLY);
					//reset any selected colors of the other choice boxes
					cAnswer2View.getBackground().clearColorFilter();
					cAnswer3View.getBackground().clearColorFilter();
					cAnswer4View.getBackground().clearColorFilter();
					
					itemView.loadUrl("javascript:" +
    	       			"(function() { selectAnswer(\"" + cAnswer1View.getText().toString() + "\"); })()");
				}
			}
        });
		
		cAnswer2View.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(timer.getTimeLeft() > 0) {
					typeSelected = "choice";
					cAnswer1View.getBackground().clearColorFilter();
					cAnswer2View.getBackground().setColorFilter(0xaa0088ff, PorterDuff.Mode.MULTIPLY);
					cAnswer3View.getBackground().clearColorFilter();
					cAnswer4View.getBackground().clearColorFilter();
					
					itemView.loadUrl("javascript:" +
    	       			"(function() { selectAnswer(\"" + cAnswer2View.getText().toString() + "\"); })()");
				}
			}
        });

		cAnswer3View.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(timer.getTimeLeft() > 0) {
					typeSelected = "choice";
					cAnswer1View.getBackground().clearColorFilter();
					cAnswer2View.getBackground().clearColorFilter();
					cAnswer3View.getBackground().setColorFilter(0xaa0088ff, PorterDuff.Mode.MULTIPLY);
					cAnswer4View.getBackground().clearColorFilter();
					
					itemView.loadUrl("javascript:" +
    	       			"(function() { selectAnswer(\"" + cAnswer3View.getText().toString() + "\"); })()");
				}
			}
        });
		
		cAnswer4View.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(timer.getTimeLeft() > 0) {
					typeSelected = "choice";
					cAnswer1View.getBackground().clearColorFilter();
					cAnswer2View.getBackground().clearColorFilter();
					cAnswer3View.getBackground().clearColorFilter();
					cAnswer4View.getBackground().setColorFilter(0xaa0088ff, PorterDuff.Mode.MULTIPLY);
					
					itemView.loadUrl("javascript:" +
    	       			"(function() { selectAnswer(\"" + cAnswer4View.getText().toString() + "\"); })()");
				}
			}
        });
				
		final Button cSubmitView = (Button)findViewById(R.id.c_submit_answer);
		cSubmitView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Grading is left to the page's submitAnswer function; the activity learns the
				// result when the page calls answer().
				itemView.loadUrl("javascript:" +
       	       			"(function() { submitAnswer(); })()");
			}
        });
		cSubmitView.getBackground().setColorFilter(0x8800ff00, PorterDuff.Mode.MULTIPLY); //green
		
		// Nothing is answerable until START_TIMER makes the buttons visible for the first
		// question.
		cAnswer1View.setVisibility(View.INVISIBLE);
		cAnswer2View.setVisibility(View.INVISIBLE);
		cAnswer3View.setVisibility(View.INVISIBLE);
		cAnswer4View.setVisibility(View.INVISIBLE);
		cSubmitView.setVisibility(View.INVISIBLE);
		cAnswer1View.getBackground().clearColorFilter();
		cAnswer2View.getBackground().clearColorFilter();
		cAnswer3View.getBackground().clearColorFilter();
		cAnswer4View.getBackground().clearColorFilter();
		
		// Created in onCreate on the UI thread, so every message, including those posted from the
		// bridge and timer threads, is handled on the UI thread.
		handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	// arg2 is 1 for a correct answer. Only the correct button stays visible, green if
	        	// the user chose it and red otherwise, and all buttons are disabled until the next
	        	// START_TIMER.
	        	if(msg.arg1 == SELECT_ANSWER_ID) {
	        		
	        		boolean correct;
	        		if(msg.arg2 == 1) {correct = true;}
	        		else {correct = false;}
	        		
	        		// Emptying the labels makes the next UPDATE_CHOICES build a new option set
	        		// instead of reusing this question's.
	        		clearChoices();
	        		cAnswer1View.setEnabled(false);
	        		cAnswer2View.setEnabled(false);
	        		cAnswer3View.setEnabled(false);
	        		cAnswer4View.setEnabled(false);
	        		if(correctAnswerIndex != 0) {cAnswer1View.setVisibility(View.INVISIBLE);}
	        		if(correctAnswerIndex != 1) {cAnswer2View.setVisibility(View.INVISIBLE);}
	        		if(correctAnswerIndex != 2) {cAnswer3View.setVisibility(View.INVISIBLE);}
	        		if(correctAnswerIndex != 3) {cAnswer4View.setVisibility(View.INVISIBLE);}
	        		cSubmitView.setVisibility(View.INVISIBLE);
	        		if(correctAnswerIndex == 0) {
	        			if(correct == true) {
	        				cAnswer1View.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY); //green
	        			} else {
	        				cAnswer1View.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY); //red
	        			}
	        		} else if(correctAnswerIndex == 1) {
	        			if(correct == true) {
	        				cAnswer2View.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY); //green
	        			} else {
	        				cAnswer2View.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY); //red
	        			}
	        		} else if(correctAnswerIndex == 2) {
	        			if(correct == true) {
	        				cAnswer3View.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY); //green
	        			} else {
	        				cAnswer3View.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY); //red
	        			}
	        		} else if(correctAnswerIndex == 3) {
	        			if(correct == true) {
	        				cAnswer4View.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY); //green
	        			} else {
	        				cAnswer4View.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY); //red
	        			}
	        		}
	        		
	        		// answer() has already incremented problemsCorrect before posting this
	        		// message, so the nth correct answer marks slot n: the first gives 1 and
	        		// greens score1. Only 15 slots exist, so later correct answers change no slot.
	        		if(correct == true) {
	        			//mark score slot green
	        			if(problemsCorrect == 1) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score1);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 2) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score2);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 3) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score3);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 4) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score4);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 5) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score5);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 6) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score6);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 7) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score7);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 8) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score8);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 9) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score9);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 10) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score10);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 11) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score11);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 12) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score12);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 13) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score13);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 14) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score14);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			} else if(problemsCorrect == 15) {
	        				TextView tempScoreView = (TextView)findViewById(R.id.score15);
	        				tempScoreView.setTextColor(0xff00ff00);
	        			}
	        		}
	        		
	        	} else if(msg.arg1 == SHOW_CHART_ID) {
	        		// SHOW_CHART arrives 100 ms before START_TIMER, so the quiz views are hidden
	        		// while the picture is swapped in.
	        		timerView.setVisibility(View.INVISIBLE);
	        		scoreView.setVisibility(View.INVISIBLE);
	        		problemView.setVisibility(View.INVISIBLE);
	        		questionView.setVisibility(View.INVISIBLE);
	        		cAnswer1View.setVisibility(View.INVISIBLE);
	        		cAnswer2View.setVisibility(View.INVISIBLE);
	        		cAnswer3View.setVisibility(View.INVISIBLE);
	        		cAnswer4View.setVisibility(View.INVISIBLE);
	        		Bundle b = msg.getData();
		        	String picFile = b.getString("picFile");
		        	if(picFile.length() > 0) {
		        		//strip the file extension to get the drawable name
		        		picFile = picFile.substring(0, picFile.lastIndexOf("."));
			        	// getIdentifier returns 0 when no such drawable exists.
			        	int resID = getResources().getIdentifier(picFile, "drawable", "com.fenvovex.drivingnj.lite");
		        		
		        		questionPicView.setVisibility(View.GONE);
			        	questionPicView.setImageResource(resID);
			        	// The picture fades in over 1 ms after a 100 ms offset, so it appears
			        	// almost at once.
			        	Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
						fadeIn.setDuration(1); //in ms
						fadeIn.setStartOffset(100); //in ms
						questionPicView.setAnimation(fadeIn);
						questionPicView.startAnimation(fadeIn);
						questionPicView.setVisibility(View.VISIBLE);
		        	} else {
		        		questionPicView.setImageResource(0);
		        		questionPicView.setVisibility(View.GONE);
		        	}
	        	} else if(msg.arg1 == START_TIMER_ID) {
	        		// The message is delayed, so the activity may have been destroyed by the time
	        		// it arrives; then nothing is shown and no timer is started.
	        		if(!activityDestroyed) {
	        			Bundle b = msg.getData();
		        		String question = b.getString("question");
		        	
		        		questionView.setText(question);
		        		cAnswer1View.setEnabled(true);
		        		cAnswer2View.setEnabled(true);
		        		cAnswer3View.setEnabled(true);
		        		cAnswer4View.setEnabled(true);
		        		timerView.setVisibility(View.VISIBLE);
		        		scoreView.setVisibility(View.VISIBLE);
		        		problemView.setVisibility(View.VISIBLE);
		        		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
						fadeIn.setDuration(500); //in ms
						fadeIn.setStartOffset(300); //in ms
						questionView.setAnimation(fadeIn);
						questionView.startAnimation(fadeIn);
						questionView.setVisibility(View.VISIBLE);
						
		        		// The previous countdown is stopped before a new one starts, so only one
		        		// thread posts ticks at a time.
		        		if(timer != null) {
		    				timer.finished();
		    			}
		        		timer = new TimerThread();
		        		timer.start();
		        		// A question that comes up while the activity is in the background (the wake
		        		// lock is held only in the foreground) holds its countdown until onResume.
		        		if(!wl.isHeld()) {timer.pause();}
		        		
		        		int questionType = msg.arg2;
		        	
		        		cAnswer1View.getBackground().clearColorFilter();
		        		cAnswer2View.getBackground().clearColorFilter();
		        		cAnswer3View.getBackground().clearColorFilter();
		        		cAnswer4View.getBackground().clearColorFilter();
		        		// Refreshes the score percentage and the problem counter before the
		        		// buttons reappear.
		        		updateViews();
		        		cAnswer1View.setVisibility(View.VISIBLE);
		        		cAnswer2View.setVisibility(View.VISIBLE);
		        		cAnswer3View.setVisibility(View.VISIBLE);
		        		cAnswer4View.setVisibility(View.VISIBLE);
		        		cSubmitView.setVisibility(View.VISIBLE);
	        		}
	        	} else if(msg.arg1 == UPDATE_CHOICES_ID) {
	        		int index = msg.arg2;
	        		if(choices[index][0].length() == 0) {
	        		
	        		Bundle b = msg.getData();
	        		int key = b.getInt("key");
	        		String[] options = b.getStringArray("options");
	        		// The case-insensitive TreeSet drops options that differ from another only by
	        		// case and keeps the entries in alphabetical order. The correct answer's
	        		// button therefore follows its alphabetical rank: with answer "Stop" and
	        		// options "Yield", "Merge", "Go", the order is Go, Merge, Stop, Yield, and the
	        		// correct slot is 2.
	        		Set<String> answers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	        		String answer = b.getString("answer");
	        		answers.add(answer);
	                
	        		//pick random distinct options to go with the correct answer
	        		int numTries = 0;
	                // Random draws stop once the set holds one more entry than there are options,
	                // or after 300 draws. With three options distinct from the answer that means
	                // four entries, one per button; with fewer distinct values the 300-draw cap
	                // ends the loop.
	                while(answers.size() <= options.length && numTries < 300) {
	                	int optionIndex = (int)(Math.random() * options.length);
	                	answers.add(options[optionIndex]);
	                	numTries++;
	                }
	                
	                int c = 0;
	                numOptions = answers.size();
	                // Two entries go to the middle buttons, slots 1 and 2, and the outer buttons
	                // show "-".
	                if(numOptions == 2) {
	                	//two options go in the middle buttons
	                	c = 1;
	                	choices[index][0] = "-";
	            		choices[index][3] = "-";
	            	}
	                for(String str : answers) {
	                	choices[index][c] = str;
	                	// The answer was added first, and a TreeSet keeps the first spelling among
	                	// case-equal entries, so this exact comparison finds the answer's slot.
	                	if(str.equals(b.getString("answer")))	{
	                		correctAnswerIndex = c;
	                	}
	                	c++;
	                }
	                // Buttons are hidden after relabeling; the START_TIMER message makes them
	                // visible.
	                cAnswer1View.setVisibility(View.INVISIBLE);
	        		cAnswer2View.setVisibility(View.INVISIBLE);
	        		cAnswer3View.setVisibility(View.INVISIBLE);
	        		cAnswer4View.setVisibility(View.INVISIBLE);
	                }
	                
		            cAnswer1View.setText(choices[index][0]);
		            cAnswer2View.setText(choices[index][1]);
		            cAnswer3View.setText(choices[index][2]);
		            cAnswer4View.setText(choices[index][3]);
	        	} else if(msg.arg1 == END_QUIZ_ID) { //end quiz
	        		// Updates the views once more so the score includes the last answer;
	        		// onCreateDialog ignores the -1 id.
	        		updateViews();
	        		
	        		try {showDialog(-1);} catch(Exception e) {}
	        	} else {
	        		// Any other arg1 is a countdown tick. At 0 the page's selectAnswer runs with
	        		// no argument, the same call the buttons make but without a label.
	        		timerView.setText(Integer.toString(msg.arg1));
	        		if(msg.arg1 <= 0) {
	        			//auto answer (bad answer)
	        			itemView.loadUrl("javascript:" +
    	       	       			"(function() { selectAnswer(); })()");
	        		}
	        	}
	        }
	    };
	    updateViews();
	    itemView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Returning true for ACTION_MOVE consumes drags so the page does not scroll, while
	            // taps still reach it.
	            return( event.getAction() == MotionEvent.ACTION_MOVE ); 
	        }
	    });
		// Loading the page starts the quiz, because from here on the page script drives every
		// question through the bridge.
		itemView.loadUrl("file:///android_asset/Play.html");
	}
	
	private void clearChoices() {
		// A fresh array on each call, filled with "" so slot 0 reads as "not built" in
		// UPDATE_CHOICES.
		choices = new String[numVars][numChoices];
		for(int i=0; i<numVars; i++) {
			for(int j=0; j<numChoices; j++) {
				choices[i][j] = "";
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // The Activity creates this dialog once and reuses it, so onPrepareDialog refreshes the
        // message each time it is shown again.
        String title = "Exam Finished!";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Back", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
            	// Back closes the quiz screen.
            	finish();
            	dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Replay", new DialogInterface.OnClickListener(){
        	@Override
            public void onClick(DialogInterface dialog, int whichButton){
        		// Replay stops the running countdown, resets counters, the two label colours and
        		// all fifteen score slots, and empties the labels before the page reloads.
        		if(timer != null) {
					timer.finished();
				}
        		fiftyUsed = false;
        		skipUsed = false;
        		TextView skipLabel = (TextView)findViewById(R.id.skip_song);
				skipLabel.setTextColor(0xFFBB0000);
				TextView fiftyLabel = (TextView)findViewById(R.id.fifty_fifty);
				fiftyLabel.setTextColor(0xFFBB0000);
        		problemsAnswered = 0;
        		problemsCorrect = 0;
        		//reset scores
        		TextView tempScoreView = (TextView)findViewById(R.id.score1);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score2);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score3);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score4);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score5);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score6);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score7);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score8);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score9);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score10);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score11);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score12);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score13);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score14);
    			tempScoreView.setTextColor(0xFFFFFFFF);
    			tempScoreView = (TextView)findViewById(R.id.score15);
    			tempScoreView.setTextColor(0xFFFFFFFF);
        		clearChoices();
        		updateViews();
        		// Reloading Play.html runs the page script again, so the next round is driven
        		// through the bridge just like the first.
        		final WebView itemView = (WebView)findViewById(R.id.play);
				itemView.loadUrl("file:///android_asset/Play.html");
        		dialog.dismiss();
        	}
        });

        updateDialog(dialog);

        return dialog;
    } 

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        updateDialog((AlertDialog) dialog);
    }
    
    private void updateDialog(AlertDialog dialog)
    {
    	String passFail;
    	String finalScore = "--";
		
		if(problemsAnswered > 0) {
			// Rounds half up. For example, 7 correct of 9 gives 77.78 + 0.5 = 78.28, which
			// truncates to 78.
			finalScore = Integer.toString((int)(((float)problemsCorrect / (float)problemsAnswered) * 100 + .5));
		}
		
		// Passing needs at least 80 percent of the answered problems, checked before rounding: 40
		// of 50 passes, 39 of 50 (78) fails.
		if(((float)problemsCorrect / (float)problemsAnswered) * 100 >= 80) {
			passFail = "You Passed!<br/>";
		} else {
			passFail = "You Failed!<br/>";
		}
		
		String message = new StringBuilder().append("<big><b>")
			.append(passFail)
			.append("Final Score: ")
			.append(finalScore)
			.append("%")
			.append("</b></big>").toString();
        dialog.setMessage(Html.fromHtml(message));
    }
	
	private void updateViews() {
		String score = "--";
		if(problemsAnswered > 0) {
			score = Integer.toString((int)(((float)problemsCorrect / (float)problemsAnswered) * 100 + .5));
		}

		TextView scoreView = (TextView)findViewById(R.id.score);
		scoreView.setText(new StringBuilder().append(score).append("%").toString());
		
		// After the last answer the counter is left unchanged, so it keeps showing "50 / 50".
		if(problemsAnswered < totalProblems) {
			TextView problemNumView = (TextView)findViewById(R.id.problem_num);
			problemNumView.setText(new StringBuilder().append(problemsAnswered + 1).append(" / ").append(totalProblems).toString());
		}
	}
	
	/**
	 * Methods exposed to the page script. WebView calls them off the UI thread, so all view work
	 * goes through handler messages.
	 */
	private class JavascriptInterface {
		
		public JavascriptInterface() {}
		
		public String getQuestionTypes() {
			// Returns an empty string once the activity is destroyed.
			String types = "";
			if(!activityDestroyed) {
				types = questionTypes;
			}
			return types;
		}
		
		public int getNumVars() {
			int vars = 1;
			if(!activityDestroyed) {
				vars = numVars;
			}
			return vars;
		}
		
		public void updateChoices(int index, String answer, String[] options, int key) {
			// A negative key makes the call do nothing.
			if(!activityDestroyed && key >= 0) {
	 		   // The answer arrives with "&" encoded as "&amp;" and is decoded before it is shown
	 		   // and compared with the options.
	 		   answer = answer.replaceAll("&amp;", "&");
        	   Message msg = new Message();
        	   msg.arg1 = UPDATE_CHOICES_ID;
        	   msg.arg2 = index;
        	   Bundle b = new Bundle();
        	   b.putString("answer", answer);
        	   b.putInt("key", key);
        	   b.putStringArray("options", options);
        	   msg.setData(b);
        	   handler.sendMessage(msg);
			}
        }
		
		/**
		 * Posts the picture at once and the question and countdown 100 ms later, so the picture is
		 * in place before the timer starts.
		 */
		public void startTimer(int questionType, String question, String picFile) {
			if(!activityDestroyed) {
				progressDialog.dismiss();
				Message chartMsg = new Message();
	        	chartMsg.arg1 = SHOW_CHART_ID;
	        	Bundle chartData = new Bundle();
	        	chartData.putString("picFile", picFile);
	        	chartMsg.setData(chartData);
	        	handler.sendMessage(chartMsg);
				Message timerMsg = new Message();
				timerMsg.arg1 = START_TIMER_ID;
				timerMsg.arg2 = questionType;
				Bundle timerData = new Bundle();
				timerData.putString("question", question);
				timerData.putString("picFile", picFile);
				timerMsg.setData(timerData);
				int picActive = 100; //in ms
				handler.sendMessageDelayed(timerMsg, picActive);
			}
		}
		
		/**
		 * Counters change here, before SELECT_ANSWER is posted, so the handler sees the updated
		 * problemsCorrect. Returns true for the answer that brings the count to totalProblems, and
		 * for any later one, since the count stays capped at 50.
		 */
		public boolean answer(boolean correct) {
			boolean endQuiz = false;
			if(!activityDestroyed) {
				// Stopping the countdown here keeps a timeout tick from firing a second
				// selectAnswer after the user has answered.
				timer.finished();
				
				if(problemsAnswered < totalProblems) {
					problemsAnswered++;
				}
				
				Toast toast;
    			if(correct) {
    				problemsCorrect++;
    				toast = Toast.makeText(getApplicationContext(), "Correct!", Toast.LENGTH_SHORT);
    			} else {
    				toast = Toast.makeText(getApplicationContext(), "Incorrect!", Toast.LENGTH_SHORT);
    			}
				toast.setGravity(Gravity.CENTER, 0, -120);
				toast.show();
    			Message msg = new Message();
        		msg.arg1 = SELECT_ANSWER_ID;
        		if(correct) {
        			msg.arg2 = 1;
        		} else {
        			msg.arg2 = 0;
        		}
        		handler.sendMessage(msg);
				
				if(problemsAnswered == totalProblems) {
					endQuiz = true;
				}
			}
			
			return endQuiz;
		}
		
		/**
		 * Keeps the page's question list in finalQuestions and asks the UI thread to show the
		 * result dialog.
		 */
		public void endQuiz(String[] questions) {
			if(!activityDestroyed) {
			
				finalQuestions = questions;
				
				Message msg = new Message();
				msg.arg1 = END_QUIZ_ID;
				handler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * Counts 60 seconds down and posts the seconds left as arg1 about once a second. pause() and
	 * unpause() only write pauseTime, and run() folds the paused span into its start time.
	 */
	private class TimerThread extends Thread {
		private long pauseTime; //in milliseconds
		private boolean isDone;
		private int timePassed;
		private int maxTime;
		
		public TimerThread() {
			pauseTime = 0;
			isDone = false;
			timePassed = 0;
			maxTime = 60;
		}
		
		public void pause() {
			// A positive pauseTime means paused; run() then freezes timePassed at this moment.
			pauseTime = System.currentTimeMillis();
		}
		
		public void unpause() {
			// Turns the pause moment negative. At its next check run() adds (now - pause moment)
			// to startTime: paused at 10,000 ms and checked at 25,000 ms, startTime moves 15,000
			// ms later.
			pauseTime = -pauseTime;
		}
		
		public void finished() {
			isDone = true;
		}
		
		public int getTimeLeft() {
			// Goes to 0 as the count runs out; the answer buttons use it to ignore clicks after a
			// timeout.
			return maxTime - timePassed;
		}
		
		public void run() {
			long startTime = System.currentTimeMillis();
			
			// Each pass posts the current value and sleeps one second. At 0 it posts 0, waits 500
			// ms and leaves the loop.
			while(maxTime - timePassed >= 0 && !isDone) {
        		Message msg = new Message();
        		msg.arg1 = maxTime - timePassed;
        		handler.sendMessage(msg);
        		if(maxTime - timePassed != 0) {
        			try {Thread.sleep(1 * 1000);} catch(Exception e) {}
        		} else {
        			try {Thread.sleep(500);} catch(Exception e) {}
        			break;
        		}
        		//a negative pauseTime marks a resume; shift the start by the paused span
        		if(pauseTime < 0) {
        			startTime += System.currentTimeMillis() + pauseTime;
        			pauseTime = 0;
        		}
        		if(pauseTime > 0) {
        			timePassed = (int)((pauseTime - startTime) / 1000);
        		} else {
        			timePassed = (int)((System.currentTimeMillis() - startTime) / 1000);
        		}
        	}
        	// When the count ran out and finished() was not called meanwhile, one more 0 tick is
        	// posted.
        	if(maxTime - timePassed <= 0 && !isDone) {
        		Message msg = new Message();
        		msg.arg1 = 0;
        		handler.sendMessage(msg);
        	}
		}
	}
	
}
