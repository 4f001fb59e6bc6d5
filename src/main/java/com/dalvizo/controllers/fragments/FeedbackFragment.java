/*
 * Feedback form prefilled from the stored User. The name is always filled; phone and email are
 * filled only when they are non-empty. Submit builds a Feedback from the fields and checks name,
 * phone and email in that order. The first blank one is shown as a toast; otherwise a loader
 * appears and Feedback.send runs. Both send callbacks post back through the name view to hide the
 * loader and show a toast. Success also clears phone, email and comment. The active flag is true
 * from view creation until onDestroy.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Feedback;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.HashMap;

public class FeedbackFragment extends CCFragment implements BaseFragment
{
    private User user;

    @Override
    public String getLabel()
    {
        return getString(R.string.feedback_title);
    }

    @Override
    public Object getDataForFragment()
    {
        return null;
    }

    @Override
    public boolean hasOtherButton()
    {
        return false;
    }

    @Override
    public Fragment getOtherFragment()
    {
        return null;
    }

    @Override
    public boolean hasReloadButton()
    {
        return false;
    }

    @Override
    public void reload()
    {
    }

    @Override
    public boolean hasSearchButton()
    {
        return false;
    }

    @Override
    public boolean hasFavoriteButton()
    {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // active is inherited from CCFragment and is cleared again in onDestroy.
        this.active = true;
        this.user = User.getInstance(getActivity());
        View view = inflater.inflate(R.layout.feedback, container, false);

        // This local is what the click listener captures and attaches to each Feedback.
        final User user = User.getInstance(getActivity());

        final TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(user.getName());

        final TextView phone = (TextView) view.findViewById(R.id.phone);
        final TextView email = (TextView) view.findViewById(R.id.email);
        final EditText comment = (EditText) view.findViewById(R.id.comment);

        // Null or empty values leave whatever text the layout already has.
        if(user.getPhone() != null && !user.getPhone().isEmpty()) {
            phone.setText(user.getPhone());
        }

        if(user.getEmail() != null && !user.getEmail().isEmpty()) {
            email.setText(user.getEmail());
        }

        final FrameLayout loaderFrameLayout = (FrameLayout) view.findViewById(R.id.loader);

        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stays null only when all three checks pass. Only the first failing field is
                // reported: with both name and phone empty, the user sees the name message alone.
                // The comment is never checked.
                String errorMessage = null;
                final Feedback feedback = new Feedback();
                feedback.setUser(user);
                feedback.setName(name.getText().toString());
                feedback.setEmail(email.getText().toString());
                feedback.setPhone(phone.getText().toString());
                feedback.setComment(comment.getText().toString());

                if(feedback.getName() == null || feedback.getName().isEmpty()) {
                    errorMessage = getString(R.string.feedback_error_name);
                }
                else if(feedback.getPhone() == null || feedback.getPhone().isEmpty()) {
                    errorMessage = getString(R.string.feedback_error_phone);
                }
                else if(feedback.getEmail() == null || feedback.getEmail().isEmpty()) {
                    errorMessage = getString(R.string.feedback_error_email);
                }

                if(errorMessage != null) {
                    final String finalErrorMessage = errorMessage;

                    name.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), finalErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The request is sent only when validation passed; the loader stays visible until
                // a callback hides it.
                if(errorMessage == null) {
                    loaderFrameLayout.setVisibility(View.VISIBLE);

                    feedback.send(getActivity(), new RequestListener() {
                        @Override
                        public void success(HashMap<String, Object> args) {
                            // Results are posted to the name view so the views are changed on its
                            // UI thread. The name field is not cleared, so it stays filled for the
                            // next message.
                            name.post(new Runnable() {
                                @Override
                                public void run() {
                                    feedback.clear();
                                    phone.setText("");
                                    email.setText("");
                                    comment.setText("");

                                    loaderFrameLayout.setVisibility(View.INVISIBLE);
                                    // A detached fragment shows no toast.
                                    if (getActivity() == null) return;
                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.feedback_success), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void error(final HashMap<String, Object> args, Exception e) {
                            name.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Both outcomes clear the Feedback object, but only success
                                    // clears the form, so the user can resend after an error.
                                    feedback.clear();
                                    loaderFrameLayout.setVisibility(View.INVISIBLE);

                                    // The fallback applies only when args is null. If args is
                                    // present but has no "message" entry, message becomes null.
                                    String message = "Error";

                                    if(args != null) {
                                        message = (String) args.get("message");
                                    }

                                    if (getActivity() == null) return;
                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        });

        getFragmentListener().onCreate();
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the active = true set in onCreateView.
        this.active = false;
        super.onDestroy();
    }
}
