/*
 * Checks for a working network when the app starts, then either moves on to MainActivity or shows
 * a dialog that cannot be dismissed. The dialog's only button relaunches this same activity so the
 * check runs again. isOnline is static, so any Context can reuse the same test.
 */
package com.pelvovo.ruk1alico2018;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class InternetActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        // StartActivity does not call finish, so when online this screen stays on the back stack
        // below MainActivity.
        if (isOnline(this)) {

            StartActivity();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Error. Alarm")
                    .setMessage(getString(R.string.Internet1rukalico))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.Internet2rukalico),
                            new DialogInterface.OnClickListener() {
                                // Cancelling first closes the dialog before the activity is torn
                                // down and relaunched.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    RestartActivity();
                                }
                            });
            builder.create().show();

        }

    }


    /**
     * Returns true only when an active network exists and is connected or still connecting; a null
     * active network counts as offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    public void StartActivity() {
        startActivity(new Intent(InternetActivity.this, MainActivity.class));
    }


    /**
     * Finishing and then starting the original launch intent creates a fresh instance, whose
     * onCreate repeats the connectivity check.
     */
    public void RestartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


}
