/*
 * Runs a password recovery form where the user enters a member id and an email address. The send
 * button is enabled only while both fields are non-empty, and each field's watcher checks the
 * other field. On send, the email is checked against the platform email pattern and both values
 * are stored on the User. The request then goes through User.passwordRecovery only when the
 * network scheduler reports a connection. Results appear in the response text, or on success in an
 * alert whose OK button goes back. If setResponse("error") is called before the view is created,
 * "Error" is shown at the start.
 */
package com.dalvizo.controllers.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.components.network.NetworkSheduler;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.HashMap;

public class PasswordRecoveryFragment extends Fragment {

	LinearLayout contentLinearLayout;
	LinearLayout progressLinearLayout;
	TextView responseTextView;
	EditText etMemberId;
	EditText etEmail;
	
	Button btnSend;
	private User user;
	/**
	 * Only the value "error" has an effect, and it is read once in onCreateView.
	 */
	private String response;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.password_recovery, container, false);
		user = User.getInstance(getActivity());

		btnSend = (Button) view.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSendClick();
			}
		});

		responseTextView = (TextView) view.findViewById(R.id.responsecci);

		etMemberId = (EditText) view.findViewById(R.id.member_id);
		etEmail = (EditText) view.findViewById(R.id.etEmail);

		progressLinearLayout = (LinearLayout) view.findViewById(R.id.Progress);
		contentLinearLayout = (LinearLayout) view.findViewById(R.id.layout_content);

		etEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button state changes only on edits, so it stays as the layout defines it
				// until the user types in either field.
				if (s.length() > 0 && etMemberId.getText().length() > 0) {
					btnSend.setEnabled(true);
				} else {
					btnSend.setEnabled(false);
				}
			}
		});
		etMemberId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0 && etEmail.getText().length() > 0) {
					btnSend.setEnabled(true);
				} else {
					btnSend.setEnabled(false);
				}
			}
		});

		// "error".equals also handles a null response, which shows nothing.
		if ("error".equals(response)) {
			responseTextView.setVisibility(TextView.VISIBLE);
			responseTextView.setText("Error");
		}

		return view;
	}

	/**
	 * Prefills each field from the stored User only when the stored value is non-null and
	 * non-empty.
	 */
	private void setDefaultValueInView() {
		String member_id = user.getMemberID();
		String email = user.getEmail();
		if (member_id != null && !member_id.equals(""))
			etMemberId.setText(user.getMemberID());

		if (email != null && !email.equals(""))
			etEmail.setText(email);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onSendClick() {
		// Clears the previous message. INVISIBLE keeps the text view's space in the layout.
		responseTextView.setVisibility(TextView.INVISIBLE);
		responseTextView.setText("");

		String memberid = etMemberId.getText().toString();
		String email = etEmail.getText().toString();

		boolean isEmailValid = isEmailValid(email);
		if (isEmailValid) {
			// Both values are stored on the User before the connectivity check, so they are kept
			// even when offline. passwordRecovery takes no arguments besides the listener.
			user.setMemberID(memberid);
			user.setEmail(email);

			progressLinearLayout.setVisibility(LinearLayout.VISIBLE);

			NetworkSheduler shedulerNetwork = NetworkSheduler.getInstance(getActivity());
			// When offline, the progress is hidden and the no-connection message is shown, and no
			// request is made.
			if (!shedulerNetwork.isConnected()) {
				if (contentLinearLayout != null)
					contentLinearLayout.setVisibility(LinearLayout.VISIBLE);

				if (progressLinearLayout != null)
					progressLinearLayout.setVisibility(LinearLayout.GONE);

				if (responseTextView != null) {
					responseTextView.setVisibility(TextView.VISIBLE);
					responseTextView.setText(getString(R.string.network_not_connection));
				}
			} else {
				user.passwordRecovery(new RequestListener() {

					@Override
					public void error(final HashMap<String, Object> result, Exception e) {
						// A result map means the server's "message" is shown. Without one, a
						// generic "Error" is shown. If the fragment has no activity, nothing
						// changes.
						if (result != null && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressLinearLayout.setVisibility(View.GONE);
									responseTextView.setVisibility(View.VISIBLE);
									// The cast assumes "message" holds a String.
									responseTextView.setText((String) result.get("message"));
								}
							});
						} else if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressLinearLayout.setVisibility(View.GONE);
									responseTextView.setVisibility(View.VISIBLE);
									responseTextView.setText("Error");
								}
							});
						}
					}

					@Override
					public void success(final HashMap<String, Object> response) {
						// UI changes are posted to the main thread and skipped once the fragment
						// has no activity.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Only a non-null response reaches the success dialog.
                                    if (response != null) {
                                        String message = (String) response.get("message");
                                        successPasswordRecovery(message);
                                    }
                                }
                            });
						}
					}
				});
			}
		} else {
			// With an invalid email no request is made, and the entered values are not stored.
			String err_message = getString(R.string.password_recovery_email_error);
			responseTextView.setVisibility(TextView.VISIBLE);
			responseTextView.setText(err_message);
		}
	}

	/**
	 * Only takes effect if it is called before onCreateView.
	 */
	public void setResponse(String response) {
		this.response = response;
	}

	boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Hides both the progress and the old message before showing the server message in an alert.
	 */
	private void successPasswordRecovery(String message) {

		progressLinearLayout.setVisibility(View.GONE);
		responseTextView.setVisibility(View.INVISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(message);
		builder.setPositiveButton(R.string.password_recovery_alert_btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK acts like the back key, which leaves this form.
				getActivity().onBackPressed();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

}
