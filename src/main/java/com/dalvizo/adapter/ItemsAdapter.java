/*
 * Adapter for product tiles. Each row shows a name, price, bonus, an optional gcb label, a photo
 * loaded asynchronously, a favourite toggle and an add-to-basket button. Tapping the photo opens
 * an ItemFragment dialog through the hosting MenuActivity. The basket button adds one unit and
 * then reloads the user's basket. A spinner replaces the button until either step succeeds or
 * fails. Favourite taps update the shared Favorite and the item's own flag together.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.ItemFragment;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.Favorite;
import com.dalvizo.models.Item;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemsAdapter extends BaseAdapter {
    private ArrayList<Item> items = new ArrayList<>();
    private Context context;

    public ItemsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Item item = (Item) getItem(position);
        View view = inflater.inflate(R.layout.item_in_grid, parent, false);
        TextView tvGcb = ((TextView)view.findViewById(R.id.gcb));
        // The label is shown only for a non-null value other than "0+0"; otherwise it keeps the
        // layout's default visibility.
        if (item.getGcb() != null && !item.getGcb().equals("0+0")) {
            tvGcb.setText(item.getGcb());
            tvGcb.setVisibility(View.VISIBLE);
        }

        TextView tvTitle = ((TextView)view.findViewById(R.id.title));
        // Falls back to getMainName when the item has no name.
        if (item.getName() != null) {
            tvTitle.setText(item.getName());
        }
        else{
            tvTitle.setText(item.getMainName());
        }

        final ProgressBar progressBarView = ((ProgressBar)view.findViewById(R.id.progressView));
        final ImageButton addToShop = ((ImageButton)view.findViewById(R.id.add_to_shop));
        // Only available items get a click handler; unavailable items get a disabled grey button.
        if(item.isAvailable()) {
            addToShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden and the spinner shown before the request, so it cannot
                    // be tapped again while the request is in flight.
                    progressBarView.setVisibility(View.VISIBLE);
                    addToShop.setVisibility(View.GONE);
                    // Adds a quantity of 1. The callbacks may come off the UI thread, so every
                    // view change is posted to progressBarView.
                    item.addToShop(1, new RequestListener() {
                        @Override
                        public void success(HashMap<String, Object> objects) {
                            progressBarView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After a successful add the basket is reloaded, and the
                                    // spinner stays until that second request succeeds or fails.
                                    User.getInstance(context).getBasket(new RequestListener() {
                                        @Override
                                        public void success(HashMap<String, Object> objects) {
                                            progressBarView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBarView.setVisibility(View.GONE);
                                                    addToShop.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }

                                        @Override
                                        public void error(HashMap<String, Object> objects, Exception ex) {
                                            progressBarView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBarView.setVisibility(View.GONE);
                                                    addToShop.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }
                                    });
                                }
                            });

                        }

                        @Override
                        public void error(HashMap<String, Object> objects, Exception ex) {
                            // If the add itself fails, the basket is not reloaded and the button
                            // simply comes back.
                            progressBarView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarView.setVisibility(View.GONE);
                                    addToShop.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            });
        }
        else{
            addToShop.setEnabled(false);
            addToShop.setBackgroundColor(Color.parseColor("#cdcdcd"));
        }

        ((TextView)view.findViewById(R.id.price)).setText(String.valueOf(item.getPrice()) + " " + item.getCurrency());
        ((TextView)view.findViewById(R.id.bonus)).setText(String.valueOf(context.getString(R.string.bonus_label) + " " + item.getBonus()));

        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
        final ImageButton imageButton = (ImageButton)view.findViewById(R.id.img);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context given to the constructor must be a MenuActivity, or this cast throws
                // ClassCastException on tap.
                MenuActivity act = (MenuActivity)context;
                ItemFragment f = new ItemFragment();
                f.item = item;
                act.openDialog(f);
            }
        });

        // The spinner is hidden only on success; an error leaves it showing and the image unset.
        item.getPhoto(new PhotoLoadListener() {
            @Override
            public void success(final Bitmap bitmap) {
                imageButton.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        imageButton.setImageBitmap(bitmap);
                    }
                });

            }

            @Override
            public void error(Exception e) {
            }
        });

        final ImageButton favorite = (ImageButton)view.findViewById(R.id.favorite);
        updateFavoriteState(favorite, item);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Favorite fav = Favorite.shared();
                // Flips the state in both the shared Favorite and the item, then redraws the icon
                // from the item's new flag.
                if(item.isFavorite()) {
                    fav.removeProduct(item);
                    item.setFavorite(false);
                }
                else {
                    fav.addProduct(item);
                    item.setFavorite(true);
                }
                updateFavoriteState(favorite, item);
            }
        });
        return view;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged.
     */
    public void setItems(ArrayList<Item> _items) {
        items = _items;
    }

    /**
     * Filled icon for a favourite, outlined icon otherwise.
     */
    private void updateFavoriteState(ImageButton button, Item item) {
        if(item.isFavorite())
            button.setBackgroundResource(R.drawable.ic_favorite);
        else
            button.setBackgroundResource(R.drawable.ic_favorite_border);
    }
}
