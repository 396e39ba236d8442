/*
 * Shows the activity_finish layout, whose first view AppTest expects to hold the installed string
 * after a world install.
 */
package com.pelvovo.ruk1alico2018;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FinishActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
    }


}
