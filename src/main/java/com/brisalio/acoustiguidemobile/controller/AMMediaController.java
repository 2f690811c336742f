/*
 * Extends the platform media controller with a closed-caption button pinned to the top right of
 * the controller's frame, hidden until subtitle tracks are supplied. setAnchorView must run before
 * setTimedTextView, because it creates the button that setTimedTextView later shows and wires up.
 * setTimedTextView turns the map of track names into a sorted list with an "off" entry on top; a
 * tap opens a single-choice dialog that selects or deselects tracks on the given player. The
 * chosen index lives in a field, so the dialog reopens with the last choice checked.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AMMediaController extends MediaController {
	private ImageButton mTimedTextBtn;
    private Context mContext;
    private AlertDialog mLangDialog;
    /**
     * Index into the dialog's item list of the current selection; index 0 is the "off" entry, so
     * subtitles start switched off.
     */
    private int choice = 0;

    public AMMediaController(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);


        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // The 8 dp top margin is converted to pixels for the layout params.
        frameParams.topMargin = Platform.pxFromDp(8.0f, getContext());

        // makeTimedTextView assigns mTimedTextBtn, so setTimedTextView called before this point
        // would find no button.
        View v = makeTimedTextView();
        addView(v, frameParams);
    }

	@TargetApi(16)
	public void setTimedTextView(final Map<String, Integer> tracks, final MediaPlayer player){
		// Track selection on MediaPlayer needs API 16; below that the button stays invisible and
		// no listener is set.
		if(Build.VERSION.SDK_INT >= 16){

			mTimedTextBtn.setVisibility(View.VISIBLE);

			final List<String> items = new ArrayList<>();
			items.addAll(tracks.keySet());
			Collections.sort(items);
			// Inserting the off label at index 0 after sorting keeps dialog positions equal to
			// list positions; for example, tracks {fr, en} become [Off, en, fr], so "which" 2 maps
			// to "fr".
			items.add(0, getContext().getResources().getString(R.string.VIDEO_SUBTITLE_OFF));

			final CharSequence[] languages = items.toArray(new CharSequence[items.size()]);

			mTimedTextBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					
					int alertDialogStyle = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
					if(Build.VERSION.SDK_INT < 14){
						alertDialogStyle = AlertDialog.THEME_TRADITIONAL;
					}

			        AlertDialog.Builder builder = new AlertDialog.Builder(AMMediaController.this.mContext, alertDialogStyle);
			        builder.setTitle(getContext().getResources().getText(R.string.VIDEO_SUBTITLE_TITLE));
			        builder.setSingleChoiceItems(languages, choice, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {	

							// For "off", the previously chosen name is looked up; when choice is
							// already 0 that name is the off label, which is not a key in tracks,
							// so nothing is deselected.
							if(which==0){
								// Get the current title and deselect it:
								String language = items.get(choice);
								if(tracks.get(language) != null){
									player.deselectTrack(tracks.get(language));
								}
							}else{
								// Here "which" is at least 1, so items.get(which) is a track name
								// and its index in tracks is passed to the player.
								player.selectTrack(tracks.get(items.get(which)));
							}

			                // Save which choice has been selected.
			                choice = which;

			                mLangDialog.dismiss();
			            }
			        });
			        // A new dialog is built on each tap and kept in mLangDialog so the item
			        // listener above can dismiss it.
			        mLangDialog = builder.create();
			        mLangDialog.show();
				}

			});	
		}
	}

	private View makeTimedTextView(){
		mTimedTextBtn = new ImageButton(mContext);

		mTimedTextBtn.setImageResource(R.drawable.icon_close_caption);
		mTimedTextBtn.setBackgroundColor(Color.TRANSPARENT);

		mTimedTextBtn.setVisibility(View.INVISIBLE);

		return mTimedTextBtn;
	}
}
