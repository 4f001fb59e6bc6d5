/*
 * Builds the main screen. It finds the top bar views, fills the drawer with the menu_items
 * strings, and wires each top bar button to act on currentFragment. Screens open through
 * openDialog. For fragments that are both BaseFragment and CCFragment, openDialog attaches a
 * listener, so that creating or resuming the screen calls showTopBar. The back stack listener does
 * the same when a screen is popped. showTopBar is the only place that sets currentFragment and the
 * bar's title and buttons, so the reload, search and other buttons act on whatever screen it last
 * received.
 */
package com.dalvizo.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.adapter.MenuAdapter;
import com.dalvizo.controllers.fragments.CCFragment;
import com.dalvizo.controllers.fragments.CRMFragment;
import com.dalvizo.controllers.fragments.CatalogFragment;
import com.dalvizo.controllers.fragments.ExplorerFragment;
import com.dalvizo.controllers.fragments.FavoriteFragment;
import com.dalvizo.controllers.fragments.FeedbackSelectionFragment;
import com.dalvizo.controllers.fragments.MediaFragment;
import com.dalvizo.controllers.fragments.ProfileFragment;
import com.dalvizo.controllers.fragments.QualityLineFragment;
import com.dalvizo.controllers.fragments.ReportsFragment;
import com.dalvizo.controllers.fragments.SalesMapsFragment;
import com.dalvizo.controllers.fragments.SearchFragment;
import com.dalvizo.controllers.fragments.SendFragment;
import com.dalvizo.controllers.fragments.SettingsFragment;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.controllers.fragments.listener.FragmentListener;
import com.dalvizo.models.Item;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Request;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen after log-in: a drawer of screens, a top bar driven by the shown fragment, and the
 * container every screen opens in.
 */
public class MenuActivity extends BaseActivity {

    /**
     * Opened by the search button when set; otherwise the button searches the shown fragment's
     * products.
     */
    public Fragment searchFragment;
    public Fragment prevController;
    public Object prevControllerData;

    private DrawerLayout drawerLayout;
    private TextView titleView;
    private View reloadButton;
    private View searchButton;
    private View favoriteButton;
    private ImageButton otherButton;
    /**
     * The screen the top bar now describes. It is set only by showTopBar.
     */
    private CCFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        titleView = (TextView) findViewById(R.id.title);
        reloadButton = findViewById(R.id.reload);
        searchButton = findViewById(R.id.search);
        favoriteButton = findViewById(R.id.favorite);
        otherButton = (ImageButton) findViewById(R.id.other);

        MenuAdapter adapter = new MenuAdapter(this, User.getInstance(this));
        adapter.setItems(getResources().getStringArray(R.array.menu_items));
        ListView drawer = (ListView) findViewById(R.id.drawer);
        drawer.setAdapter(adapter);
        drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the profile header, whose photo button opens the profile itself.
                if (position > 0) {
                    drawerLayout.closeDrawers();
                    // Rows shift by one past the header: row 2 gives menuFragment(1), a
                    // MediaFragment, and row 1 gives index 0, the catalog.
                    openDialog(menuFragment(position - 1));
                }
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseFragment) currentFragment).reload();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchFragment != null) {
                    openDialog(searchFragment);
                } else {
                    SearchFragment search = new SearchFragment();
                    // Without a dedicated search screen, the search runs over the shown screen's
                    // own data, cast to a list of Items.
                    search.setItems((ArrayList<Item>) ((BaseFragment) currentFragment).getDataForFragment());
                    openDialog(search);
                }
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog(new FavoriteFragment());
            }
        });
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment other = ((BaseFragment) currentFragment).getOtherFragment();
                // A DialogFragment is shown as a floating dialog. Any other fragment opens like a
                // normal screen, and null does nothing.
                if (other instanceof DialogFragment) {
                    ((DialogFragment) other).show(getSupportFragmentManager(), null);
                } else if (other != null) {
                    openDialog(other);
                }
            }
        });

        // Also when an added screen is taken off, which resumes nothing under it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The container's top fragment after the change decides what the bar shows.
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof BaseFragment && shown instanceof CCFragment) {
                    showTopBar((CCFragment) shown);
                }
            }
        });

        // Runs on a fresh start only. After a restore the fragment manager brings back its
        // screens, and opening the catalog again would add a second one.
        if (savedInstanceState == null) {
            openDialog(new CatalogFragment());
            // The notification page opens after the catalog, so it sits above it.
            openNotification();
        }
    }

    /**
     * A pushed page, stored by MainActivity, opens over the catalog once.
     */
    private void openNotification() {
        HashMap<String, String> notification = CCApplication.getNotification();
        if (notification != null && notification.get("detail") != null) {
            String detail = notification.get("detail");
            ExplorerFragment page = new ExplorerFragment();
            // A relative detail is joined to the base URL: "page/5" becomes the base URL followed
            // by "page/5". Anything starting with "http" is used as it is.
            page.setUrl(detail.startsWith("http") ? detail : CCApplication.getBaseURL() + detail);
            openDialog(page);
        }
        // Called whether or not a page was opened.
        CCApplication.doneNotification();
    }

    /**
     * The screen behind drawer item i, in the order of R.array.menu_items.
     */
    private Fragment menuFragment(int i) {
        // Index 0 and any index not listed fall to the default, the catalog.
        switch (i) {
            case 1:
                return new MediaFragment();
            case 2:
                return new CRMFragment();
            case 3:
                return new ReportsFragment();
            case 4:
                return new SalesMapsFragment();
            case 5:
                User user = User.getInstance(this);
                ExplorerFragment messages = new ExplorerFragment();
                // The messages screen is a web page reached through a redirect whose query carries
                // the session id, the target path and the language.
                messages.setUrl(CCApplication.getBaseURL() + "mobile/redirect.php?session_id=" + user.getSessionID()
                        + "&url=/mobile/Message/&language=" + user.getLang());
                return messages;
            case 6:
                return new SendFragment();
            case 7:
                return new FeedbackSelectionFragment();
            case 8:
                return new QualityLineFragment();
            case 9:
                return new SettingsFragment();
            default:
                return new CatalogFragment();
        }
    }

    /**
     * Every screen reports its creation and resumption here, so the top bar follows it.
     */
    @Override
    public void openDialog(Fragment fr, boolean needHoldParent) {
        // Only fragments of both kinds get the listener. showTopBar stores a CCFragment and reads
        // the bar settings from a BaseFragment. Other fragments open without changing the bar.
        if (fr instanceof BaseFragment && fr instanceof CCFragment) {
            final CCFragment fragment = (CCFragment) fr;
            fragment.setFragmentListener(new FragmentListener() {
                @Override
                public void onCreate() {
                    showTopBar(fragment);
                }

                @Override
                public void onDestroy() {
                }

                @Override
                public void onResume() {
                    showTopBar(fragment);
                }
            });
        }
        // The listener is set before the fragment is handed on for opening, so its first onCreate
        // is already heard.
        super.openDialog(fr, needHoldParent);
    }

    public void addDialog(Fragment fr) {
        openDialog(fr, true);
    }

    private void showTopBar(CCFragment fragment) {
        // Set first, so from here on the reload, search and other buttons act on this screen.
        currentFragment = fragment;
        BaseFragment screen = (BaseFragment) fragment;
        titleView.setText(screen.getLabel());
        reloadButton.setVisibility(screen.hasReloadButton() ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(screen.hasSearchButton() ? View.VISIBLE : View.GONE);
        favoriteButton.setVisibility(screen.hasFavoriteButton() ? View.VISIBLE : View.GONE);
        otherButton.setVisibility(screen.hasOtherButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * A shown screen that steps back by itself (web history) keeps the press.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // When isCanBack is false the screen has used the press itself, so the activity neither
        // pops a screen nor finishes.
        if (fragment instanceof CCFragment && !((CCFragment) fragment).isCanBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests made while this activity is in front use it as their context.
        Request.context = this;
        CCApplication.isActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before the base pause runs, mirroring onResume, which sets it after the base
        // resume.
        CCApplication.isActive = false;
        super.onPause();
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the profile screen whichever view
     * was tapped.
     */
    public void changePhoto(View view) {
        openDialog(new ProfileFragment());
    }

    /**
     * Re-creates the shown screen's view, so text in a newly chosen language shows.
     */
    public void reloadFragment() {
        // Detach then attach in one transaction rebuilds the view while the fragment stays in
        // place. currentFragment must already be set by showTopBar.
        getSupportFragmentManager().beginTransaction().detach(currentFragment).attach(currentFragment).commit();
    }

    /**
     * 0 leaves the other button without an icon.
     */
    public void setOtherButtonIdentity(int drawable) {
        if (drawable == 0) {
            otherButton.setImageDrawable(null);
        } else {
            otherButton.setImageResource(drawable);
        }
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 24 dp at density 1.5 gives 36 px, and at density 2.625 it
        // gives 63.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The bitmap scaled to size × size and cut to a circle, as the avatar is shown.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
        // Scaling straight to a square stretches a non-square picture rather than cropping it.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle drawn above acts as a mask. SRC_IN keeps the picture only where the mask is
        // opaque: size 100 keeps a disk of radius 50 centred at 50,50.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        return output;
    }
}
