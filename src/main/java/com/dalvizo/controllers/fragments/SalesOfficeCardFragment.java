/*
 * Renders one sales point as a card: a title chosen by the point's sales type, its address, phones
 * and optional email, plus buttons that open a mail chooser or confirm and place a call. The point
 * comes in through the one-argument constructor and every method reads it, so showEmail, sendEmail
 * and callPhone rely on onCreateView having run with a point set. A tap anywhere on the card hands
 * the point to the current OnClickListener, which a host swaps in through setOnClickListener.
 */
package com.dalvizo.controllers.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.models.SalesPoint;
import com.dalvizo.models.User;

@SuppressLint("ValidFragment")
public class SalesOfficeCardFragment extends Fragment {

    private SalesPoint point;
    TextView email;
    ImageButton btnEmail;
    private User user;
    /**
     * Starts as a no-op, so a card tapped before a host registers its own listener does nothing
     * instead of failing on null.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(SalesPoint item) {
        }
    };

    public SalesOfficeCardFragment() {}

    public SalesOfficeCardFragment(SalesPoint point) {
        this.user = User.getInstance(getActivity());
        this.point = point;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A card the system made again has no point; the map makes its cards anew.
        if (point == null) return null;
        View rootView = inflater.inflate(R.layout.sales_office_card, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads listener at tap time, so a listener set after the view was built still
                // receives the click.
                listener.onClick(point);
            }
        });

        TextView title = (TextView) rootView.findViewById(R.id.title);
        // Each of the three sales-type codes picks its own title format, filled with the point
        // name; any other code leaves the title text as the layout defines it.
        if (point.getType_sales().equals("261")) {
            title.setText(String.format(getString(R.string.sales_maps_market_comp_title),point.getName()));
        } else if (point.getType_sales().equals("262")) {
            title.setText(String.format(getString(R.string.sales_maps_market_dist_title),point.getName()));
        } else if (point.getType_sales().equals("263")) {
            title.setText(String.format(getString(R.string.sales_maps_market_dist_level_2_title),point.getName()));
        }

        ((TextView) rootView.findViewById(R.id.address)).setText(point.getAddress());
        ((TextView) rootView.findViewById(R.id.phones)).setText(point.getPhone());

        // Kept as fields because showEmail fills and reveals them after they are found here.
        email = (TextView) rootView.findViewById(R.id.email);

        ImageButton call = (ImageButton) rootView.findViewById(R.id.phone);
        btnEmail = (ImageButton) rootView.findViewById(R.id.btnEmail);

        showEmail();

        btnEmail.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendEmail(); } });

        call.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { callPhone(); }});

        // The call button is revealed only when a phone string exists; otherwise it keeps the
        // visibility set in the layout.
        if (point.getPhone() != null) {
            call.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Needs email and btnEmail assigned by onCreateView; when the point has no email, both views
     * keep their layout visibility.
     */
    public void showEmail() {

        if (point.getEmail() != null) {
            email.setText(point.getEmail());

            btnEmail.setVisibility(View.VISIBLE);
            email.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The address goes both into the mailto URI and into EXTRA_EMAIL, and the chooser, titled from
     * a string resource, lets the user pick the mail app.
     */
    public void sendEmail() {
        Uri uri = Uri.parse("mailto:" + point.getEmail());

        Intent shareIntent = new Intent(Intent.ACTION_SENDTO, uri);

        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ point.getEmail() });

        getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.crm_select_share_programm)));
    }

    public void callPhone() {
        // Only the first comma-separated number is dialled, with spaces, brackets and dashes
        // removed; for example "(012) 345-67, 89" splits to "(012) 345-67" and becomes "01234567".
        String[] phoneTmpArr = point.getPhone().split(",");
        final String finalPhoneTmp;

        if (phoneTmpArr.length > 0) {
            finalPhoneTmp = phoneTmpArr[0].replace(" ","").replace("(", "").replace(")", "").replace("-", "");
        } else {
            finalPhoneTmp = null;
        }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be dismissed by back or an outside touch, so the user must pick
            // cancel or confirm.
            builder.setMessage(getActivity().getString(R.string.feedback_call_number) + " " + finalPhoneTmp)
                    .setCancelable(false)
                    .setNegativeButton(getActivity().getString(R.string.feedback_call_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(getActivity().getString(R.string.feedback_call_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // ACTION_CALL places the call without opening the dialer first, which
                            // Android permits only with the CALL_PHONE permission.
                            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (finalPhoneTmp)));

                            getActivity().startActivity(intent);

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

    }

    /**
     * Package-private callback that receives the tapped card's point.
     */
    interface OnClickListener {
        void onClick(SalesPoint item);
    }

    public OnClickListener getListener() {
        return listener;
    }

    public void setOnClickListener(OnClickListener cl) {
        listener = cl;
    }
}
