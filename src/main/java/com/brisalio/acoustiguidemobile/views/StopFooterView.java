/*
 * Shows a sliding footer that lists a stop's sections and lets the user switch between them.
 * setTourAndStop stores the tour and stop, resets the selection to section 0, shows the section
 * controls only when the stop's language entry has more than one section, and tints them with the
 * tour colour. The "more" button rebuilds one StopSectionButton per section and expands the
 * footer. Tapping a button selects that section, notifies each ISectionListener and retracts the
 * footer, and the retract callback clears the list. setSection marks the selected button and fills
 * the number and title labels, and onBack closes an open list.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Footer view showing the sections of a stop and letting the user pick one.
 */
public class StopFooterView extends SlideoutLayout
{
    /**
     * The stop that is currently being (or is about to be) displayed.
     * Since the stop can have multiple sections, we need this reference to update the section
     * stuff as needed.
     */
    private Stop stop = null;

    /**
     * Used for the tour colour and passed to each section button.
     */
    private Tour tour = null;

    /**
     * Index of the currently selected section.
     */
    private int sectionIndex = 0;

    /**
     * Set by showHideSectionList as soon as it is called, not when the animation ends; onBack
     * reads it.
     */
    private boolean sectionListShowing = false;

    /**
     * Listeners are kept in the order added and may contain duplicates.
     */
    private List<ISectionListener> listeners = new ArrayList<ISectionListener>();

    /**
     * Creates a StopFooterView for the given context.
     * @param context
     */
    public StopFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout must be inflated before the findViewById calls below.
        inflate(context, R.layout.stop_footer, this);

        // set up the buttons
        findViewById(R.id.footer_section_more).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showHideSectionList(true);
            }
        });

        findViewById(R.id.footer_section_close).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showHideSectionList(false);
            }
        });

        setGravity(Gravity.BOTTOM);
    }

    public StopFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StopFooterView(Context context) {
        this(context, null, 0);
    }

    public void addSectionListener(ISectionListener listener)
    {
        // Adding the same listener twice makes it notified twice; remove drops one occurrence.
        listeners.add(listener);
    }

    public void removeSectionListener(ISectionListener listener)
    {
        listeners.remove(listener);
    }



    /**
     * Sets the stop that we should be displaying/using for the section updating
     *
     * @param tour The tour containing the stop.
     * @param stop The stop in question.
     */
    public void setTourAndStop(Tour tour, Stop stop)
    {
        this.tour = tour;
        this.stop = stop;

        // Runs after the fields are assigned because setSection reads stop. With a null stop it
        // still resets the labels to their defaults.
        setSection(0);

        if (stop != null)
        {

            boolean bSectionsPresent = false;
            Stop.StopByLanguage stopI18n = Util.byLanguage(stop.i18n);
            // One section or none hides the section controls.
            if(stopI18n != null && stopI18n.sections.size() > 1)
                bSectionsPresent = true;
            showHideSectionDetail(bSectionsPresent);
            int tourColor = TourData.tourColorByTour(tour);

            ViewUtils.viewop(this, R.id.footer_section_more_chevron).colorImage(tourColor);
            ViewUtils.viewop(this, R.id.footer_section_close_chevron).colorImage(tourColor);
            ThemedImageView footer_section_close_chevronView = (ThemedImageView)findViewById(R.id.footer_section_close_chevron);
            footer_section_close_chevronView.setChecked(true);

            ViewUtils.viewop(this, R.id.footer_section_more_text).colorText(tourColor);
            ViewUtils.viewop(this, R.id.footer_section_close_text).colorText(tourColor);
        }
    }

    public void setSection(int newSectionIndex)
    {

        ViewGroup sectionList = (ViewGroup)findViewById(R.id.footer_section_list);
        // Buttons exist only while the list has been built, so selection marks are changed only
        // then; the old index is cleared before it is replaced.
        if (sectionList.getChildCount() > 0)
        {
            ((StopSectionButton)sectionList.getChildAt(sectionIndex)).setSelected(false);
        }

        sectionIndex = newSectionIndex;

        if (sectionList.getChildCount() > 0)
        {
            ((StopSectionButton)sectionList.getChildAt(sectionIndex)).setSelected(true);
        }

        // Put some default text first.
        ViewUtils.viewop(this, R.id.footer_section_number).setText("");
        ViewUtils.viewop(this, R.id.footer_section_title).setText(S.LABEL_MULTIMEDIA_MENU());

        // The number and title are filled only when AMConfig.isShowSectionTitleEnabled() returns
        // false and a stop is set; otherwise the defaults above remain.
        if (!AMConfig.isShowSectionTitleEnabled() && stop != null)
        {
            Stop.StopByLanguage stopI18n = Util.byLanguage(stop.i18n);
            // An out-of-range index keeps the default labels.
            if (stopI18n != null && newSectionIndex >= 0 && newSectionIndex < stopI18n.sections.size())
            {
                Stop.StopSectionByLanguage stopSection = stopI18n.sections.get(newSectionIndex);
                if (stopSection != null)
                {
                    // The index is zero-based, so section 0 of 3 passes 1 and 3 to the format.
                    String sectionLabel = StringUtils.getFormattedString(getContext(), R.string.LABEL_SECTION_X_OF_Y, newSectionIndex + 1, stopI18n.sections.size());
                    ViewUtils.viewop(this, R.id.footer_section_number).setText(sectionLabel);

                    ThemedTextView titleTextView = (ThemedTextView)findViewById(R.id.footer_section_title);
                    // The title is given a directional mark and then rendered as HTML.
                    titleTextView.setHtml(StringUtils.stringWithDirectionalMark(stopSection.title).toString());
                }
            }
        }
    }

    public boolean onBack()
    {
        // Returns true only when this call closes an open section list.
        boolean bHandled = false;

        if (sectionListShowing)
        {
            showHideSectionList(false);
            bHandled = true;
        }

        return bHandled;
    }

    private void showHideSectionDetail(boolean bShow)
    {
        int visible = bShow ? View.VISIBLE : View.GONE;
        findViewById(R.id.footer_section_detail).setVisibility(visible);
    }

    private void showHideSectionList(boolean bShow)
    {
        ViewAnimator viewAnimator = (ViewAnimator)findViewById(R.id.footer_section_detail);
        // Child 1 is displayed while the list is shown and child 0 otherwise.
        viewAnimator.setDisplayedChild(bShow ? 1 : 0);


        // set up the list of sections
        ViewGroup sectionList = (ViewGroup)findViewById(R.id.footer_section_list);

        if (bShow)
        {
            // Clearing first keeps repeated openings from stacking duplicate buttons.
            sectionList.removeAllViews();

            if (stop != null)
            {
                Stop.StopByLanguage stopI18n = Util.byLanguage(stop.i18n);

                if (stopI18n != null)
                {
                    for (int ii = 0; ii < stopI18n.sections.size(); ++ii)
                    {
                        // A final copy is needed so the anonymous listener can capture this loop's
                        // index.
                        final int sectionIndexFinal = ii;
                        // The current selection is passed so each button knows whether it is
                        // selected.
                        StopSectionButton sectionButton = new StopSectionButton(getContext(), tour, stop, ii, sectionIndex);
                        sectionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View button) {
                                setSection(sectionIndexFinal);
                                // Iterating a copy lets a listener add or remove listeners without
                                // disturbing this loop. Null entries are skipped.
                                for (ISectionListener listener : new ArrayList<ISectionListener>(listeners))
                                {
                                    if (listener != null)
                                    {
                                        listener.onStopSectionChanged(sectionIndexFinal);
                                    }
                                }
                                showHideSectionList(false);
                            }
                        });

                        sectionList.addView(sectionButton);
                    }
                }
            }

            sectionList.setVisibility(View.VISIBLE);

            // ensure that all of the list is visible
            triggerExpand();
        }
        else
        {
            final ViewGroup finalSectionList = sectionList;
            // The list is cleared and hidden inside the Runnable given to triggerRetract rather
            // than right away. That Runnable casts getParent, so the footer's parent must be a
            // TranslucentHeaderLayout.
            triggerRetract(new Runnable() {
                @Override
                public void run() {
                    finalSectionList.removeAllViews();
                    finalSectionList.setVisibility(View.GONE);

                    ((TranslucentHeaderLayout)getParent()).oneshotInsetUpdate(false, false, false, true);
                }
            });
        }

        sectionListShowing = bShow;
    }

    @Override
    /**
     * Shrinks the available height by the header bar height so the footer stays within the parent's bounds.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: an AT_MOST height of 1000 px with a 56 px header bar is measured as 944.
        // UNSPECIFIED heights and heights no larger than the bar are passed through unchanged.
        int headerHeight = (int) getResources().getDimension(R.dimen.header_bar_height);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize > headerHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize - headerHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Receives the zero-based index of the section chosen in the list, after setSection has
     * already applied it.
     */
    public interface ISectionListener
    {
        void onStopSectionChanged(int destinationSectionIndex);
    }
}
