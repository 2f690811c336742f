/*
 * Checks Preferences.create, which turns a plain interface into an object that stores values
 * through the context given to setContext. A getter and a setter named for the same property share
 * one stored value. For methods that take a key, the value or default comes first and the key
 * string second, and an unused key gives back the default.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    interface SplashShown {
        boolean hasShownSplash();
        void setHasShownSplash(boolean shown);
    }

    interface Scores {
        int get(int def, String key);
        void set(int value, String key);
    }

    @Before
    public void setUp() {
        // Needed before any create call, since the stored values go through this context.
        Preferences.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setterAndGetterShareOneKey() {
        SplashShown pref = Preferences.create(SplashShown.class);
        assertFalse(pref.hasShownSplash());
        pref.setHasShownSplash(true);
        // A fresh instance sees the stored true, so the value outlives the object that wrote it.
        assertTrue(Preferences.create(SplashShown.class).hasShownSplash());
    }

    @Test
    public void secondArgumentNamesTheKey() {
        Scores scores = Preferences.create(Scores.class);
        scores.set(7, "quiz1");
        assertEquals(7, scores.get(0, "quiz1"));
        assertEquals(3, scores.get(3, "quiz2"));
    }
}
