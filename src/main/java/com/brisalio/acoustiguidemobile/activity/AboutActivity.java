/*
 * Shows the about screen. It aligns the logo and both text blocks right or left by locale
 * direction, uppercases the title, and shows the links block only when the active device enables
 * links. A Flurry timed event runs from each resume to the following pause. The back button
 * finishes the activity, and the more button opens the projects page in a browser.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;

public class AboutActivity extends ActivityBase {

    @Override
    public void onBackPressed(){
        finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		setContentView(R.layout.layout_about_app);
        
        LayoutParams params = (LayoutParams) findViewById(R.id.logoImage).getLayoutParams();
     
        // One gravity is picked here and reused for the two text views, so text and logo align on
        // the same side.
        params.gravity = StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT;
        
        findViewById(R.id.logoImage).setLayoutParams(params);
        ((TextView)findViewById(R.id.about_text1)).setGravity(params.gravity);
        ((TextView)findViewById(R.id.about_text2)).setGravity(params.gravity);
        ((TextView)findViewById(R.id.navbar_text)).setText(S.ABOUT_TITLE().toUpperCase());
		
        // With no active device, the links block keeps its layout visibility.
        if (Datastore.get_active_device() != null){
        	findViewById(R.id.links).setVisibility(Datastore.get_active_device().enabled_links() ? View.VISIBLE : View.GONE);
        }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Log the event for flurry
	    FlurryAgent.logEvent(Flurry.FLURRY_EVENT_ABOUT_VIEWED, true);
	}

	@Override
	protected void onPause() {
	    FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_ABOUT_VIEWED);

	    super.onPause();
	}

    public void onBack(View v) {
    	finish();
    }
    
    public void tappedMoreButton(View view){
    	loadURL("http://www.studio.example/projects/");
    }
    
    private void loadURL(String url){
        // A null URL is ignored and no intent is sent.
        if (url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
