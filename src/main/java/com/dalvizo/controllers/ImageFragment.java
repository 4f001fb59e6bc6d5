/*
 * Full-screen image viewer: a ViewPager pages through images starting at currentPosition, with
 * buttons to close, share or save the shown picture. Callers set images, currentPosition, title
 * and share visibility before the view is created, because onCreateView reads them once. Both
 * close buttons route to the activity's back handling. Share sends the large image URL as plain
 * text through a chooser; download loads that URL with Picasso and inserts the bitmap into the
 * device gallery. The host's fragment listener is told on view creation and on every resume.
 */
package com.dalvizo.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.adapter.ImageAdapter;
import com.dalvizo.controllers.fragments.CCFragment;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.MediaImage;
import com.dalvizo.models.MediaObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Random;

public class ImageFragment extends CCFragment implements BaseFragment{

	private ViewPager viewPager;
	/**
	 * Must be filled before onCreateView; share and download cast the item on the current page to
	 * MediaImage.
	 */
	public ArrayList<MediaObject> images;
	public int currentPosition;
	private ImageAdapter adapter;
	private String title = "";
	/**
	 * When false the share button is hidden; it is read only in onCreateView, so setShare must be
	 * called before that.
	 */
	private Boolean isShare = true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.activity_image, container,
				false);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		View btnToStore = (Button)rootView.findViewById(R.id.close);
		// One listener serves both the close button and the close image button.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		};
		btnToStore.setOnClickListener(listener);
		View closeButton = (ImageButton)rootView.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(listener);
		ImageButton share = (ImageButton) rootView.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The pager's current page indexes images directly, since the adapter is built
				// from the same list.
				MediaImage image = (MediaImage) images.get(viewPager.getCurrentItem());
				String imageUrl= image.getBigUrl();
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, imageUrl);
				startActivity(Intent.createChooser(sendIntent, "Share Link"));
			}
		});

		if(!isShare) {
			share.setVisibility(View.GONE);
		}
		
		ImageButton downloadButton = (ImageButton) rootView.findViewById(R.id.download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				MediaImage image = (MediaImage) images.get(viewPager.getCurrentItem());
				String imageUrl= image.getBigUrl();
				Target target = new Target(){
	
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
					}
	
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				        Random rand = new Random();
				        // The gallery title is a random whole number from 65 to 79 written as
				        // decimal text, such as "72", so titles can repeat.
				        String s = String.valueOf(rand.nextInt(15) + 65) ;
						// The fragment may be detached by the time the bitmap arrives. In that
						// case there is no activity to save through, and no toast is shown.
						if(getActivity() == null){
							return;
						}
				        saveImage(bitmap, s);
				        getActivity().runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				                Toast.makeText(getActivity(), getString(R.string.photo_saved), Toast.LENGTH_LONG).show();
				            }
				        });
					}
	
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}};
				Picasso.with(getActivity())
		        .load(imageUrl)
		        .into(target);
			}
		});
		
		// The host listener is notified before the adapter is built and the pager filled.
		getFragmentListener().onCreate();
		
		// The adapter gets the same images list and start position; setCurrentItem below still
		// moves the pager to that page.
		adapter = new ImageAdapter(getActivity().getSupportFragmentManager(),
				images, currentPosition);
        
		viewPager.setAdapter(adapter);
		
		viewPager.setCurrentItem(currentPosition);

		return rootView;
	}
	
	/**
	 * The toolbar label is the title given through setTitle, empty by default.
	 */
	@Override
	public String getLabel() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		
	}
	@Override
	public void reload() {
		
	}

	/**
	 * This screen shows no favorite, search, reload or other button, and offers no extra data or
	 * fragment.
	 */
	@Override
	public boolean hasFavoriteButton() {
		return false;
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
	public Object getDataForFragment() {
		return null;
	}

	@Override
	public Fragment getOtherFragment() {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		getFragmentListener().onResume();
	}
	
	/**
	 * Inserts through the activity's content resolver, so it needs an attached activity, which
	 * onBitmapLoaded checks before calling here.
	 */
	private void saveImage(Bitmap image, String imageTitle) {
	    // Сохранение изображения в галерею
	    MediaStore.Images.Media.insertImage(
	    		getActivity().getContentResolver(), 
	    		image, 
	    		imageTitle, 
	    		"Photo to gallery");
	  }
	
	public void setShare(Boolean share) {
		this.isShare = share;
	}
}
