/*
 * Main kiosk screen: lists magazines from MagazineManager, shows the selected one's cover and
 * drives download, unpacking, viewing and deletion. The two buttons change role through their
 * label text, and the click handlers compare that label with string resources to pick an action. A
 * download runs on a plain thread that writes magazine.zip into the magazine's content folder.
 * UnzipMagContentTask polls the shared isDownloading flag until that thread ends, then unpacks the
 * archive beside it and deletes it; whether that deletion succeeds decides success. Test mode
 * counts only when the stored password matches a resource string, and it swaps the list for test
 * magazines.
 */
package com.lanvavio.anderlechtkiosk.androidapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvavio.anderlechtkiosk.androidapp.R;
import com.lanvavio.anderlechtkiosk.androidapp.adapter.LazyAdapter;
import com.lanvavio.anderlechtkiosk.androidapp.appirater.Appirater;
import com.lanvavio.anderlechtkiosk.androidapp.controller.MagazineManager;
import com.lanvavio.anderlechtkiosk.androidapp.model.Magazine;
import com.urbanairship.UAirship;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Home extends Activity {

    private Thread download;
    /**
     * Shared by the UI thread, the download thread and the unzip task's background thread;
     * volatile so the polling loops see it cleared. It is set by startDownloadMagazine and cleared
     * when the download thread ends or by cancelDownloadMagazine.
     */
    protected volatile boolean isDownloading;
    protected ProgressBar mProgressBar;
    /**
     * 64 KiB chunk size, used both for network reads and for zip extraction.
     */
    final static int BUFFER_SIZE = 65536;
    private ListView list;
    private ImageView iv;
    private Button leftButton;
    private Button rightButton;
    private ProgressDialog progressDialog;
    private LazyAdapter adapter;
    private MagazineManager mm;
    /**
     * Starts at 1, so the first list load selects the second row, and the automatic update prompt
     * in changeCurrentMagazine applies only to position 1.
     */
    private int currentMagazinePos = 1;
    private Magazine currentMagazine;
    private SharedPreferences prefs;
    /**
     * Lets the update prompt appear at most once per activity instance; it is cleared the first
     * time an old magazine is selected outside test mode.
     */
    private boolean firstStartup = true;
    /**
     * onResume also runs right after onCreate, which has already refreshed the list, so the first
     * call only sets this flag.
     */
    private boolean resumeHasRun = false;


    /**
     * Create home, check if storedMagazines exist
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // check test mode
        UAirship.shared().getAnalytics().activityStarted(this);
        boolean testMode = prefs.getBoolean("test_mode", false);
        // A stored test_mode switch is honoured only if the stored password equals
        // R.string.test_password; otherwise it is forced off. onActivityResult repeats the same
        // check.
        if (testMode == true){
            String pw = prefs.getString("password", "");

            // if it is not the correct password
            if(!pw.equals(getString(R.string.test_password))){
                testMode = false;
            }
        }

        mm = new MagazineManager(this, getString(R.string.app_name), this, testMode);
        mm.setTestMode(testMode);

        setContentView(R.layout.home);
        this.progressDialog = new ProgressDialog(this);
        list = findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        iv = findViewById(R.id.cover);
        this.leftButton = findViewById(R.id.buttonLeft);
        this.rightButton = findViewById(R.id.buttonRight);
        mProgressBar = findViewById(R.id.progressBar);

        // The list is filled from stored data first, so the screen has content before the refresh;
        // offline, only a toast is shown.
        loadMagazinesList();
        if (isOnline()) {
            mm.updateStoredMagazines();
        } else {
            showToast("U bent niet verbonden met het internet");
        }

        Appirater.appLaunched(this);

    }

    /**
     * Update storedMagazines
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!resumeHasRun) {
            resumeHasRun = true;
        } else {
            // On later resumes, such as returning from MagazineView, the stored magazines are
            // refreshed again when a network is available.
            if (isOnline()) {
                mm.updateStoredMagazines();
            } else {
                showToast("U bent niet verbonden met het internet");
            }
        }


    }

    /**
     * Return a progress dialog to send
     */
    public ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    /**
     * Load/update the storedMagazines and update the list view
     */
    public void loadMagazinesList() {
        // Closes the shared dialog returned by getProgressDialog, if it is showing, before the
        // list is rebuilt.
        progressDialog.dismiss();
        ArrayList<Magazine> magazines = mm.getStoredMagazines();
        // In test mode the test list fully replaces the stored list.
        if (mm.getTestMode()) magazines = mm.getTestMagazines();
        adapter = new LazyAdapter(this, magazines);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Change current magazine when a new item has been clicked
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                changeCurrentMagazine(position);

            }
        });

        // Reselects the remembered position, so after a reload the same row stays checked and the
        // buttons match the files on disk.
        changeCurrentMagazine(this.currentMagazinePos);
    }

    /**
     * Change info on the screen to a specified Magazine at the listview position given
     */
    public void changeCurrentMagazine(int pos) {
        // With an empty adapter nothing changes: no selection, cover or button update.
        if (adapter.getCount() > 0) {
            Object o = adapter.getItem(pos);
            if (o instanceof Magazine) {
                // The running download is cancelled before currentMagazine is reassigned, because
                // cancelDownloadMagazine deletes the content of currentMagazine; reversing the
                // order would delete the newly picked magazine instead.
                if ((currentMagazine != null) && (isDownloading) && o != currentMagazine) {
                    cancelDownloadMagazine();
                }
                currentMagazine = (Magazine) o;
                currentMagazinePos = pos;
                list.setItemChecked(currentMagazinePos, true);
                Bitmap cover = currentMagazine.getCover();
                // decodeFile yields null when cover.jpg is missing, so the decode is retried on
                // each selection until a cover exists.
                if (cover == null) {
                    cover = BitmapFactory.decodeFile(getAppDir() + currentMagazine.getPublishID() + "/cover.jpg");
                    currentMagazine.setCover(cover);
                }
                // An index.html in the content folder marks the magazine as downloaded: left shows
                // "show", right shows "delete". While a download runs the buttons are left alone,
                // keeping left hidden and right on cancel.
                if (new File(getAppDir() + currentMagazine.getPublishID() + "/content/index.html").exists()) {
                    leftButton.setText(R.string.show_magazine);
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setText(R.string.delete);
                } else {
                    if(!isDownloading){
                        leftButton.setText(R.string.download_magazine);
                        rightButton.setVisibility(View.INVISIBLE);
                    }
                }
                iv.setImageBitmap(cover);

                // if first startup and magazine can be updated -> check if new version can be downloaded
                if (firstStartup && !mm.getTestMode() && currentMagazine.isOld()) {

                    // automatisch updaten alleen bij eerste magazijn
                    if (currentMagazine.isOld() && currentMagazinePos == 1) {
                    	// ask whether the updated magazine should be downloaded
                        showUpdateMagazine();

                    }
                    firstStartup = false;	
                }
            } else {
                // If the item is not a Magazine, the previous row is checked again, so the
                // selection does not move.
                list.setItemChecked(currentMagazinePos, true);
            }
        }
    }

    /**
     * Asks whether to re-download an old magazine; "Download" wipes the current content and
     * restarts the download, and cancel does nothing.
     */
    public void showUpdateMagazine() {
        // if magazine can be updated => show question
        if (currentMagazine.isOld()) {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(Home.this);

            alertbox.setMessage(R.string.update_magazine);
            alertbox.setPositiveButton("Download",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The old content is removed first, so stale files do not stay mixed with
                        // the newly unpacked archive.
                        mm.deleteMagazineContent(getAppDir() + currentMagazine.getPublishID());
                        startDownloadMagazine();

                    }
                });

            alertbox.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                }
            );
            alertbox.show();
        }
    }

    /**
     * Respond to the left button clicked, depending on the text
     */
    public void leftButton(View v) {
        // Labels are compared case-insensitively with string resources; a download starts only
        // when a network is available.
        if (leftButton.getText().toString().equalsIgnoreCase(getString(R.string.download_magazine))) {
            if (isOnline()) {
                startDownloadMagazine();
            } else {
                showToast(getString(R.string.offline));
            }
        } else if (leftButton.getText().toString().equalsIgnoreCase(getString(R.string.show_magazine))) {
            // magazine.zip is deleted only after unpacking, so if it still exists the content is
            // unfinished and the "missing" toast is shown instead of opening it.
            if (!new File(getAppDir() + currentMagazine.getPublishID() + "/content/magazine.zip").exists()) {
                // if magazine can be updated and is downloaded/is viewable => show question
                if (currentMagazine.isOld()) {

                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Home.this);

                    alertbox.setMessage(R.string.update_magazine);
                    alertbox.setPositiveButton("Download",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                mm.deleteMagazineContent(getAppDir() + currentMagazine.getPublishID());
                                startDownloadMagazine();

                            }
                        });

                    alertbox.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                showMagazine();

                            }
                        });
                    alertbox.show();
                } else {
                    showMagazine();
                }
            } else {
                showToast(getString(R.string.missing));
            }
        }

    }

    /**
     * Show magazine
     */
    public void showMagazine() {
        // index.html is checked again here; the content folder path, with its trailing slash, is
        // passed as the "dir" extra.
        if (new File(getAppDir() + currentMagazine.getPublishID() + "/content/index.html").exists()) {
            Intent i = new Intent(this, MagazineView.class);
            i.putExtra("dir", getAppDir() + currentMagazine.getPublishID() + "/content/");
            startActivity(i);
        } else {
            showToast("Magazine bestaat niet, download opnieuw.");
            // Reloading the list makes changeCurrentMagazine find no index.html, so the left
            // button returns to download.
            loadMagazinesList();
        }
    }

    public void startDownloadMagazine() {

        // Set before the thread and the unzip task start; otherwise the task's wait loop could
        // pass at once and look for an archive not yet written.
        isDownloading = true;

        this.leftButton.setVisibility(View.INVISIBLE);
        if (mProgressBar != null) {

            mProgressBar.setProgress(0);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        this.rightButton.setText(getString(R.string.cancel));

        // The screen stays on until cancelDownloadMagazine or the unzip task's onPostExecute
        // clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        download = new Thread() {

            public void run() {
                // Create a URL for the desired page
                URL contentUrl = null;
                try {
                    // The archive URL is the magazine's source with "/magazine.zip" appended.
                    contentUrl = new URL(currentMagazine.getSource() + "/magazine.zip");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }

                // create dir for full magazine
                File contentFolder = new File(getAppDir() + currentMagazine.getPublishID() + "/content");
                if (!contentFolder.exists()) {
                    // mkdir creates only the last folder level, so the publishID folder must
                    // already exist.
                    contentFolder.mkdir();

                }
                File f = new File(getAppDir() + currentMagazine.getPublishID() + "/content/magazine.zip");
                FileOutputStream fileOutput = null;
                try {
                    fileOutput = new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) contentUrl.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Get file length
                int fileSize = connection.getContentLength();

                // Get stream
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing was fetched, so no archive is left for the unzip task.
                    f.delete();
                }

                // Set buffer
                byte[] buffer = new byte[BUFFER_SIZE];
                if (fileOutput != null && is != null) {
                    try {
                        // Each chunk is written, then progress is recomputed from the file's size
                        // on disk. The loop ends when read returns 0 or -1, or when cancel clears
                        // isDownloading.
                        while (true) {

                            // Read from the server
                            int bufferLength = is.read(buffer);
                            if (bufferLength > 0) {
                                // Write the bytes to the file
                                fileOutput.write(buffer, 0, bufferLength);
                                updateDownloadProgress(f.length(), fileSize);
                            } else {
                                break;
                            }
                            if (!isDownloading) {
                                break;
                            }

                        }

                        is.close();
                        fileOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Clearing the flag releases the unzip task's wait loop, also after an error.
                isDownloading = false;
            }
        };
        download.start();

        // The task starts right away but captures currentMagazine when it is created and waits on
        // isDownloading before unpacking.
        UnzipMagContentTask unzip = new UnzipMagContentTask();
        unzip.execute(this);

    }

    /**
     * Clearing isDownloading stops the download loop and releases the unzip task's wait; the
     * content of currentMagazine is deleted, so callers must cancel before switching magazines.
     */
    public void cancelDownloadMagazine() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isDownloading = false;
        if (mProgressBar != null) {

            mProgressBar.setProgress(0);
        }
        leftButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setText(getString(R.string.download_magazine));
        mm.deleteMagazineContent(getAppDir() + currentMagazine.getPublishID());
    }

    public void updateDownloadProgress(double downloaded, double fileSize) {
        // Example: 32768 of 131072 bytes gives 32768 / 131072 * 100 = 25.0, shown as 25.
        double percent = downloaded / fileSize * 100;
        if (mProgressBar != null) mProgressBar.setProgress((int) percent);
    }

    /**
     * Waits for the download to end, unpacks magazine.zip into the content folder, deletes the
     * archive and returns "success" or "fail" to onPostExecute.
     */
    protected class UnzipMagContentTask extends AsyncTask<Context, Integer, String> {

        /**
         * Created with the task but shown only on the first publishProgress call.
         */
        private ProgressDialog progress = new ProgressDialog(Home.this);
        // The magazine being downloaded, kept in case another row is picked before unpacking ends.
        private Magazine magazine = currentMagazine;

        @Override
        protected String doInBackground(Context... params) {
            // wait until the download thread has finished
            while (isDownloading) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // create dir for full magazine
            File contentFolder = new File(getAppDir() + magazine.getPublishID() + "/content");
            if (!contentFolder.exists()) {
                contentFolder.mkdir();

            }

            String _zipFile = contentFolder.getAbsolutePath() + "/magazine.zip";

            String _location = contentFolder.getAbsolutePath() + "/";
            File zipFile = new File(_zipFile);
            // If the archive was never written, unpacking is skipped and the delete below fails,
            // giving "fail".
            if (zipFile.exists()) {
                try {
                    FileInputStream fin = new FileInputStream(_zipFile);
                    ZipInputStream zin = new ZipInputStream(fin);
                    ZipEntry ze = null;
                    BufferedInputStream in = new BufferedInputStream(zin);
                    // The trailing separator keeps a sibling such as "contentX" from matching
                    // "content". An entry "../x" resolves outside the folder and is skipped.
                    String locationPath = new File(_location).getCanonicalPath() + File.separator;
                    while ((ze = zin.getNextEntry()) != null) {

                        // skip entries that would end up outside the content folder
                        if (!new File(_location + ze.getName()).getCanonicalPath().startsWith(locationPath)) {
                            continue;
                        }

                        // Directory entries create folders with mkdirs; a file entry is written
                        // straight to its path, so its parent folder must already exist from an
                        // earlier directory entry.
                        if (ze.isDirectory()) {
                            _dirChecker(_location, ze.getName());
                        } else {

                            FileOutputStream fout = new FileOutputStream(_location + ze.getName());
                            BufferedOutputStream out = new BufferedOutputStream(fout);
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int bufferLength = 0;
                            // in reads through zin, so read returns -1 at the end of the current
                            // entry. Each chunk calls publishProgress, which shows the dialog
                            // once.
                            while ((bufferLength = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, bufferLength);
                                publishProgress();
                            }
                            zin.closeEntry();
                            out.close();
                        }
                    }
                    zin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Incomplete content is removed with the zip, so the result is "fail".
                    mm.deleteMagazineContent(getAppDir() + magazine.getPublishID());
                }
            }

            // Deleting the zip counts as success: the captured magazine is marked current and
            // saved through the manager, even if the list now shows another row.
            if (zipFile.delete()) {
                magazine.setOld(false);
                mm.updateMagazine(magazine);
                return "success";
            } else {
                return "fail";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * mkdirs creates every missing level for nested entries; an existing directory is left
         * alone.
         */
        private void _dirChecker(String _location, String dir) {
            File f = new File(_location + dir);

            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first progress call shows the dialog; later calls change nothing.
            if (!progress.isShowing()) {
                progress.setTitle("Uitpakken");
                progress.setMessage("Dit kan een minuut duren...");
                progress.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.INVISIBLE);
            // Resets the bar and deletes the content of whichever magazine is selected when the
            // task is cancelled.
            mm.deleteMagazineContent(getAppDir() + currentMagazine.getPublishID());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread for both results: it undoes the download UI state, but only
            // success reloads the list, which switches the buttons to show/delete.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.dismiss();
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            if (result.equalsIgnoreCase("success")) {
                loadMagazinesList();
            }
        }

    }

    /**
     * The right button acts as "delete" after a finished download and as "cancel" during one,
     * chosen by its label.
     */
    public void rightButton(View v) {
        if (rightButton.getText().toString().equalsIgnoreCase(getString(R.string.delete))) {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(Home.this);

            alertbox.setMessage(R.string.delete_confirm);

            alertbox.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    rightButton.setVisibility(View.INVISIBLE);
                    leftButton.setVisibility(View.VISIBLE);
                    // delete magazine
                    mm.deleteMagazineContent(getAppDir() + currentMagazine.getPublishID());
                    loadMagazinesList();

                }
            });

            alertbox.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
            alertbox.show();
        } else if (rightButton.getText().toString().equalsIgnoreCase(getString(R.string.cancel))) {
            cancelDownloadMagazine();
        }
    }

    public void settings(View v) {
        Intent intent = new Intent(this, Settings.class);
        // Request code 1 is handled in onActivityResult when the settings screen returns.
        startActivityForResult(intent, 1);
    }


    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns true only when an active network exists and is connected.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void showToast(CharSequence text) {
    	Context context = getApplicationContext();
    	int duration = Toast.LENGTH_SHORT;

    	Toast toast = Toast.makeText(context, text, duration);
    	toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
    	toast.show();
    }

    public String getAppDir() {
        // The trailing slash lets callers append a publishID directly, e.g. cache path + "/" + id
        // + "/content".
        return getExternalCacheDir().getAbsolutePath() + "/";
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from settings, whatever its result code, re-reads test mode, refreshes when
        // online and rebuilds the list.
        switch (requestCode) {
            case (1):
                // check test mode
                boolean testMode = prefs.getBoolean("test_mode", false);
                if (testMode == true) {

                    String pw = prefs.getString("password", "");

                    if (!pw.equals(getString(R.string.test_password))) { // if it is not the correct password
                        testMode = false;
                    }
                }

                mm.setTestMode(testMode);
                if(isOnline()){
                    mm.updateStoredMagazines();
                }else{
                    showToast("U bent niet verbonden met het internet");
                }

                loadMagazinesList();

        }
    }

}
