/*
 * Builds one selectable menu row for a section of a tour stop. The row shows the section's 1-based
 * number, or a "current" icon when selected, on the left. It shows the section title as its text
 * and an icon for the section type on the right. Both icons fall back to built-in drawables unless
 * the current theme's "stop_detail" entries supply an image. The constructor records the stop,
 * tour and index before calling setSelected, which reads them to draw the row.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

public class StopSectionButton extends MenuItem {
    private Stop stop;
    private Tour tour;
    private int sectionIndex;

    public StopSectionButton(Context context, Tour tour, Stop stop, int sectionIndex, int indexSelected) {
        super(context);
        this.stop = stop;
        this.tour = tour;
        this.sectionIndex = sectionIndex;
        // The fields above must already be set, because setSelected reads sectionIndex, stop and
        // tour to build the row.
        setSelected(sectionIndex == indexSelected);

        if (stop != null) {
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
            if (i18n != null) {
                // An index outside the localized section list leaves the row without a right icon
                // or divider setting, instead of throwing.
                if (sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
                    Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);
                    // Hides the divider only under the last section, so for 3 sections, rows 0 and
                    // 1 get one and row 2 does not.
                    setDividerVisible(sectionIndex != i18n.sections.size() - 1);
                    int iconDrawableId = 0;
                    String themableId = "";
                    // Section type: 0 = image, 1 = audio, 2 = video
                    switch (section.type) {
                        case 0:
                            iconDrawableId = R.drawable.footer_icon_image;
                            themableId = "section_icon_image";
                            break;
                        case 1:
                            iconDrawableId = R.drawable.footer_icon_audio;
                            themableId = "section_icon_audio";
                            break;
                        case 2:
                            iconDrawableId = R.drawable.footer_icon_video;
                            themableId = "section_icon_video";
                            break;
                    }
                    // A themed image, if any, replaces the default icon chosen above; for a type
                    // outside 0 to 2, the id stays 0 unless the theme gives one.
                    Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", themableId);
                    if (themable != null && themable.image.get() != null) {
                        iconDrawableId = themable.image.get();
                    }
                    setIconRight(iconDrawableId, 0);
                }
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            int iconDrawableId = R.drawable.footer_icon_current;
            Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", "menu_item_selected");
            if (themable != null && themable.image.get() != null) {
                iconDrawableId = themable.image.get();
            }
            setIconLeft(iconDrawableId, 0);
        } else {
            // Shows the 1-based position, so sectionIndex 2 displays "3".
            setTextIcon("" + (sectionIndex + 1), "stop_detail");
        }
        if (stop != null) {
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
            if (i18n != null) {
                if (sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
                    Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);
                    CharSequence text = StringUtils.stringWithDirectionalMark(section.title).toString();
                    // Selected rows pass no colour, while unselected rows use the tour's colour.
                    setText(text, selected ? null : TourData.tourColorByTour(tour), selected, "stop_detail");
                }
            }
        }
    }
}
