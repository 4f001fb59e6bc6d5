/*
 * Runs the second registration step, where the user enters personal details and an optional
 * password and submits them through the User model. onCreateView first hides the form behind a
 * progress bar until User.getRefCodeForRegistration succeeds, and it leaves for MainActivity if
 * that call fails. Text watchers keep the password flags and the date error colour current as the
 * user types, and checkFields reads those flags when Register is pressed. onRegClick sends a field
 * map to User.registration, then shows a confirmation dialog whose button leaves through
 * openMainDialog, or shows a toast with the error.
 */
package com.dalvizo.controllers.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.adapter.CountriesAdapter;
import com.dalvizo.components.PatternInputFilter;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.RegistrationPasswordErrorType;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * NewApi is suppressed for the whole class, so lint won't flag API-level calls anywhere in it.
 */
@SuppressLint("NewApi")
public class RegistrationStepSecondFragment extends CCFragment implements BaseFragment {

    private ImageButton backButton;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText cityEditText;
    private EditText addressEditText;
    private EditText phoneEditText;
    private RadioButton genderMaleRadioButton;
    private RadioButton genderFemaleRadioButton;
    private ImageButton calendarImageButton;
    private MaskedEditText birthdayDatePicker;
    private Spinner countriesSpinner;
    private Button registrationButton;
    private CheckBox cbPassword;
    private SegmentedGroup segmentedGroup;
    private LinearLayout llPassword;
    private LinearLayout llPasswordError;
    private LinearLayout llCheckPasswordError;
    private ImageView imvPassword;
    private ImageView imvCheckPassword;
    private LinearLayout contentLinearLayout;
    private LinearLayout progressLinearLayout;
    private TextView hintPass;

    /**
     * Either passed to the constructor or, when null at onCreateView, taken from User.getInstance;
     * it supplies the location code, the ref code and the registration request.
     */
    private User user;
    private EditText etPassword;
    private EditText etCheckPassword;
    /**
     * When true, onCreateView hides the layout's own action bar. It must be set through
     * setExistsActionbar before the view is created to take effect.
     */
    private boolean isExistsActionbar;
    private SimpleDateFormat dateFormat;
    private Calendar birthCalendar;
    /**
     * Mirrors whether the birthday text is currently painted red, so the text watcher knows when
     * to clear the error.
     */
    private boolean isDateError = false;
    /**
     * Set only by validatePasswordField and read by checkFields. It starts false, so a password
     * that was never typed counts as not valid.
     */
    private boolean isValidatePassword = false;
    /**
     * Set only by validateCheckPasswordField. checkFields reads it to report a mismatch once the
     * password itself is valid.
     */
    private boolean isPasswordsEquals = false;
    /**
     * Holds the reason for the last password check, which RegistrationPasswordErrorType.getMessage
     * turns into the hint and the submit error.
     */
    private int typePasswordError = RegistrationPasswordErrorType.CORRECT;
    public boolean openAuthView;

    /**
     * Length of a full "dd.MM.yyyy" entry: 2 + 1 + 2 + 1 + 4 = 10 characters.
     */
    private final int COUNT_SYMBOL_DATE = 10;

    /**
     * Each entry is comma-separated, and the part after the first comma is the country code.
     * Filled in onCreateView and indexed by the spinner position.
     */
    private String[] countriesCodesStringArray;

    /**
     * For the system, which makes the fragment again with no user; onCreateView then takes the
     * shared one.
     */
    public RegistrationStepSecondFragment() {
        super();
    }

    /**
     * Keeps the given user, so onCreateView won't fall back to the shared instance.
     */
    public RegistrationStepSecondFragment(User user) {
        super();
        this.user = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView must run before anything else here, because all the listeners below are
        // attached to the views it looks up.
        final View view = inflater.inflate(R.layout.activity_reg_chk, container, false);
        initView(view);

        if (user == null) {
            user = User.getInstance(getActivity());
        }
        final FrameLayout formFrameLayout = (FrameLayout) view.findViewById(R.id.form);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressRefCode);
        // The form stays hidden behind the progress bar until the ref code arrives. Both callbacks
        // update views through runOnUiThread, because they touch views.
        user.getRefCodeForRegistration(new RequestListener() {

            @Override
            public void success(HashMap<String, Object> result) {
                // A detached fragment has nothing to show.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        formFrameLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void error(HashMap<String, Object> error, Exception e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Without a ref code registration can't go on, so the user is logged out
                        // and sent back to MainActivity, and this activity is finished.
                        user.exit();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        LinearLayout actionBar = (LinearLayout) view.findViewById(R.id.action_bar);
        // The hosting screen already shows an action bar, so the layout's own one would be a
        // duplicate.
        if (isExistsActionbar()) {
            actionBar.setVisibility(View.GONE);
        }

        // A checked box hides the password block, and it also makes checkFields skip the password
        // checks and onRegClick leave out the password.
        cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPasswordFields(isChecked);
            }
        });
        firstNameEditText.requestFocus();

        // Enter on the last field submits the form just like the button. Reacting only to
        // ACTION_UP keeps one key press from submitting twice. Returning false lets the event
        // continue to the default handling.
        phoneEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    CCApplication.hideKeyboard(getActivity());
                    onRegClick();
                }
                return false;
            }
        });

        birthdayDatePicker = (MaskedEditText) view.findViewById(R.id.date_birth);
        birthdayDatePicker.setInputType(InputType.TYPE_CLASS_DATETIME);
        // Losing or gaining focus only ever turns the error on. Clearing it is left to the text
        // watcher.
        birthdayDatePicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String dateString = birthdayDatePicker.getText().toString();
                if (!validateDate(dateString)) {
                    showDateError(true);
                }
            }
        });

        birthdayDatePicker.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String dateString = birthdayDatePicker.getText().toString();

                // The date is checked only when all ten positions are present and the last one is
                // not blank, so a partly typed date isn't flagged. If the text is ten characters
                // but its last position is still blank while an error is shown, the red colour is
                // removed so the user can finish typing.
                if (dateString.length() == COUNT_SYMBOL_DATE && !dateString.substring(COUNT_SYMBOL_DATE - 1)
                    .trim()
                    .isEmpty()) {
                    if (!validateDate(dateString)) {
                        showDateError(true);
                    } else {
                        showDateError(false);
                    }
                } else {
                    if (dateString.length() == COUNT_SYMBOL_DATE && isDateError) {
                        showDateError(false);
                    }
                }
            }
        });

        // The date dialog's callback depends on this format, which matches the "dd.MM.yyyy" layout
        // that validateDate expects.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        registrationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRegClick();
            }
        });

        countriesCodesStringArray = getResources().getStringArray(R.array.CountryCodes);
        CountriesAdapter countryCodesArrayAdapter = new CountriesAdapter(getActivity(),
            countriesCodesStringArray);
        countriesSpinner.setAdapter(countryCodesArrayAdapter);

        calendarImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at today's date.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                Dialog dialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view,
                                              int year,
                                              int month,
                                              int dayOfMonth) {
                            // DatePickerDialog and Calendar.set both use months counted from zero,
                            // so the month passes straight through. setText then fires the text
                            // watcher above, which validates the chosen date and colours it.
                            birthCalendar = Calendar.getInstance();
                            birthCalendar.set(year, month, dayOfMonth);
                            birthdayDatePicker.setText(dateFormat.format(birthCalendar.getTime()));
                        }
                    },
                    year,
                    month,
                    day);
                dialog.setTitle(getResources().getString(R.string.registration_date_birth));
                dialog.show();
            }
        });

        // Each filter pair limits which characters can be typed and the maximum length. The full
        // format rules are enforced later in checkFields.
        firstNameEditText.setFilters(new InputFilter[] {
                new PatternInputFilter("[а-яА-Яa-zA-Z0-9]*"),
                new InputFilter.LengthFilter(20) });
        lastNameEditText.setFilters(new InputFilter[] {
                new PatternInputFilter("[а-яА-Яa-zA-Z\\-0-9]*"),
                new InputFilter.LengthFilter(20) });
        emailEditText.setFilters(new InputFilter[] { new PatternInputFilter("[a-zA-Z0-9\\@\\.\\_\\-]*"),
                new InputFilter.LengthFilter(50) });
        cityEditText.setFilters(new InputFilter[] {
                new PatternInputFilter("[а-яА-Яa-zA-Z\\-\\s0-9]*"),
                new InputFilter.LengthFilter(20) });
        addressEditText.setFilters(new InputFilter[] {
                new PatternInputFilter("[\\w\\.\\,\\/\\-\\s]*"),
                new InputFilter.LengthFilter(50) });
        // Allows only digits and '+', up to 14 characters. checkFields then narrows this to an
        // optional leading '+' and 5 to 12 digits.
        phoneEditText.setFilters(new InputFilter[] {
                new PatternInputFilter("[0-9\\+]*"),
                new InputFilter.LengthFilter(14) });

        // Preselects the country whose code, with its whitespace trimmed and lowercased, equals
        // user.getLocationCode(). The first match wins, and if nothing matches the spinner keeps
        // its default selection.
        int i = 0;
        for (String country : countriesCodesStringArray) {
            if (country.split(",")[1].trim()
                .toLowerCase()
                .equals(user.getLocationCode())) {
                countriesSpinner.setSelection(i);
                break;
            }
            i++;
        }

        // Called last, after every view and listener is set up.
        getFragmentListener().onCreate();

        return view;
    }

    private void initView(View view) {
        llPassword = (LinearLayout) view.findViewById(R.id.llPassword);
        llPasswordError = (LinearLayout) view.findViewById(R.id.llPasswordError);
        llCheckPasswordError = (LinearLayout) view.findViewById(R.id.llCheckPasswordError);
        cbPassword = (CheckBox) view.findViewById(R.id.cbPass);
        imvPassword = (ImageView) view.findViewById(R.id.imvPassword);
        imvCheckPassword = (ImageView) view.findViewById(R.id.imvCheckPassword);
        etPassword = (EditText) view.findViewById(R.id.etPass);
        etCheckPassword = (EditText) view.findViewById(R.id.etCheckPass);
        registrationButton = (Button) view.findViewById(R.id.Reg);
        backButton = (ImageButton) view.findViewById(R.id.ButBack);
        calendarImageButton = (ImageButton) view.findViewById(R.id.calendar);
        firstNameEditText = (EditText) view.findViewById(R.id.FirstName);
        lastNameEditText = (EditText) view.findViewById(R.id.LastName);
        emailEditText = (EditText) view.findViewById(R.id.EMail);
        cityEditText = (EditText) view.findViewById(R.id.City);
        addressEditText = (EditText) view.findViewById(R.id.Address);
        phoneEditText = (EditText) view.findViewById(R.id.Phone);
        hintPass = (TextView) view.findViewById(R.id.hintPass);

        genderMaleRadioButton = (RadioButton) view.findViewById(R.id.GenderM);
        genderFemaleRadioButton = (RadioButton) view.findViewById(R.id.GenderF);
        segmentedGroup = (SegmentedGroup) view.findViewById(R.id.Gender);

        countriesSpinner = (Spinner) view.findViewById(R.id.Countries);

        progressLinearLayout = (LinearLayout) view.findViewById(R.id.Progress);
        contentLinearLayout = (LinearLayout) view.findViewById(R.id.layout_content);

        // Password watchers are attached here, so they exist before onCreateView wires up the
        // remaining listeners.
        onValidatePassword();
    }

    private void onValidatePassword() {
        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The error is hidden before each edit and afterTextChanged shows it again if
                // still needed, so it never lingers over new text.
                llPasswordError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows neither the tick nor the error. Any other text runs
                // validatePasswordField, which also re-checks the confirmation field as a side
                // effect.
                if (s.length() == 0) {
                    imvPassword.setVisibility(View.GONE);
                    llPasswordError.setVisibility(View.GONE);
                } else if (validatePasswordField(s.toString())) {
                    imvPassword.setVisibility(View.VISIBLE);
                    llPasswordError.setVisibility(View.GONE);
                } else {
                    imvPassword.setVisibility(View.GONE);
                    llPasswordError.setVisibility(View.VISIBLE);
                    hintPass.setText(RegistrationPasswordErrorType.getMessage(typePasswordError, getContext()));
                }
            }
        });

        etCheckPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                llCheckPasswordError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The tick appears only on a non-empty match. validateCheckPasswordField shows or
                // hides the mismatch error itself.
                if (s.length() > 0) {
                    if (validateCheckPasswordField(s.toString())) {
                        imvCheckPassword.setVisibility(View.VISIBLE);
                    } else {
                        imvCheckPassword.setVisibility(View.GONE);
                    }
                } else {
                    imvCheckPassword.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Re-checks the confirmation field first, because editing the password can create or break a
     * match with text already typed there. A password needs at least 6 characters.
     * typePasswordError becomes CONTAINS_6_SYMBOLS when it is too short and CORRECT otherwise,
     * and is used to pick the message shown.
     */
    private boolean validatePasswordField(String password) {
        typePasswordError = RegistrationPasswordErrorType.CORRECT;
        if (validateCheckPasswordField(etCheckPassword.getText().toString())) {
            imvCheckPassword.setVisibility(View.VISIBLE);
        } else {
            imvCheckPassword.setVisibility(View.GONE);
        }

        if (password.length() < 6) {
            typePasswordError = RegistrationPasswordErrorType.CONTAINS_6_SYMBOLS;
            isValidatePassword = false;
            return false;
        } else {
            typePasswordError = RegistrationPasswordErrorType.CORRECT;
            isValidatePassword = true;
            return true;
        }
    }

    /**
     * Compares the text exactly with the current password. Equal text hides the mismatch error,
     * and different non-empty text shows it. Two empty fields count as equal.
     */
    private boolean validateCheckPasswordField(String checkPasswordStr) {
        if (checkPasswordStr.equals(etPassword.getText().toString())) {
            isPasswordsEquals = true;
            llCheckPasswordError.setVisibility(View.GONE);
            return true;
        } else {
            isPasswordsEquals = false;
            if (checkPasswordStr.length() > 0) {
                llCheckPasswordError.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * A checked box (show = true) hides the password block. Unchecking it shows the block and
     * moves focus to the password field.
     */
    private void showPasswordFields(boolean show) {
        if (show) {
            llPassword.setVisibility(View.GONE);
        } else {
            llPassword.setVisibility(View.VISIBLE);
            etPassword.requestFocus();
        }
    }

    @Override
    public void onResume() {
        // Each time the fragment resumes, it goes back to the form state, replacing any progress
        // view left from a submission.
        progressLinearLayout.setVisibility(View.GONE);
        contentLinearLayout.setVisibility(View.VISIBLE);
        super.onResume();
    }

    /**
     * Pattern.matches needs the whole text to match. For example, ".{3,}" fails on "Al" and passes
     * on "Ali". On a failed match the field gets focus.
     */
    private boolean checkEditText(EditText editText, String format) {
        boolean match = Pattern.matches(format, editText.getText().toString());
        if (!match) {
            editText.requestLayout();
            editText.requestFocus();
        }

        return match;
    }

    /**
     * Checks run in form order and the first failure decides the result. Its message is returned,
     * with focus on that field, and null means everything passed. Each required text field is
     * checked for blank first and then for format, so an empty field gets the "blank" message.
     */
    private String checkFields() {
        if (!checkEditText(this.firstNameEditText, ".+")) {
            this.firstNameEditText.requestFocus();
            return getString(R.string.registration_error_name_blank);
        }
        if (!checkEditText(this.firstNameEditText, ".{3,}")) {
            this.firstNameEditText.requestFocus();
            return getString(R.string.registration_error_name_format);
        }
        if (!checkEditText(this.lastNameEditText, ".+")) {
            this.lastNameEditText.requestFocus();
            return getString(R.string.registration_error_last_name_blank);
        }
        if (!checkEditText(this.lastNameEditText, ".{2,}")) {
            this.lastNameEditText.requestFocus();
            return getString(R.string.registration_error_last_name_format);
        }
        if (!isEmailValid(emailEditText.getText())) {
            this.emailEditText.requestFocus();
            return getString(R.string.registration_error_email_format);
        }
        if (!this.genderFemaleRadioButton.isChecked() && !this.genderMaleRadioButton.isChecked()) {
            this.segmentedGroup.requestFocus();
            return getString(R.string.registration_error_gender);
        }
        if (!validateDate(birthdayDatePicker.getText()
            .toString())) {
            showDateError(true);
            this.birthdayDatePicker.requestFocus();
            return getString(R.string.registration_error_date_format);
        }
        if (!checkEditText(this.cityEditText, ".+")) {
            this.cityEditText.requestFocus();
            return getString(R.string.registration_error_city_blank);
        }
        if (!checkEditText(this.cityEditText, ".{3,}")) {
            this.cityEditText.requestFocus();
            return getString(R.string.registration_error_city_format);
        }
        if (!checkEditText(this.phoneEditText, ".+")) {
            this.phoneEditText.requestFocus();
            return getString(R.string.registration_error_phone_blank);
        }
        // With full matching this allows an optional '+' followed by 5 to 12 digits. For example,
        // "+12345" passes and "1234" fails.
        if (!checkEditText(this.phoneEditText, "^\\+?[0-9]{5,12}")) {
            this.phoneEditText.requestFocus();
            return getString(R.string.registration_error_phone_format);
        }
        // The password rules apply only when the box is unchecked. The flags come from the last
        // edits in the watchers, not from checking the fields again here.
        if (!cbPassword.isChecked()) {
            if (!isValidatePassword) {
                return RegistrationPasswordErrorType.getMessage(typePasswordError, getContext());
            } else if (!isPasswordsEquals) {
                return getString(R.string.registration_passwords_equal_error);
            }
        }
        return null;
    }

    /**
     * Uses the platform's Patterns.EMAIL_ADDRESS over the whole text.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email)
            .matches();
    }

    /**
     * Does nothing but show a toast when checkFields reports an error. Otherwise it builds the
     * request map and swaps the form for the progress view until a callback switches back.
     */
    private void onRegClick() {
        String errorField = checkFields();
        if (errorField == null) {
            String birthday = this.birthdayDatePicker.getText()
                .toString();
            // Defaults to "F". checkFields has already made sure one of the two gender buttons is
            // checked.
            String gender = "F";
            if (genderMaleRadioButton.isChecked()) {
                gender = "M";
            }
            // Unlike the preselection loop, this code is sent without trimming or lowercasing.
            String countryCode = countriesCodesStringArray[countriesSpinner.getSelectedItemPosition()]
                .split(",")[1];
            HashMap<String, String> userData = new HashMap<String, String>();
            userData.put("name", this.firstNameEditText.getText()
                .toString());
            userData.put("last_name", this.lastNameEditText.getText()
                .toString());
            userData.put("email", this.emailEditText.getText()
                .toString());
            userData.put("gender", gender);
            userData.put("birthday", birthday);
            userData.put("country", countryCode);
            userData.put("city", this.cityEditText.getText()
                .toString());
            userData.put("address", this.addressEditText.getText()
                .toString());
            userData.put("mobile", this.phoneEditText.getText()
                .toString());
            userData.put("ref_code", user.getRefCode());

            // The password is sent under "PASSWORD" only when the user chose to set one, which
            // means the box is unchecked.
            if (!cbPassword.isChecked()) {
                userData.put("PASSWORD", this.etPassword.getText()
                    .toString());
            }
            contentLinearLayout.setVisibility(View.INVISIBLE);
            progressLinearLayout.setVisibility(View.VISIBLE);
            user.registration(userData, new RequestListener() {

                @Override
                public void success(final HashMap<String, Object> result) {
                    // A detached fragment has nothing to show.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Success is judged by a "result" key in the response. A response
                            // without one is passed to error() and shown as a message toast.
                            if (result.containsKey("result")) {
                                String alertMessage;

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // The message is filled with the new member id from the
                                    // response and the email the user typed.
                                    alertMessage = String.format(getString(R.string.confirmation_email_alert),result.get("new_member_id"), emailEditText.getText().toString());

                                    // A non-cancelable dialog means the only way out is the
                                    // continue button, which calls openMainDialog.
                                    builder.setTitle(R.string.registration_title).setMessage(alertMessage).setCancelable(false).setNegativeButton(getString(R.string.registration_continue), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openMainDialog();
                                        }
                                    });
                                    builder.create().show();

                                contentLinearLayout.setVisibility(View.VISIBLE);
                                progressLinearLayout.setVisibility(View.GONE);
                            } else {
                                error(result, null);
                            }
                        }
                    });
                }

                @Override
                public void error(final HashMap<String, Object> result, Exception e) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            contentLinearLayout.setVisibility(View.VISIBLE);
                            progressLinearLayout.setVisibility(View.GONE);
                            // An empty result map means no server message came back, so the toast
                            // shows the no-connection text instead.
                            if (!result.isEmpty()) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                    (String) result.get("message"),
                                    Toast.LENGTH_LONG)
                                    .show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(),
                                    getString(R.string.network_not_connection),
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    });
                }
            });
        } else {
            Toast.makeText(getActivity().getApplicationContext(), errorField, Toast.LENGTH_LONG)
                .show();
        }

    }

    /**
     * Keeps isDateError in step with the text colour, so the text watcher knows when there is an
     * error to clear.
     */
    private void showDateError(boolean show) {
        setErrorDateColor(show);
        isDateError = show;
    }

    private void setErrorDateColor(boolean status) {
        int color = Color.BLACK;
        if (status) {
            color = Color.RED;
        }
        birthdayDatePicker.setTextColor(color);
    }

    /**
     * Accepts only "day.month.year" with three numeric parts and a four-digit year. The month must
     * be between 1 and 12, the day between 1 and that month's length, and the date not later than
     * today. For example, a day of 31 in month 4 fails because April has 30 days.
     */
    private boolean validateDate(String date) {
        if (date == null) {
            return false;
        }

        int[] daysInMonths = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

        String[] dateField = date.split("\\.");

        if (dateField.length == 3) {
            String dayStr = dateField[0];
            String monthStr = dateField[1];
            String yearStr = dateField[2];

            int day, month, year;

            try {
                day = Integer.parseInt(dayStr);
                month = Integer.parseInt(monthStr);
                year = Integer.parseInt(yearStr);

                // Checked on the raw text, so a year of "199" or "01999" is rejected even though
                // it parses.
                if (dateField[2].length() != 4) {
                    return false;
                }
                // February has 29 days in a leap year
                if (((year % 400) == 0) || ((year % 100 != 0) && (year % 4) == 0)) {
                    daysInMonths[1] = 29;
                }
                if (month > 0 && month < 13 && day > 0 && day <= daysInMonths[month - 1]) {
                    if (isLessCurrentDate(day, month, year)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets both dates to midnight before comparing, so today's date itself passes and only a later
     * day returns false.
     */
    private boolean isLessCurrentDate(int day, int month, int year) {

        Calendar currentDate = new GregorianCalendar();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        Calendar gc = new GregorianCalendar();
        // The month is given counted from one, as typed, so one is subtracted for Calendar's
        // months counted from zero.
        gc.set(year, month - 1, day, 0, 0, 0);
        gc.set(Calendar.MILLISECOND, 0);
        if (gc.getTimeInMillis() > currentDate.getTimeInMillis()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

    @Override
    public String getLabel() {
        return getString(R.string.registration_title);
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public void reload() {
    }

    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    /**
     * Read in onCreateView to decide whether the layout's own action bar is hidden.
     */
    public boolean isExistsActionbar() {
        return isExistsActionbar;
    }

    public void setExistsActionbar(boolean isExistsActionbar) {
        this.isExistsActionbar = isExistsActionbar;
    }

    /**
     * Finishes this activity and opens MenuActivity for an authorised user or MainActivity
     * otherwise. If any exception is thrown along the way, it falls back to MainActivity.
     */
    public void openMainDialog() {
        try {
            if (!User.getInstance(getActivity()).isAuth()) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            } else {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MenuActivity.class));
            }
        } catch (Exception e) {
            getActivity().finish();
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
    }

}
