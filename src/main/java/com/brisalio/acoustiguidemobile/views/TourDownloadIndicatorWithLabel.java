/*
 * A themed indicator for one tour that switches between purchase, waiting, download, progress and
 * completed states. The full constructor or setTour supplies the tour, theme screen, size and
 * price flags and a Type. updateLayout then themes the views, loads the in-app product when a
 * price is shown, and colours the circular progress bar. It starts in PURCHASE_NEEDED or
 * DOWNLOAD_NEEDED depending on whether the tour needs purchase. After that, TourDownloader
 * callbacks, InAppProduct callbacks and a connectivity receiver drive update(Status) or
 * updateButton; all three are registered on attach and removed on detach. Subclasses may override
 * initLayout to inflate another layout.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.TourDownloadDelegate;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;

public class TourDownloadIndicatorWithLabel extends FrameLayout implements TourDownloader.Listener, InAppProduct.Delegate {
	/**
	 * Constructors without a tour leave tour null and skip updateLayout, so setTour must run
	 * before the view shows tour data. Downloader and IAP callbacks ignore a null tour until then.
	 */
	public TourDownloadIndicatorWithLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	/**
	 * Fields are assigned before initLayout because the layout is chosen from type. TYPE_FAVOURITE
	 * inflates the favourite layout.
	 */
	public TourDownloadIndicatorWithLabel(Context context, Tour tour, String themeScreen, boolean displaySize,
										  boolean displayPrice, Type type) {
		super(context);
		this.tour = tour;
		this.tourColor = TourData.tourColorByTour(tour);
		this.language = Datastore.get_language();
		this.themeScreen = themeScreen;
		this.displaySize = displaySize;
		this.displayPrice = displayPrice;
		this.type = type;
		initLayout();
		updateLayout();
	}

	public TourDownloadIndicatorWithLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	public TourDownloadIndicatorWithLabel(Context context) {
		super(context);
		initLayout();
	}

	/**
	 * This does not re-inflate. A new type here changes only the theming in updateButton, not the
	 * layout chosen at construction.
	 */
	public void setTour(Tour tour, String themeScreen, boolean displaySize,
						boolean displayPrice, Type type){
		this.tour = tour;
		this.tourColor = TourData.tourColorByTour(tour);
		this.language = Datastore.get_language();
		this.themeScreen = themeScreen;
		this.displaySize = displaySize;
		this.displayPrice = displayPrice;
		this.type = type;
		updateLayout();
	}

	public void setDelegate(TourDownloadDelegate delegate) {
		this.delegate = delegate;
	}

	protected void initLayout() {
		LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(type == Type.TYPE_FAVOURITE ? R.layout.favourite_tour_download_indicator_with_label :
				R.layout.tour_download_indicator_with_label, this);
	}

	/**
	 * progressBar is fetched before setProgressbarColor and later downloader callbacks, which
	 * dereference it. The max of 1000 matches the 0 to 1000 scale used in
	 * onTourDownloadStateUpdated. The final update resets the shown state from the purchase flag
	 * alone; an in-progress download shows again only on the next callback.
	 */
	protected void updateLayout() {
		Theme.setThemeScreen(this, themeScreen);
		if (findViewById(R.id.button_text) != null && TourData.isTourNeedPurchase(tour) && displayPrice) {
			// The product is reloaded on each call, replacing any earlier instance.
			loadProduct();
			((ThemedTextView) findViewById(R.id.button_text)).setText(product.getPriceText());
		}

		updateText(false);
		updateButton();
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, language);
		if (downloadSet != null && !downloadSet.isDownloadComplete()) {
			progressBar.setMax(1000);
		}
		Theme.Themable circularProgressThemable = AMTheme.getCurrentTheme().getThemable(themeScreen, "download_circular_progress");
		setProgressbarColor(circularProgressThemable.color.get("background"), circularProgressThemable.color.get());
		update(TourData.isTourNeedPurchase(tour) ? Status.PURCHASE_NEEDED : Status.DOWNLOAD_NEEDED);
	}

	/**
	 * The "download_info" themable is used when the device is online and no price is missing;
	 * otherwise "download_info_disconnected" is used. Card and favourite types recolour the shadow
	 * and frame layers, falling back to resource colours when the theme has no entry. The 1dp
	 * stroke uses the fill colour, so the border does not show as a separate colour.
	 */
	public void updateButton(){
		final View buttonShadow = findViewById(R.id.button_shadow);
		final View buttonContainer = findViewById(R.id.button_container);
		Theme.Themable infoThemeable = AMTheme.getCurrentTheme().getThemable(themeScreen,
				(hasNetworkConnectivity() && !isPriceUnAvailable()) ? "download_info" : "download_info_disconnected");
		if (type == Type.TYPE_CARD || type == Type.TYPE_FAVOURITE) {
			LayerDrawable shadowDrawable = (LayerDrawable) buttonShadow.getBackground();
			if (shadowDrawable != null) {
				GradientDrawable shape = (GradientDrawable) shadowDrawable.findDrawableByLayerId(R.id.download_shadow_frame);
				shape.setColor(infoThemeable.color.get("shadow") != null ? infoThemeable.color.get("shadow") : getResources().getColor(R.color.download_shadow));
			}

			LayerDrawable bgDrawable = (LayerDrawable) buttonContainer.getBackground();
			if (bgDrawable != null) {
				int bgColor = infoThemeable.color.get("background") != null ? infoThemeable.color.get("background") : getResources().getColor(R.color.white);
				GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.download_button_frame);
				shape.setColor(bgColor);
				shape.setStroke(Platform.pxFromDp(1, getContext()), bgColor);
			}
		} else {
			buttonContainer.setBackgroundResource(0);
		}

		ImageView downloadIndicator = (ImageView) findViewById(R.id.download_indicator);
		// MULTIPLY tints the icon's pixels by the themed colour.
		downloadIndicator.setColorFilter(infoThemeable.color.get(), PorterDuff.Mode.MULTIPLY);
	}

	public boolean hasNetworkConnectivity() {
		return WebConnectionManager.hasNetworkConnection();
	}

	/**
	 * Undoes each of the three registrations made in onAttachedToWindow.
	 */
	@Override
	protected void onDetachedFromWindow() {
		AutourApp.getTourDownloader().removeListener(this);
		InAppProduct.unregisterDelegate(this);
		getContext().unregisterReceiver(networkStateReceiver);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AutourApp.getTourDownloader().addListener(this);
		InAppProduct.registerDelegate(this);
		// A new receiver is created on each attach. It refreshes the theming only in
		// DOWNLOAD_NEEDED, so other states keep their colours when connectivity changes.
		networkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (currentStatus == Status.DOWNLOAD_NEEDED)
					updateButton();
			}
		};
		IntentFilter filter = new IntentFilter();
		// Listens for both the platform connectivity broadcast and the app's own "noConnectivity"
		// action.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("noConnectivity");
		getContext().registerReceiver(networkStateReceiver, filter);
	}

	/**
	 * Does nothing when the layout has no button_text view. While downloading, the label is
	 * hidden. Otherwise it is shown when the tour needs download and displaySize is set, or needs
	 * purchase and displayPrice is set.
	 */
	protected void updateText(boolean isDownloading) {
		if (findViewById(R.id.button_text) != null) {
			ThemedTextView downloadSize = (ThemedTextView) findViewById(R.id.button_text);
			Theme.Themable disconnectedThemable = AMTheme.getCurrentTheme().getThemable(themeScreen, "download_info_disconnected");
			boolean connectedAndAvailable = hasNetworkConnectivity() && !isPriceUnAvailable();
			downloadSize.setTextColor(connectedAndAvailable ? downloadSize.getThemeColor() : disconnectedThemable.color.get());

			if (isDownloading) {
				downloadSize.setVisibility(View.GONE);
			} else {
				if (TourData.isTourNeedDownload(tour) && displaySize) {
					downloadSize.setVisibility(View.VISIBLE);
				} else if (TourData.isTourNeedPurchase(tour) && displayPrice) {
					downloadSize.setVisibility(View.VISIBLE);
				} else {
					downloadSize.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * currentStatus is read by the connectivity receiver. DOWNLOAD_COMPLETED hides the whole view
	 * and notifies the delegate each time it is reached. PURCHASE_DISABLED matches no branch, so
	 * it only records the status.
	 */
	protected void update(Status status) {
		currentStatus = status;
		if (status == Status.DOWNLOAD_COMPLETED) {
			this.setVisibility(View.GONE);
			updateText(false);
			if (delegate != null) {
				delegate.tourDownloaded();
			}
		} else if (status == Status.DOWNLOAD_IN_PROGRESS) {
			this.setVisibility(View.VISIBLE);
			updateText(true);
			findViewById(R.id.downloadSpinner).setVisibility(View.GONE);
			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.download_indicator).setVisibility(View.GONE);
		} else if (status == Status.DOWNLOAD_WAITING || status == Status.PURCHASE_WAITING) {
			this.setVisibility(View.VISIBLE);
			updateText(false);
			findViewById(R.id.downloadSpinner).setVisibility(View.VISIBLE);
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			findViewById(R.id.download_indicator).setVisibility(View.GONE);
		} else if (status == Status.DOWNLOAD_NEEDED || status == Status.PURCHASE_NEEDED){
			this.setVisibility(View.VISIBLE);
			updateText(false);
			findViewById(R.id.downloadSpinner).setVisibility(View.GONE);
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			findViewById(R.id.download_indicator).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expects the progress drawable to be a LayerDrawable with a circular_background gradient and
	 * a circular_progress RotateDrawable wrapping a gradient. The casts throw for any other
	 * structure.
	 */
	protected void setProgressbarColor(int bgColor, int color){
		LayerDrawable bgDrawable = (LayerDrawable) progressBar.getProgressDrawable();
		GradientDrawable backgroundDrawable= (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.circular_background);
		backgroundDrawable.setColor(bgColor);
		RotateDrawable rotateDrawable = (RotateDrawable)bgDrawable.findDrawableByLayerId(R.id.circular_progress) ;
		GradientDrawable shape = (GradientDrawable) rotateDrawable.getDrawable();
		shape.setColor(color) ;
	}

	/**
	 * Tours that still need purchase are skipped here. The ratio is scaled to 0 to 1000, so 0.42
	 * gives 420. A complete set fills the bar before hiding the view. Progress above 0 means in
	 * progress, and zero means download needed.
	 */
	@Override
	public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {
		if (tour != null &&  !TourData.isTourNeedPurchase(tour)) {
			DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, language);
			if (downloadSet != null) {
				int progress = (int)(1000.0 * downloadSet.getDownloadRatio());
				if (downloadSet.isDownloadComplete()) {
					progressBar.setProgress(progressBar.getMax());
					update(Status.DOWNLOAD_COMPLETED);
				} else if (downloadSet.getDownloadProgress() > 0) {
					progressBar.setProgress(progress);
					update(Status.DOWNLOAD_IN_PROGRESS);
				} else {
					// Download hasn't started yet, so just display the size
					progressBar.setProgress(progress);
					update(Status.DOWNLOAD_NEEDED);
				}
			}
		}
	}

	/**
	 * True only when the tour needs purchase, a product is loaded and its price text is empty. A
	 * null product counts as priced.
	 */
	public boolean isPriceUnAvailable() {
		return tour != null && TourData.isTourNeedPurchase(tour) && product != null && TextUtils.isEmpty(product.getPriceText());
	}

	public void ensureProduct() {
		if (product == null) {
			loadProduct();
		}
	}

	/**
	 * In unlock-all mode, every tour maps to the single unlock-all product. Otherwise the tour's
	 * own product id is used.
	 */
	public void loadProduct() {
		product = AMConfig.isUnlockAllToursOnly() ? InAppProduct.fromID(AMInAppProduct.unlockAllProductID) :
				InAppProduct.fromID(TourData.getTourProductID(tour));
	}

	@Override
	public void onProductPurchased(InAppProduct iapProduct, boolean fromRestore) {
	}

	@Override
	public void onProductPurchaseError(InAppProduct iapProduct, Exception e) {
	}

	/**
	 * For a tour that still needs purchase, a non-empty price is written to the label. A pending
	 * purchase gives PURCHASE_WAITING and an unpurchased product gives PURCHASE_NEEDED; otherwise
	 * the status is left unchanged. For other tours, && binds before ||, so either an owned
	 * product or owning unlock-all moves the view to DOWNLOAD_NEEDED or DOWNLOAD_COMPLETED.
	 */
	@Override
	public void onIAPStatusUpdate() {
		if (tour != null) {
			if (TourData.isTourNeedPurchase(tour)) {
				ensureProduct();
				String priceText = product.getPriceText();
				if (!TextUtils.isEmpty(priceText)) {
					ThemedTextView download_size = (ThemedTextView) findViewById(R.id.button_text);
					download_size.setText(priceText);
				}
				if (AMInAppProduct.isPurchasingOrPurchasingUnlockAll(product)) {
					update(Status.PURCHASE_WAITING);
				} else if (!product.isPurchased()) {
					update(Status.PURCHASE_NEEDED);
				}
			} else if (product != null && product.isPurchased() || AMInAppProduct.hasUnlockAll()) {
				update(TourData.isTourNeedDownload(tour) ? Status.DOWNLOAD_NEEDED : Status.DOWNLOAD_COMPLETED);
			}
		}
	}

	/**
	 * Optional; it is null-checked before tourDownloaded is called.
	 */
	protected TourDownloadDelegate delegate;
    protected int tourColor;
    protected String language;
    protected boolean displaySize = false, displayPrice = false;

	public enum Status {
		PURCHASE_NEEDED,
		PURCHASE_WAITING,
		PURCHASE_DISABLED,
		DOWNLOAD_NEEDED,
		DOWNLOAD_WAITING,
		DOWNLOAD_IN_PROGRESS,
		DOWNLOAD_COMPLETED
	}

	public enum Type {
		TYPE_CARD,
		TYPE_FAVOURITE,
		TYPE_SMALL,
		TYPE_INTRO,
		TYPE_MANAGE
	}

	/**
	 * The empty default is passed as is to theme lookups until a screen is set.
	 */
	protected String themeScreen = "";
	/**
	 * Starting at DOWNLOAD_NEEDED lets the connectivity receiver refresh the button before any
	 * update runs.
	 */
	private Status currentStatus = Status.DOWNLOAD_NEEDED;
	private BroadcastReceiver networkStateReceiver = null;
	private InAppProduct product = null;
	/**
	 * Null until updateLayout runs.
	 */
	protected ProgressBar progressBar;
	protected Tour tour;
	/**
	 * Field initializers run before constructor bodies, so constructors that take no type inflate
	 * the card layout.
	 */
	protected Type type = Type.TYPE_CARD;
}
