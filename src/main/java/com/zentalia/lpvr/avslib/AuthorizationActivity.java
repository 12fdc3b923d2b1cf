package com.zentalia.lpvr.avslib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the redirect of the Login with Amazon authorization page and hands it to the account.
 */
public class AuthorizationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LPAVSManager.getInstance(this).getAccount().onAuthorizationResponse(getIntent().getData());
        finish();
    }
}
