/*
 * Shows the favourites list by placing a FavoritesSubView into the translucent header layout. A
 * timed analytics event runs from onStart to onStop. Back and the back button both just finish.
 * Because the base class's finish() marks the exit as going back, audio keeps playing when leaving
 * this way, while other ways of leaving let the base class pause it.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.FavoritesSubView;
import com.brisalio.widget.TranslucentHeaderLayout;

public class FavouritesActivity extends AudioActivityBase{
	
	private FavoritesSubView favSubView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_favourites);
		favSubView = new FavoritesSubView(this);
		
		// Construct the header layout by injecting the favourites subview into
		// the container layout
		TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout) findViewById(R.id.header_layout);
		// Index 0 makes the subview the first child, ahead of whatever the layout already holds.
		headerLayout.addView(favSubView, 0);
		headerLayout.requestLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Passing true starts a timed event that stays open until onStop ends it.
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_FAVOURITES_VIEWED, true);
	}

	@Override
    protected void onStop() {
    	FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_FAVOURITES_VIEWED);
    	super.onStop();
    }

	public void onBack(View view) {
		// Routes the view-based back through onBackPressed so both exits share the finish path.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

  @Override
  protected boolean shouldContinuePlayingOnStop() {
    // goingBack is only true after finish() and is reset in the base onStop. Returning true
    // therefore lets audio continue only when this screen is being closed, and the base onPause
    // then skips pausing it.
    if(this.goingBack) {
      return true;
    } else {
      return false;
    }
  }

}
