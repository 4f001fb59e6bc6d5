/*
 * Shows one catalog item's detail screen. It inflates the layout, wires the favorite toggle, then
 * asks the item to load its info, and only after that does redraw fill in the text, photo, detail
 * tabs and buy button. The three detail tabs share one WebView, and the window field records the
 * selected tab so the composition tab's touch handler can tell whether it still applies. Buying
 * adds one unit and re-fetches the user's basket while a progress overlay covers the wait. Toolbar
 * queries take the title from the item name and offer the shop screen only to mobile-shop users.
 */
package com.dalvizo.controllers.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.controllers.ImageFragment;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.Favorite;
import com.dalvizo.models.Item;
import com.dalvizo.models.MediaImage;
import com.dalvizo.models.MediaObject;
import com.dalvizo.models.User;
import com.dalvizo.models.api.DefaultListener;
import com.dalvizo.models.api.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detail screen for the single item held in the item field. The host reads its toolbar settings
 * through the BaseFragment methods.
 */
public class ItemFragment extends CCFragment implements BaseFragment {

    /**
     * Must be assigned before the view is created. onCreateView, redraw and getLabel all read it
     * without a null check.
     */
    public Item item;

    private User user;

    /**
     * Selected detail tab: 0 is description, 1 is composition and 2 is ingredients. The tab
     * buttons set it and the composition touch handler reads it.
     */
    private int window = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        active = true;
        user = User.getInstance(getActivity());
        final View view = inflater.inflate(R.layout.item, container, false);

        // The filled icon is set only when the item is already a favorite. Otherwise the icon from
        // the layout stays.
        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.favorite);

        if (item.isFavorite()) imageButton.setImageResource(R.drawable.ic_favorite);

        // Each click flips the icon, the shared favorites store and the item's own flag together,
        // so all three stay in step. The branch is chosen from the item's flag as it is at click
        // time.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Favorite favorite = Favorite.shared();
                if (item.isFavorite()) {
                    imageButton.setImageResource(R.drawable.ic_favorite_border_black_48dp);
                    favorite.removeProduct(item);
                    item.setFavorite(false);
                } else {
                    imageButton.setImageResource(R.drawable.ic_favorite);
                    favorite.addProduct(item);
                    item.setFavorite(true);
                }
            }
        });

        // Until the item info arrives, the layout shows only its defaults. The active check skips
        // drawing once onDestroy has cleared it, and post runs redraw on the view's thread. On
        // error nothing is drawn and no message is shown.
        item.getInfo(new DefaultListener() {
            @Override
            public void success() {
                if (active) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            redraw(view);
                        }
                    });
                }
            }

            @Override
            public void error() {

            }
        });


        // The host is told the view exists once the favorite button and the info request are set
        // up.
        getFragmentListener().onCreate();
        return view;
    }

    /**
     * Fills every field from the loaded item and wires the share, tab and buy buttons. All lookups
     * go through the given view, so it must be the view inflated in onCreateView.
     */
    public void redraw(final View view) {
        ((TextView) view.findViewById(R.id.name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.code)).setText("#" + String.valueOf(item.getCode()));
        ((TextView) view.findViewById(R.id.form)).setText(item.getForm());
        ((TextView) view.findViewById(R.id.price)).setText(item.getPrice() + " " + item.getCurrency());
        ((TextView) view.findViewById(R.id.bonus)).setText(getActivity().getString(R.string.bonus_label) + " " + item.getBonus());

        // The gcb line keeps its layout visibility unless the item has a value, which is then
        // shown.
        TextView tvGcb = (TextView) view.findViewById(R.id.gcb);
        if(item.getGcb()!=null) {
            String gcb = item.getGcb();
            tvGcb.setVisibility(View.VISIBLE);
            tvGcb.setText(gcb);
        }

        ImageButton share = (ImageButton) view.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ref = user.getRefCode();

                // The link is the base URL followed by shop/products/, the item code, .html and
                // the user's ref code. For item code 42 it ends in shop/products/42.html?REF_CODE=
                // followed by that ref code.
                String shareUrl = CCApplication.getBaseURL() + "shop/products/" + item.getCode().toString() + ".html?REF_CODE=" + ref;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                // The system chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(shareIntent, "Share Link"));
            }
        });

        final WebView detailTextView = (WebView) view.findViewById(R.id.info);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final ImageView photoImageView = (ImageView) view.findViewById(R.id.photo);

        // The bitmap is set through post so it is applied on the main thread. On error only the
        // progress bar goes.
        item.getPhoto(new PhotoLoadListener() {
            @Override
            public void success(final Bitmap bitmap) {
                photoImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        photoImageView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void error(Exception exception) {
                photoImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
            }

        });

        // These three views are the highlight bars under the tab buttons. Each tab click colours
        // its own bar green and the other two grey.
        final View descriptionView = view.findViewById(R.id.descriptionView);
        final View ingredientsView = view.findViewById(R.id.ingredientsView);
        final View compositionView = view.findViewById(R.id.compositionView);

        Button description = (Button) view.findViewById(R.id.description);
        Button composition = (Button) view.findViewById(R.id.composition);
        Button ingredient = (Button) view.findViewById(R.id.ingredients);

        final LinearLayout descriptionLayout = (LinearLayout) view.findViewById(R.id.descriptionLayout);
        LinearLayout compositionLayout = (LinearLayout) view.findViewById(R.id.compositionLayout);
        LinearLayout ingredientsLayout = (LinearLayout) view.findViewById(R.id.ingredientsLayout);

        // A tab row is shown only when its content exists, and composition also needs a non-empty
        // string.
        if (item.getDetail() != null) descriptionLayout.setVisibility(View.VISIBLE);
        if (item.getSupplementFacts() != null && !item.getSupplementFacts().equals(""))
            compositionLayout.setVisibility(View.VISIBLE);
        if (item.getIngredients() != null) ingredientsLayout.setVisibility(View.VISIBLE);

        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail HTML is loaded as inline data. When detail is null, the WebView is
                // not reloaded.
                if (item.getDetail() != null) detailTextView.loadData(item.getDetail(), "text/html; charset=UTF-8", null);
                descriptionView.setBackgroundColor(Color.parseColor("#FF53E341"));
                ingredientsView.setBackgroundColor(Color.parseColor("#DCDFE3"));
                compositionView.setBackgroundColor(Color.parseColor("#DCDFE3"));
                window = 0;
            }
        });
        // Clicking the description tab once during setup gives the WebView its first content and
        // the initial highlight, and sets window to 0.
        description.callOnClick();

        composition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getSupplementFacts() != null && !item.getSupplementFacts().equals("")) {

                    // The supplement facts value is a path that is appended to the base URL. The
                    // image is then wrapped in an HTML page that scales it to the screen width.
                    final String url = CCApplication.getBaseURL() + item.getSupplementFacts();
                    String dataHtml = getDataUrlForImageFitScreen(url);
                    detailTextView.loadDataWithBaseURL(null, dataHtml, "text/html", "UTF-8", null);

                    // The listener stays on the shared WebView after other tabs are chosen, so the
                    // window check limits it to this tab. Only this tab's touches are consumed;
                    // on the other tabs the WebView handles them itself.
                    detailTextView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only a finger lift, and only while the composition tab is selected,
                            // opens the image in a dialog with sharing turned off and the item
                            // name as its title.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (window == 1) {
                                    MediaImage mediaImage = new MediaImage();
                                    mediaImage.setBigUrl(url);
                                    ArrayList<MediaObject> images = new ArrayList<>();
                                    images.add(mediaImage);
                                    ImageFragment fragment = new ImageFragment();
                                    fragment.images = images;
                                    fragment.setTitle(item.getName());
                                    fragment.setShare(false);
                                    ((MenuActivity)getActivity()).addDialog(fragment);
                                }
                            }
                            return window == 1;
                        }
                    });
                }
                descriptionView.setBackgroundColor(Color.parseColor("#DCDFE3"));
                ingredientsView.setBackgroundColor(Color.parseColor("#DCDFE3"));
                compositionView.setBackgroundColor(Color.parseColor("#FF53E341"));
                window = 1;
            }
        });

        ingredient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ingredients are loaded as inline HTML in the same way as the description. When
                // they are null, the WebView is not reloaded.
                if (item.getIngredients() != null) detailTextView.loadData(item.getIngredients(), "text/html; charset=UTF-8", null);
                descriptionView.setBackgroundColor(Color.parseColor("#DCDFE3"));
                ingredientsView.setBackgroundColor(Color.parseColor("#FF53E341"));
                compositionView.setBackgroundColor(Color.parseColor("#DCDFE3"));
                window = 2;
            }
        });

        final FrameLayout progressView = (FrameLayout) view.findViewById(R.id.progressView);
        Button buy = (Button) view.findViewById(R.id.add_to_shop);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths below hide the overlay again.
                progressView.setVisibility(View.VISIBLE);
                // Each tap adds a quantity of 1.
                item.addToShop(1, new RequestListener() {
                    @Override
                    public void success(HashMap<String, Object> response) {
                        // After a successful add, the basket is fetched again, and both of its
                        // outcomes are ignored here.
                        user.getBasket(new RequestListener() {
                            @Override
                            public void success(HashMap<String, Object> response) {}
                            @Override
                            public void error(HashMap<String, Object> errors, Exception exception) {}
                        });

                        progressView.post(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setVisibility(View.INVISIBLE);
                            }
                        });

                    }

                    @Override
                    public void error(HashMap<String, Object> errors, Exception exception) {
                        // The callback may arrive off the main thread, so the toast is posted
                        // through the view. A detached fragment shows no toast.
                        progressView.post(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setVisibility(View.INVISIBLE);
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(),getString(R.string.shop_error_add_item),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        // A mobile-shop user always sees the button. Other users see it only when the item is
        // available. An unavailable item's button is greyed, disabled and relabelled, and for a
        // non-shop user it keeps the layout's default visibility.
        if (user.isMobileShop()) buy.setVisibility(View.VISIBLE);
        if (item.isAvailable()==false) {
            buy.setBackgroundColor(Color.parseColor("#cdcdcd"));
            buy.setEnabled(false);
            buy.setText(getString(R.string.shop_item_not_avaliable));
        } else {
            buy.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds a small HTML page with a localized hint above the image. The img rule limits the
     * width to the container and keeps the height automatic, so a wide image is scaled down
     * without being stretched.
     */
    private String getDataUrlForImageFitScreen(String url) {
        return "<html> <head> <style> img { display: inline; height: auto; max-width: 100%}; #span { text-align: center; }</style> </head> <body> <div  align=\"center\"><span>" + getString(R.string.image_zoom_placeholder) +"</span></div> <img src=\""+url+"\"></body></html>";
    }

    @Override
    public String getLabel() {
        return item.getName();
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
    public boolean hasOtherButton() {
        // Reads the user flag each time it is called, so this method and getOtherFragment always
        // agree.
        if (user.isMobileShop()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Fragment getOtherFragment() {
        if (user.isMobileShop()) {
            return new ShopFragment();
        } else {
            return null;
        }
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

    @Override
    public void reload() {

    }

    @Override
    public void onDestroy() {
        // Cleared before super runs, so any info callback that arrives later does not call redraw.
        active = false;
        super.onDestroy();
    }
}
