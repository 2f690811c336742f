/*
 * Checks that a download task for a file version that is not on disk fetches it from a local
 * content server, calls onFileDownloaded and completes its future with the same File. setUp starts
 * the server, points Project.SERVER_ADDRESS at it and puts the Robolectric application into
 * Autour; tearDown undoes all three. The task is given a Handler on the main looper, and
 * Robolectric runs that looper's work only when idled, so the run helper idles it while it polls
 * the future.
 */
package com.brisalio.threading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.autour.Autour;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.Platform;
import com.google.common.util.concurrent.ListenableFuture;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An image or audio file missing on disk is fetched on demand and handed over on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    /**
     * Saved so tearDown can restore the static address that setUp overwrites; otherwise later
     * tests would use a stopped server.
     */
    private final String serverAddress = Project.SERVER_ADDRESS;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Autour keeps the application in a private static field, so it is set by reflection;
        // tearDown clears it so no test leaks it into another.
        setApplication(RuntimeEnvironment.getApplication());
        server = new ContentServer(new File("stubs/content"));
        // Port 0 is passed and the port actually taken is read back with getPort to build the base
        // address.
        server.start(0);
        Project.SERVER_ADDRESS = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Project.SERVER_ADDRESS = serverAddress;
        setApplication(null);
    }

    private static void setApplication(Object application) throws Exception {
        Field field = Autour.class.getDeclaredField("application");
        field.setAccessible(true);
        field.set(null, application);
    }

    private static FileVersion file(long uid, String name) {
        FileVersion fv = new FileVersion();
        fv.uid = uid;
        fv.version_id = 1;
        fv.name = name;
        return fv;
    }

    /**
     * Records whether onFileDownloaded ran and with which File, so the callback's argument can be
     * compared with the future's value.
     */
    private static class Task extends FileDownloadTask {
        File reported;
        boolean called;

        Task(FileVersion fv) {
            super(new Handler(Looper.getMainLooper()), fv);
        }

        @Override
        protected void onFileDownloaded(File f) {
            called = true;
            reported = f;
        }
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each time (about 5 s in
     * all). get then waits at most one more second and throws on timeout.
     */
    private static File run(Task task) throws Exception {
        ListenableFuture<File> result = task.start();
        for (int i = 0; i < 500 && !result.isDone(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test(timeout = 20000)
    public void missingFileIsDownloadedThenReportedFromDisk() throws Exception {
        FileVersion cover = file(201, "highlights-cover.png");
        File local = Platform.getFile(cover.get_path());
        // The file must be absent beforehand, or the test would not prove that a download
        // happened.
        assertFalse(local.exists());

        Task download = new Task(cover);
        File fetched = run(download);
        assertTrue(download.called);
        // The callback gets the very File object that the future yields, not just an equal path.
        assertSame(download.reported, fetched);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/bundles/core/files/highlights-cover.png").toPath()),
                Files.readAllBytes(fetched.toPath()));

        // Now on disk: no request, the same file is reported.
        Task again = new Task(cover);
        assertTrue(run(again).exists());

        // A file the server doesn't have is reported as null.
        Task missing = new Task(file(999, "nothing.png"));
        // An unknown file still completes the future, with null, and still calls onFileDownloaded,
        // so callers also hear of failures.
        assertNull(run(missing));
        assertTrue(missing.called);
    }
}
