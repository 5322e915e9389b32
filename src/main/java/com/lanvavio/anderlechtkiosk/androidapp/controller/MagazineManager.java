/*
 * Brings the locally stored magazine list in line with the JSON list on the kiosk server and
 * manages each magazine's files. updateStoredMagazines shows Home's progress dialog and runs
 * refresh on an AsyncTask. It then always calls home.loadMagazinesList, even when the server could
 * not be read. refresh adds new entries with their images, updates changed ones, deletes vanished
 * ones along with their folder, and replaces oldMagazines. getStoredMagazines and getTestMagazines
 * read the database and apply that map through marked.
 */
package com.lanvavio.anderlechtkiosk.androidapp.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvavio.anderlechtkiosk.androidapp.R;
import com.lanvavio.anderlechtkiosk.androidapp.adapter.DBAdapter;
import com.lanvavio.anderlechtkiosk.androidapp.model.Magazine;
import com.lanvavio.anderlechtkiosk.androidapp.view.Home;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the stored magazines in step with the kiosk server. Normal mode works on the Magazine
 * table and the server's "magazines/" list, test mode on Magazine_Test and "test/". The files of
 * a magazine lie in <external cache dir>/<publish_id>/: cover.jpg, icon_small.png and, once
 * downloaded, content/. A DBAdapter holds one connection at a time, so each call here, which
 * may run on the main thread or in the background, takes its own.
 */
public class MagazineManager {

    private Context context;
    private String appName;
    private Home home;
    private volatile boolean testMode;
    /**
     * publish_id -> the server's load_m_time, for downloaded magazines whose content is newer on
     * the server. Set by the last refresh; the new time is stored once the magazine is updated.
     */
    private volatile Map<String, Long> oldMagazines = new ConcurrentHashMap<String, Long>();

    public MagazineManager(Context context, String appName, Home home, boolean testMode) {
        this.context = context;
        this.appName = appName;
        this.home = home;
        this.testMode = testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean getTestMode() {
        return testMode;
    }

    public ArrayList<Magazine> getStoredMagazines() {
        return marked(new DBAdapter(context).getMagazines());
    }

    public ArrayList<Magazine> getTestMagazines() {
        return marked(new DBAdapter(context).getTestMagazines());
    }

    /**
     * Stores the magazine in the table of the current mode; it is no longer old.
     */
    public void updateMagazine(Magazine m) {
        // update picks Magazine or Magazine_Test by the current mode. Removing the id afterwards
        // means the next marked call no longer flags it, until another refresh finds it newer
        // again.
        update(new DBAdapter(context), m, testMode);
        oldMagazines.remove(m.getPublishID());
    }

    /**
     * Deletes dir/content and all it holds.
     */
    public void deleteMagazineContent(String dir) {
        // Only content/ is removed; cover.jpg and icon_small.png beside it stay, so the row keeps
        // its images.
        deleteFile(new File(dir + "/content"));
    }

    /**
     * Refreshes the stored magazines of the current mode from the kiosk server off the main
     * thread, then reloads Home's list.
     */
    public void updateStoredMagazines() {
        ProgressDialog dialog = home.getProgressDialog();
        dialog.setTitle(appName);
        dialog.setMessage("Magazines bijwerken...");
        dialog.show();
        // Captured before the task starts, so a setTestMode call during the refresh cannot make it
        // read one table and write the other.
        final boolean test = testMode;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A failure aborts the refresh part-way. Entries already added or updated stay
                    // in the database, but oldMagazines keeps its previous content because the
                    // swap at the end is never reached.
                    refresh(test);
                } catch (IOException e) {
                    Log.e("MagazineManager", "kiosk server not reached: " + e);
                } catch (JSONException e) {
                    Log.e("MagazineManager", "bad magazine list: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                home.loadMagazinesList();
            }
        }.execute();
    }

    private void refresh(boolean test) throws IOException, JSONException {
        // The server must answer with a JSON array of objects, each carrying the six DBAdapter
        // keys read below; a missing key or a wrong type throws JSONException.
        String list = read(context.getString(R.string.kiosk_url) + (test ? "test/" : "magazines/"));
        JSONArray server = new JSONArray(list);
        DBAdapter db = new DBAdapter(context);
        Map<String, Magazine> stored = new HashMap<String, Magazine>();
        for (Magazine m : test ? db.getTestMagazines() : db.getMagazines()) {
            stored.put(m.getPublishID(), m);
        }
        Map<String, Long> old = new ConcurrentHashMap<String, Long>();
        Set<String> listed = new HashSet<String>();
        for (int i = 0; i < server.length(); i++) {
            JSONObject o = server.getJSONObject(i);
            Magazine s = new Magazine(o.getString(DBAdapter.KEY_PUBLISH_ID), o.getString(DBAdapter.KEY_TITLE),
                    o.getString(DBAdapter.KEY_SOURCE), o.getInt(DBAdapter.KEY_YEAR),
                    o.getLong(DBAdapter.KEY_LOAD_M_TIME), o.getLong(DBAdapter.KEY_ICON_M_TIME));
            listed.add(s.getPublishID());
            Magazine m = stored.get(s.getPublishID());
            // A new entry gets its images before it is stored, so a failed fetch stops the refresh
            // without adding a row that has no images.
            if (m == null) {
                fetchImages(s);
                if (test) {
                    db.addTestMagazine(s);
                } else {
                    db.addMagazine(s);
                }
                continue;
            }
            // Title, year and source are copied over in any case; changed only decides whether the
            // row is written back.
            boolean changed = !s.getTitle().equals(m.getTitle()) || s.getYear() != m.getYear()
                    || !s.getSource().equals(m.getSource());
            m.setTitle(s.getTitle());
            m.setYear(s.getYear());
            m.setSource(s.getSource());
            // A newer icon time refetches both images, from the server entry's source in case that
            // changed too.
            if (s.getIconMTime() > m.getIconMTime()) {
                fetchImages(s);
                m.setIconMTime(s.getIconMTime());
                changed = true;
            }
            if (s.getMTime() > m.getMTime()) {
                // If content is downloaded, the stored time is kept and the server time is
                // remembered, so the user can be offered an update. Without content there is
                // nothing stale, so the new time is simply taken.
                if (new File(magazineDir(s.getPublishID()), "content/index.html").exists()) {
                    old.put(s.getPublishID(), s.getMTime());
                } else {
                    m.setMTime(s.getMTime());
                    changed = true;
                }
            }
            if (changed) {
                update(db, m, test);
            }
        }
        // Example: stored {a, b}, server lists {b, c}. Here c was added above and b compared, and
        // now a is deleted from the table and its folder removed.
        for (String id : stored.keySet()) {
            if (!listed.contains(id)) {
                if (test) {
                    db.deleteTestMagazine(id);
                } else {
                    db.deleteMagazine(id);
                }
                deleteFile(magazineDir(id));
            }
        }
        // Replaced as a whole rather than edited, so marked sees either the previous refresh's set
        // or this one's.
        oldMagazines = old;
    }

    private static void update(DBAdapter db, Magazine m, boolean test) {
        if (test) {
            db.updateTestMagazine(m);
        } else {
            db.updateMagazine(m);
        }
    }

    /**
     * Marks the magazines that the last refresh found old, with the server's load_m_time, and
     * orders them newest year first.
     */
    private ArrayList<Magazine> marked(ArrayList<Magazine> magazines) {
        // Only the returned objects change, not the database. m carries the server's time, so
        // passing it to updateMagazine after a new download stores that time.
        for (Magazine m : magazines) {
            Long serverTime = oldMagazines.get(m.getPublishID());
            if (serverTime != null) {
                m.setOld(true);
                m.setMTime(serverTime);
            }
        }
        Collections.sort(magazines, new Comparator<Magazine>() {
            public int compare(Magazine a, Magazine b) {
                // Newest year first, e.g. 2012 before 2011. Collections.sort is stable, so
                // magazines from the same year keep the database's order.
                return b.getYear() - a.getYear();
            }
        });
        return magazines;
    }

    private File magazineDir(String publishID) {
        return new File(context.getExternalCacheDir(), publishID);
    }

    private void fetchImages(Magazine m) throws IOException {
        File dir = magazineDir(m.getPublishID());
        dir.mkdirs();
        for (String name : new String[] {"cover.jpg", "icon_small.png"}) {
            OutputStream out = new FileOutputStream(new File(dir, name));
            try {
                copy(new URL(m.getSource() + "/" + name).openStream(), out);
            } finally {
                out.close();
            }
        }
    }

    private static String read(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(new URL(url).openStream(), out);
        return out.toString("UTF-8");
    }

    /**
     * Closes only the input stream; the caller owns and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; it does not return 0 here because the buffer is
            // not empty.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    private static void deleteFile(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory must be empty before it can be deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        f.delete();
    }
}
