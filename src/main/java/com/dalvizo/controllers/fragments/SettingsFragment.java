/*
 * Settings screen that shows the user's country and profile photo, with taps that change the photo
 * through the host MenuActivity or open LanguageActivity. Listeners registered on User repaint the
 * country and the photo when their updates finish, posting to the views so the changes run on the
 * UI thread. A successful language pick shows an overlay, and a Timer later hides it and asks
 * MenuActivity to reload the fragment, but only while active is set; onCreateView sets it and
 * onDestroy clears it.
 */
package com.dalvizo.controllers.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.LanguageActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.DefaultListener;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends CCFragment implements BaseFragment {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private int LANGUAGE_CHANGE_STATUS = 202;
    private FrameLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        active = true;

        final View view = inflater.inflate(R.layout.settings, parent, false);

        layout = (FrameLayout) view.findViewById(R.id.changing_language);

        // The cast requires the host to be a MenuActivity, whose changePhoto, dpToPx and
        // reloadFragment are used below.
        final MenuActivity activity = (MenuActivity) this.getActivity();
        final User user = User.getInstance(activity);
        final ImageView photoImageView = (ImageView) view.findViewById(R.id.photo);
        final TextView countryTextView = (TextView) view.findViewById(R.id.country);

        countryTextView.setText(user.getCountry());
        user.setCountryUpdateListener(new DefaultListener() {
            @Override
            public void success() {
                countryTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        countryTextView.setText(user.getCountry());
                    }
                });
            }

            @Override
            public void error() {

            }
        });

        LinearLayout photoLayout = (LinearLayout) view.findViewById(R.id.photoLayout);

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changePhoto(v);
            }
        });

        // Both branches pass dpToPx(100) as the crop size; without a stored photo, the bundled
        // avatar drawable is decoded instead.
        if (user.getPhoto() != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    photoImageView.setImageBitmap(MenuActivity.getCroppedBitmap(user.getPhoto(), activity.dpToPx(100)));
                }
            });
        } else {
            photoImageView.setImageBitmap(MenuActivity.getCroppedBitmap(
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar),
                    activity.dpToPx(100)
            ));
        }


        // Replaces the shown image once a photo download completes; a failure keeps the current
        // image.
        user.setImageDownloadListener(new DefaultListener() {
            @Override
            public void success() {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        photoImageView.setImageBitmap(MenuActivity.getCroppedBitmap(user.getPhoto(), activity.dpToPx(100)));
                    }
                });
            }

            @Override
            public void error() {

            }
        });

        LinearLayout countryLayout = (LinearLayout) view.findViewById(R.id.countryLayout);

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent i = new Intent(activity, LanguageActivity.class);
                    i.putExtra("back", true);
                    // Started from the fragment rather than the activity, so the result comes back
                    // to this fragment's onActivityResult with LANGUAGE_CHANGE_STATUS.
                    startActivityForResult(i, LANGUAGE_CHANGE_STATUS);
            }
        });

        getFragmentListener().onCreate();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay shows for 3000 ms before the fragment reloads.
        if (requestCode == LANGUAGE_CHANGE_STATUS && resultCode == MenuActivity.RESULT_OK) {
            layout.setVisibility(View.VISIBLE);
            // Timer runs its task on its own background thread, so the UI work is posted to
            // layout.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    layout.post(new Runnable() {
                        @Override
                        public void run() {
                            // A fragment destroyed during the wait skips the reload, since
                            // onDestroy clears active.
                            if (active) {
                                layout.setVisibility(View.INVISIBLE);
                                ((MenuActivity) getActivity()).reloadFragment();
                            }
                        }
                    });
                }
            }, 3000);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Cleared before the parent call, so a pending timer task sees the fragment as gone.
        active = false;
        super.onDestroy();
    }

    @Override
    public String getLabel() {
        return getString(R.string.setting_title);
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
}
