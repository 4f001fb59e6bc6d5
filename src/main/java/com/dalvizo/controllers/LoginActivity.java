/*
 * Login screen host: it passes the launching intent's "response" string extra to a new
 * AuthFragment and opens it as the first fragment, which keeps it off the back stack.
 */
package com.dalvizo.controllers;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.dalvizo.R;
import com.dalvizo.controllers.fragments.AuthFragment;

@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		
		String response = getIntent().getStringExtra("response");
		AuthFragment fragment = new AuthFragment();
		fragment.setResponse(response);
		openDialog(fragment);
	}
}
