/*
 * Starts StartActivity and finishes immediately, so this activity does not stay in the back stack
 * behind the start screen.
 */
package com.example.meditech.eVisit;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start home activity
        startActivity(new Intent(this, StartActivity.class));
        // close splash activity
        finish();
    }
}
