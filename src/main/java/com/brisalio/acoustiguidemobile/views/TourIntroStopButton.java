/*
 * Builds a tour button for one stop: the superclass inflates the layout tinted by the tour's
 * colour, and the title shows the stop's language-specific title. Clicking opens that stop within
 * the tour through HomeActivity.goToStop.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Util;

public class TourIntroStopButton extends TourIntoButton
{
	public TourIntroStopButton(Context context, final Tour tour, final long stopId)
	{
		// super must run first because it inflates the layout that findViewById reads below.
		super(context, TourData.tourColorByTour(tour));

		Theme.setThemeScreen(this, "quiz_list");

		final TourIntroStopButton dis = this;

		Stop stop = Datastore.getVersionById(stopId, Stop.class);

		// If no stop matches stopId, the layout's title is left unchanged and no click listener is
		// set.
		if (stop != null) {

			Stop.StopByLanguage stopLang = Util.byLanguage(stop.i18n);

			((ThemedTextView) dis.findViewById(R.id.title)).setHtml(stopLang != null ? stopLang.title : "");
			dis.findViewById(R.id.header).setVisibility(View.GONE);

			dis.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HomeActivity.goToStop(dis.getContext(), stopId, Long.valueOf(tour.uid));
				}
			});
		}
	}
}
