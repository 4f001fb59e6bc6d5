/*
 * Invite screen: shows the user's referral code, shares a registration link that carries it, and
 * sends an email invite to an address the user types. onCreateView binds the views, fetches a
 * referral code when the user has none, and attaches onSend to the send button. onSend checks the
 * address, swaps the button for a spinner while User.sendInvite runs, and on either outcome posts
 * the view updates to the UI thread and brings the button back.
 */
package com.dalvizo.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.components.Alert;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendFragment extends CCFragment implements BaseFragment {

    private TextView emailTextView;
    private TextView responseTextView;
    private ProgressBar progressBar;
    private Button sendButton;

    User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_send, container, false);

        this.user = User.getInstance(getActivity());

        sendButton      = (Button) view.findViewById(R.id.Send);
        emailTextView   = (TextView) view.findViewById(R.id.email);
        responseTextView= (TextView) view.findViewById(R.id.responsecci);
        progressBar     = (ProgressBar) view.findViewById(R.id.progressBar1);
        final TextView refCode = (TextView) view.findViewById(R.id.refCode);

        // When the user has no code yet, this shows empty text until the request below succeeds.
        refCode.setText(user.getRefCode());

        ImageButton shareBtn = (ImageButton) view.findViewById(R.id.share);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the code when tapped, so a code fetched after the screen opened is used in
                // the link.
                String link = CCApplication.getBaseURL() + "registration/?REF_CODE=" + user.getRefCode();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,link);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,"Share Link"));
            }
        });

        // Requested only when missing; a failure is ignored and the field stays as it was.
        if (user.getRefCode() == null) {
            user.getRefCodeForRegistration(new RequestListener() {
                @Override
                public void success(HashMap<String, Object> response) {
                    refCode.setText(user.getRefCode());
                }

                @Override
                public void error(HashMap<String, Object> response, Exception error) {}
            });
        }

        sendButton.setOnClickListener(onSend);

        getFragmentListener().onCreate();

        return view;
    }


    @Override
    public String getLabel() {
        return getString(R.string.invite_title);
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public void reload() {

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
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    /**
     * Created with the fragment but clicked only after onCreateView, so the view fields it uses
     * are set by then.
     */
    View.OnClickListener onSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String email = emailTextView.getText().toString();

            Pattern mask_email_regular = Pattern.compile("(.*)@(.*)\\.(.*)");
            Matcher mask_email_create=mask_email_regular.matcher(email.toLowerCase());

            if (mask_email_create.matches()) {
                // Hiding the button during the request stops a second send until a callback
                // restores it.
                sendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                user.sendInvite(email, new RequestListener() {
                    @Override
                    public void success(HashMap<String, Object> response) {
                        // View changes are posted with runOnUiThread so they run on the UI thread,
                        // whatever thread delivers the callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emailTextView.setText("");
                                // The count is read from user after the send, so it reflects
                                // whatever sendInvite left there.
                                int inviteCount = user.getInviteCount();
                                Alert alert = new Alert();

                                alert.showToast(getActivity().getApplicationContext(), getString(R.string.invite_sended) + " " + inviteCount);
                                responseTextView.setVisibility(View.VISIBLE);
                                responseTextView.setText(getString(R.string.invite_sended) + " " + inviteCount);
                                sendButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);

                            }
                        });
                    }

                    @Override
                    public void error(HashMap<String, Object> response, Exception error) {
                        // Read before posting so the runnable only needs the string; a response
                        // without a message shows the generic text.
                        final String message = (String) response.get("message");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                responseTextView.setVisibility(View.VISIBLE);
                                // The server codes NO_EMAIL and NO_COUNT map to localised
                                // messages; anything else shows "Error".
                                if (message == null) {
                                    responseTextView.setText("Error");
                                } else if (message.equals("NO_EMAIL")) {
                                    responseTextView.setText(getString(R.string.invite_error_email));
                                } else if (message.equals("NO_COUNT")) {
                                    responseTextView.setText(getString(R.string.invite_error_limit));
                                } else {
                                    responseTextView.setText("Error");
                                }

                                // Restoring the button on failure lets the user correct the
                                // address and try again.
                                sendButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            } else {
                // Invalid input never reaches the network and leaves the button visible.
                responseTextView.setVisibility(View.VISIBLE);
                responseTextView.setText(getString(R.string.invite_error_email));
            }
        }
    };
}
