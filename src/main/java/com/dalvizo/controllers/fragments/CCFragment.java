/*
 * Base class for the app's screen fragments. It refreshes the user's session on every resume and
 * forwards create, resume and destroy to a replaceable listener that does nothing by default.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvizo.controllers.fragments.listener.FragmentListener;
import com.dalvizo.models.User;

public class CCFragment extends Fragment {
    // Поля флаги активности фрагмента
    protected boolean active;

    /**
     * Because this default does nothing, lifecycle calls work before any listener is set.
     * setFragmentListener must not be given null, since the lifecycle methods call the listener
     * without a check.
     */
    private FragmentListener fragmentListener = new FragmentListener() {
        @Override
        public void onCreate() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onDestroy() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here, so subclasses inflate their own layout. Subclasses
        // that skip this super call must trigger the listener's onCreate themselves.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getFragmentListener().onCreate();
        active = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = User.getInstance(getActivity());
        // Only an authenticated user has its session refreshed.
        if(user.isAuth()) {
            user.updateSession();
        }

        getFragmentListener().onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        active = false;
        getFragmentListener().onDestroy();
    }

    public FragmentListener getFragmentListener() {
        return fragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    /**
     * Defaults to true; subclasses override it to report otherwise.
     */
    public boolean isCanBack() {
        return true;
    }
}
