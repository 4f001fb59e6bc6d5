/*
 * Shows a category's media items (photos and videos) in a grid and opens the item the user taps.
 * When the view is created and no items were supplied through setImages, it fetches them with
 * Media.getItems, then switches between the progress bar, the placeholder and the grid on the UI
 * thread. The images list is shared by the fetch callback, the adapter and the click handler, so a
 * tapped grid position indexes the same list the adapter shows. Videos start VideoActivity, and
 * photos open an ImageFragment dialog over the photo-only list.
 */
package com.dalvizo.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.adapter.MediaImagesAdapter;
import com.dalvizo.controllers.ImageFragment;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.VideoActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Media;
import com.dalvizo.models.MediaImage;
import com.dalvizo.models.MediaObject;
import com.dalvizo.models.MediaVideo;
import com.dalvizo.models.api.Category;

import java.util.ArrayList;

public class MediaImagesFragment extends CCFragment implements BaseFragment {
	private MediaImagesAdapter adapter;
    /**
     * Starts empty, and is replaced either by setImages before the view exists or by a successful
     * fetch.
     */
    private ArrayList<MediaObject> images = new ArrayList<MediaObject>();
	public Category category;
	
	private ProgressBar progress;
	private TextView placeholder;

	public MediaImagesFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
		View view = inflater.inflate(R.layout.media_images, container, false);

		final GridView grid = (GridView) view.findViewById(R.id.images);

		adapter = new MediaImagesAdapter(getActivity(), images);
        
        progress = (ProgressBar) view.findViewById(R.id.progress);
        placeholder = (TextView) view.findViewById(R.id.placeholder);
        
        // A fetch runs only when nothing was preloaded and a category is set. Otherwise the grid
        // appears at once with no placeholder, even if the list is empty or the category is null.
        if(images.size() == 0 && category != null){
            Media.getItems(getActivity(), category, new Media.ItemsListener() {
                @Override
                public void error(Exception e) {
                	// When the callback arrives after the fragment has left its activity, nothing
                	// on screen changes. Otherwise the view changes are posted to the main thread.
                	if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							placeholder.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
						}
					});
                }
    
                @Override
                public void success(final ArrayList<MediaObject> items) {
                    // Assigned before posting, so the click handler indexes the fetched list and
                    // not the old empty one.
                    images = items;
                	if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty result shows the placeholder but still reveals the empty
							// grid.
							if(images.size() == 0){
								placeholder.setVisibility(View.VISIBLE);
							} else placeholder.setVisibility(View.GONE);
							adapter.setItems(images);
                            adapter.notifyDataSetChanged();
                            progress.setVisibility(View.GONE);
                            grid.setVisibility(View.VISIBLE);
						}
					});
                }
            });
        } else {
        	progress.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }


		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position matches this list because the adapter was given the same list.
				final MediaObject object = images.get(position);

				// Any type other than "VIDEO" is cast to MediaImage.
				if("VIDEO".equals(object.getType())) {
					final MediaVideo video = (MediaVideo) object;
					Intent intent = new Intent(getActivity(), VideoActivity.class);
					// The video's id is sent under the "url" key.
					intent.putExtra("url", video.getId());

					startActivity(intent);
				} else {
					final MediaImage image = (MediaImage) object;

					// Taps on photo items without an image do nothing.
					if(image.getImage() != null) {
						ArrayList<MediaObject> photos = removeVideos(images);
						
                        ImageFragment fragment = new ImageFragment();
                        fragment.images = photos;
                        // Grid and dialog positions differ once videos are removed. For example,
                        // in [video, photoA, photoB], tapping photoB at grid position 2 opens the
                        // dialog at index 1.
                        fragment.currentPosition = photos.indexOf(image);
                        ((MenuActivity) getActivity()).openDialog(fragment);
					}
				}
			}
		});
		
		getFragmentListener().onCreate();

		return view;
	}
	
	/**
	 * Returns a new list of the "PHOTO"-typed items in their original order, leaving the input
	 * unchanged. Any other type is dropped.
	 */
	public ArrayList<MediaObject> removeVideos(ArrayList<MediaObject> list){
        ArrayList<MediaObject> res = new ArrayList<MediaObject>();
        for(MediaObject object : list){
        	if(object.getType().equals("PHOTO"))
                res.add(object);
        }
        
        return res;
	}

	@Override
	public void reload() {
		// Do nothing
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getFragmentListener().onResume();
	}

	@Override
	public boolean hasReloadButton() {
		return false;
	}

	@Override
	public boolean hasFavoriteButton() {
		return false;
	}

	@Override
	public boolean hasSearchButton() {
		return false;
	}

	@Override
	public boolean hasOtherButton() {
		return false;
	}

	@Override
	public String getLabel() {
		// Needs category to be set, or this call throws a NullPointerException.
		return category.getName();
	}

	@Override
	public Object getDataForFragment() {
		return null;
	}

	@Override
	public Fragment getOtherFragment() {
		return null;
	}

	/**
	 * Only takes effect on display if it is called before onCreateView. A non-empty list then also
	 * skips the fetch.
	 */
	public void setImages(ArrayList<MediaObject> images) {
		this.images = images;
	}
}
