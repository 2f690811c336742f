/*
 * Shows a button that offers to download one tour in one language, and shows how far that download
 * has got. setTour stores the tour id and language. It tints the progress bar with the tour's
 * colour and reads the current state from the shared TourDownloader. While the view is attached to
 * a window, later download updates reach onTourDownloadStateUpdated. A tap looks up the tour's
 * DownloadSet and opens a two-button message dialog quoting its size. When that dialog closes with
 * the first button, the set's downloads are queued and the button stops accepting taps.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.TristanTextView;

public class TourDownloadButton extends FrameLayout implements TourDownloader.Listener, DialogListener {
	public TourDownloadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	public TourDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public TourDownloadButton(Context context) {
		super(context);
		initLayout();
	}

	/**
	 * This is the only constructor that binds a tour. The others leave tourId at 0 and language
	 * null until setTour is called.
	 */
	public TourDownloadButton(Context context, Tour tour, String language) {
		super(context);
		initLayout();
		setTour(tour, language);
		updateAssets();
	}

	/**
	 * The colour is looked up by tourId, so this must run after tourId is set. A ClipDrawable with
	 * Gravity.LEFT and HORIZONTAL reveals the solid colour from the left in proportion to the
	 * progress level, which gives a flat fill.
	 */
	private void updateAssets() {
		int color = TourData.tourColorByTour(Datastore.getTour(tourId));
		ClipDrawable seekDrawable = new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		SeekBar seekBar = (SeekBar)findViewById(R.id.download_progress_bar);
		seekBar.setProgressDrawable(seekDrawable);
	}

	/**
	 * The tap handler reads tourId and language when the tap happens, so it follows the latest
	 * setTour. No dialog opens when the downloader has no set for that pair. This view is passed
	 * as the dialog's listener, so the dismissal comes back through dialogWasDismissed.
	 */
	private void initLayout() {
		LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.layout_tour_download_button, this);
		findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tourId, language);
				if (downloadSet != null) {
					new AGMMessageDialog(
							TourDownloadButton.this, 
							getContext().toString(), 
							S.DIALOG_TITLE_DOWNLOAD(),
							StringUtils.getFormattedString(TourDownloadButton.this.getContext(), R.string.DOWNLOAD_CONFIRM, sizeString(downloadSet.getDownloadSize()).toString()),
							S.YES(), 
							S.NO()).show();
				}
			}
		});
	}

	/**
	 * tour must not be null because its uid is read. A null language makes checkNotNull throw, but
	 * only after tourId has already been replaced. The last step pulls the current download state
	 * at once instead of waiting for the next downloader callback.
	 */
	public void setTour(Tour tour, String language) {
		tourId = tour.uid;
		this.language = Preconditions.checkNotNull(language);
		updateAssets();
		onTourSet(tour);
	}

	public String getLanguage() {
		return language;
	}

	private void onTourSet(Tour tour) {
		onTourDownloadStateUpdated(AutourApp.getTourDownloader());
	}

	/**
	 * Listener registration follows window attachment, so a detached button gets no progress
	 * updates.
	 */
	@Override
	protected void onDetachedFromWindow() {
		AutourApp.getTourDownloader().removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AutourApp.getTourDownloader().addListener(this);
	}

	/**
	 * Stays 0 until setTour runs.
	 */
	private long tourId;
	private String language;

	/*
	 * Localized strings, keyed by language code.
	 */
	private enum StringKey {
		YES,
		NO,
		MB,
		KB,
		DOWNLOAD;
	}

	private static final ImmutableMap<String, ImmutableMap<StringKey, String>> i18n =
		ImmutableMap.<String, ImmutableMap<StringKey, String>>of(
			"en",
			ImmutableMap.<StringKey, String>of(
				StringKey.YES, "Yes",
				StringKey.NO, "No",
				StringKey.MB, "MB",
				StringKey.KB, "KB",
				StringKey.DOWNLOAD, "This guide requires a %s download. Would you like to continue?"
			),
			"fr",
			ImmutableMap.<StringKey, String>of(
				StringKey.YES, "Oui",
				StringKey.NO, "Non",
				StringKey.MB, "Mo",
				StringKey.KB, "Ko",
				StringKey.DOWNLOAD, "Ce guide n\uFFFD\uFFFDcessite un t\uFFFD\uFFFDl\uFFFD\uFFFDchargement de %s. D\uFFFD\uFFFDsirez-vous continuer?"
			),
			"es",
			ImmutableMap.<StringKey, String>of(
				StringKey.YES, "S\uFFFD\uFFFD",
				StringKey.NO, "No",
				StringKey.MB, " Mb",
				StringKey.KB, " Kb",
				StringKey.DOWNLOAD, "Esta gu\uFFFD\uFFFDa requiere una descarga de %s. \uFFFD\uFFFDDesea continuar?"
			),
			"de",
			ImmutableMap.<StringKey, String>of(
				StringKey.YES, "Ja",
				StringKey.NO, "Nein",
				StringKey.MB, "MB",
				StringKey.KB, "kB",
				StringKey.DOWNLOAD, "Diese F\uFFFD\uFFFDhrung erfordert einen %s-Download. M\uFFFD\uFFFDchten Sie fortfahren?"
			),
			"it",
			ImmutableMap.<StringKey, String>of(
				StringKey.YES, "S\uFFFD\uFFFD",
				StringKey.NO, "No",
				StringKey.MB, "MB",
				StringKey.KB, "KB",
				StringKey.DOWNLOAD, "Questa guida richiede un download di %s. Desidera continuare?"
			)
		)
	;

	/**
	 * Falls back to the "en" table when language is null or has no entry of its own.
	 */
	private String localString(StringKey key) {
		ImmutableMap<StringKey, String> map = (language == null ? null : i18n.get(language));
		if (map == null) {
			map = i18n.get("en");
		}

		return map.get(key);
	}

	/**
	 * Values are shown in KB until they pass 1024 KB. For example, 5,242,880 bytes is 5120 KB,
	 * which becomes "5" plus the MB suffix. Exactly 1,048,576 bytes is 1024 KB, which is not above
	 * the limit, so it shows "1024" plus the KB suffix. The suffix is appended with no separator,
	 * so any space has to come from the table entry, as in " Mb".
	 */
	private String sizeString(long bytes) {
		float sizeInKb = (float)bytes / 1024.0f;
		if (sizeInKb > 1024.0f) {
			int roundedMegabytes = Math.round(sizeInKb / 1024.0f);
			return roundedMegabytes + localString(StringKey.MB);
		} else {
			int roundedKilobytes = Math.round(sizeInKb);
			return roundedKilobytes + localString(StringKey.KB);
		}
	}

	/**
	 * Nothing changes when there is no set or the set is already complete. The bar runs from 0 to
	 * 1000, so a ratio of 0.25 sets progress to 250. The label shows the remaining amount,
	 * download size minus progress.
	 */
	@Override
	public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {
		DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tourId, language);
		if (downloadSet != null && !downloadSet.isDownloadComplete()) {
			boolean isDownloading = false;
			if (downloadSet.getDownloadProgress() == 0) {
				// Download hasn't started yet, so just display the size
				TristanTextView downloadSize = (TristanTextView)this.findViewById(R.id.download_size);
				downloadSize.setText(sizeString(downloadSet.getDownloadSize()));
			} else {
				isDownloading = true;
				// Download has started, so show the progress and the remaining size
				SeekBar progressBar = (SeekBar)this.findViewById(R.id.download_progress_bar);
				progressBar.setIndeterminate(false);
				progressBar.setMax(1000);
				progressBar.setProgress((int)(1000.0 * downloadSet.getDownloadRatio()));
				TristanTextView downloadSize = (TristanTextView)this.findViewById(R.id.download_size);
				downloadSize.setText(sizeString(downloadSet.getDownloadSize() - downloadSet.getDownloadProgress()));
			}
			// While downloading, the bar replaces the icon, the background switches to the
			// disabled drawable and taps are refused. When not downloading, all of these are
			// reversed.
			this.findViewById(R.id.download_progress_bar).setVisibility(isDownloading ? VISIBLE : GONE);
			this.findViewById(R.id.icon).setVisibility(isDownloading ? GONE : VISIBLE);
			this.findViewById(R.id.background).setBackgroundResource(isDownloading ? R.drawable.btn_grey_disabled : R.drawable.btn_grey);
			this.findViewById(R.id.download_button).setClickable(!isDownloading);
			((TristanTextView)findViewById(R.id.text)).setText(isDownloading ? S.DIALOG_TOUR_DOWNLOADING() : S.DIALOG_TOUR_DOWNLOAD());
		}
	}

	/**
	 * The cast assumes this listener only receives message dialogs. Index 0 queues the set's
	 * downloads and disables the button, even when no set is found.
	 * GrowingBackgroundDialog.destroy runs whichever button was chosen.
	 */
	@Override
	public void dialogWasDismissed(IAutourDialog dialog) {
		IAutourDialog.Message messageDialog = (IAutourDialog.Message)dialog;
		int selectedButton = messageDialog.getSelectedButton();
		if (selectedButton == 0) {
			// They want to download the tour
			long tourId = this.tourId;
			DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tourId, language);
			if (downloadSet != null) {
				downloadSet.queueDownloads();
			}
			this.findViewById(R.id.download_button).setClickable(false);
		}

		GrowingBackgroundDialog.destroy();
	}

}
