/*
 * End-to-end Home flows against a freshly copied server folder. They cover downloading and reading
 * Lente 2012, cancelling a download, failures while downloading or unpacking, picking another row
 * while unpacking, deleting content, and updating content that became newer on the server. Each
 * test starts from Home after its first refresh, with row 1 (Lente 2012) current. The left and
 * right buttons change meaning with the magazine's state, and settle waits for background work
 * before files and rows are checked.
 */
package com.lanvavio.anderlechtkiosk.androidapp.view;

import static com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport.rows;
import static com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport;
import com.lanvavio.anderlechtkiosk.androidapp.R;
import com.lanvavio.anderlechtkiosk.androidapp.adapter.DBAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MagazineFlowsTest {

    @Rule
    public KioskTestSupport served = new KioskTestSupport();
    private Home home;
    private Button left;
    private Button right;

    @Before
    public void startHome() {
        home = KioskTestSupport.startHome();
        left = home.findViewById(R.id.buttonLeft);
        right = home.findViewById(R.id.buttonRight);
    }

    @Test
    public void downloadThenRead() {
        // Left starts the download; while it runs, the right button becomes Cancel.
        left.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());
        assertEquals(home.getString(R.string.cancel), right.getText().toString());
        settle();

        // After unpacking, the archive's files are present and the archive itself is gone.
        assertTrue(new File(home.getAppDir() + "lente-2012/content/css/style.css").exists());
        assertFalse(new File(home.getAppDir() + "lente-2012/content/magazine.zip").exists());
        // Years run newest first, each with a header row; only the downloaded magazine is checked.
        assertEquals(Arrays.asList("== 2012 ==", "Lente 2012 [v]", "Zomer 2012", "== 2011 ==", "Winter 2011"), rows(home));
        assertEquals(home.getString(R.string.show_magazine), left.getText().toString());
        assertEquals(home.getString(R.string.delete), right.getText().toString());

        // With content present, left opens the reader on the content folder, whose path ends in a
        // separator.
        left.performClick();
        Intent read = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getAppDir() + "lente-2012/content/", read.getStringExtra("dir"));
        MagazineView view = Robolectric.buildActivity(MagazineView.class, read).setup().get();
        WebView page = (WebView) shadowOf(view).getContentView();
        assertEquals("file://" + home.getAppDir() + "lente-2012/content/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesTheContent() throws Exception {
        // a magazine large enough to be still on its way when cancel is pressed
        byte[] large = new byte[8 << 20];
        new Random(1).nextBytes(large);
        Files.write(new File(served.getRoot(), "magazines/lente-2012/content/large.bin").toPath(), large);
        left.performClick();
        File zip = new File(home.getAppDir() + "lente-2012/content/magazine.zip");
        // Waits up to about five seconds for the archive file to appear, that is, until the
        // download is under way.
        for (int wait = 0; wait < 5000 && !zip.exists(); wait++) {
            Thread.sleep(1);
        }
        // Right is Cancel while the download runs.
        right.performClick();
        settle();

        // Neither unpacked files nor the partial archive remain, and the row returns to its
        // download state.
        assertFalse(new File(home.getAppDir() + "lente-2012/content/index.html").exists());
        assertFalse(zip.exists());
        assertEquals(home.getString(R.string.download_magazine), left.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aFailedUnpackOrDownloadLeavesTheMagazineToDownload() {
        // a folder where the archive's index.html is to be written makes unpacking fail
        new File(home.getAppDir() + "lente-2012/content/index.html").mkdirs();
        left.performClick();
        settle();
        // A failed unpack removes the whole content folder, and the row stays unchecked.
        assertFalse(new File(home.getAppDir() + "lente-2012/content").exists());
        assertEquals("Lente 2012", rows(home).get(1));

        // With the server gone, the download itself fails; no partial archive is left and Download
        // is offered again.
        served.stopServer();
        left.performClick();
        settle();
        assertFalse(new File(home.getAppDir() + "lente-2012/content/magazine.zip").exists());
        assertEquals("Lente 2012", rows(home).get(1));
        assertEquals(home.getString(R.string.download_magazine), left.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    @Test
    public void anotherRowPickedWhileUnpackingLeavesTheDownloadedOneCurrent() throws Exception {
        left.performClick();
        // Waits with no time limit until isDownloading turns false, while the unpacking this test
        // targets still runs in the background.
        while (home.isDownloading) {
            Thread.sleep(1);
        }
        // Row 2 is Zomer 2012 in the list checked above.
        home.changeCurrentMagazine(2);
        settle();
        assertEquals(Arrays.asList("== 2012 ==", "Lente 2012 [v]", "Zomer 2012", "== 2011 ==", "Winter 2011"), rows(home));
        // Picking a row starts no download, and Lente stays the checked one.
        assertFalse(new File(home.getAppDir() + "zomer-2012/content").exists());
    }

    @Test
    public void deleteAsksAndRemovesTheContent() {
        left.performClick();
        settle();
        right.performClick();
        // Delete asks first; only the positive button removes anything.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.delete_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(home.getAppDir() + "lente-2012/content").exists());
        // Only content/ is removed; the cover stays, so the row keeps its image.
        assertTrue(new File(home.getAppDir() + "lente-2012/cover.jpg").exists());
        assertEquals("Lente 2012", rows(home).get(1));
        assertEquals(home.getString(R.string.download_magazine), left.getText().toString());
        assertEquals(View.INVISIBLE, right.getVisibility());
    }

    @Test
    public void anOldMagazineIsOfferedForUpdate() {
        left.performClick();
        settle();
        File newer = new File(served.getRoot(), "magazines/lente-2012/content/index.html");
        // Moves the served index.html one minute later. The final assert shows the stored time
        // then equals this file's modification time, so the server reports it as the magazine's
        // newer time.
        newer.setLastModified(newer.lastModified() + 60000);

        // a new start asks at once for row 1; Cancel keeps the old content
        home = KioskTestSupport.startHome();
        left = home.findViewById(R.id.buttonLeft);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_magazine), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel on the prompt starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // "show" asks again; Cancel shows the old content
        left.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MagazineView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Download fetches it again, after which it is current
        left.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The first stored magazine, Lente 2012 here, now holds the server's time. It is no longer
        // old, so the next left press opens the reader without asking.
        assertEquals(newer.lastModified(), new DBAdapter(home).getMagazines().get(0).getMTime());
        left.performClick();
        assertEquals(MagazineView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
