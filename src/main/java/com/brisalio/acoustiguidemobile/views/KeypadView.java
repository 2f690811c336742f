package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.KeypadActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keypad screen: the entered code is looked up as stops, and each match is one page in the
 * spinner.
 */
public class KeypadView extends FrameLayout implements
		View.OnClickListener, InfiniteSpinner.Delegate, InfiniteSpinner.SpinnerAccessibilityDelegate {
	private Tour tour;
	private List<View> results = new ArrayList<View>();
	private boolean parallelNumbering;
	
	/**
	 * Arrow button states. GONE means hidden, which applies when there are fewer than two results.
	 */
	enum ButtonState {
		GONE, ENABLED, DISABLED;
	}
	
	public KeypadView(Context context, Tour tour) {
		super(context);
		this.tour = tour;
		// Read once, so a config change takes effect only for a newly built view.
		parallelNumbering = AMConfig.isParallelNumberingEnabled();

		inflate(context, R.layout.keypad_view, this);

		// set up the clear button.
		findViewById(R.id.clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				initCode("");
				// Make announcement
				TextView result_keypad_text = (TextView) findViewById(R.id.result_keypad_text);
				result_keypad_text.setText(S.KEYPAD_TEXT_PROMPT());
				Accessibility.makeAnnouncement(v, S.LABEL_CLEAR());
			}
		});
		
		InfiniteSpinner resultsParent = getResultsParent();
		resultsParent.setConfig(new InfiniteSpinner.Config() {
			public boolean shouldScroll(InfiniteSpinner spinner) {
				// Scrolling is allowed only when several results can exist and there is at least
				// one.
				return parallelNumbering && !results.isEmpty();
			}
			
			public boolean shouldRepeatItems(InfiniteSpinner spinner) {
				return false;
			}
			public int getItemWidth(InfiniteSpinner spinner, int index, View view) {
				return spinner.getWidth();
			}
		});
		resultsParent.setDelegate(this);
		resultsParent.setSpinnerAccessibilityDelegate(this);
		
		initCode("");
		
		// if parallel numbering is disabled, we want to remove the result pager and instead show a header
		// item for the single result. to do this, we resize the result animator immediately so that it displays
		// in the correct location from the start.
		post(new Runnable() {
			@Override
			public void run() {
				if (!parallelNumbering) {
					ViewAnimator animator=(ViewAnimator)findViewById(R.id.result_animator);
					LinearLayout parent=(LinearLayout)animator.findViewById(R.id.result_parent);
					View space=animator.findViewById(R.id.space);
					View pager=parent.findViewById(R.id.result_pager);
					if(space!=null)
						parent.removeView(space);
					if(pager!=null) {
						parent.removeView(pager);

						// The fixed header height of 104dp is converted to pixels for the current
						// screen density.
						float px=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104.0f,
								getResources().getDisplayMetrics());
						animator.setLayoutParams(new LinearLayout.LayoutParams(
								getRootView().getWidth(),
								(int)px));
						View view=animator.findViewById(R.id.buttons_left);
						if (view != null) ((RelativeLayout) view.getParent()).removeView(view);
						view=animator.findViewById(R.id.buttons_right);
						if (view != null) ((RelativeLayout) view.getParent()).removeView(view);
					}
				}
			}
		});
	}
	
	private void updateCodeView(String code) {
		TextView codeView = ((TextView) findViewById(R.id.code));
		codeView.setText(code);
		// An empty code is described by the prompt so screen readers still announce something.
		codeView.setContentDescription(code.length() == 0 ? S.KEYPAD_TEXT_PROMPT() : code);
		
		// Hidden while the code is empty
		findViewById(R.id.clear).setVisibility(code.length() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Resets the view to the given code and shows the prompt page. The clear button and the
	 * constructor pass "".
	 */
	public void initCode(String code) {
		clearResultNodes();
		// A single placeholder node with no stop keeps the spinner non-empty while no code is
		// entered.
		createResultNode(null);
		
		// Recreate results
		reloadResults();
		
		// Update the code
		updateCodeView(code);
		
		// Show the prompt
		((ViewAnimator) findViewById(R.id.result_animator)).setDisplayedChild(0);
	}

	private View createResultNode(Stop stop) {
		// make sure each result item in the spinner is the correct size: the width of the result animator
		// minus the arrows and margins on tablets, or minus a small margin otherwise. in other words,
		// each result is its own page.
		int width = findViewById(R.id.result_animator).getWidth();
		
		// inJustDecodeBounds reads only each arrow's size without allocating a bitmap. Tablets
		// subtract both arrows plus 220dp, and phones subtract 14dp.
		if (Platform.isTabletDevice(getContext())) {
			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			dimensions.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(getResources(), R.drawable.keypad_arrow_left, dimensions);
	        width = width - dimensions.outWidth;
	        BitmapFactory.decodeResource(getResources(), R.drawable.keypad_arrow_right, dimensions);
	        width = width - dimensions.outWidth;
	        width = width - Platform.pxFromDp(220f, getContext());
		}
		else {
			width = width - Platform.pxFromDp(14f, getContext());
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
		
		// inflate the appropriate view, either the one for question stops,
		// the one for quiz stops, or the generic view for any other type of stop.
		View result;
		if (TourData.isQuestionStop(stop)) {
			result =  new QuestionInfoView(getContext(), TourData.tourByStop(stop, tour), stop, "keypad");
			HomeActivity.reverseLayoutIfRTL((QuestionInfoView) result);
		}
		else if (TourData.isQuizStop(stop)) {
			result =  new QuizInfoView(getContext(), TourData.tourByStop(stop, tour), stop, "keypad");
			((ViewGroup) result).getChildAt(0).setLayoutParams(params);
			((ViewGroup) result).getChildAt(0).setPadding(Platform.pxFromDp(10f, getContext()), 0, 0, 0);
			HomeActivity.reverseLayoutIfRTL((QuizInfoView) result);
		}
		else {
			result =  new FrameLayout(getContext());
			inflate(getContext(), R.layout.keypad_view_result, (ViewGroup)result);
			LinearLayout resultButton = (LinearLayout) result.findViewById(R.id.result_button);
			HomeActivity.reverseLayoutIfRTL(resultButton);
			resultButton.setGravity(Gravity.CENTER_VERTICAL | (StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT));
			((ViewGroup) result).getChildAt(0).setLayoutParams(params);
		}
		
		// set up the click handler
		result.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only updateCode tags a result with its stop. The placeholder has no tag, so
				// tapping it does nothing.
				Stop stop = (Stop) v.getTag();
				if (stop != null) {
					// let the activity know that audio should be paused as we navigate to the stop.
					((KeypadActivity) getContext()).setShouldPauseAudio(true);
					Tour tour = TourData.tourByStop(stop, KeypadView.this.tour);
					HomeActivity.goToStop(getContext(), stop.uid, tour == null ? null : tour.uid);
				}
			}
		});
		
		// Every node built is appended here. Callers clear the list first so the spinner shows
		// only the current results.
		results.add(result);
		
		return result;	
	}

	// Get the spinner
	private InfiniteSpinner getResultsParent() {
		return (InfiniteSpinner)findViewById(R.id.result_container);
	}
	
	private void reloadResults() {
		getResultsParent().reloadData();
	}

	private void clearResultNodes() {
		results.clear();
	}

	public void tappedKeypadNumber(TextView v) {
		TextView codeView=(TextView)findViewById(R.id.code);
		String num=v.getText().toString();
		String code=codeView.getText().toString()+num;
		// Appending a digit that would exceed the maximum length starts a new code with just that
		// digit. With a maximum of 4, "1234" plus "5" becomes "5", not "12345".
		if(code.length()>AMConfig.getKeypadMaxCodeLength()) {
			code=num;
		}
		updateCode(code);
	}
	
	protected void updateCode(String code) {
		updateCodeView(code);
		
		List<Stop> stops;
		if (parallelNumbering) {
			// With parallel numbering one code can match several stops. Otherwise at most one stop
			// is found.
			stops = Datastore.lookupStopsByCode(code);
		} else {
			Stop stop = Datastore.lookupStopByCode(code);
			if(stop!=null)
				stops=Collections.singletonList(stop);
			else
				stops=Collections.<Stop>emptyList();
		}
		
		// Old nodes are dropped before new ones are built, because createResultNode appends to
		// results.
		clearResultNodes();
		
		// When filtering is configured and a tour is set, only stops belonging to this tour are
		// kept.
		if(stops.size()>0 && AMConfig.isFilterKeypadResultsEnabled() && tour!=null) {
			stops=new ArrayList<Stop>(stops);
			Iterator<Stop> it=stops.iterator();
			while(it.hasNext()) {
				Stop stop=it.next();
				if(!tour.stops.contains(stop.uid))
					it.remove();
			}
		}
		
		if(stops.size()>0) {
			for(Stop stop:stops) {
				// Both stay empty when the stop has no entry for the current language. The
				// subtitle also needs a tour with one.
				CharSequence title="";
				CharSequence subtitle="";
				
				Stop.StopByLanguage i18n=Util.byLanguage(stop.i18n);
				if(i18n!=null) {
					title=StringUtils.stringWithDirectionalMark(i18n.title).toString();
					if (tour != null) {
						Tour.TourByLanguage tour_i18n = Util.byLanguage(this.tour.i18n);
						if (tour_i18n != null) {
							subtitle = StringUtils.stringWithDirectionalMark(tour_i18n.title).toString();
						}
					}
				}
				
				View result=createResultNode(stop);
				result.setTag(stop);
				
				// Question and quiz views load their own content. The continue skips the image,
				// title, download button and result_button tag setup below.
				if (TourData.isQuizStop(stop) && result.getClass().getSimpleName().equals("QuizInfoView")) {
					((QuizInfoView)result).loadContent();
					continue;
				} else if (TourData.isQuestionStop(stop) && result.getClass().getSimpleName().equals("QuestionInfoView")) {
					((QuestionInfoView)result).loadContent();
					continue;
				}
				
				// show the stop's first available image, downloading it if it isn't on disk yet
				FileImageView image = (FileImageView)result.findViewById(R.id.stop_thumb);
				long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);
				
				File imageFile = Datastore.getFile(imageId);
				if (imageFile == null) {
					image.setVisibility(View.GONE);
				}
				else {
					image.setVisibility(View.VISIBLE);
					if (imageFile.exists()) {
						image.setFile(imageFile);
					} else {
						new ImageDownloader(imageId, image).start();
					}
				}
				
				((ThemedTextView)result.findViewById(R.id.result_title)).setHtml(title.toString());
				
				((ThemedTextView)result.findViewById(R.id.result_guide)).setHtml(subtitle.toString());
				
				// if we've got a tour that this stop belongs to, and the tour hasn't been downloaded or needs to be purchased
				// then we'll replace the click listener on the main area of this view so that we open the tour intro screen when this
				// stop is tapped.
				if (tour != null) {
					DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
					// Operator precedence makes this !((ds != null && !complete) ||
					// needsPurchase). It is true when there is no download set, or the set is
					// complete, and no purchase is needed.
					boolean download_complete = !(ds != null && !ds.isDownloadComplete() || TourData.isTourNeedPurchase(tour));
					if (!download_complete) {
						// Copied into a final local so the click listener below can use it.
						final long tourId = (tour == null) ? 0 : tour.uid;
						
						// limit the number of lines of text we want to see with the title since we've got a download button here
						((TextView)result.findViewById(R.id.result_guide)).setMaxLines(1);
						
						// update the download button to reflect the correct tour status	
						final TourDownloadIndicator button = (TourDownloadIndicator)result.findViewById(R.id.download_button);
						button.setTour(tour, "keypad");
						
						// change the click handler for the result node so that if the tour still has to be downloaded
						// or purchased, we go to the tour intro screen, otherwise we simply go to the stop.
						result.findViewById(R.id.result_button).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Checked again at tap time because the download or purchase may
								// have finished after this result was built.
								DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
								boolean download_complete = !(ds != null && !ds.isDownloadComplete() || TourData.isTourNeedPurchase(tour));
								
								if (!download_complete) {
									Intent intent = new Intent(getContext(), TourIntroActivity.class);
									// Request code 1 lets the activity recognise the result when
									// the tour intro screen returns.
									intent.putExtra("tourid", tourId);
									((Activity)getContext()).startActivityForResult(intent, 1);
								} else {
									HomeActivity.goToStop(getContext(), stop.uid, null);
								}
							}
						});
					}
				}
				
				// The button carries its stop as well, like the result node itself.
				result.findViewById(R.id.result_button).setTag(stop);
			}
			
			((ViewAnimator) findViewById(R.id.result_animator)).setDisplayedChild(1);
		} else {
			View result=createResultNode(null);
			((ViewAnimator) findViewById(R.id.result_animator)).setDisplayedChild(0);
			TextView result_keypad_text = (TextView) findViewById(R.id.result_keypad_text);
			// No match at full length cannot be fixed by more digits, so the text asks to try
			// again. Shorter codes keep the prompt.
			if(code.length()>=AMConfig.getKeypadMaxCodeLength()) {
				result_keypad_text.setText(S.KEYPAD_TEXT_TRY_AGAIN());
				
			}
			else {
				result_keypad_text.setText(S.KEYPAD_TEXT_PROMPT());
			}
			
			// Cleared so the placeholder's button carries no stop.
			result.findViewById(R.id.result_button).setTag(null);
		}
		
		updatePagination();
		// Recreate results
		reloadResults();
		// The first result is selected after every lookup, which also updates the arrows and dots.
		getResultsParent().selectIndex(0);
		
		// log to flurry
		logQueryEventToFlurry(code);
	}
	
	private void updatePagination() {
		// only show the pager if we support parallel numbering
		if (parallelNumbering) {

			// update the pagination for the scroller, should happen on the next pass
			post(new Runnable() {
				public void run() {
					LinearLayout parent = (LinearLayout) findViewById(R.id.result_pager_center);
					// The dots are rebuilt only when their count differs from the result count. A
					// single result gets no dots, so the pager is left empty.
					if(parent.getChildCount()==results.size())
						return;
					parent.removeAllViews();
					
					if (results.size() > 1) {
						for (int index = 0; index < results.size(); index++) {
							ThemedImageView view = new ThemedImageView(getContext(),
									"keypad", "paging_dot", false);
							view.setImageResource(R.drawable.selector_keypad_pagination);
							view.setScaleType(ImageView.ScaleType.CENTER);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							params.gravity=Gravity.CENTER_VERTICAL;
							view.setLayoutParams(params);
							view.setPadding((int)getResources().getDimension(R.dimen.pagination_padding), 0, (int)getResources().getDimension(R.dimen.pagination_padding), 0);
							view.getThemer().updateTheme();
							parent.addView(view);
						}
					}
				}
			});
		}
	}
	
	private void logQueryEventToFlurry(String query) {
		// log entry to flurry
		ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
				.put(Flurry.FLURRY_EVENT_KEYPAD_PARAM_QUERY, query).build();
		// Every code change is logged, one event per digit typed.
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_KEYPAD, params, false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	public int getSpinnerItemCount(InfiniteSpinner spinner) {
		return results.size();
	}
	public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
		return results.get(index);
	}
	@SuppressWarnings("deprecation")
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, final int index, View view) {
		post(new Runnable() {
			public void run() {
				LinearLayout parent=(LinearLayout)findViewById(R.id.result_pager_center);
				// Dots exist only when there is more than one result. Without this guard
				// getChildAt would return null.
				if (results.size() > 1) {
					((CheckableImageView)parent.getChildAt(index)).setSelected(false);
				}
			}
		});
	}
	@SuppressWarnings("deprecation")
	public void onSpinnerItemSelected(InfiniteSpinner spinner, final int index, View view) {
		post(new Runnable() {
			public void run() {
				// Same guard as in deselect. The arrow buttons are still updated for one result,
				// which hides them.
				if (results.size() > 1) {
					LinearLayout parent=(LinearLayout) findViewById(R.id.result_pager_center);
					((CheckableImageView)parent.getChildAt(index)).setSelected(true);
				}
				updateButtonsForIndex(index);
			}
		});
	}

	private void updateButtonsForIndex(int index) {
		LinearLayout parent=(LinearLayout)findViewById(R.id.result_pager_center);
		if (parent != null) {
			if(results.size()>1) {
				updateLeftButton((index != 0 ? ButtonState.ENABLED : ButtonState.DISABLED));
				// The last index is taken from the dot count, which matches results.size() once
				// updatePagination's posted rebuild has run.
				updateRightButton((index != parent.getChildCount() - 1 ? ButtonState.ENABLED : ButtonState.DISABLED));
			}
			else {
				updateLeftButton(ButtonState.GONE);
				updateRightButton(ButtonState.GONE);
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void updateRightButton(ButtonState state) {
		updateButton(R.id.buttons_right, state);
	}
	@SuppressWarnings("deprecation")
	private void updateLeftButton(ButtonState state) {
		updateButton(R.id.buttons_left, state);
	}
	@SuppressWarnings("deprecation")
	private void updateButton(int buttonId, ButtonState state) {
		ThemedImageView button = (ThemedImageView) findViewById(buttonId);
		if (button != null) {
			// The selected state drives the arrow's enabled look. The click listener stays
			// attached either way.
			button.setSelected(state == ButtonState.ENABLED);
			button.setOnClickListener(this);
			// GONE maps to INVISIBLE so the arrows keep their space and the layout doesn't shift.
			button.setVisibility((state == ButtonState.GONE ? View.INVISIBLE : View.VISIBLE));
		}
	}
	
	public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
		TextView codeView = (TextView)findViewById(R.id.code);
		CharSequence s = codeView.getText();
		View result = results.get(index);
		// A non-null tag on the result node marks a real stop result. Placeholders have none.
		Object tag = result.getTag();
		if (tag != null) {
			CharSequence stopName = "";
			View titleView = result.findViewById(R.id.result_title);
			if (titleView instanceof TextView) {
				stopName = ((TextView)titleView).getText();
			} else {
				Stop.StopByLanguage i18n = Util.byLanguage(((Stop)tag).i18n);
				if (i18n != null && i18n.title != null)
					stopName = StringUtils.stringWithDirectionalMark(i18n.title).toString();
			}
			s = codeView.getText() + (stopName.length() > 0 ? ". " + stopName : "");
		} else if (s.length() >= AMConfig.getKeypadMaxCodeLength()) {
			s = s + ". " + S.KEYPAD_TEXT_TRY_AGAIN();
		}
		return s;
	}
	
	public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
		return S.LABEL_X_OF_Y();
	}
	
	public void onClick(View view) {
		InfiniteSpinner spinner=getResultsParent();
		int index=spinner.getSelectedIndex();
		if(view.getId()==R.id.buttons_left)
			index=Math.max(index-1,0);
		else
			index=Math.min(index+1, results.size()-1);
		spinner.selectIndex(index);
	}
}
