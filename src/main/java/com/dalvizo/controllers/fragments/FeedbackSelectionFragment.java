/*
 * Offers two ways to contact support. Tapping the phone text shows a confirmation dialog with the
 * number from Feedback.getPhoneNumber, and Yes places the call directly with ACTION_CALL. Tapping
 * the letter text opens FeedbackFragment as a dialog through MenuActivity. Neither option adds
 * toolbar buttons, and reload does nothing.
 */
package com.dalvizo.controllers.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Feedback;
import com.dalvizo.models.api.Request;

public class FeedbackSelectionFragment extends CCFragment implements BaseFragment
{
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
        // Sets the active flag inherited from CCFragment, as FeedbackFragment does.
        this.active = true;
        View view = inflater.inflate(R.layout.feedback_selection_fragment, container, false);

        TextView phone = (TextView) view.findViewById(R.id.phone);
        phone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Read again on every tap and kept final so the Yes listener dials the same number
                // the message showed.
                final String number = Feedback.getPhoneNumber(getActivity());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the dialog closes only through Cancel, which cancels it, or
                // Yes, which starts the call.
                builder.setMessage(getString(R.string.feedback_call_number) + " " + number)
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.feedback_call_cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(getString(R.string.feedback_call_yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // ACTION_CALL dials straight away instead of opening the dialer.
                                // The number is appended to "tel:" exactly as returned.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                                startActivity(intent);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        TextView letter = (TextView) view.findViewById(R.id.letter);
        letter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MenuActivity) Request.context).openDialog(new FeedbackFragment());
            }
        });

        // Both choices are wired before the listener is told the fragment is created.
        getFragmentListener().onCreate();
        return view;
    }
}
