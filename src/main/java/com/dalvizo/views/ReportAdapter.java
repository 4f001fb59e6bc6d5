/*
 * List adapter for users. Each row shows the user's number, full name, birthday and level, plus a
 * row of contact buttons that can be expanded. Tapping a row's main area stores the tapped
 * position and the open state in adapter fields and redraws the list; getView then expands only
 * the row at clickPos. A contact button gets an icon and an action only when the user has a
 * non-empty Skype name, email or phone. These actions open an info dialog, an email chooser or a
 * call confirmation.
 */
package com.dalvizo.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.models.User;

import java.util.ArrayList;

public class ReportAdapter extends BaseAdapter {

	/**
	 * Position of the last tapped row; -1 matches no row, so every row starts collapsed.
	 */
	int clickPos = -1;
	int previousPos = -2;
	/**
	 * Whether the row at clickPos is expanded; it is read only for that row.
	 */
	boolean isOpen = true;

	private Context context;
	private ArrayList<User> users = new ArrayList<User>();

	public ReportAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return getUsers().size();
	}

	@Override
	public Object getItem(int position) {
		return getUsers().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are user ids, so an id follows its user, not the row position.
		return getUsers().get(position).getId();
	}


	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on each call, so visibility and listeners are set again every
		// time.
		View rowView = inflater.inflate(R.layout.report_user, parent, false);

		final User user = (User)getItem(pos);

		TextView id = (TextView) rowView.findViewById(R.id.code);
		TextView name = (TextView) rowView.findViewById(R.id.name);
		TextView birthday = (TextView) rowView.findViewById(R.id.birthday);
		TextView level = (TextView) rowView.findViewById(R.id.level);

		ImageView emailImg = (ImageView)rowView.findViewById(R.id.email_icon);
		ImageView phoneImg = (ImageView)rowView.findViewById(R.id.phone_icon);
		ImageView skypeImg = (ImageView)rowView.findViewById(R.id.skype_icon);

		ImageButton skype = (ImageButton)rowView.findViewById(R.id.skype);
		ImageButton message = (ImageButton) rowView.findViewById(R.id.message);
		ImageButton phone = (ImageButton)rowView.findViewById(R.id.phone);

		LinearLayout buttonsLayout = (LinearLayout)rowView.findViewById(R.id.buttonsLayout);

		LinearLayout mainLayout = (LinearLayout)rowView.findViewById(R.id.mainLayout);

		ImageView showActionButton = (ImageView)rowView.findViewById(R.id.showActionButton);

		// Only the tapped row can be open. All other rows stay collapsed.
		if(clickPos == pos){
			if(isOpen) {
				buttonsLayout.setVisibility(View.VISIBLE);
				showActionButton.setRotation(showActionButton.getRotation()+180);
			} else {
				buttonsLayout.setVisibility(View.GONE);
			}
		} else {
			buttonsLayout.setVisibility(View.GONE);
		}

		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records both positions and the toggle, then redraws. Tapping the same row again
				// flips isOpen, and tapping a different row opens it.
				previousPos = clickPos;
				clickPos = pos;
				// Example: a first tap on row 3 moves clickPos from -1 to 3 and opens it; a second
				// tap on 3 closes it; a tap on row 5 then opens row 5.
				isOpen = previousPos != clickPos || !isOpen;
				notifyDataSetChanged();
			}
		});


		// The escape is the numero sign, placed before the user id.
		id.setText("\u2116"+String.valueOf(user.getId()));
		name.setText(user.getName()+" "+user.getLastName());

		// If the birthday or level is null, that view keeps the text from its layout.
		if(user.getBirthday() != null)
			birthday.setText(context.getString(R.string.crm_birthday)+" "+user.getBirthday());

		if(user.getLevel() != null)
			level.setText(user.getLevel());


		// If the value is empty, the icon keeps its layout image and the button gets no click
		// listener, so tapping it does nothing.
		if(user.getSkype() != null && !user.getSkype().equals("")) {
			skypeImg.setImageResource(R.drawable.skype_s);
			skype.setImageResource(R.drawable.skype_s);
			skype.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callSkype(user);
				}
			});
		}

		if(user.getEmail() != null && !user.getEmail().equals("")) {
			emailImg.setImageResource(R.drawable.email_s);
			message.setImageResource(R.drawable.email_s);
			message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmail(user);
				}
			});
		}

		if(user.getPhone() != null && !user.getPhone().equals("")) {
			phoneImg.setImageResource(R.drawable.phone_s);
			phone.setImageResource(R.drawable.phone_s);
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callPhone(user);
				}
			});
		}


		return rowView;
	}

	public ArrayList<User> getUsers() {
		return users;
	}


	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}

	/**
	 * Opens an email app chooser with a message addressed to the user
	 * */
	public void sendEmail(User user) {
		// The address goes both in the mailto URI and in EXTRA_EMAIL; ACTION_SENDTO limits the
		// chooser to apps that handle mailto.
		Uri uri = Uri.parse("mailto:"+user.getEmail());
		Intent i = new Intent(Intent.ACTION_SENDTO,uri);
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { user.getEmail() });
		context.startActivity(Intent.createChooser(i, context.getString(R.string.crm_select_share_programm)));
	}


	/**
	 * Asks for confirmation first; ACTION_CALL dials directly and needs the CALL_PHONE permission.
	 */
	public void callPhone(final User user){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.feedback_call_number)+" "+user.getPhone())
				.setCancelable(false)
				.setNegativeButton(context.getString(R.string.feedback_call_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(context.getString(R.string.feedback_call_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.getPhone()));
						context.startActivity(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only shows the Skype name in a dialog with one button that closes it; no other app is
	 * launched.
	 */
	public void callSkype(final User user){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Skype: "+user.getSkype())
				.setCancelable(false)
				.setNegativeButton(context.getString(R.string.registration_continue), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
