/*
 * Shows the CRM sort options as a list dialog and reports the tapped position to a listener.
 * CRMFragment reads the index as 0 for the original order, 1 for last name and 2 for birthday.
 */
package com.dalvizo.controllers.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dalvizo.R;

public class CRMDialogFragment extends DialogFragment {
    /**
     * Does nothing by default, so a tap before setListener is called has no effect.
     */
    private CRMDialogFragmentListener listener = new CRMDialogFragmentListener() {
        @Override
        public void selected(int index) {

        }
    };

    public interface CRMDialogFragmentListener {
        void selected(int index);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.crm_sort))
                .setItems(R.array.crm_sort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based position in R.array.crm_sort, and the dialog
                        // dismisses itself after an item is tapped.
                        listener.selected(which);
                    }
                });
        return builder.create();
    }

    public CRMDialogFragmentListener getListener() {
        return listener;
    }

    public void setListener(CRMDialogFragmentListener listener) {
        this.listener = listener;
    }
}
