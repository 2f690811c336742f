package com.brisalio.acoustiguidemobile.theme;

import static org.junit.Assert.assertEquals;

import com.brisalio.autour.Autour;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's theme gives a tablet its own look where one is set, and the default look elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Before
    public void setUp() throws Exception {
        Field application = Autour.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, RuntimeEnvironment.getApplication());
    }

    @Test
    public void phoneGetsDefaultLook() {
        Theme theme = AMTheme.getCurrentTheme();
        assertEquals(16, theme.getThemable("quiz", "quiz_question_text_disabled").text.size);
        // No tablet look set: the default one on every device.
        assertEquals(0xFF666666, (int) theme.getThemable("quiz", "stop_text").color.get());
    }

    @Test
    public void tabletGetsTabletLook() {
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertEquals(22, AMTheme.getCurrentTheme().getThemable("quiz", "quiz_question_text_disabled").text.size);
    }
}
