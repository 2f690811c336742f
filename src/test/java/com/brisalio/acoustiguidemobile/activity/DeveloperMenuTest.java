package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AppRunner;
import com.brisalio.widget.TristanEditText;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a device the server marks "dev": the developer screen turns the registration form on, the home
 * screen comes back with its menu row, and the form is filled in and submitted (not while it is empty).
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperMenuTest {
    private SampleCopy sample;

    @Before
    public void setUp() throws Exception {
        sample = new SampleCopy(Map.of("dev_flag", "dev"));
    }

    @After
    public void tearDown() {
        sample.stop();
    }

    @Test
    public void developerSwitchTurnsOnRegistrationWhichIsFilledIn() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull(home);
        home.findViewById(R.id.menuBtn).performClick();
        assertTrue(home.findViewById(R.id.Developer).isShown());
        assertFalse(home.findViewById(R.id.Register).isShown());
        home.findViewById(R.id.Developer).performClick();
        DeveloperActivity developer = AppRunner.runUntil(DeveloperActivity.class, 5000);
        ToggleButton register = (ToggleButton) developer.getWindow().getDecorView().findViewWithTag("menu_register_enabled");
        assertFalse(register.isChecked());
        register.performClick();
        developer.onBackPressed();
        assertEquals(DeveloperActivity.RESULT_RESTART, shadowOf(developer).getResultCode());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(developer).getResultCode(), shadowOf(developer).getResultIntent());

        HomeActivity again = AppRunner.runUntil(HomeActivity.class, 5000);
        assertTrue(home.isFinishing());
        again.findViewById(R.id.menuBtn).performClick();
        again.findViewById(R.id.Register).performClick();
        RegisterActivity form = AppRunner.runUntil(RegisterActivity.class, 5000);
        TristanEditText email = (TristanEditText) form.findViewById(R.id.email_edit_text);
        View terms = ((ViewGroup) form.findViewById(R.id.terms_text).getParent()).getChildAt(0);
        View submit = form.findViewById(R.id.register_submit_button);
        View error = form.findViewById(R.id.register_email_error_icon);
        // The empty form: Submit is off, and a tap on it brings no thanks.
        long t = SystemClock.uptimeMillis();
        submit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        submit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.findViewById(R.id.success_dialog).isShown());
        // Terms ticked with a wrong address: the address is marked and Submit stays off.
        email.setText("visitor.example.com");
        terms.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(submit.isClickable());
        // The address corrected, as the field loses focus Submit comes on; it shows the thanks.
        email.setText("visitor@example.com");
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertTrue(submit.isClickable());
        submit.performClick();
        assertTrue(form.findViewById(R.id.success_dialog).isShown());
        assertFalse(form.findViewById(R.id.fail_dialog).isShown());
    }
}
