/*
 * Represents one catalog product and fetches catalog data from the server's mobile API. The static
 * getCategories call builds the whole category tree from one GetCatalogList response. It places a
 * synthetic promo category with id 0 first, adds the server's categories and their sections, then
 * attaches each parsed product to its promo and to the categories listed in its SECTION array,
 * prunes empty subcategories and sorts. On an existing item, getInfo fills in detail text,
 * getPhoto downloads and caches its bitmap on a background thread, and addToShop sends a basket
 * addition with the user's session cookies. Parcel support carries only the name, description,
 * code, both URLs and three text fields.
 */
package com.dalvizo.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvizo.CCApplication;
import com.dalvizo.CategoryComparator;
import com.dalvizo.R;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.api.Category;
import com.dalvizo.models.api.DefaultListener;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.ItemsListener;
import com.dalvizo.models.api.Promo;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.parse.ParseJson;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class Item implements Parcelable {
    /**
     * Text fields start as empty strings rather than null, but getInfo later overwrites several of
     * them with whatever the response holds, which is null for a missing key.
     */
    private String property = "";
    private String components = "";
    private String recommendations = "";

    private String form = "";
    private String nameLat = "";
    private String ingredients = "";
    private String detail = "";
    private String contents = "";
    private String info = "";

    private String currency = "";

    private String searchTags = "";

    private String supplementFacts = "";

    /**
     * Decoded bitmap cached by the download thread in getPhoto and handed back directly on later
     * calls.
     */
    private Bitmap photo;

    /**
     * Package-private flags; getCategories sets isNew, available and favorite for each parsed
     * product.
     */
    boolean isPublic;
    boolean isNew;
    boolean isPromo;
    boolean available;

    boolean favorite;

    /**
     * Server product ID, sent as product_id by addToShop; code holds the separate CODE_CCI value
     * used by getInfo and for promo matching.
     */
    private String identifier;
    private String name;
    private String mainName;
    private String description;
    private String code;
    private String photoURL;
    private String detailURL;
    private double bonus;
    private double price;
    /**
     * Promo label in the form need+gift, so a promo with need 3 and gift 1 gives 3+1.
     * getCategories writes it directly, and getInfo replaces it from the GCB key or sets it to
     * null.
     */
    private String gcb;

    /**
     * Leaves context null. getCategories and build create items this way, so addToShop on those
     * items passes a null context to User.getInstance.
     */
    public Item(){}


    /**
     * Categories this item was attached to. getCategories assigns a fresh list before filling it;
     * searchCategory adds to it, so it must already be non-null there.
     */
    private ArrayList<Category> categories;

    private Promo promo;

    /**
     * Stores the context that addToShop uses to obtain the User.
     */
    public Item(Context context) {
        this.context = context;
    }

    /**
     * Requests GetCatalogList in the user's language and, on success, passes requestListener a map
     * whose categories key holds the sorted top-level ArrayList<Category>. A request failure, a
     * response without CATEGORIES, or an exception while sending all end in requestListener.error.
     * The context is needed to build categories and to title the promo category.
     */
    public static void getCategories(final RequestListener requestListener, User user, final Context context){
        GETRequest request = new GETRequest();

        HashMap<String, String> params = new HashMap<>();
        params.put("command", "GetCatalogList");
        params.put("language", user.getLang());

        try {
            request.send(params, CCApplication.getBaseURL() + "mobile/api", new RequestListener() {
                @Override
                public void success(HashMap<String, Object> hashMap) {
                    // Shared Favorite object: any parsed product found in its wait-save list is
                    // marked favorite and added to it.
                    Favorite favorite = Favorite.shared();

                    // One currency for the whole response, copied into every item.
                    String currency = (String) hashMap.get("CURRENCY");

                    ArrayList<Category> categories = new ArrayList<>();

                    // Synthetic promo category with id 0; each entry of PROMO becomes one of its
                    // subcategories, and products are later attached to those.
                    Category promo = new Category(context);
                    promo.setName(context.getString(R.string.promo));
                    promo.setCId(0);
                    categories.add(promo);


                    // A response without CATEGORIES ends here with error and a null exception,
                    // before any product is parsed.
                    if(!hashMap.containsKey("CATEGORIES")){
                        requestListener.error(hashMap, null);
                        return;
                    }

                    ArrayList<HashMap<String, Object>> catalogs = (ArrayList<HashMap<String, Object>>) hashMap.get("CATEGORIES");

                    // Each catalog entry becomes a top-level category and each of its optional
                    // sections a subcategory. Ids arrive as strings and go through
                    // Integer.valueOf, so a non-numeric id throws.
                    for(HashMap<String, Object> h : catalogs){
                        Category category = new Category(context);
                        category.setCId(Integer.valueOf((String) h.get("id")));
                        category.setName(String.valueOf(h.get("name")));
                        if(h.containsKey("sections")){
                            ArrayList<HashMap<String, Object>> sections = (ArrayList<HashMap<String, Object>>) h.get("sections");
                            for(HashMap<String, Object> ch : sections){
                                Category category1 = new Category(context);
                                category1.setCId(Integer.valueOf((String) ch.get("id")));
                                category1.setName(String.valueOf(ch.get("name")));
                                category.addCategory(category1);
                            }
                        }

                        categories.add(category);
                    }

                    // Collects the CODE_CCI codes named by all promos, so a product is matched to
                    // a promo only when some promo lists its code.
                    ArrayList<String> promoProducts = new ArrayList<>();
                    HashMap<String, HashMap<String, Object> > promoList = (HashMap<String, HashMap<String, Object>>) hashMap.get("PROMO");

                    for(Map.Entry<String, HashMap<String, Object>> e : promoList.entrySet()){
                        HashMap<String, Object> p = e.getValue();

                        // The map key is the promo's numeric id; NEED is stored both as need and
                        // as importance.
                        int identifier = Integer.parseInt(e.getKey());
                        String name = (String) p.get("NAME");
                        int need = Integer.parseInt(p.get("NEED").toString());
                        int gift = Integer.parseInt(p.get("GIFT").toString());
                        String imagePath = (String) p.get("PREVIEW_PICTURE");

                        Promo promoObject = new Promo(context);
                        promoObject.setImportance(need);
                        promoObject.setCId(identifier);
                        promoObject.setName(name);
                        promoObject.setNeed(need);
                        promoObject.setGift(gift);
                        promoObject.setImagePath(imagePath);

                        promo.addCategory(promoObject);

                        ArrayList<String> objects = new ArrayList<>();

                        // A promo without PRODUCT adds no codes, so none of its products can be
                        // attached to it.
                        if(p.containsKey("PRODUCT")){
                            objects.addAll((Collection<? extends String>) p.get("PRODUCT"));
                        }
                        promoProducts.addAll(objects);
                    }

                    // Each product record becomes a new Item; products are attached to categories
                    // in this loop, and empty subcategories are pruned only after it finishes.
                    ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) hashMap.get("PRODUCT");
                    for(HashMap<String, Object> p : products){
                        Item item = new Item();

                        String identifier = p.get("ID").toString();
                        String code = p.get("CODE_CCI").toString();

                        // Optional text fields fall back to an empty string when the key is
                        // missing, because calling toString on the null value throws and the empty
                        // catch swallows it.
                        String nameLat = "";
                        try {
                            nameLat = p.get("NAME_EN").toString();
                        } catch (Exception e){
                        }

                        String name = "";
                        try {
                            name = p.get("NAME").toString();
                        } catch (Exception e){
                        }

                        String form = "";
                        try {
                            form = p.get("FORM_PROD").toString();
                        } catch (Exception e){
                        }

                        String imagePath = "";
                        try {
                            imagePath = p.get("PREVIEW_PICTURE").toString();
                        } catch (Exception e){
                        }

                        // A product is skipped only when both names read as the text null; a
                        // product with NAME_EN null but a real NAME is still kept.
                        if(nameLat.equals("null") && name.equals("null")){
                            continue;
                        }

                        String tags = "";
                        if(p.containsKey("SEARCH") && p.get("SEARCH") != null){
                            tags = (String) p.get("SEARCH");
                        }

                        // PRICE_CLUB and BONUS are parsed from their string form, so both numbers
                        // and numeric strings work; a missing key throws here.
                        double price = Double.parseDouble(p.get("PRICE_CLUB").toString());
                        double bonus = Double.parseDouble(p.get("BONUS").toString());

                        // These casts need actual boolean values; a null or string NOT_AVAILABLE
                        // or NEW makes the cast throw.
                        boolean isNotAvailable = (boolean) p.get("NOT_AVAILABLE");
                        boolean isNew = (boolean) p.get("NEW");

                        item.setPrice(price);
                        item.setIdentifier(identifier);
                        item.setCurrency(currency);
                        item.setMainName(nameLat);
                        item.setName(name);
                        item.setCode(code);
                        item.setIsNew(isNew);
                        item.setBonus(bonus);
                        item.setPhotoURL(imagePath);
                        item.setSearchTags(tags);
                        item.setForm(form);

                        // Favorite state comes from the shared Favorite list, not from the server
                        // response.
                        if(favorite.searchInWaitSaveList(item)){
                            item.setFavorite(true);
                            favorite.addProduct(item);
                        }

                        if(isNotAvailable){
                            item.setAvailable(false);
                        } else {
                            item.setAvailable(true);
                        }

                        // A product gets a promo only if some promo listed its code and the
                        // product carries its own PROMO id. That id is matched against the promo
                        // subcategories, and the first match wins. The item is also added to that
                        // promo's products. With need 2 and gift 1, gcb becomes 2+1.
                        if(promoProducts.contains(code) && p.get("PROMO") != null){
                            int promoIdentifier = (int) p.get("PROMO");

                            ArrayList<Category> allPromo = promo.getAllCategories();

                            for (Category pP : allPromo){
                                if(pP.getcId() == promoIdentifier){
                                    item.setPromo((Promo) pP);
                                    item.gcb = ((Promo) pP).getNeed() + "+" + ((Promo) pP).getGift();
                                    ((Promo) pP).addProduct(item);
                                    break;
                                }
                            }
                        }


                        // Fresh list per item, filled only by the SECTION matching below.
                        item.categories = new ArrayList<>();

                        // SECTION lists category ids as strings. If a listed top-level category
                        // has subcategories, only its listed subcategories receive the item;
                        // otherwise the top-level category receives it itself. For SECTION [5,
                        // 12], where category 5 has subcategories 12 and 13, the item goes to 12
                        // only.
                        if(!p.get("SECTION").toString().equals("null")){
                            ArrayList<String> mArray = new ArrayList<>();
                            mArray = (ArrayList<String>) p.get("SECTION");
                            for(Category cat : categories){
                                if(mArray.contains(String.valueOf(cat.getcId()))){
                                    if(cat.getAllCategories().size() > 0){
                                        for(Category c : cat.getAllCategories()){
                                            if(mArray.contains(String.valueOf(c.getcId()))){
                                                item.categories.add(c);
                                                c.addProduct(item);
                                            }
                                        }
                                    } else {
                                        item.categories.add(cat);
                                        cat.addProduct(item);
                                    }
                                }
                            }
                        }
                    }

                    // Runs after every product is attached, so any subcategory left without
                    // products is removed, promo subcategories included; top-level categories are
                    // kept even when empty.
                    for(Category category : categories){
                        ArrayList<Integer> empties = new ArrayList<>();

                        int i = 0;
                        for(Category cat : category.getCategories()){
                            int count = cat.getProducts().size();
                            if(count == 0){
                                empties.add(i);
                            }
                            i++;
                        }

                        if(empties.size() > 0){
                            // remove from the end so the remaining indices stay valid
                            for(int j = empties.size() - 1; j >= 0; j--){
                                // intValue selects remove by index; passing the Integer would call
                                // remove(Object) and look for an equal element instead.
                                category.getCategories().remove(empties.get(j).intValue());
                            }
                        }
                    }


                    // Sorts the top-level list, promo included, so the promo category's final
                    // position depends on CategoryComparator.
                    Collections.sort(categories, new CategoryComparator());

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("categories", categories);

                    requestListener.success(map);
                }

                @Override
                public void error(HashMap<String, Object> hashMap, Exception e) {
                    // The server's error map is dropped; callers receive only the exception.
                    requestListener.error(null, e);
                }
            }, new ParseJson());
        } catch (Exception e){
            requestListener.error(null,e);
        }
    }


    /**
     * Fetches GetCatalogDetail for this item's code and overwrites its form, detail, ingredients,
     * currency and supplement facts in place before calling success. The code must already be set,
     * since it is sent as code_cci.
     */
    public void getInfo(final DefaultListener defaultListener){
        GETRequest request = new GETRequest();
        User user = User.getInstance(null);

        HashMap<String, String> params = new HashMap<>();
        params.put("command", "GetCatalogDetail");
        params.put("code_cci", this.getCode());
        params.put("language", user.getLang());

        // Captured so the callback writes into this same instance.
        final Item item = this;

        try {
            request.send(params, CCApplication.getBaseURL() + "mobile/api", new RequestListener() {
                @Override
                public void success(HashMap<String, Object> hashMap) {
                    // Keys absent from the response set these fields to null, replacing the
                    // empty-string defaults.
                    item.form = (String) hashMap.get("FORM_PROD");
                    item.detail = (String) hashMap.get("DETAIL_TEXT");
                    item.ingredients = (String) hashMap.get("INGREDIENTS");
                    item.currency = (String) hashMap.get("CURRENCY");
                    item.supplementFacts = (String) hashMap.get("SUPPLEMENT_FACTS");

                    // A missing GCB clears any promo label that getCategories set.
                    if(hashMap.containsKey("GCB")){
                        item.setGcb((String) hashMap.get("GCB"));
                    } else {
                        item.setGcb(null);
                    }

                    defaultListener.success();
                }

                @Override
                public void error(HashMap<String, Object> hashMap, Exception e) {
                    // Error details are not forwarded; DefaultListener only learns that the
                    // request failed.
                    defaultListener.error();
                }
            });
        } catch (Exception e){
            defaultListener.error();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Prefixes the stored path with the catalog URL; getPhoto instead reads the raw field and
     * prefixes the base URL.
     */
    public String getPhotoURL() {
        return CCApplication.getCatalogURL() + photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String getDetailURL() {
        return detailURL;
    }

    /**
     * Swaps the /ru/ path segment for the current user's language, so with lang en the path
     * /ru/catalog/x/ becomes /en/catalog/x/. A null argument throws.
     */
    public void setDetailURL(String detailURL) {
        String lang = User.getInstance(null).getLang();
        detailURL = detailURL.replace("/ru/", "/" + lang + "/");
        this.detailURL = detailURL;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getComponents() {
        return components;
    }

    public void setComponents(String components) {
        this.components = components;
    }

    public String getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(String recommendations) {
        this.recommendations = recommendations;
    }

    /**
     * Set only by the Context constructor.
     */
    private Context context;
    /**
     * Writes eight strings in a fixed order that the Parcel constructor reads back in the same
     * order, so adding a field means changing both. Prices, flags, identifier, categories, promo
     * and photo are not carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(code);
        dest.writeString(photoURL);
        dest.writeString(detailURL);

        dest.writeString(property);
        dest.writeString(components);
        dest.writeString(recommendations);
    }

    private Item(Parcel in) {
        name = in.readString();
        description = in.readString();
        code = in.readString();
        photoURL = in.readString();
        detailURL = in.readString();
        property = in.readString();
        components = in.readString();
        recommendations = in.readString();
    }

    /**
     * Required by Parcelable to rebuild items and arrays of items from a Parcel.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * The parcel holds no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps one record of the catalog list response, with keys name, text, code, img and url, to an
     * item. url goes through setDetailURL, so its language segment is rewritten and a missing url
     * throws.
     */
    public static Item build(HashMap<String, String> map) throws JSONException{
        Item item = new Item();
        item.setName(map.get("name"));
        item.setDescription(map.get("text"));
        item.setCode(map.get("code"));
        item.setPhotoURL(map.get("img"));
        item.setDetailURL(map.get("url"));
        return item;
    }

    /**
     * Requests the catalog URL formed from the user's language plus the category path, with no
     * parameters, and reads the records from the response's array key.
     */
    public static void getAll(String category, User user, final ItemsListener itemsListener){
        GETRequest request = new GETRequest();

        HashMap<String, String> data = new HashMap<>();

        try {
            request.send(data, CCApplication.getCatalogURL() + user.getLang() + category, new RequestListener() {
                @Override
                public void success(HashMap<String, Object> hashMap) {
                    ArrayList<Item> items = new ArrayList<>();
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) hashMap.get("array");
                    // A record that fails to build triggers error but the loop keeps going, so the
                    // listener may get one error per bad record followed by success with the
                    // remaining items.
                    for(int i = 0; i < list.size(); i++){
                        try {
                            Item item = Item.build(list.get(i));
                            items.add(item);
                        } catch (Exception e){
                            itemsListener.error(e);
                        }
                    }
                    itemsListener.success(items);
                }

                @Override
                public void error(HashMap<String, Object> hashMap, Exception e) {
                    itemsListener.error(e);
                }
            }, new ParseJson());
        } catch (Exception e){
            itemsListener.error(e);
        }
    }

    public String getNameLat() {
        return nameLat;
    }

    public void setNameLat(String nameLat) {
        this.nameLat = nameLat;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public double getBonus() {
        return bonus;
    }

    public void setBonus(double bonus) {
        this.bonus = bonus;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getIngredients() {
        return ingredients;
    }

    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setIsPromo(boolean promo) {
        isPromo = promo;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Promo getPromo() {
        return promo;
    }

    public void setPromo(Promo promo) {
        this.promo = promo;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    /**
     * Attaches item using the same rule as the SECTION matching in getCategories: listed
     * subcategories of listed parents, or the parent itself when it has none. item.categories must
     * be non-null.
     */
    public static void searchCategory(Item item, ArrayList<String> data, ArrayList<Category> categories){
        for(Category category : categories){
            if(data.contains(String.valueOf(category.getcId()))){
                if(category.getAllCategories().size() > 0){
                    for(Category c : category.getAllCategories()){
                        if(data.contains(String.valueOf(c.getcId()))){
                            item.categories.add(c);
                            c.addProduct(item);
                        }
                    }
                } else {
                    item.categories.add(category);
                    category.addProduct(item);
                }
            }
        }
    }

    public void setSupplementFacts(String value){
        this.supplementFacts =value;
    }

    public String getSupplementFacts(){
        return this.supplementFacts;
    }

    /**
     * Returns the cached bitmap synchronously when present; otherwise downloads on a new thread
     * and calls the listener from that thread, so UI work in the listener must be posted to the
     * main thread. A null listener makes the call do nothing.
     */
    public void getPhoto(final PhotoLoadListener listener){
        if(listener == null){
            return;
        }
        if(this.photo != null){
            listener.success(this.photo);
            return;
        }

        final String path = this.photoURL;
        final Item me = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(CCApplication.getBaseURL() + path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode; success is then called
                    // with null and nothing is cached, so the next call downloads again.
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    me.photo = bmp;
                    listener.success(bmp);
                } catch (IOException e){
                    listener.error(e);
                }
            }
        })).start();
    }

    /**
     * Sends AddBasket with this item's identifier and quantity, using the user's cookie headers.
     * On success it refreshes the user session before forwarding the response unchanged. The user
     * comes from the stored context, which is null unless the Context constructor was used.
     */
    public void addToShop(int quantity, final RequestListener requestListener){
        final User user = User.getInstance(context);

        Header[] headers = user.getHeadersCookie();
        GETRequest request = new GETRequest(headers);

        HashMap<String, String> params = new HashMap<>();
        params.put("command", "AddBasket");
        params.put("language", user.getLang());
        params.put("product_id", getIdentifier());
        params.put("quantity", String.valueOf(quantity));

        // %1$s inserts the base URL, giving the same mobile/api endpoint as the other commands.
        String url = String.format("%1$smobile/api", CCApplication.getBaseURL());

        RequestListener callback = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> hashMap) {
                user.updateSession();
                requestListener.success(hashMap);
            }

            @Override
            public void error(HashMap<String, Object> hashMap, Exception e) {
                requestListener.error(hashMap, e);
            }
        };

        try {
            request.send(params, url, callback, new ParseJson());
        } catch (Exception e){
            requestListener.error(null, e);
        }

    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getGcb() {
        return gcb;
    }

    public void setGcb(String gcb) {
        this.gcb = gcb;
    }

    public String getSearchTags() {
        return searchTags;
    }

    public void setSearchTags(String searchTags) {
        this.searchTags = searchTags;
    }
}
