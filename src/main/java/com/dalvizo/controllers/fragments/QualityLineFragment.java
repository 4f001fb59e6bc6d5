/*
 * A feedback form, prefilled from the User singleton, where the user writes a comment, may attach
 * an image, video or audio file, and submits it as a QualityLine. The attach dialog either starts
 * a gallery pick or opens ListAudioFragment as a target fragment. onActivityResult routes the
 * returned Uri to afterPickAudio or afterPickFile, which store selectedFilePath and show the file
 * name. The attachment kind is kept in format. Submitting requires a non-empty comment, shows a
 * loader, blocks touches on the window and sends with progress updates. Success clears the comment
 * and attachment; an error keeps them.
 */
package com.dalvizo.controllers.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.QualityLine;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListenerProgress;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.HashMap;

public class QualityLineFragment extends CCFragment implements BaseFragment {
    /**
     * Request codes for the pickers. onActivityResult checks only PICK_AUDIO and sends every other
     * code down the same file path.
     */
    private final int PICK_IMAGE = 0;
    private final int PICK_VIDEO = 1;
    private final int PICK_AUDIO = 2;

    private User user;
    private LinearLayout llAttach;
    private TextView tvAttach;
    private TextView tvProgressLoading;

    /**
     * An empty selectedFilePath means no attachment. format is set when a picker opens, whether or
     * not a file comes back.
     */
    private String selectedFilePath = "";
    private String format = "";


    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the fragment active while its view exists; onDestroy clears it.
        active = true;
        user = User.getInstance(getActivity());


        View view = inflater.inflate(R.layout.quality_line, container, false);

        final TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(user.getName());

        final TextView phone = (TextView)view.findViewById(R.id.phone);
        final TextView email = (TextView)view.findViewById(R.id.email);
        final EditText comment = (EditText)view.findViewById(R.id.comment);
        llAttach = (LinearLayout)view.findViewById(R.id.llAttach);
        tvAttach = (TextView)view.findViewById(R.id.tvAttach);
        tvProgressLoading = (TextView)view.findViewById(R.id.tvProgressLoading);

        llAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAttachBtnClick();
            }
        });

        // Phone and email keep their layout text when the user has none.
        if (user.getPhone() != null && !user.getPhone().isEmpty()) {
            phone.setText(user.getPhone());
        }
        if (user.getEmail() != null && !user.getEmail().isEmpty()) {
            email.setText(user.getEmail());
        }

        final FrameLayout loaderFrameLayout = (FrameLayout)view.findViewById(R.id.loader);

        Button submitBtn = (Button)view.findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final QualityLine qualityLine = new QualityLine();
                qualityLine.setUser(user);
                qualityLine.setName(name.getText().toString());
                qualityLine.setEmail(email.getText().toString());
                qualityLine.setPhone(phone.getText().toString());
                qualityLine.setComment(comment.getText().toString());
                qualityLine.setPath(selectedFilePath);
                qualityLine.setFormat(format);

                // The only check is a non-empty comment; a comment of spaces passes, and name,
                // phone and email are not checked.
                String errorMessage = qualityLine.getComment() == null
                        || qualityLine.getComment().equals("")
                        ? getString(R.string.line_quality_message_empty_error) : null;

                if (errorMessage != null) {
                    final String finalErrorMessage = errorMessage;
                    // The toast is posted through the name view's queue rather than shown
                    // directly.
                    name.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), finalErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                if (errorMessage == null) {
                    loaderFrameLayout.setVisibility(View.VISIBLE);
                    // FLAG_NOT_TOUCHABLE stops all touches on the activity window; the success and
                    // error callbacks clear it, and nothing else does.
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    // The progress label appears only when a file is attached, starting at 0%.
                    if (selectedFilePath != null && !selectedFilePath.equals("")) {
                        tvProgressLoading.setVisibility(View.VISIBLE);
                        tvProgressLoading.setText(getString(R.string.line_quality_progress) + " 0%");
                    } else {
                        tvProgressLoading.setVisibility(View.GONE);
                    }

                    qualityLine.send(getActivity(), new RequestListenerProgress() {
                        @Override
                        public void success(HashMap<String, Object> data) {
                            // Posting to the name view runs the reset on the UI thread. It clears
                            // the comment and the attachment but keeps name, phone and email.
                            name.post(new Runnable() {
                                @Override
                                public void run() {
                                    qualityLine.clear();
                                    comment.setText("");
                                    tvAttach.setText("");
                                    selectedFilePath = "";
                                    format = "";

                                    tvAttach.setVisibility(View.INVISIBLE);
                                    loaderFrameLayout.setVisibility(View.INVISIBLE);
                                    // A detached fragment has no window to free and shows no toast.
                                    if (getActivity() == null) return;
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    String message = getString(R.string.feedback_success);
                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onProgress(final long percent) {
                            tvProgressLoading.post(new Runnable() {
                                @Override
                                public void run() {
                                    // getString needs an attached fragment, so progress that
                                    // arrives after detaching is dropped.
                                    if (isAdded()) {
                                        tvProgressLoading.setText(getString(R.string.line_quality_progress) + " " + percent + "%");
                                    }
                                }
                            });
                        }

                        @Override
                        public void error(HashMap<String, Object> data, Exception exception) {
                            name.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The comment and attachment stay in place so the user can
                                    // send again; the progress label keeps its last value.
                                    qualityLine.clear();
                                    loaderFrameLayout.setVisibility(View.INVISIBLE);
                                    if (getActivity() == null) return;
                                    String message = getString(R.string.line_quality_send_error);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        });

        this.getFragmentListener().onCreate();

        // Storage read permission is requested when the view is created; the granted callback does
        // nothing further.
        Permissions.check(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, null, new PermissionHandler() {
            @Override
            public void onGranted() {

            }
        });

        return view;
    }


    private void onAttachBtnClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("")
                .setItems(R.array.file_types, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices follow the order of R.array.file_types; any other index falls
                        // back to the photo picker.
                        switch (which) {
                            case 0:
                                onPhotoBtnClick();
                                break;
                            case 1:
                                onVideoBtnClick();
                                break;
                            case 2:
                                onAudioBtnClick();
                                break;
                            default:
                                onPhotoBtnClick();
                                break;
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onPhotoBtnClick() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, PICK_IMAGE);
        format = "image/*";
    }

    private void onVideoBtnClick() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, PICK_VIDEO);
        format = "video/*";
    }

    private void onAudioBtnClick() {
        MenuActivity activity = ((MenuActivity) getActivity());
        ListAudioFragment listAudioFragment = new ListAudioFragment();
        // The audio list is given this fragment as its target with PICK_AUDIO, the code that
        // onActivityResult uses to send its Uri to afterPickAudio.
        listAudioFragment.setTargetFragment(this, PICK_AUDIO);
        activity.openDialog(listAudioFragment);
        format = "audio/*";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results and results without data are ignored, which leaves the current attachment
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == PICK_AUDIO) {
                    afterPickAudio(data.getData());
                } else {
                    afterPickFile(data.getData());
                }
            }
        }
    }

    private void afterPickPhoto(Uri uri) {

    }

    private void afterPickVideo(Uri uri) {

    }

    /**
     * Resolves the picked Uri to a file path through the "_data" column; the image DATA constant
     * names the same column that video rows use. For a path such as "/sdcard/DCIM/a.mp4", "a.mp4"
     * is shown. A null cursor, an empty result or a null path raises an exception that the catch
     * below absorbs.
     */
    private void afterPickFile(Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContext().getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            String filename = path.substring(path.lastIndexOf('/') + 1);
            tvAttach.setText(filename);
            tvAttach.setVisibility(View.VISIBLE);
            selectedFilePath = path;
        } catch (Exception e) {
            // an unreadable selection leaves the attachment unchanged
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void afterPickAudio(Uri uri) {
        String path = uri.toString();
        String filename = path.substring(path.lastIndexOf('/') + 1);
        tvAttach.setText(filename);
        tvAttach.setVisibility(View.VISIBLE);
        selectedFilePath = path;
    }

    /**
     * The form offers no data to other fragments, no reload action and no toolbar buttons.
     */
    @Override
    public Object getDataForFragment() {
        return null;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public boolean hasFavoriteButton() {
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

    @Override
    public String getLabel() {
        return getString(R.string.quality_line_label);
    }

    @Override
    public void onDestroy() {
        // The active flag is cleared before the superclass tears the fragment down.
        active = false;
        super.onDestroy();
    }
}
