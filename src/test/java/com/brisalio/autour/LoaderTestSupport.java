package com.brisalio.autour;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts the process in the state that Autour.onCreate leaves it in, with the given mediator and
 * no loader running, and resumes an activity for the loader's dialogs.
 */
public final class LoaderTestSupport {

    private LoaderTestSupport() {
    }

    public static AutourActivityBase start(LoaderMediator mediator) {
        setStatic(Autour.class, "application", RuntimeEnvironment.getApplication());
        setStatic(Autour.class, "isRunning", true);
        setStatic(LoaderMediator.class, "instance", mediator);
        return Robolectric.buildActivity(AutourActivityBase.class).setup().get();
    }

    /** Leaves no mediator behind for the tests that start the app. */
    public static void finish() {
        setStatic(LoaderMediator.class, "instance", null);
        setStatic(Autour.class, "isRunning", false);
        setStatic(Autour.class, "application", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
