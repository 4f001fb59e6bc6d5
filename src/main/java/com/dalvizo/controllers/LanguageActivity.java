/*
 * Country and language picker. It requests the country list through User.getCountries, fills the
 * list when the listener succeeds, and filters it as the search text changes. Tapping a country
 * stores its name, location code, support number and mobile-shop flag, then picks a language:
 * directly when the country has only one, otherwise from a dialog. The chosen language becomes the
 * app locale and is saved. The activity then returns RESULT_OK if started with the "back" extra,
 * or opens LoginActivity.
 */
package com.dalvizo.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.adapter.LanguageAdapter;
import com.dalvizo.models.Feedback;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Country;
import com.dalvizo.models.api.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LanguageActivity extends Activity implements AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Full list from the server; it stays empty until the load succeeds, so a search typed earlier
     * finds nothing.
     */
    ArrayList<Country> countries = new ArrayList<>();
    /**
     * Current search matches; when it is non-empty the list shows it and tapped positions index
     * into it.
     */
    ArrayList<Country> foundCountries = new ArrayList<>();
    LanguageAdapter languageAdapter;
    ListView lvCountries;
    private FrameLayout progressView;
    private ProgressBar progressBar;
    private EditText searchView;
    User user;
    /**
     * True when the caller set the "back" extra and expects a result instead of a jump to login.
     */
    boolean back = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        back = getIntent().getBooleanExtra("back", false);
        user = User.getInstance(this);

        lvCountries = (ListView) findViewById(R.id.lvCountry);
        lvCountries.setOnItemClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        progressView = (FrameLayout) findViewById(R.id.progressView);
        searchView = (EditText) findViewById(R.id.search_bar);
        searchView.addTextChangedListener(this);

        // The progress bar stays visible until the listener's success or error hides it.
        user.getCountries(rlLoadCountries);
    }

    public void changeLang(String codeInternationalCountry, String codeInternationalLang) {
        user = User.getInstance(this);
        Locale locale;
        // Ukraine gets an explicit locale with language uk and country ua; every other country
        // uses a language-only locale built from the chosen code, such as "en".
        if (codeInternationalCountry.contentEquals("UA")) {
            locale = new Locale("uk", "ua");
        } else {
            locale = new Locale(codeInternationalLang);
        }
        // Both the default locale and the base context's resources are updated, so strings loaded
        // afterwards use the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // The chosen language code itself is saved, not the Ukraine locale built above.
        user.setLang(codeInternationalLang);
        user.save();

        if (back) {
            setResult(RESULT_OK);
            finish();
        } else {
            openAuth();
        }
    }

    public void openAuth () {
        // finish removes the picker, so Back from login does not return to it.
        startActivity(new Intent(LanguageActivity.this, LoginActivity.class));
        finish();
    }

    RequestListener rlLoadCountries = new RequestListener() {
        @Override
        public void success(final HashMap<String, Object> hashMap) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        countries = (ArrayList<Country>) hashMap.get("countries");

                        languageAdapter = new LanguageAdapter(countries, LanguageActivity.this);
                        lvCountries.setAdapter(languageAdapter);

                    }
                });
            } catch (Exception e) {
                // If an exception reaches this catch, the same listener requests the countries
                // again.
                user.getCountries(rlLoadCountries);
            }
        }

        // On an error the progress bar goes and the connection message shows.
        @Override
        public void error(HashMap<String, Object> hashMap, Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(LanguageActivity.this, R.string.network_not_connection, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    private void changeLang(int i ) {
        progressView.setVisibility(View.INVISIBLE);
        // Position i refers to whichever list is on screen: the full list while foundCountries is
        // empty, the matches otherwise; the full-list lookup runs first in both cases.
        Country country = countries.get(i);

        if (foundCountries.size() > 0) {
            country = foundCountries.get(i);
        }
        user.setCountry(country.getNameEn());
        user.setLocationCode(country.getCode());
        Feedback.setPhoneCall(LanguageActivity.this, country.getNumberSupport());

        // The flag is written both ways, so a value left from an earlier country choice is
        // overwritten.
        if (country.isMobileShop()) {
            user.setMobileShop(true);
        }else{
            user.setMobileShop(false);
        }
        // Country settings are saved before the language choice, so they persist even if the
        // language dialog is dismissed.
        user.save();
        showLanguageDialog(country);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The progress overlay is shown here and hidden again at the start of changeLang(int).
        progressView.setVisibility(View.VISIBLE);
        changeLang(i);
    }

    public void showLanguageDialog(final Country country) {

        final ArrayList languages = country.getLanguage();
        // A country with a single language skips the dialog and applies that language at once.
        if (languages.size() == 1) {
            changeLang(country.getAlpha2(), languages.get(0).toString());
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language);

        // одна кнопка на каждый язык страны, не более четырёх
        switch (languages.size()) {
            // There are no breaks: entry at the language count falls through every lower case.
            // With 3 languages, btn3, btn2 and btn1 are set up while btn4 keeps its layout state,
            // and show is called once per case on the same dialog. A count of zero or above four
            // goes to default and shows nothing.
            case 4:
                Button btn4 = (Button) dialog.findViewById(R.id.btn4);
                btn4.setVisibility(View.VISIBLE);
                btn4.setText(languages.get(3).toString());
                btn4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each button passes its own language by index; the dialog is dismissed
                        // after changeLang, which may already have finished the activity.
                        changeLang(country.getAlpha2(), languages.get(3).toString());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            case 3:
                Button btn3 = (Button) dialog.findViewById(R.id.btn3);
                btn3.setVisibility(View.VISIBLE);
                btn3.setText(languages.get(2).toString());
                btn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeLang(country.getAlpha2(), languages.get(2).toString());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            case 2:
                Button btn2 = (Button) dialog.findViewById(R.id.btn2);
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(languages.get(1).toString());
                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeLang(country.getAlpha2(), languages.get(1).toString());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            case 1:
                Button btn1 = (Button) dialog.findViewById(R.id.btn1);
                btn1.setVisibility(View.VISIBLE);
                btn1.setText(languages.get(0).toString());
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeLang(country.getAlpha2(), languages.get(0).toString());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Matching is a lowercase prefix test on the local or English name, so "ge" finds a
        // country named "Germany"; empty text matches every country that has both names.
        String textSearch = charSequence.toString().toLowerCase();
        foundCountries.clear();
        for (Country country : countries) {
            // Countries missing either name are never matched.
            if (country.getName() != null && country.getNameEn() != null) {
                if (country.getName().toLowerCase().startsWith(textSearch) ||
                        country.getNameEn().toLowerCase().startsWith(textSearch)) {
                    foundCountries.add(country);
                }
            }
        }
        // With no matches the full list is shown. foundCountries is then empty, so changeLang(int)
        // indexes the full list, which matches what is on screen.
        if (foundCountries.size() == 0) {
            languageAdapter = new LanguageAdapter(countries,
                    LanguageActivity.this);
        } else {
            languageAdapter = new LanguageAdapter(foundCountries,
                    LanguageActivity.this);
        }
        // A new adapter is installed on every text change.
        lvCountries.setAdapter(languageAdapter);
    }

    @Override
    public void afterTextChanged(Editable editable) {}
}
