/*
 * Runs the first registration step, in which the user enters a numeric member ID, the fragment
 * looks it up with User.getRefCodeForRegistration, and the returned name or error message appears
 * in a status area. One button, also triggered by Enter in the field, serves two roles: search,
 * then continue to the second step. The signUpButtonIsSearch flag picks the role. A successful
 * lookup clears it, and an error or any edit sets it again. The lookup works on a fresh User
 * seeded from the shared instance, and that object is handed to the second step.
 */
package com.dalvizo.controllers.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.components.PatternInputFilter;
import com.dalvizo.controllers.BaseActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.HashMap;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class RegistrationStepFirstFragment extends CCFragment implements BaseFragment, TextWatcher
{
	ImageButton backButton;
	Button signUpButton;
	EditText memberIdEditText;
	EditText nameEditText;
	EditText lastNameEditText;
	LinearLayout progressLinearLayout;
	LinearLayout contentLinearLayout;
	private LinearLayout statusContainer;
	private TextView hintTextView;

	/**
	 * Read when the view is created, so setExistsActionbar must be called before that. When true,
	 * the layout's own action bar is hidden, and the flag is passed on to the second step.
	 */
	private boolean isExistsActionbar;
	private ImageView statusImage;

	private String defaultMemberId;
	private String defaultName;
	private String defaultLastname;

	/**
	 * True means the button and Enter run the lookup. False means they open the second step.
	 */
	private boolean signUpButtonIsSearch = false;

	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View _view = inflater.inflate(R.layout.activity_reg_ref, container, false);

		// Copies only member ID, country, language and location code into a new User, so the
		// lookup sets its member ID on this fragment's own object.
		User tempUser = User.getInstance(getActivity());
		this.user = new User();
		this.user.setMemberID(tempUser.getMemberID());
		this.user.setCountry(tempUser.getCountry());
		this.user.setLang(tempUser.getLang());
		this.user.setLocationCode(tempUser.getLocationCode());

		LinearLayout linearLayout = (LinearLayout)_view.findViewById(R.id.action_bar);

		if (isExistsActionbar == true)
		{
			linearLayout.setVisibility(View.GONE);
		}

		backButton = (ImageButton)_view.findViewById(R.id.ButBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
		});

		this.statusContainer = (LinearLayout)_view.findViewById(R.id.statusContainer);
		this.hintTextView = (TextView)_view.findViewById(R.id.hint);
		this.statusImage = (ImageView)_view.findViewById(R.id.status);
			
		signUpButton = (Button)_view.findViewById(R.id.Rega);
		signUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (signUpButtonIsSearch == true)
				{
					onClickSetupRegistration();
				}
				else
				{
					openStepSecondRegistrationDialog();
				}
			}
		});

		// Starts in search mode, disabled and grey, until onTextChanged sees seven characters.
		this.signUpButtonIsSearch = true ;
		this.changeStateSignUpButton(false);

		this.memberIdEditText= (EditText)_view.findViewById(R.id.member_id);
		this.memberIdEditText.addTextChangedListener(this);
		this.memberIdEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter runs the same branch as the button whether or not the button is enabled,
				// so checkFields is what guards a lookup made this way.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					if (signUpButtonIsSearch == true)
					{
						onClickSetupRegistration();
					}
					else
					{
						openStepSecondRegistrationDialog();
					}
				}

				// Returning false leaves the key event unconsumed, so the EditText still gets its
				// normal Enter handling.
				return false;
			}
		});
		this.progressLinearLayout = (LinearLayout)_view.findViewById(R.id.Progress);
		this.contentLinearLayout = (LinearLayout)_view.findViewById(R.id.layout_content);

		// The pattern filter keeps the field to digits, and the length filter caps it at 7, which
		// is the length onTextChanged needs before it enables the button.
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new PatternInputFilter("[0-9]*");
		filters[1] = new InputFilter.LengthFilter(7);

		this.memberIdEditText.setFilters(filters);
		this.memberIdEditText.requestFocus();

		this.getFragmentListener().onCreate();

		return _view;
	}

	@Override
	public void onResume()
	{
		// Hides the progress view on every resume, so coming back from the second step does not
		// leave the spinner over the form.
		this.progressLinearLayout.setVisibility(View.GONE);
		this.contentLinearLayout.setVisibility(View.VISIBLE);

		super.onResume();
	}

	/**
	 * Pattern.matches must match the whole text, not a substring. On failure the text is selected
	 * and focused so the user can retype it at once.
	 */
	private boolean checkEditText (EditText editText, String pattern)
	{
		boolean result = Pattern.matches(pattern, editText.getText().toString());

		if (!result)
		{
			editText.selectAll();
			editText.requestFocus();
			editText.requestLayout();
		}

		return result;
	}

	/**
	 * Returns an error message, or null when the input is valid. For example, "" fails ".+" and
	 * gives the blank error, "123" passes that but fails ".{5,}" and gives the format error, and
	 * "12345" passes. So Enter can submit five or six digits, while the button only enables at
	 * seven.
	 */
	private String checkFields()
	{
		if (!this.checkEditText(this.memberIdEditText, ".+"))
		{
			return this.getString(R.string.registration_error_member_id_blank);
		}

		if (!this.checkEditText(this.memberIdEditText, ".{5,}"))
		{
			return this.getString(R.string.registration_error_member_id_format);
		}

		return null;
	}

	private void onClickSetupRegistration()
	{
		String error = this.checkFields();

		if (error == null)
		{
			String memberID = this.memberIdEditText.getText().toString();

			this.user.setMemberID(memberID);
			this.progressLinearLayout.setVisibility(View.VISIBLE);

			// The callbacks may arrive off the main thread, so each one posts its view changes
			// through runOnUiThread. The progress view shown just above stays until one of them
			// hides it.
			this.user.getRefCodeForRegistration(new RequestListener() {
				@Override
				public void success(final HashMap<String, Object> result)
				{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// Shows the name returned under the "name" key, then switches the
							// button to continue mode and enables it, so the next press opens the
							// second step with this member ID.
							RegistrationStepFirstFragment.this.hintTextView.setText((String)result.get("name"));
							RegistrationStepFirstFragment.this.statusContainer.setVisibility(View.VISIBLE);
							RegistrationStepFirstFragment.this.statusImage.setImageDrawable(RegistrationStepFirstFragment.this.getResources().getDrawable(R.drawable.info_validation));
							RegistrationStepFirstFragment.this.progressLinearLayout.setVisibility(View.GONE);
							RegistrationStepFirstFragment.this.signUpButtonIsSearch = false;
							RegistrationStepFirstFragment.this.changeStateSignUpButton(true);
						}
					});
				}

				@Override
				public void error(final HashMap<String, Object> result, Exception exception)
				{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							RegistrationStepFirstFragment.this.contentLinearLayout.setVisibility(View.VISIBLE);
							RegistrationStepFirstFragment.this.progressLinearLayout.setVisibility(View.GONE);
							RegistrationStepFirstFragment.this.statusContainer.setVisibility(View.VISIBLE);
							RegistrationStepFirstFragment.this.statusImage.setImageDrawable(RegistrationStepFirstFragment.this.getResources().getDrawable(R.drawable.info_error));
							RegistrationStepFirstFragment.this.hintTextView.setText((String)result.get("message"));
							// Returns to search mode with the button disabled. The user must edit
							// the ID, and reach seven characters, before it enables again.
							RegistrationStepFirstFragment.this.signUpButtonIsSearch = true;
							RegistrationStepFirstFragment.this.changeStateSignUpButton(false);

							// An empty result map is treated as a lost connection, so a generic
							// network message is shown instead of a server one.
							if (!result.isEmpty())
							{
								Toast.makeText(RegistrationStepFirstFragment.this.getActivity().getApplicationContext(), (String) result.get("message"), Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(RegistrationStepFirstFragment.this.getActivity().getApplicationContext(), RegistrationStepFirstFragment.this.getString(R.string.network_not_connection), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		}
		else
		{
			Toast.makeText(this.getActivity().getApplicationContext(), error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label comes from signUpButtonIsSearch, not from newState, so callers set the flag first,
	 * as the success and error handlers do.
	 */
	private void changeStateSignUpButton(Boolean newState)
	{
		if (newState)
		{
			this.signUpButton.setEnabled(true);
			this.signUpButton.setBackgroundColor(Color.parseColor("#72B431"));
		}
		else
		{
			this.signUpButton.setEnabled(false);
			this.signUpButton.setBackgroundColor(Color.parseColor("#636363"));
		}

		if (this.signUpButtonIsSearch)
		{
			this.signUpButton.setText(this.getString(R.string.registration_search));
		}
		else
		{
			this.signUpButton.setText(this.getString(R.string.registration_continue));
		}
	}

	/**
	 * Hands the second step the same User whose member ID the lookup set. The cast requires the
	 * host activity to be a BaseActivity.
	 */
	public void openStepSecondRegistrationDialog()
	{
		RegistrationStepSecondFragment registrationStepSecondFragment = new RegistrationStepSecondFragment(this.user);
		registrationStepSecondFragment.openAuthView = true;
		registrationStepSecondFragment.setExistsActionbar(isExistsActionbar);

		((BaseActivity)getActivity()).openDialog(registrationStepSecondFragment);
	}

	public void setExistsActionbar(boolean existsActionbar)
	{
		isExistsActionbar = existsActionbar;
	}

	public String getDefaultMemberId() {
		return defaultMemberId;
	}

	public void setDefaultMemberId(String defaultMemberId) {
		this.defaultMemberId = defaultMemberId;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getDefaultLastname() {
		return defaultLastname;
	}

	public void setDefaultLastname(String defaultLastname) {
		this.defaultLastname = defaultLastname;
	}

	/**
	 * Returns the title for the host. The overrides below report no search, favorite, reload or
	 * other button, and no data.
	 */
	@Override
	public String getLabel() {
		return this.getString(R.string.registration_title);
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
	public boolean hasReloadButton() {
		return false;
	}

	@Override
	public void reload() {

	}

	@Override
	public Object getDataForFragment() {
		return null;
	}

	@Override
	public Fragment getOtherFragment() {
		return null;
	}

	@Override
	public boolean hasOtherButton() {
		return false;
	}

	public boolean isSignUpButtonIsSearch() {
		return signUpButtonIsSearch;
	}

	/**
	 * Changes only the flag. The button label is refreshed on the next changeStateSignUpButton
	 * call.
	 */
	public void setSignUpButtonIsSearch(boolean signUpButtonIsSearch) {
		this.signUpButtonIsSearch = signUpButtonIsSearch;
	}

	/**
	 * Any edit returns the button to search mode, since the earlier lookup no longer matches the
	 * text. It enables only at exactly seven characters: typing the seventh digit enables it, and
	 * deleting one disables it again. It also hides any earlier status.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		this.signUpButtonIsSearch = true;

		if (this.memberIdEditText.length() == 7)
		{
			this.changeStateSignUpButton(true);
		}
		else
		{
			this.changeStateSignUpButton(false);
		}

		if (this.statusContainer.getVisibility() == View.VISIBLE)
		{
			this.statusContainer.setVisibility(View.GONE);
		}
	}
	/**
	 * Required by TextWatcher. All handling happens in onTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}
}
