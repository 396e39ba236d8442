/*
 * Drives a three-step screen whose content comes from one server. The server name and app id build
 * the info page, the preview image and the zip archive URLs. onCreate starts LoadInfo, whose
 * result sets the title and description and, when both ad ids are present, calls loadAdsrukalico.
 * The step buttons swap which LinearLayout is visible and show the interstitial. The last button
 * runs DownloadFile, which saves the archive to the worlds directory on external storage, unpacks
 * it there and opens FinishActivity. loadingLayout is shared by every step and is hidden only by
 * ad callbacks or a failed download.
 */
package com.pelvovo.ruk1alico2018;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity {


    private TextView descriptionText;
    private ImageView previewImage;
    private ProgressDialog progressDialog;
    /**
     * Appended directly to the external storage root and to entry names, so it must begin and end
     * with a separator.
     */
    private String worldsDirectory = "/games/com.mojang/minecraftWorlds/";
    private String archiveName = "rukalico.zip";
    private LinearLayout firstStepLayout;
    private LinearLayout secondStepLayout;
    private LinearLayout thirdStepLayout;
    private LinearLayout loadingLayout;
    /**
     * Stays null until LoadInfo finds both ad ids, which is why the buttons test it before use.
     */
    private InterstitialAd mInterstitialAdrukalico;
    /**
     * Cleared by the first onAdLoaded, so later reloads after a close or a button press do not pop
     * up on their own.
     */
    private Boolean ShowAdrukalico = true;


    //ONCREATE


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        descriptionText = findViewById(R.id.T111111111111111111rukalico);
        previewImage = findViewById(R.id.i111111111111111111rukalico);
        firstStepLayout = findViewById(R.id.qweqweqweqweqweqwe6rukalico);
        secondStepLayout = findViewById(R.id.qweqweqweqweqweqwe7rukalico);
        thirdStepLayout = findViewById(R.id.qweqweqweqweqweqwe8rukalico);
        loadingLayout = findViewById(R.id.qweqweqweqweqweqwe9rukalico);

        firstStepLayout.setVisibility(View.VISIBLE);
        // The overlay stays up until an interstitial callback or a failed download hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        // Runs off the UI thread, so the page fetch overlaps the image request below.
        new LoadInfo().execute();

        Picasso.with(this)
                .load("http://" + this.getString(R.string.app_server) + "/" + this.getString(R.string.app_id) + ".png")
                .into(previewImage);


        //PERMISSION

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Request code 1 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted and is treated as a
                // denial; the activity closes because the download needs to write to storage.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                return;
        }
    }


    public void loadAdsrukalico(String bannerAdUnitId, String interstitialAdUnitId) {

        // Each call adds another AdView to this container, so it runs once per LoadInfo result.
        LinearLayout layout = findViewById(R.id.L00000000000000rukalico);

        AdView adView = new AdView(this);

        adView.setAdUnitId(bannerAdUnitId);
        adView.setAdSize(AdSize.BANNER);

        layout.addView(adView);

        adView.loadAd(new AdRequest.Builder().build());

        mInterstitialAdrukalico = new InterstitialAd(this);

        mInterstitialAdrukalico.setAdUnitId(interstitialAdUnitId);

        mInterstitialAdrukalico.loadAd(new AdRequest.Builder().build());

        // Every callback hides the overlay, so the user is never left behind it whether the ad
        // fails, opens, leaves the app or closes.
        mInterstitialAdrukalico.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                // Only the first loaded interstitial is shown automatically
                if (ShowAdrukalico) {
                    mInterstitialAdrukalico.show();
                    ShowAdrukalico = false;
                }
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                loadingLayout.setVisibility(View.GONE);
                // Reloading after a close gives the next button press a fresh ad to show.
                mInterstitialAdrukalico.loadAd(new AdRequest.Builder().build());
            }

        });


    }


    // КНОПКИ


    public void BT11111rukalico(View view) {

        loadingLayout.setVisibility(View.VISIBLE);
        // Shows whatever ad is currently loaded, then requests the next one for the following
        // step.
        if (mInterstitialAdrukalico != null) {
            mInterstitialAdrukalico.show();
            mInterstitialAdrukalico.loadAd(new AdRequest.Builder().build());
        }


        firstStepLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.VISIBLE);


    }


    public void BT22222rukalico(View view) {

        loadingLayout.setVisibility(View.VISIBLE);
        if (mInterstitialAdrukalico != null) {
            mInterstitialAdrukalico.show();
            mInterstitialAdrukalico.loadAd(new AdRequest.Builder().build());
        }


        secondStepLayout.setVisibility(View.GONE);
        thirdStepLayout.setVisibility(View.VISIBLE);

        TextView resultText = findViewById(R.id.T333333333333333333rukalico);
        ImageView resultImage = findViewById(R.id.i333333333333333333rukalico);

        // Copies the loaded description and the current preview drawable into step three, so the
        // summary matches what step one showed.
        resultText.setText(descriptionText.getText());
        resultImage.setImageDrawable(previewImage.getDrawable());


    }


    public void BT33333rukalico(View view) {

        loadingLayout.setVisibility(View.VISIBLE);

        // Uses the same server and id as the preview image, with a .zip suffix.
        new DownloadFile().execute("http://" + this.getString(R.string.app_server) + "/" + this.getString(R.string.app_id) + ".zip");

    }

    public void rukalicoStartActv() {
        startActivity(new Intent(MainActivity.this, FinishActivity.class));
    }


    // Downloads the archive into the worlds folder, then unpacks it there
    class DownloadFile extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot act while the download runs; onPostExecute always
            // dismisses it.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.load2rukalico));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            int count;
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                URL url = new URL(params[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // FileOutputStream throws if the worlds directory does not exist; the catch below
                // then returns null and onPostExecute hides the overlay.
                OutputStream output = new FileOutputStream(root + worldsDirectory + archiveName);
                byte data[] = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // Returns the URL only when unpacking also succeeds; any exception or a false
                // result falls through to null.
                if (rukalicoUnzipFile(root + worldsDirectory + archiveName, root + worldsDirectory)) {
                    return params[0];
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            progressDialog.dismiss();
            // A non-null value means the archive was both downloaded and unpacked.
            if (file_url != null) {
                rukalicoStartActv();
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        }


    }


    public static boolean rukalicoUnzipFile(String archivePath, String destinationPath) {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archivePath)));
            ZipEntry zipEntry;
            int size;
            byte[] buffer = new byte[1024];
            // Adding the separator stops a sibling folder sharing the prefix from passing the
            // check. For example, destination /sdcard/w/ gives root /sdcard/w/, and entry ../x
            // resolves to /sdcard/x, which is skipped.
            String destinationRoot = new File(destinationPath).getCanonicalPath() + File.separator;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String entryName = zipEntry.getName();

                // Skip entries that would be written outside the destination folder
                if (!new File(destinationPath + entryName).getCanonicalPath().startsWith(destinationRoot)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    // File entries are written as destinationPath + entryName and are not given
                    // parent folders here, so they rely on an earlier directory entry having
                    // created them.
                    new File(destinationPath + entryName).mkdirs();
                } else {
                    FileOutputStream fileout = new FileOutputStream(destinationPath + entryName);
                    while ((size = zipInputStream.read(buffer)) != -1) {
                        fileout.write(buffer, 0, size);
                    }
                    fileout.close();
                    // Finishes the current entry before getNextEntry moves on.
                    zipInputStream.closeEntry();
                }


            }
            zipInputStream.close();
            // Returns true even if some entries were skipped; an IOException at any point returns
            // false and leaves any files already written in place.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }


    // Loads the title, description and ad unit ids from the server page
    class LoadInfo extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes those writes
         * visible on the UI thread.
         */
        String titlerukalico;

        Element bannerAdElement;
        Element interstitialAdElement;
        Element textElement;

        @Override
        protected Void doInBackground(Void... params) {
            // setTitle touches views, so it is posted to the UI thread from this background
            // method.
            runOnUiThread(() -> setTitle(getString(R.string.load2rukalico)));

            Document doc;
            try {
                // Jsoup parses the text file at server/id/rukalico.txt as HTML and looks up
                // elements by their ids AD, AD1 and TEXT.
                doc = Jsoup.connect("http://" + MainActivity.this.getString(R.string.app_server) + "/" + MainActivity.this.getString(R.string.app_id) + "/rukalico.txt").get();
            } catch (IOException e) {
                e.printStackTrace();
                doc = null;
            }

            if (doc != null) {
                titlerukalico = doc.title();
                bannerAdElement = doc.getElementById("AD");
                interstitialAdElement = doc.getElementById("AD1");
                textElement = doc.getElementById("TEXT");
            } else {
                // Only the title is set on failure, and the element fields stay null, so the
                // description is left unchanged and no ads are loaded.
                titlerukalico = "Error! Alarm";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (textElement != null) {
                descriptionText.setText(textElement.text());
            }

            setTitle(titlerukalico);

            // Both ids are required, so a page that has only one of them loads no ads at all.
            if (bannerAdElement != null && interstitialAdElement != null) {
                loadAdsrukalico(bannerAdElement.text(), interstitialAdElement.text());
            }

        }

    }


}
