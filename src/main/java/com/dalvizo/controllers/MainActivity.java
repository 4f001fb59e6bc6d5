/*
 * Routes the app at launch: it forwards notification extras to the application, then uses stored
 * preferences and the User singleton to choose between language selection, the login screen, or a
 * silent login that goes straight to the menu. The choice compares the installed version name with
 * the one stored under last_version_app, so a first launch or an update always goes through
 * language selection, which then stores the current version. Each route starts one activity and
 * finishes this one, so this activity does not stay in the back stack.
 */
package com.dalvizo.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.components.Preference;
import com.dalvizo.models.User;
import com.dalvizo.models.UserAuthListener;

import java.util.HashMap;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        if(intent != null) {
            // Missing extras arrive as null, because getStringExtra returns null for absent keys.
            CCApplication.setNotification(intent.getStringExtra("action"), intent.getStringExtra("detail"));
        }

        User user = User.getInstance(this);

        // If the package lookup fails, this stays empty and is compared and stored as it is.
        String version = "";

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }


        String mobile_shop = Preference.getValue("mobile_shop");
        // Defaults to an empty string so the comparison below can run on a first launch. For
        // example, a stored "" against an installed "1.2" does not match, so the app routes to
        // language selection.
        String last_version = Preference.getValue("last_version_app", "");
        
        if(mobile_shop != null && user.getLang() != null && user.getCountry() != null && last_version.equalsIgnoreCase(version)) {
            String value = Preference.getValue("auto_auth");

            // Silent login needs the member ID, the password and the auto_auth flag. If any one is
            // missing, the app falls back to the login screen without an error extra.
            if (user.getMemberID() != null && value != null && user.getPassword() != null) {
                if(value.equals("1")) {
                    user.auth(new UserAuthListener() {
                        @Override
                        public void success(HashMap<String, Object> response) {
                            openMainMenu();
                        }

                        @Override
                        public void error(HashMap<String, Object> response) {
                            // A failed silent login passes isError as true, so the login intent
                            // carries response=error.
                            openAuthDialog(true);
                        }
                    });
                } else {
                    openAuthDialog(false);
                }
            } else {
                openAuthDialog(false);
            }
        }
        else
        {
            openLanguageSelectDialog();
            // The version is stored only on this branch. The next launch with the same version
            // skips language selection as long as the other stored values are present.
            Preference.setValue("last_version_app", version);

        }
    }

    public void openLanguageSelectDialog() {
        Intent intent = new Intent(this, LanguageActivity.class);
        startActivity(intent);
        finish();
    }

    public void openAuthDialog(boolean isError) {
        Intent intent = new Intent(this, LoginActivity.class);
        if(isError) intent.putExtra("response", "error");
        startActivity(intent);
        finish();
    }

    public void openMainMenu() {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }
}
