/*
 * Builds a tour-coloured button by inflating the tour_info_button layout into itself and tinting
 * its next_indecator image with the tour colour. setDisable switches clickability and the enabled
 * state of the header and title, and tints the indicator with the theme's "disabled" colour or
 * back to the tour colour.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;

public abstract class TourIntoButton extends FrameLayout
{
	public TourIntoButton(Context context, int tourColor)
	{
		super(context);
		
		// tourColor must be assigned before initLayout, which reads it for the indicator tint.
		this.tourColor = tourColor;
		
		// Only this constructor inflates the layout, and setDisable relies on the header, title
		// and indicator views it adds.
		initLayout();
	}
	
	public TourIntoButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TourIntoButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
    protected int tourColor;
    
    /**
     * mutate() gives this indicator its own drawable state, so the colour filter does not reach
     * other views sharing the same drawable.
     */
    private void initLayout()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        inflater.inflate(R.layout.tour_info_button, this);
        
        ((ImageView)findViewById(R.id.next_indecator)).getDrawable().mutate().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
    }
	  
    
	public void setDisable(boolean bDisable)
	{
		setClickable(!bDisable);
		findViewById(R.id.header).setEnabled(!bDisable);
		findViewById(R.id.title).setEnabled(!bDisable);

		Theme.Themable theme = ((ThemedTextView)findViewById(R.id.title)).getThemer().getThemable();
		
		// With no themable, only clickability and enabled states change and the indicator keeps
		// its tint.
		if(theme != null)
		{
			if(bDisable)
			{
				((ImageView)findViewById(R.id.next_indecator)).getDrawable().setColorFilter(theme.color.get("disabled").intValue(), PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				((ImageView)findViewById(R.id.next_indecator)).getDrawable().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
			}
		}
	}
}
