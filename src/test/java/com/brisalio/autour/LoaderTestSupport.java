package com.brisalio.autour;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

    /**
     * Autour's application and instance, the preferences, and a started Datastore (language "en")
     * whose active snapshot 1 lists the given models and files, its tag list "premium" when asked.
     * Returns a store for the models' versions; the caller puts them and finishes it.
     */
    public static Datastore openStore(boolean premium, long[] models, long... files) throws IOException {
        setStatic(Autour.class, "application", RuntimeEnvironment.getApplication());
        setStatic(Autour.class, "instance", Robolectric.buildActivity(Autour.class).get());
        Preferences.setContext(RuntimeEnvironment.getApplication());
        Datastore.start();
        Datastore.set_language("en");
        if (!Datastore.load_snapshot_entries(1, bundle(premium, models, files)))
            throw new AssertionError("snapshot not loaded");
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));
        return new Datastore();
    }

    /** A snapshot-v3 bundle of the models (type 2) and files, each of version 1. */
    private static byte[] bundle(boolean premium, long[] models, long[] files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0); out.writeLong(0);
        if (premium) {
            out.writeByte(1); out.writeShort(7); out.writeBytes("premium");
            out.writeByte(1); out.writeByte(0);
        } else {
            out.writeByte(0);
            out.writeByte(0);
        }
        out.writeInt(models.length + files.length);
        for (long uid : models) {
            out.writeByte(2); out.writeLong(uid); out.writeLong(1); out.writeInt(300); out.writeByte(0);
        }
        for (long uid : files) {
            out.writeByte(SnapshotItem.TYPE_FILE); out.writeLong(uid); out.writeLong(1); out.writeInt(150);
            out.writeByte(0); out.writeInt(4096); out.writeShort(0); out.writeByte(1);
        }
        return bytes.toByteArray();
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
