/*
 * Compact download indicator that inflates tour_download_indicator and always uses TYPE_SMALL, so
 * updateButton clears its container background. Its tour constructor and setTour fill the same
 * fields as the parent's setTour and rerun updateLayout. They leave displaySize and displayPrice
 * at their current values, which default to false; with both false, the label stays hidden.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;

public class TourDownloadIndicator extends TourDownloadIndicatorWithLabel {

    public TourDownloadIndicator(Context context, Tour tour, String themeScreen) {
        super(context);
        this.tour = tour;
		this.tourColor = TourData.tourColorByTour(tour);
		this.language = Datastore.get_language();
        this.themeScreen = themeScreen;
		this.type = Type.TYPE_SMALL;
        updateLayout();
	}

    public TourDownloadIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TourDownloadIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TourDownloadIndicator(Context context) {
        super(context);
    }

    public void setTour(Tour tour, String themeScreen){
        this.tour = tour;
        this.tourColor = TourData.tourColorByTour(tour);
        this.language = Datastore.get_language();
        this.themeScreen = themeScreen;
        this.type = Type.TYPE_SMALL;
        updateLayout();
    }
	
	/**
	 * This runs from the superclass constructor, so it cannot depend on anything set in this
	 * class's own constructors.
	 */
	@Override
    protected void initLayout() {
        LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.tour_download_indicator, this);
    }
}
