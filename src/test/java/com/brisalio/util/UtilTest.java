/*
 * Checks Util.byLanguage, which takes from a language-keyed map the entry for the language chosen
 * through SelectLanguageOperation.setLanguage, and gives null when that language is missing or the
 * map is null. tearDown restores the JVM default Locale and clears the language in Datastore, so
 * no other test inherits them.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.loader.SelectLanguageOperation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Captured when the test object is built, so tearDown can put back the default Locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Datastore.set_language(null);
    }

    @Test
    public void byLanguageTakesTheChosenLanguageOnly() {
        Map<String, String> titles = new HashMap<String, String>();
        titles.put("en", "Cathedral");
        titles.put("fr", "Cath\u00e9drale");

        SelectLanguageOperation.setLanguage(RuntimeEnvironment.getApplication(), "fr");
        assertEquals("Cath\u00e9drale", Util.byLanguage(titles));

        // Content without the chosen language is skipped by the callers: no English stand-in.
        SelectLanguageOperation.setLanguage(RuntimeEnvironment.getApplication(), "de");
        // No German entry gives null, even though English is present.
        assertNull(Util.byLanguage(titles));
        // The cast makes the null argument resolve to the Map form of byLanguage.
        assertNull(Util.byLanguage((Map<String, String>) null));
    }
}
