/*
 * Runs the login form inside LoginActivity. It fills in the member ID from the User singleton, and
 * the password too when the user chose to be remembered. On submit it stores the remember choice
 * and the credentials before calling user.auth. Success opens MenuActivity and finishes the host;
 * a failure reply shows its message in place. The host must be a LoginActivity, because
 * registration and password recovery open through its openDialog. setResponse must be called
 * before the view is created for the initial error text to appear.
 */
package com.dalvizo.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.components.Preference;
import com.dalvizo.components.network.NetworkSheduler;
import com.dalvizo.controllers.LoginActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.models.User;
import com.dalvizo.models.UserAuthListener;

import java.util.HashMap;

public class AuthFragment extends Fragment {
    TextView responseTextView;
    TextView memberIDTextView;
    TextView passwordTextView;
    CheckBox rememberMeCheckbox;
    TextView btnPasswordRecovery;
    LinearLayout contentLinearLayout;
    LinearLayout progressLinearLayout;
    private User user;
    /**
     * Set by the host through setResponse. Only the value "error" changes the UI, and only when it
     * is set before onCreateView runs.
     */
    private String response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.auth_new_fragment, container, false);

        user = User.getInstance(getActivity());

        Button btnReg = (Button) rootView.findViewById(R.id.Rega);

        btnReg.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openRegistration(v);
            }
        });

        Button btnAuth = (Button) rootView.findViewById(R.id.AuthCCI);

        btnAuth.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onClickAuth(v);
            }
        });

        rememberMeCheckbox = (CheckBox) rootView.findViewById(R.id.save_checkbox);
        // Checked by default. The stored remember value can confirm this, but nothing here
        // unchecks it, so a freshly created form always starts checked.
        rememberMeCheckbox.setChecked(true);

        responseTextView = (TextView) rootView.findViewById(R.id.responsecci);
        memberIDTextView = (TextView) rootView.findViewById(R.id.member_id);
        passwordTextView = (TextView) rootView.findViewById(R.id.password);
        btnPasswordRecovery = (TextView) rootView.findViewById(R.id.btnPasswordRecovery);
        btnPasswordRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnPasswordRecoveryClick();
            }
        });
        progressLinearLayout = (LinearLayout) rootView.findViewById(R.id.Progress);
        contentLinearLayout = (LinearLayout) rootView.findViewById(R.id.layout_content);

        // Putting the constant first in the equals call keeps a null response from throwing.
        if("error".equals(response)) {
            responseTextView.setVisibility(View.VISIBLE);
            responseTextView.setText("Error");
        }

        setDefaultValueInView();

        return rootView;
    }

    private void onBtnPasswordRecoveryClick() {
        openPasswordRecoveryFragment();
    }

    private void openPasswordRecoveryFragment() {
        PasswordRecoveryFragment passwordRecoveryFragment = new PasswordRecoveryFragment();
        ((LoginActivity) getActivity()).openDialog(passwordRecoveryFragment);
    }

    /**
     * The password is restored only when the remember preference is exactly "YES". With "NO" or no
     * stored value, the member ID is still filled in.
     */
    private void setDefaultValueInView() {
        if(user.getMemberID() != null) {
            memberIDTextView.setText(user.getMemberID());

            String value = Preference.getValue("remember");
            if(value != null) {
                if (value.equals("YES")) {
                    passwordTextView.setText(user.getPassword());
                    rememberMeCheckbox.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Re-applied on every resume, so a stored member ID or remembered password overwrites
        // whatever was typed in those fields before the fragment paused.
        setDefaultValueInView();
        super.onResume();
    }

    public void onClickAuth(View view) {
        String password = passwordTextView.getText().toString();
        String memberID = memberIDTextView.getText().toString();

        // The remember choice is saved before the connectivity check, so it persists even when the
        // login never reaches the server.
        if(rememberMeCheckbox.isChecked()) {
            Preference.setValue("remember", "YES");
        }
        else {
            Preference.setValue("remember", "NO");
        }

        // The auto-auth flag and credentials are stored before the request. MainActivity reads
        // them on the next launch for silent login, which only a remembered log-in turns on.
        user.setIsAutoAuth(rememberMeCheckbox.isChecked() ? "1" : "0");
        user.setMemberID(memberID);
        user.setPassword(password);

        // Shown before the connectivity check; the offline branch hides it again right away.
        progressLinearLayout.setVisibility(View.VISIBLE);

        // When offline, no request is made, but the credentials written above stay stored.
        if(!NetworkSheduler.getInstance(getActivity()).isConnected()) {
            if(contentLinearLayout != null) {
                contentLinearLayout.setVisibility(View.VISIBLE);
            }

            if(progressLinearLayout != null) {
                progressLinearLayout.setVisibility(View.GONE);
            }

            if(responseTextView != null) {
                responseTextView.setText(getString(R.string.network_not_connection));
            }
        }
        else {
            user.auth(new UserAuthListener() {
                @Override
                public void success(HashMap<String, Object> response) {
                    // If the fragment was detached while the request ran, the success result is
                    // dropped.
                    if(getActivity() != null) {
                        Intent intent = new Intent(getActivity(), MenuActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }

                @Override
                public void error(final HashMap<String, Object> response) {
                    if (response != null) {
                        // Posted through runOnUiThread so the views are touched on the UI thread
                        // whichever thread delivers the callback. The text comes from the reply's
                        // "message" key and is shown as it is.
                        if(getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLinearLayout.setVisibility(View.GONE);
                            responseTextView.setVisibility(View.VISIBLE);
                            responseTextView.setText((String) response.get("message"));
                        }
                    });
                    }
                }
            });
        }
    }

    /**
     * The View parameter only matches the click handler signature and is not used.
     */
    public void openRegistration(View v) {
        RegistrationStepFirstFragment registrationStepFirstFragment = new RegistrationStepFirstFragment();
        ((LoginActivity) getActivity()).openDialog(registrationStepFirstFragment);
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
