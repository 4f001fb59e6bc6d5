/*
 * Drives the logged-in app through the catalog, a product's card, the basket, favourites, search
 * and the basket web page, and checks each screen against what the server answers. Most tests
 * start with catalog(), which logs member 1000001 in silently and waits until the category list is
 * filled. product() goes on into the ALL PRODUCTS grid and opens one card by its title. The menu
 * field holds the current test's MenuActivity and is only set by catalog(), so helpers that read
 * it must run after it. Screens are found through shown(), which runs pending fragment
 * transactions before looking at the container.
 */
package com.dalvizo;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvizo.components.TinyDB;
import com.dalvizo.controllers.ImageFragment;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.CatalogFragment;
import com.dalvizo.controllers.fragments.FavoriteFragment;
import com.dalvizo.controllers.fragments.ItemFragment;
import com.dalvizo.controllers.fragments.ItemsFragment;
import com.dalvizo.controllers.fragments.SearchFragment;
import com.dalvizo.controllers.fragments.ShopFragment;
import com.dalvizo.controllers.fragments.SubCatalogFragment;
import com.dalvizo.models.MediaImage;
import com.dalvizo.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalog, a product's card, the basket, favourites, search and the basket page.
 */
public class CatalogTest extends AppTestCase {

    /**
     * The MenuActivity of the running test; it stays null until catalog() sets it, and each call
     * replaces it.
     */
    private MenuActivity menu;

    /**
     * The category list is filled from a server answer after the menu opens, so the method polls
     * until the adapter has at least one row rather than reading it right away.
     */
    private void catalog() throws Exception {
        menu = startLoggedIn("1000001", "secret1");
        waitFor("the catalog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) menu.findViewById(R.id.lvCategories)).getAdapter().getCount() > 0;
            }
        });
    }

    /**
     * Joins the title text of every adapter row in order, separated by ", ". Because row() builds
     * rows the list has not laid out, off-screen rows count too. For example, rows A, B and C give
     * "A, B, C", and an empty adapter gives "".
     */
    private String titles(AbsListView list, int title) {
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += (i == 0 ? "" : ", ") + text(row(list, i), title);
        }
        return shown;
    }

    /**
     * Row 1 of the category list is ALL PRODUCTS, as the first test below shows. The image of
     * every cell whose title matches is clicked. If no title matches, nothing is clicked and no
     * card opens.
     */
    private ItemFragment product(String name) throws Exception {
        catalog();
        clickRow((ListView) menu.findViewById(R.id.lvCategories), 1);
        GridView grid = (GridView) menu.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = row(grid, i);
            if (text(cell, R.id.title).equals(name)) {
                click(cell.findViewById(R.id.img));
            }
        }
        // The card opens empty; its name is only filled once the product's details arrive from the
        // server, hence the wait.
        final ItemFragment card = (ItemFragment) shown(menu);
        waitFor("the product's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(card.getView(), R.id.name).length() > 0;
            }
        });
        return card;
    }

    /**
     * Row 2 is HEALTH and opens a list of sections; picking a section opens a grid of its
     * products.
     */
    @Test
    public void catalogShowsCategoriesSectionsAndProducts() throws Exception {
        catalog();
        ListView categories = (ListView) menu.findViewById(R.id.lvCategories);
        assertEquals("HOME, ALL PRODUCTS, HEALTH, PROMOTIONS, POPULAR", titles(categories, R.id.tvTitle));

        clickRow(categories, 2);
        assertTrue(shown(menu) instanceof SubCatalogFragment);
        assertEquals("Health", text(menu, R.id.title));
        ListView sections = (ListView) menu.findViewById(R.id.subCatalog);
        // Herbs has no products and is left out.
        assertEquals("Vitamins, Minerals", titles(sections, R.id.text1));
        click(row(sections, 1));
        ItemsFragment items = (ItemsFragment) shown(menu);
        assertEquals("Minerals", text(menu, R.id.title));
        assertEquals("Magnesium, Coral water", titles((GridView) items.getView().findViewById(R.id.grid), R.id.title));

        // The first back press leaves the Minerals grid and the second leaves the sections, so the
        // category list is shown again.
        menu.onBackPressed();
        menu.onBackPressed();
        // Row 3 is PROMOTIONS, which opens another CatalogFragment whose list reuses the id
        // lvCategories. That is why the list is looked up again.
        clickRow((ListView) menu.findViewById(R.id.lvCategories), 3);
        assertTrue(shown(menu) instanceof CatalogFragment);
        ListView promotions = (ListView) menu.findViewById(R.id.lvCategories);
        assertEquals("3 + 1 VITAMINS", titles(promotions, R.id.tvTitle));
        clickRow(promotions, 0);
        GridView grid = (GridView) menu.findViewById(R.id.grid);
        assertEquals("Vitamin C, Vitamin D3", titles(grid, R.id.title));
        // The gcb badge carries the promotion's label and is made visible only on promoted
        // products.
        assertEquals("3+1", text(row(grid, 0), R.id.gcb));
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.gcb).getVisibility());
    }

    @Test
    public void productCardShowsDetailsSharesAndZoomsComposition() throws Exception {
        ItemFragment card = product("Vitamin C");
        View view = card.getView();
        assertEquals("Vitamin C", text(menu, R.id.title));
        assertEquals("#C101", text(view, R.id.code));
        assertEquals("60 tablets", text(view, R.id.form));
        assertEquals("12.5 EUR", text(view, R.id.price));
        assertEquals("Bonus: 10.0", text(view, R.id.bonus));
        assertEquals("3+1", text(view, R.id.gcb));
        WebView info = (WebView) view.findViewById(R.id.info);
        assertEquals("<p>Vitamin C supports the immune system.</p>", shadowOf(info).getLastLoadData().data);

        // Sharing starts a chooser, and the real share intent sits inside it as EXTRA_INTENT. Its
        // link carries the product code and the member's referral code.
        click(view.findViewById(R.id.share));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://de.app-host.example/shop/products/C101.html?REF_CODE=ANNA01",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The composition is loaded with a base URL, so the check reads getLastLoadDataWithBaseURL
        // and not the plain load data checked above.
        click(view.findViewById(R.id.composition));
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data
                .contains("src=\"https://de.app-host.example/upload/facts/c101.png\""));
        // A single ACTION_UP on the page while the composition is shown opens the zoom screen.
        // That screen hides its share button, and the menu's other button is hidden as well.
        long now = SystemClock.uptimeMillis();
        info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ImageFragment zoom = (ImageFragment) shown(menu);
        assertEquals("https://de.app-host.example/upload/facts/c101.png", ((MediaImage) zoom.images.get(0)).getBigUrl());
        assertEquals(View.GONE, zoom.getView().findViewById(R.id.share).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.other).getVisibility());

        // Closing the zoom must bring back the same card instance, not a new one, along with its
        // title and the other button.
        click(zoom.getView().findViewById(R.id.close));
        assertSame(card, shown(menu));
        assertEquals("Vitamin C", text(menu, R.id.title));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.other).getVisibility());

        // Back on the description, the page takes its touches itself again.
        click(view.findViewById(R.id.description));
        assertFalse(shadowOf(info).getOnTouchListener().onTouch(info,
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test
    public void failuresHideProgressAndSaySo() throws Exception {
        ItemFragment card = product("Vitamin D3");
        // From here on the server answers with failures. Each step checks that a toast explains
        // the failure and that the spinner is hidden again.
        server.down("Service unavailable");
        click(card.getView().findViewById(R.id.add_to_shop));
        waitForToast(menu.getString(R.string.shop_error_add_item));
        assertEquals(View.INVISIBLE, card.getView().findViewById(R.id.progressView).getVisibility());

        // Drawer row 1 opens a screen that loads from the server; here that load fails.
        clickRow((ListView) menu.findViewById(R.id.drawer), 1);
        waitForToast(menu.getString(R.string.network_not_connection));
        assertEquals(View.INVISIBLE, shown(menu).getView().findViewById(R.id.progress).getVisibility());

        // The toast just shown has the same text as the one expected next. Without the reset,
        // waitForToast would pass at once on the old toast.
        ShadowToast.reset();
        click(menu.findViewById(R.id.other));
        waitForToast(menu.getString(R.string.network_not_connection));
        assertEquals(View.INVISIBLE, shown(menu).getView().findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void addToBasketReachesTheMembersBasket() throws Exception {
        ItemFragment card = product("Vitamin D3");
        click(card.getView().findViewById(R.id.add_to_shop));
        waitFor("the basket count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return User.getInstance(null).getBasketCount() == 1;
            }
        });
        // The server keeps the basket as product id to quantity; Vitamin D3 has the id "2".
        assertEquals(Collections.singletonMap("2", 1), server.basket("1000001"));

        // Back in the grid, cell 0 is Vitamin C, with id "1". Its spinner shows while the request
        // runs, and the add button comes back when the request ends.
        menu.onBackPressed();
        GridView grid = (GridView) menu.findViewById(R.id.grid);
        final View cell = row(grid, 0);
        assertEquals("Vitamin C", text(cell, R.id.title));
        click(cell.findViewById(R.id.add_to_shop));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.progressView).getVisibility());
        waitFor("the basket count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cell.findViewById(R.id.add_to_shop).getVisibility() == View.VISIBLE;
            }
        });
        // Two means one each of the two products added in this test.
        assertEquals(2, User.getInstance(null).getBasketCount());
        assertEquals(Integer.valueOf(1), server.basket("1000001").get("1"));
    }

    @Test
    public void unavailableProductCannotBeBought() throws Exception {
        ItemFragment card = product("Coral water");
        Button buy = (Button) card.getView().findViewById(R.id.add_to_shop);
        // An unavailable product gets a disabled buy button with a label instead of a price
        // action.
        assertFalse(buy.isEnabled());
        assertEquals("Not available", buy.getText().toString());
    }

    @Test
    public void favouritesAreKeptAndListed() throws Exception {
        ItemFragment card = product("Vitamin C");
        click(card.getView().findViewById(R.id.favorite));
        // Favourites are stored as product codes in the TinyDB list "favorite".
        assertEquals(Collections.singletonList("C101"), new TinyDB(menu).getListString("favorite"));

        menu.onBackPressed();
        click(menu.findViewById(R.id.favorite));
        FavoriteFragment favourites = (FavoriteFragment) shown(menu);
        GridView grid = (GridView) favourites.getView().findViewById(R.id.grid);
        assertEquals("Vitamin C", titles(grid, R.id.title));
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.items_blank).getVisibility());

        // Removing a favourite from the favourites grid takes the row out at once and shows the
        // blank view.
        click(row(grid, 0).findViewById(R.id.favorite));
        assertEquals(0, grid.getAdapter().getCount());
        assertTrue(new TinyDB(menu).getListString("favorite").isEmpty());
        assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.items_blank).getVisibility());

        // A list opened again replaces the one before among the favourites' listeners.
        Field listeners = com.dalvizo.models.Favorite.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Counts the listeners before the list is opened a second time; the count must stay the
        // same afterwards.
        int listening = ((List<?>) listeners.get(com.dalvizo.models.Favorite.shared())).size();
        menu.onBackPressed();
        click(menu.findViewById(R.id.favorite));
        assertEquals(listening, ((List<?>) listeners.get(com.dalvizo.models.Favorite.shared())).size());
    }

    @Test
    public void savedFavouritesAreMarkedWhenTheCatalogLoads() throws Exception {
        // A favourite is stored before the app starts. The Favorite singleton is then dropped and
        // onCreate run again, so the favourites are rebuilt from this stored list, as in a new
        // process.
        new TinyDB(RuntimeEnvironment.getApplication()).putListString("favorite",
                new java.util.ArrayList<>(Collections.singletonList("c102")));
        set(com.dalvizo.models.Favorite.class, "obj", null);
        RuntimeEnvironment.getApplication().onCreate();
        catalog();
        click(menu.findViewById(R.id.favorite));
        GridView grid = (GridView) shown(menu).getView().findViewById(R.id.grid);
        assertEquals("Vitamin D3", titles(grid, R.id.title));
        menu.onBackPressed();

        clickRow((ListView) menu.findViewById(R.id.lvCategories), 1);
        ItemsFragment all = (ItemsFragment) shown(menu);
        // In ALL PRODUCTS, index 0 is Vitamin C and index 1 is Vitamin D3, so only the second is
        // marked.
        assertTrue(all.category.getProducts().get(1).isFavorite());
        assertFalse(all.category.getProducts().get(0).isFavorite());
    }

    @Test
    public void searchFindsProductsByNameCodeAndTags() throws Exception {
        catalog();
        click(menu.findViewById(R.id.search));
        SearchFragment search = (SearchFragment) shown(menu);
        EditText field = (EditText) search.getView().findViewById(R.id.search_bar);
        ListView results = (ListView) search.getView().findViewById(R.id.items);

        // Results change as the text changes, with no server wait. "vitamin" matches by name,
        // "c201" by code in lower case, and "kitchen" by a tag.
        field.setText("vitamin");
        assertEquals("Vitamin C, Vitamin D3", titles(results, R.id.local_name));
        field.setText("c201");
        assertEquals("Magnesium", titles(results, R.id.local_name));
        field.setText("kitchen");
        assertEquals("Dish cleaner", titles(results, R.id.local_name));
        field.setText("xyz");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.search_blank).getVisibility());

        // A partial name is enough; picking the result opens that product's card.
        field.setText("magnes");
        click(row(results, 0));
        assertEquals("Magnesium", ((ItemFragment) shown(menu)).item.getName());
    }

    @Test
    public void basketPageOpensWithSessionAndTalksBack() throws Exception {
        catalog();
        click(menu.findViewById(R.id.other));
        ShopFragment shop = (ShopFragment) shown(menu);
        final WebView web = (WebView) shop.getView().findViewById(R.id.webview);
        waitFor("the basket page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        // The page is opened through a redirect that carries the current session id, the basket
        // path and the chosen language, with a SystemOS header added.
        assertEquals("https://de.app-host.example/mobile/redirect.php?session_id=" + User.getInstance(null).getSessionID()
                + "&url=/mobile/basket/&language=en", shadowOf(web).getLastLoadedUrl());
        assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("SystemOS"));

        // The page's script bridge is registered under the name "WebView". Its class need not be
        // public, so the method is made accessible before it is invoked by reflection.
        Object page = shadowOf(web).getJavascriptInterface("WebView");
        Method noSession = page.getClass().getMethod("NoSession");
        noSession.setAccessible(true);
        noSession.invoke(page);
        // NoSession ends the menu, restarts MainActivity and drops the User instance, so the next
        // start logs in again.
        assertTrue(menu.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(get(User.class, "instance"));
    }
}
