/*
 * Shows the signed-in user's name, member number, status and round photo, and lets them replace
 * the photo from the camera or the gallery, crop it and upload it. Tapping the button or the photo
 * opens a chooser dialog, and the choice starts a capture or pick activity. onActivityResult
 * stores the returned bitmap on the User and starts a crop activity; cropIntent points the user's
 * photo path at the crop output before that activity runs. When the crop activity returns,
 * onClickSend uploads that file whatever the result code. The User singleton's image-download
 * listener redraws the photo when a download finishes.
 */
package com.dalvizo.controllers.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.components.Alert;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.DefaultListener;
import com.dalvizo.models.api.RequestListener;

import java.io.File;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ProfileFragment extends CCFragment implements BaseFragment {

	View v;
	ImageView photoImageView;
	ProgressBar progressBar;

	User user;

	Button changePhotoButton, captureButton;

	/**
	 * Request codes that onActivityResult uses to tell which launched activity is returning, so
	 * they must stay distinct.
	 */
	final int CAMERA_CAPTURE = 1;
	final int GALLERY_REQUEST = 2;
	final int PIC_CROP = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_camera, container,
				false);

		// Profile
        user = User.getInstance(getActivity());
        // Registered on the shared User so a finished photo download redraws the image. The redraw
        // is posted with runOnUiThread so it touches the view on the UI thread, and it is skipped
        // while the fragment has no activity.
        this.user.setImageDownloadListener(new DefaultListener() {
            @Override
            public void success() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            reloadImageView();
                        }
                    });

                    MenuActivity activity = (MenuActivity) getActivity();
                }

            }

            @Override
            public void error() {

            }
        });

		// Button
		changePhotoButton = (Button) view.findViewById(R.id.ButtonClick);
		changePhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePhoto(v);
			}
		});
		captureButton = (Button) view.findViewById(R.id.buttonCaptureSend);

		// Photo
		photoImageView = (ImageView) view.findViewById(R.id.picture);
		photoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changePhoto(v);
            }
        });
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

		((TextView)view.findViewById(R.id.name)).setText(user.getName() + " " + user.getLastName());
		((TextView)view.findViewById(R.id.member_id)).setText("№" + user.getMemberID());

		((TextView)view.findViewById(R.id.status)).setText(user.getStatus());

		// The host listener is told the view exists, then any photo the user already holds is
		// drawn at once instead of waiting for a download.
		this.getFragmentListener().onCreate();
		reloadImageView();
		return view;
	}

	/**
	 * Passes the photo and 100 dp converted to pixels to MenuActivity.getCroppedBitmap; with no
	 * photo the view keeps its inflated image. The host activity must be a MenuActivity or the
	 * cast fails.
	 */
	public void reloadImageView() {
		if (user.getPhoto() != null) {
			MenuActivity activity = (MenuActivity) getActivity();
			photoImageView.setImageBitmap(MenuActivity.getCroppedBitmap(user.getPhoto(), activity.dpToPx(100)));
		}
	}

	public void changePhoto(View v) {
		selectImage();
	}

	public void openCameraCapture() {
		Intent cameraIntent = new Intent();
		cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(cameraIntent, CAMERA_CAPTURE);

	}

	public void openActionPick() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra("return-data", true);
		startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
	}

	private void selectImage() {
		// Dispatch compares the tapped label with the same string resources, so the order of this
		// array does not decide which action runs; cancel only dismisses.
		final CharSequence[] options = { getString(R.string.photo_caprure), getString(R.string.photo_select), getString(R.string.photo_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.photo_alert_title));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals(getString(R.string.photo_caprure))) {
					openCameraCapture();

				} else if (options[item].equals(getString(R.string.photo_select))) {
					openActionPick();

				} else if (options[item].equals(getString(R.string.photo_cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	public void onClickSend(View v) {
		final Alert alertObj = new Alert();
		boolean fileExists = true;

		// The photo path normally ends in "_mini" after cropping; if that file is missing, the
		// path with "_mini" removed is tried, e.g. "/x/p_mini.jpg" becomes "/x/p.jpg". Every
		// "_mini" in the path is removed, not just the last. If neither file exists, a toast is
		// shown and nothing is uploaded.
		File file = new File(this.user.getPhotoPath());
		if (!file.exists()) {
			file = new File(this.user.getPhotoPath()
					.replace("_mini", ""));
			if (!file.exists()) {
				fileExists = false;
				alertObj.showToast(getActivity().getApplicationContext(),
						getString(R.string.photo_error_exists_file));
			}
		}

		if (fileExists) {
			// The bar stays visible until one of the callbacks hides it on the UI thread.
			progressBar.setVisibility(View.VISIBLE);
			this.user.savePhoto(file, new RequestListener() {
				public void success(HashMap<String, Object> params) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(getActivity(),
										getString(R.string.photo_success),
										Toast.LENGTH_SHORT).show();

							}
						});
					}

				}

				public void error(HashMap<String, Object> params, Exception e) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(getActivity(),
										getString(R.string.photo_error),
										Toast.LENGTH_SHORT).show();

							}
						});
					}
				}
			});
		}
	}

	public String getLabel() {
		return getString(R.string.profile_title);
	}

	public void photoCrop(View v) {
		// No crop is started without a held bitmap; 400 by 400 with the same values as aspect
		// gives a square crop.
		if (user.getPhoto() != null) {
			// call the standard crop action intent (the user device may not
			// support it)
			Intent cropIntent = cropIntent(
					Uri.fromFile(new File(this.user.getPhotoPath())), 400, 400,
					true);
			startActivityForResult(cropIntent, PIC_CROP);

		}
	}

	/**
	 * Only stores the bitmap on the user, and the value may be null when gallery decoding failed.
	 */
	private void savePhoto(Bitmap thePic) {
		Alert alertObj = new Alert();

		this.user.setPhoto(thePic);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap thePic = null;
		// The crop result is handled before the result code is checked, so the upload runs even
		// when the crop activity returns a non-OK code.
		if (requestCode == PIC_CROP) {
			onClickSend(v);
		} else if (resultCode != MenuActivity.RESULT_OK) {
			return;
		} else {
			if (requestCode == CAMERA_CAPTURE) {
				// With no output location set, the camera returns its picture as a small bitmap in
				// the "data" extra.
				Bundle extras = data.getExtras();
				thePic = (Bitmap) extras.getParcelable("data");

				savePhoto(thePic);
				photoCrop(v);
			} else if (requestCode == GALLERY_REQUEST) {

				Uri picUri = data.getData();
				thePic = null;
				// A decoding failure is swallowed and leaves thePic null, which is then stored on
				// the user as is.
				try {
					thePic = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(), picUri);
				} catch (Exception e) {
				}
				savePhoto(thePic);
				photoCrop(v);
			}

		}
	}

	/**
	 * Sets the parameters of a default intent to invoke the Image cropper.
	 * The cropped image is written next to the user's photo with a "_mini"
	 * suffix, and that path becomes the user's photo path.
	 * 
	 * @param picUri
	 *            ignored; the user's current photo path is passed to the cropper
	 * @param outputX
	 *            output cropped image width and horizontal aspect
	 * @param outputY
	 *            output cropped image height and vertical aspect
	 * @param returnData
	 *            passed as the "scale" extra
	 * @return the resulting intent
	 */
	public Intent cropIntent(Uri picUri, int outputX, int outputY,
			boolean returnData) {

		File file = new File(this.user.getPhotoPath());
		picUri = Uri.fromFile(file);
		// The output name inserts "_mini" before ".jpg", e.g. "/x/p.jpg" becomes "/x/p_mini.jpg",
		// and a path that is already cropped becomes "/x/p_mini_mini.jpg". A path without ".jpg"
		// maps to itself. An existing output file is deleted first.
		File croppedFile = new File(file.getPath().replace(".jpg", "_mini.jpg"));
		if (croppedFile.exists()) {
			croppedFile.delete();

			croppedFile = new File(croppedFile.getPath());
		}
		// The user's photo path is switched to the crop output before the crop activity starts,
		// which is why onClickSend later finds the cropped file first.
		this.user.setPhotoPath(croppedFile.getPath());

		Uri uri = Uri.fromFile(croppedFile);

		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(picUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", outputX);
		cropIntent.putExtra("aspectY", outputY);
		cropIntent.putExtra("outputX", outputX);
		cropIntent.putExtra("outputY", outputY);
		cropIntent.putExtra("noFaceDetection", false);
		cropIntent.putExtra("scale", returnData);
		cropIntent.putExtra("return-data", true);
		cropIntent.putExtra("output", uri);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
		return cropIntent;
	}

	/**
	 * The profile offers no data to other fragments, no reload action and no toolbar buttons.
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

}
