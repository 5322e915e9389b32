/*
 * Robolectric tests covering three areas. The first checks how Home lists the served magazines.
 * The second checks how MagazineManager reconciles its stored list with a changed server. The
 * third checks DBAdapter's separate normal and test tables. The first two start from the shared
 * KioskTestSupport rule. They call settle() after every step that loads in the background, so the
 * assertions only read finished state.
 */
package com.lanvavio.anderlechtkiosk.androidapp.view;

import static com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport.rows;
import static com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport;
import com.lanvavio.anderlechtkiosk.androidapp.R;
import com.lanvavio.anderlechtkiosk.androidapp.adapter.DBAdapter;
import com.lanvavio.anderlechtkiosk.androidapp.controller.MagazineManager;
import com.lanvavio.anderlechtkiosk.androidapp.model.Magazine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * The tests use this rule in two ways: they edit the files under getRoot() as the data the app
     * loads, and they call stopServer() to make the server unreachable.
     */
    @Rule
    public KioskTestSupport served = new KioskTestSupport();

    @Test
    public void homeShowsTheServersMagazinesUnderTheirYears() {
        Home home = KioskTestSupport.startHome();

        // Each year gets a header row ahead of its magazines, and 2012 comes before 2011, so three
        // magazines give five rows.
        assertEquals(Arrays.asList("== 2012 ==", "Lente 2012", "Zomer 2012", "== 2011 ==", "Winter 2011"), rows(home));
        // Position 1 is the first magazine row, because the header at position 0 is not the one
        // checked.
        assertEquals(1, ((ListView) home.findViewById(R.id.list)).getCheckedItemPosition());
        ImageView cover = home.findViewById(R.id.cover);
        // The cast throws ClassCastException unless the cover view holds a BitmapDrawable.
        assertEquals(60, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertFalse(home.getProgressDialog().isShowing());
    }

    @Test
    public void refreshDropsUnlistedAndMarksNewerDownloadedContentOld() throws Exception {
        // The test keeps the controller rather than using startHome, so that it can pause and
        // resume the same Home at the end.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        // The first load must finish before the files below change, so that the stored list starts
        // from the unchanged server data.
        settle();
        Home home = controller.get();
        // lente-2012 is downloaded here; the server drops winter-2011 and has newer lente-2012 content
        new File(home.getAppDir() + "lente-2012/content").mkdir();
        new File(home.getAppDir() + "lente-2012/content/index.html").createNewFile();
        try (Stream<Path> dropped = Files.walk(new File(served.getRoot(), "magazines/winter-2011").toPath())) {
            // Reverse order deletes the children before their folders, because File.delete fails
            // on a folder that is not empty.
            dropped.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        File newer = new File(served.getRoot(), "magazines/lente-2012/content/index.html");
        // The time is raised by 60000 ms, one minute, so the newest modification time under
        // lente's content becomes later than the one stored.
        newer.setLastModified(newer.lastModified() + 60000);

        MagazineManager manager = new MagazineManager(home, "Kiosk", home, false);
        manager.updateStoredMagazines();
        settle();

        // winter-2011 is no longer on the server, so it leaves the stored list.
        assertEquals(Arrays.asList("Lente 2012", "Zomer 2012"), titles(manager));
        // Its folder is removed from disk as well.
        assertFalse(new File(home.getAppDir() + "winter-2011").exists());
        Magazine lente = manager.getStoredMagazines().get(0);
        assertTrue(lente.isOld());
        // The stored time takes the server's new value. Because of this, the next refresh sees no
        // change.
        assertEquals(newer.lastModified(), lente.getMTime());
        // zomer-2012 is unchanged on the server, so it stays current.
        assertFalse(manager.getStoredMagazines().get(1).isOld());

        lente.setOld(false);
        manager.updateMagazine(lente);
        // updateMagazine writes the cleared flag to storage at once.
        assertFalse(manager.getStoredMagazines().get(0).isOld());
        manager.updateStoredMagazines();
        settle();
        // A second refresh does not mark lente old again, because its stored time already equals
        // the server's.
        assertFalse(manager.getStoredMagazines().get(0).isOld());

        // back on Home with the server gone, the stored list stays
        served.stopServer();
        // Pausing and resuming makes Home load again while no server is reachable.
        controller.pause().resume();
        settle();
        // Only the stored magazines are shown, so 2011 loses its header and two magazines give
        // three rows.
        assertEquals(Arrays.asList("== 2012 ==", "Lente 2012 [v]", "Zomer 2012"), rows(home));
    }

    @Test
    public void storeRefusesDuplicatesAndKeepsItsTablesApart() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        Magazine m = new Magazine("m1", "Eerste", "http://localhost/m1", 2012, 1, 2);
        // A second add with the same publish id is refused.
        assertTrue(db.addMagazine(m));
        assertFalse(db.addMagazine(m));
        // Adding to the normal table leaves the test table without m1.
        assertFalse(db.testMagazineExists("m1"));
        assertTrue(db.addTestMagazine(m));

        m.setTitle("Tweede");
        assertTrue(db.updateTestMagazine(m));
        // Updating the test row leaves the normal row's title as it was.
        assertEquals("Eerste", db.getMagazines().get(0).getTitle());
        assertEquals("Tweede", db.getTestMagazines().get(0).getTitle());
        // Updating an id that is in neither table returns false.
        assertFalse(db.updateMagazine(new Magazine("m2", "", "", 2012, 1, 1)));

        assertTrue(db.deleteMagazine("m1"));
        // Deleting an id that is already gone returns false.
        assertFalse(db.deleteMagazine("m1"));
        assertFalse(db.magazineExists("m1"));
        // Deleting from the normal table leaves the test copy in place.
        assertTrue(db.testMagazineExists("m1"));
        db.deleteAll();
        // deleteAll also empties the test table, which still held m1.
        assertTrue(db.getTestMagazines().isEmpty());
    }

    private static List<String> titles(MagazineManager manager) {
        List<String> titles = new ArrayList<String>();
        for (Magazine m : manager.getStoredMagazines()) {
            titles.add(m.getTitle());
        }
        return titles;
    }
}
