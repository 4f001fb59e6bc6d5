/*
 * Loads media gallery data from the server's mobile/media endpoint and reports it through the two
 * listener interfaces declared here. getCategories turns the response's id-keyed map into
 * categories, then builds a two-level tree: categories whose parent id is 0 become roots, and each
 * root receives the categories whose parent id equals its own id. getItems fetches one category's
 * entries and maps each to a MediaImage for PHOTO or a MediaVideo for any other type.
 */
package com.dalvizo.models;

import android.content.Context;

import com.dalvizo.CCApplication;
import com.dalvizo.models.api.Category;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.parse.ParseJson;

import java.util.ArrayList;
import java.util.HashMap;

public class Media {
    public interface CategoryListener {
        public void success(ArrayList<Category> categories);

        public void error(Exception e);
    }

    public interface ItemsListener {
        public void success(ArrayList<MediaObject> items);

        public void error(Exception e);
    }

    /**
     * Linear filter that keeps input order and returns an empty list when nothing matches.
     * getCategories calls it only for roots and their direct children, so deeper descendants are
     * not reachable from its result.
     */
    public static ArrayList<Category> parseCategories(ArrayList<Category> categories, int id) {
        ArrayList<Category> subCategories = new ArrayList<>();

        for (Category c : categories) {
            if (c.getParentId() == id) {
                subCategories.add(c);
            }
        }

        return subCategories;
    }

    public static void getCategories(final Context context, final CategoryListener categoryListener) {
        GETRequest request = new GETRequest();

        HashMap<String, String> params = new HashMap<>();

        try {
            request.send(params, CCApplication.getBaseURL() + "mobile/media/", new RequestListener() {
                @Override
                public void success(HashMap<String, Object> hashMap) {
                    ArrayList<Category> categories = new ArrayList<>();

                    ArrayList<String> parentsId = new ArrayList<>();

                    // Each top-level key is taken as a category id and its value as a string map;
                    // a non-numeric key makes Integer.valueOf throw. Iteration follows HashMap
                    // order, not the server's order.
                    for (String key : hashMap.keySet()) {
                        HashMap<String, String> data = (HashMap<String, String>) hashMap.get(key);
                        Category category = new Category(context);
                        category.setCId(Integer.valueOf(key));
                        category.setName(data.get("name"));
                        // Spaces in the image path are escaped as %20 so it can be used in a URL;
                        // a missing picture_src throws.
                        category.setImagePath(data.get("picture_src").replace(" ", "%20"));
                        category.setDynamicly(true);

                        if (data.containsKey("sort")) {
                            category.setSort(Integer.parseInt(data.get("sort")));
                        }
                        // A parent_id that is present but null leaves the category's parent id
                        // unchanged.
                        if (data.containsKey("parent_id")) {
                            String parentId = data.get("parent_id");
                            if (data.get("parent_id") != null) {
                                category.setParentId(Integer.parseInt(parentId));
                            }
                        }


                        categories.add(category);
                    }

                    // Roots are the categories with parent id 0; each gets its direct children
                    // attached, while children stay in the flat list too.
                    ArrayList<Category> parseCats = Media.parseCategories(categories, 0);

                    for(Category c : parseCats){
                        ArrayList<Category> sC = Media.parseCategories(categories, c.getcId());
                        for(Category c2 : sC){
                            c.addCategory(c2);
                        }
                    }

                    categoryListener.success(parseCats);
                }

                @Override
                public void error(HashMap<String, Object> hashMap, Exception e) {
                    categoryListener.error(e);
                }
            }, new ParseJson());
        } catch (Exception e) {
            categoryListener.error(e);
        }
    }

    /**
     * Requests mobile/media with the category id in the query string, so category 7 gives
     * mobile/media/?ID=7, and reads the entries from the response's array key.
     */
    public static void getItems(final Context context, Category category, final ItemsListener listener) {
        ArrayList<MediaObject> mediaObjects = new ArrayList<>();
        GETRequest request = new GETRequest();

        HashMap<String, String> params = new HashMap<>();

        try {
            request.send(params, CCApplication.getBaseURL() + "mobile/media/?ID=" + String.valueOf(category.getcId()), new RequestListener() {
                @Override
                public void success(HashMap<String, Object> hashMap) {
                    ArrayList<MediaObject> items = new ArrayList<>();
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) hashMap.get("array");
                    for (HashMap<String, String> item : list) {
                        String type = item.get("content_type");
                        // Spaces in the preview path are escaped as %20; a missing preview_picture
                        // throws.
                        String previewPicture = item.get("preview_picture").replace(" ", "%20");
                        String link = item.get("link");

                        // Any content_type other than PHOTO becomes a video, and a missing
                        // content_type throws at equals. Only videos keep the entry id.
                        if (type.equals("PHOTO")) {
                            MediaImage image = new MediaImage();
                            image.setBigUrl(link);
                            image.setSmallUrl(previewPicture);
                            image.setType("PHOTO");
                            items.add(image);
                        } else {
                            MediaVideo mediaVideo = new MediaVideo();
                            mediaVideo.setPreview(previewPicture);
                            mediaVideo.setOriginalUrl(link);
                            mediaVideo.setId(item.get("id"));
                            mediaVideo.setType("VIDEO");
                            items.add(mediaVideo);
                        }
                    }

                    listener.success(items);
                }

                @Override
                public void error(HashMap<String, Object> hashMap, Exception e) {
                    listener.error(e);
                }
            }, new ParseJson());
        } catch (Exception e) {
            listener.error(e);
        }
    }
}
