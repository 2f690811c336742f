package com.brisalio.acoustiguidemobile;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.brisalio.util.StringUtils;

/** Each string that its callers format, formatted with the arguments those callers pass. */
@RunWith(RobolectricTestRunner.class)
public class StringFormatsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void countsThroughGetFormattedString() {
        // ZoomActivity, StopFooterView, QuizInfoView/QuizResultView/StopGridView (Integer map values)
        assertEquals("2 of 5", StringUtils.getFormattedString(context, R.string.LABEL_X_OF_Y, 1 + 1, 5));
        assertEquals("Section 1 of 3", StringUtils.getFormattedString(context, R.string.LABEL_SECTION_X_OF_Y, 0 + 1, 3));
        assertEquals("3 of 4", StringUtils.getFormattedString(context, R.string.LABEL_QUIZ_X_OF_Y,
                Integer.valueOf(3), Integer.valueOf(4)));
        // TourDownloadButton: the size as a String
        assertEquals("Download this tour (12MB)?",
                StringUtils.getFormattedString(context, R.string.DOWNLOAD_CONFIRM, "12MB"));
    }

    @Test
    public void spinnerLabelTakesPositionAndCount() {
        // InfiniteSpinner's accessibility text with HomeActivity's and KeypadView's LABEL_X_OF_Y
        assertEquals("3 of 7", String.format(Locale.US, text(R.string.LABEL_X_OF_Y), 2 + 1, 7));
    }

    @Test
    public void tourButtonMessages() {
        // TourIntroTourButton passes the size as a CharSequence and the number of products as an int
        CharSequence size = new StringBuilder("40MB");
        assertEquals("Download this tour (40MB)?", String.format(text(R.string.DOWNLOAD_CONFIRM), size));
        assertEquals("Connect to the internet to download this tour (40MB).",
                String.format(text(R.string.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE), size));
        assertEquals("Unlock all 3 tours", String.format(text(R.string.LABEL_UNLOCK_ALL_TOURS), 3));
        // TourDownloader: Locale.US and a size string
        assertEquals("Connect to the internet to download this tour (2MB).",
                String.format(Locale.US, text(R.string.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE), "2MB"));
    }

    @Test
    public void loaderMessagesTakeSizeAndUnit() {
        // LoaderMediator.formatDownloadSize: a double and the unit text
        assertEquals("An update of 1.5 MB is available. Download it now?",
                String.format(Locale.US, text(R.string.DOWNLOAD_IS_OPTIONAL), 1.5, text(R.string.MEGABYTES)));
        assertEquals("The update needs 512.0 KB but there is not enough space on the device.",
                String.format(Locale.US, text(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL), 512.0,
                        text(R.string.KILOBYTES)));
    }
}
