/*
 * A JUnit rule built on TemporaryFolder. before copies the sample data from stubs/server/data into
 * the fresh folder and starts a KioskServer on the port of R.string.kiosk_url; after stops the
 * server before the folder is deleted. Each test gets its own copy, so a test may change the
 * served files freely. startHome, settle and rows are static, so tests without the rule can use
 * them too.
 */
package com.lanvavio.anderlechtkiosk.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvavio.anderlechtkiosk.androidapp.model.Magazine;
import com.lanvavio.anderlechtkiosk.androidapp.view.Home;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import kioskserver.KioskServer;

/**
 * As a rule, runs the kiosk-server stand-in at the app's server address on a copy of its sample
 * in a temporary folder; its static members start the app's screens and wait for their work.
 */
public class KioskTestSupport extends TemporaryFolder {

    private KioskServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        File folder = getRoot();
        Path sample = new File("stubs/server/data").toPath();
        // Files.walk lists a directory before its contents, so each parent exists by the time its
        // files are copied; a copied directory is created empty.
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = folder.toPath().resolve(sample.relativize(path).toString());
                // The walk's first path is the sample root itself, which maps to the temporary
                // folder that already exists.
                if (!Files.exists(copy)) {
                    Files.copy(path, copy);
                }
            }
        }
        // Only the port is taken from the app's server address, so the app's requests reach this
        // server.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.kiosk_url));
        server = new KioskServer(folder, url.getPort());
    }

    @Override
    protected void after() {
        // Stopped first so the server no longer uses the files when TemporaryFolder deletes them.
        stopServer();
        super.after();
    }

    public void stopServer() {
        server.stop();
    }

    /** Home as Main starts it, once its first refresh is done. */
    public static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // setup only drives the lifecycle; the wait covers the background work Home started
        // meanwhile.
        settle();
        return home;
    }

    /** Runs the main looper until no AsyncTask is left and what they posted has run. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 20 seconds with an AssertionError rather than hanging.
        long end = System.nanoTime() + 20_000_000_000L;
        long quiet = -1;
        do {
            // Runs whatever is due on the main looper, such as onPostExecute callbacks, which may
            // submit further tasks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // a worker doesn't count a task it has just taken for a moment, so no task must be
            // left on two checks with none done between them
            long done = pool.getCompletedTaskCount();
            boolean idle = pool.getTaskCount() == done;
            if (idle && done == quiet) {
                return;
            }
            // Example: 3 tasks submitted and 3 done on one check sets quiet to 3. Still 3 of 3 on
            // the next check returns, while a new task in between resets quiet to -1.
            quiet = idle ? done : -1;
        } while (System.nanoTime() < end);
        throw new AssertionError("background work did not end");
    }

    /** Home's list rows: a year header as "== year ==", a magazine as its title, with " [v]" when checked off. */
    public static List<String> rows(Home home) {
        ListView list = home.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Magazine) {
                // Builds a fresh row view, with none to reuse, only to read whether its check mark
                // is shown.
                View check = adapter.getView(i, null, list).findViewById(R.id.check);
                rows.add(((Magazine) item).getTitle() + (check.getVisibility() == View.VISIBLE ? " [v]" : ""));
            } else {
                rows.add("== " + item + " ==");
            }
        }
        return rows;
    }
}
