/*
 * A lazily loaded list row that shows one stop's title, subtitle, image and visit marker, in one
 * of three list modes. setTourAndStop or setGamePhoto stores the row's data and calls configure,
 * which installs the tap handler and refreshes the row if it is already inflated. When
 * LazyLoadView calls onUpdateUI, the first call inflates the layout through loadUI, which ends in
 * configureUI; later calls go straight to configureUI. onUnloadUI clears the image and resets
 * stopID, so the next configureUI redoes the image. configureUI does nothing while stop is null,
 * so a data setter must run first.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.LazyLoadView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.Locale;

public class ListItemView extends LazyLoadView {
  
  /**
   * TOUR and GPS_OR_BEACON_TOUR map to the same layout ids. GPS_OR_BEACON_TOUR differs only in
   * subtitleFromStop, where it shows a distance when stopDetails.isGPSTour is set.
   */
  public static enum ListType {
    SEARCH,
    TOUR,
    GPS_OR_BEACON_TOUR
  }
  
  /**
   * Nothing is inflated here; the layout is built later by loadUI through onUpdateUI.
   */
  public ListItemView(Context context,ListType listType) {
    super(context);
    this.listType = listType;
  }

  /**
   * Set by setTourAndStop when stop_type is "quiz_question", and cleared by setGamePhoto; question
   * is looked up only while this is true.
   */
  boolean isQuestionStop = false;
  /**
   * Long.MIN_VALUE means no image has been shown yet, so the first configureUI always handles the
   * image. After that the image is only redone when the stop uid changes, a game photo is set or
   * the row is unloaded.
   */
  private long stopID = Long.MIN_VALUE;
  Tour tour;
  QuestionModel question;
  Stop stop;
  TourActivity.StopDetails stopDetails;
	/**
	 * When set, the photo's file replaces the stop image, the heading reads the game label, and
	 * tour and stopDetails are null.
	 */
	private AMScrapbook.PhotoItem photoItem = null;
	ListType listType;
  
  private void loadUI() {
    ListItemView.inflate(this.getContext(),R.layout.list_item_view,this);
    // The contents layout is inflated into the container from the outer layout, so the outer one
    // must be inflated first.
    ListItemView.inflate(this.getContext(),R.layout.list_item_contents,(ViewGroup) this.findViewById(R.id.list_item_contents));
    for(ListType eachListType : ListType.values()) {
      // Comparing ids rather than types lets TOUR and GPS_OR_BEACON_TOUR share one block. For
      // SEARCH, description_search is shown and description_tour is hidden on both of its
      // iterations.
      this.findViewById(this.descriptionIdForType(eachListType)).setVisibility(this.descriptionIdForType(listType) == this.descriptionIdForType(eachListType) ? View.VISIBLE : View.GONE);
    }
    
    int spacing = Platform.pxFromDp(10, this.getContext());
    boolean isRTL = StringUtils.isLocaleRightToLeft();
    
    View imageView = this.findViewById(R.id.image);
    // The 10dp gap goes on the text side of the image: right padding in left-to-right locales,
    // left padding in right-to-left ones.
    imageView.setPadding(isRTL ? spacing : 0, 0, isRTL? 0 : spacing, 0);
    
    LinearLayout stopCodeContainer = (LinearLayout) this.findViewById(R.id.stop_code_container);
    HomeActivity.reverseLayoutIfRTL(stopCodeContainer);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stopCodeContainer.getLayoutParams();
    // The stop code sits at the bottom, at the trailing edge: right in left-to-right locales, left
    // in right-to-left ones.
    params.gravity = Gravity.BOTTOM | (isRTL ? Gravity.LEFT : Gravity.RIGHT);
    stopCodeContainer.setLayoutParams(params);
    
    HomeActivity.reverseLayoutIfRTL((LinearLayout) this.findViewById(R.id.list_elements_container));
    ((LinearLayout) this.findViewById(R.id.list_elements_container)).setGravity(Gravity.CENTER_VERTICAL | (isRTL ? Gravity.RIGHT : Gravity.LEFT));
    
    // Fills the freshly inflated views with the data stored by the setters.
    this.configureUI();
  }
  
  /**
   * Only stores the type; the ids it selects are read on the next configureUI.
   */
  public void setListType(ListType newListType) {
    listType = newListType;
  }
  
  private void configure() {
    this.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Rows with no stop ignore taps. Auto triggering is paused inside TourActivity before
        // navigating, and 0L stands in for the tour uid when there is no tour, as for game photos.
        if(stop == null) return;
        if(v.getContext() instanceof TourActivity)
          ((TourActivity) v.getContext()).pauseAutoTrigger();
        HomeActivity.goToStop(v.getContext(), stop.uid, tour != null ? tour.uid : 0L);
      }
    });
    // R.id.image exists only after loadUI, so this skips rows that are not inflated yet.
    if(this.findViewById(R.id.image) != null)
      this.configureUI();
  }
  
  public void updateUI() {
    // && binds before ||, so this refreshes an inflated row, or a loaded row that shows a
    // question.
    if(this.findViewById(R.id.image) != null || this.isLoaded() && this.isQuestionStop)
      this.configureUI();
  }
  
  private void configureUI() {
      if(stop == null) return;
      
      // When there is no entry for the current language, the title is cleared.
      Stop.StopByLanguage stopI18n = Util.byLanguage(stop.i18n);
      View descriptionView = this.findViewById(this.descriptionIdForType(listType));
      
      ((ThemedTextView) descriptionView.findViewById(this.titleIdForType(listType))).setHtml(stopI18n != null ? StringUtils.stringWithDirectionalMark(stopI18n.title).toString() : null);
      ((ThemedTextView) descriptionView.findViewById(this.codeIdForType(listType))).setHtml(this.subtitleFromStop(stopDetails));
      
      // Kick off the download of the stop's image.
      if(this.stopID != stop.uid) {
        // A game photo takes precedence over the stop's first image. With no file the image is
        // hidden; a missing local file is fetched by ImageDownloader into this view.
        FileImageView imageView = (FileImageView) this.findViewById(R.id.image);
        long stopImageID = StopGridView.getFirstAvilableImageIdForStop(stop);
        File photoFile = (photoItem != null) ? photoItem.getFile() : Datastore.getFile(stopImageID);
        
        if(photoFile == null) {
          imageView.setVisibility(View.GONE);
        } else {
          imageView.setVisibility(View.VISIBLE);
          if(photoFile.exists()) {
            imageView.setFile(photoFile);
          } else {
            ImageDownloader task = new ImageDownloader(stopImageID,imageView);
            task.start();
          }
        }
      }
      
      // Remembering the uid lets later refreshes, such as score updates through updateUI, skip the
      // image work.
      this.stopID = stop.uid;
      
      final ImageView visitMarker = (ImageView) descriptionView.findViewById(R.id.visit_marker);
      
      // The three heading cases are a quiz question, a game photo and a plain stop.
      if(this.isQuestionStop) {
          isQuestionStop = true;
          ((ThemedTextView) descriptionView.findViewById(R.id.heading)).setText(R.string.LABEL_QUESTION);
          visitMarker.setVisibility(View.GONE);
          ThemedTextView codeview = (ThemedTextView) descriptionView.findViewById(this.codeIdForType(listType));
          
          //set the score color
          final Theme.Themable colours = AMTheme.getCurrentTheme().getThemable("stop_list", "quiz_question_colours");
          // The subtitle colour comes from the theme's success, fail or disable colour, depending
          // on the answer state.
          if(question.isAnswered()) {
            if(question.isAnsweredCorrect()) {
              
              codeview.setTextColor(colours.color.get("success"));
            }else{
              codeview.setTextColor(colours.color.get("fail"));
            }
          } else {
            codeview.setTextColor(colours.color.get("disable"));
          }
          
      } 
      else if(photoItem != null) {
        ((ThemedTextView) descriptionView.findViewById(R.id.heading)).setText(R.string.LABEL_GAME);
        visitMarker.setVisibility(View.GONE);
      }
      else {
          ((ThemedTextView) descriptionView.findViewById(R.id.heading)).setText(null);
          // Visited stops use the viewed marker with no tint. The code text uses the
          // ThemedTextView's theme colour when it has one, otherwise grey.
          if(TourData.wasStopVisited(stop.uid)) {
            visitMarker.setImageResource(R.drawable.viewed);
            visitMarker.clearColorFilter();
            Integer themeColor = null;
            if(descriptionView.findViewById(this.codeIdForType(listType)) instanceof ThemedTextView)
              themeColor = ((ThemedTextView) descriptionView.findViewById(this.codeIdForType(listType))).getThemeColor();
            ((TristanTextView) descriptionView.findViewById(this.codeIdForType(listType))).setTextColor(themeColor != null ? themeColor : getResources().getColor(R.color.am_grey_98));
          } else {           
            // Unvisited stops tint both the marker and the code text with the tour's colour,
            // multiplied over the drawable.
            visitMarker.setImageResource(R.drawable.unviewed);
            int tourColor = TourData.tourColorByTour(tour);
            ((TristanTextView) descriptionView.findViewById(this.codeIdForType(listType))).setTextColor(tourColor);
            visitMarker.setColorFilter(tourColor,PorterDuff.Mode.MULTIPLY);
          }
      }
  }

  /**
   * Order matters: isQuestionStop must be set before question, and both before configure, because
   * subtitleFromStop and configureUI read them. An unknown stop id leaves the row blank and its
   * taps ignored.
   */
  public void setTourAndStop(Tour tour,TourActivity.StopDetails stopDetails) {
    this.tour = tour;
    this.stopDetails = stopDetails;
    this.stop = Datastore.getStopById(stopDetails.stopId);
    // A stop_type of "quiz_question" gives true; a null, empty or other type gives false.
    this.isQuestionStop = this.stop != null ? (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question")) : false;
    this.question = this.isQuestionStop ? Datastore.getVersionById(this.stop.quiz_question_id, QuestionModel.class) : null;
    
    this.configure();
  }
  
	public void setGamePhoto(AMScrapbook.PhotoItem item) {
		this.photoItem = item;
		// Resetting to Long.MIN_VALUE forces the image to be redone even when the photo's stop has
		// the same uid as the previous row.
		this.stopID = Long.MIN_VALUE;
		this.tour = null;
		this.stopDetails = null;
		this.stop = item.getStop();
    this.isQuestionStop = false;
    this.question = null;
		this.configure();
	}
  
  /**
   * TOUR and GPS_OR_BEACON_TOUR fall through to the tour-layout ids; SEARCH takes the default
   * search ids. The two methods below follow the same rule.
   */
  protected int descriptionIdForType(ListType type) {
    switch(type) {
    case TOUR:
    case GPS_OR_BEACON_TOUR:
      return R.id.description_tour;
    default:
      return R.id.description_search;
    }
  }
  
  protected int titleIdForType(ListType type) {
    switch(type) {
    case TOUR:
    case GPS_OR_BEACON_TOUR:
      return R.id.title;
    default:
      return R.id.search_title;
    }
  }
  
  protected int codeIdForType(ListType type) {
    switch(type) {
    case TOUR:
    case GPS_OR_BEACON_TOUR:
      return R.id.item_id;
    default:
      return R.id.search_item_id;
    }
  }
  
  /**
   * Question rows get a score plus the points label. A GPS tour row in GPS_OR_BEACON_TOUR mode
   * gets a distance. Other rows get the stop code only when the numbering scheme is CODE and no
   * game photo is set.
   */
  protected String subtitleFromStop(TourActivity.StopDetails stopDetails) {
    String subtitle = "";
    if(this.isQuestionStop) {
      // For example, a score of 5 answered correctly shows "5", a wrong answer shows "0", and an
      // unanswered question shows "-". Locale.US keeps the digits western.
      String score = String.format(Locale.US, "%d", question.getScore());
      // Unanswered questions show "-", wrong answers score nothing
      if(question.isAnswered()) {
        if(!question.isAnsweredCorrect())
          score = "0";
      } else {
        score = "-";
      }
      subtitle = String.format(Locale.US, "%s %s", score, this.getContext().getResources().getString(R.string.LABEL_QUIZ_PTS));
    }else{
      // Double.MAX_VALUE marks an unknown distance, shown as the not-applicable label.
      if(this.listType == ListType.GPS_OR_BEACON_TOUR && stopDetails.isGPSTour){
        subtitle = stopDetails.distance == Double.MAX_VALUE
               ? S.LABEL_NOT_APPLICABLE()
               : LocationPopupManager.formatStopDistance(stopDetails.distance, false);
       }
      else if(photoItem == null && AMConfig.getStopNumberingScheme() == AMConfig.StopNumberingScheme.CODE)
        subtitle = stopDetails.code;
    }
    // Returns "" when no case applies, such as a game photo row or a numbering scheme other than
    // CODE.
    return subtitle;
  }
   
  @Override
  protected void onUpdateUI() {
    // The presence of the image view tells whether the layout has been inflated yet.
    if(this.findViewById(R.id.image) != null)
      this.configureUI();
    else
      this.loadUI();
  }

  @Override
  protected void onUnloadUI() {
    // Clearing the file drops the shown image. Resetting stopID makes the next configureUI load
    // the image again.
    FileImageView imageView = (FileImageView) this.findViewById(R.id.image);
    if(imageView != null)
      imageView.setFile((File) null);
    this.stopID = Long.MIN_VALUE;
  }

  @Override
  public boolean isSkipLoadAnimation() {
    return true;
  }
}
