/*
 * Unit tests of SelectLanguageOperation on the loader's test support. Each test sets or clears the
 * saved ActiveLanguage preference and sets the default locale. The delegate's report is recorded
 * in selected and changed. setUp starts the support with a Mediator that remembers dismissed
 * dialogs. tearDown restores the locale and finishes the support, so no test leaks state into the
 * next. The forced-selection test runs the operation on its own thread, since run waits for the
 * dialog's answer while the test drives the main looper.
 */
package com.brisalio.autour.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.IAutourDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectLanguageOperationTest {

    /** The mediator that the loader reports to; it keeps the dialog whose dismissal it heard. */
    static class Mediator extends LoaderMediator {
        /**
         * Null until the loader reports a dismissal.
         */
        IAutourDialog dismissed;

        @Override
        public void dialogWasDismissed(IAutourDialog dialog) {
            dismissed = dialog;
            // Passes the call on, so the base mediator's own handling still happens.
            super.dialogWasDismissed(dialog);
        }
    }

    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private Mediator mediator;
    private String selected;
    /**
     * Boxed, so it stays null until the delegate is called.
     */
    private Boolean changed;

    @Before
    public void setUp() {
        mediator = new Mediator();
        LoaderTestSupport.start(mediator);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        LoaderTestSupport.finish();
    }

    private SelectLanguageOperation operation(String saved, Locale device) {
        // commit writes at once, so the operation sees the value; putting null removes the key,
        // which is how the tests say nothing is saved.
        RuntimeEnvironment.getApplication().getSharedPreferences(Loader.preferenceName, Context.MODE_PRIVATE)
                .edit().putString("ActiveLanguage", saved).commit();
        Locale.setDefault(device);
        SelectLanguageOperation operation = new SelectLanguageOperation(null);
        operation.setDelegate(new SelectLanguageOperation.Delegate() {
            @Override
            public void selectedLanguage(String language, boolean languageChanged) {
                selected = language;
                changed = languageChanged;
            }
        });
        return operation;
    }

    private String savedLanguage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Loader.preferenceName, Context.MODE_PRIVATE)
                .getString("ActiveLanguage", null);
    }

    @Test
    public void savedLanguageComesFirst() {
        // A saved "fr" wins over an English device and is reported as no change.
        operation("fr", Locale.ENGLISH).run();
        assertEquals("fr", selected);
        assertFalse(changed);
    }

    @Test
    public void deviceLanguageWhenNoneSaved() {
        // With nothing saved, the device's French is taken and reported as a change, then stored
        // both in the preferences and in the Datastore.
        operation(null, Locale.FRENCH).run();
        assertEquals("fr", selected);
        assertTrue(changed);
        assertEquals("fr", savedLanguage());
        assertEquals("fr", Datastore.get_language());
    }

    @Test
    public void firstSupportedWhenDeviceLanguageIsNot() {
        SelectLanguageOperation operation = operation(null, Locale.JAPANESE);
        // Japanese is not offered, so automatic choice falls back to the first supported language,
        // English here.
        operation.setMakeAutomaticChoice(true);
        operation.run();
        assertEquals("en", selected);
    }

    @Test
    public void forcedSelectionAsksAndTakesTheOptionPicked() throws Exception {
        SelectLanguageOperation operation = operation(null, Locale.ENGLISH);
        operation.setForceSelection(true);
        Thread loader = new Thread(operation);
        loader.start();

        AlertDialog dialog = null;
        // Polls up to 100 times at 20 ms, about two seconds, idling the main looper each time so
        // the dialog posted from the loader thread gets shown.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        // English (the device language, marked) is the first button, French the second.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most two seconds; isAlive then tells whether run returned after the click.
        loader.join(2000);

        assertFalse(loader.isAlive());
        assertEquals("fr", selected);
        assertEquals("fr", savedLanguage());
        assertFalse(dialog.isShowing());
        assertNotNull(mediator.dismissed);
        // The dismissed dialog's context string identifies it as the language dialog.
        assertEquals("language-dialog", mediator.dismissed.getContext());
    }
}
