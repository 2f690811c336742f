/*
 * AutourConfig reflects Project's static settings when it is built. The first test checks the
 * values as built into the project. The second overwrites several statics, builds a fresh config,
 * and restores the statics in finally, because they outlive the test.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutourConfigTest {

    @Test
    public void readsProjectSettings() {
        AutourConfig config = new AutourConfig();
        assertEquals("http://127.0.0.1:18080", config.getServerAddress());
        assertEquals("http://127.0.0.1:18080/payment", config.getPaymentURLBase());
        assertEquals(1L, config.getApplicationId());
        assertArrayEquals(new String[] { "en", "fr" }, config.getSupportedLanguages());
        // Splash resources and durations come in pairs, one duration for each resource.
        assertEquals(config.getSplashResources().length, config.getSplashDurations().length);
        assertFalse(config.forceLanguageSelection());
        assertTrue(config.deviceIdDisabled());
        assertEquals("r1", config.getApplicationRevision());
    }

    @Test
    public void followsChangedSettings() {
        String language = Project.DEFAULT_LANGUAGE;
        String server = Project.SERVER_ADDRESS;
        try {
            // With no default language set, the config still yields "en", as checked below.
            Project.DEFAULT_LANGUAGE = null;
            Project.FORCE_LANGUAGE_SELECTION = 1;
            // With this flag the revision gets a "!" suffix, so "r1" becomes "r1!".
            Project.BUILD_HAS_MODIFICATIONS = true;
            Project.SERVER_ADDRESS = "http://127.0.0.1:18081";
            AutourConfig config = new AutourConfig();
            assertEquals("en", config.getDefaultLanguage());
            assertTrue(config.forceLanguageSelection());
            assertEquals("r1!", config.getApplicationRevision());
            assertEquals("http://127.0.0.1:18081/api/3.0/blob/7/3", Hosts.address_for_blob(7, 3));
        } finally {
            Project.DEFAULT_LANGUAGE = language;
            Project.FORCE_LANGUAGE_SELECTION = 0;
            Project.BUILD_HAS_MODIFICATIONS = false;
            Project.SERVER_ADDRESS = server;
        }
    }
}
