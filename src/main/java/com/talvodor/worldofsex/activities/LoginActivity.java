/*
 * Shows the login screen: it styles the title with a font from the app assets and wires the
 * email-login view. Each tap on that view calls the inherited logOut and then opens the login
 * dialog. launchActivity moves on to MainActivity.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.DialogManager;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private LoginActivity instance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        instance = this;


        initializeLoginButton();
        initializeThings();
    }

    private void initializeLoginButton() {
    }

    private void launchActivity(){
        Intent i = new Intent(instance, MainActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.intrans, R.anim.outtrans);
        // Finishing after the transition removes this screen from the back stack, so back from
        // MainActivity does not return here.
        finish();
    }

    private void initializeThings() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        // Typeface.createFromAsset throws if the file is missing from assets/fonts.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Aller_BdIt.ttf");
        tvTitle.setTypeface(font);

        findViewById(R.id.login_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
                DialogManager.showLoginDialog(instance);
            }
        });
    }
}
