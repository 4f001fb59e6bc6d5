/*
 * Base fragment activity that swaps or stacks fragments in the R.id.container view. The fragment
 * manager is taken in onCreate, so the open methods work only after it has run. openDialog counts
 * the fragments it has opened and leaves the first one off the back stack. Back from that first
 * screen leaves the activity, while later screens pop back to the previous fragment.
 */
package com.dalvizo.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalvizo.R;

public class BaseActivity extends FragmentActivity {
	
	private FragmentManager fm;
    private FragmentTransaction ft;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getSupportFragmentManager();
    }
	
	/**
	 * Only shows a fragment this manager already holds; it does not add it to any container.
	 */
	public void openDialogFragment(Fragment fr){
		ft = fm.beginTransaction();
        ft.show(fr);
        ft.commit();
	}
	
	/**
	 * Number of openDialog calls so far; zero means the next fragment becomes the activity's root
	 * screen.
	 */
	private int countFragment = 0;
    public void openDialog(Fragment fr) {
		openDialog(fr, false);
	}
    
    public void openDialog(Fragment fr, boolean needHoldParent) {
        ft = fm.beginTransaction();
        // With needHoldParent the new fragment is added on top and the current one stays in the
        // container; otherwise the current one is replaced.
        if(needHoldParent){
        	ft.add(R.id.container, fr);
    	} else {
        	ft.replace(R.id.container, fr);
    	}
        if(countFragment > 0){
        	ft.addToBackStack(fr.getClass().getName());
        }
        ft.commit();
        countFragment++;
    }
}
