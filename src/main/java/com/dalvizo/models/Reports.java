/*
 * Loads a report page and turns its JSON into a Reports object that holds categories, months,
 * translation entries and raw data rows. getAll builds the URL (a default page in the user's
 * language when no link is given, otherwise the base URL plus the link) and sends a GET. Its
 * success callback parses each optional section into the nested model types and gives the object
 * to the caller under "result". getWithMonth reloads with a month link taken from an earlier
 * result, and setTranslates sorts on every assignment, so getTranslates returns ordered entries.
 */
package com.dalvizo.models;

import android.content.Context;

import com.dalvizo.CCApplication;
import com.dalvizo.components.sort.ReportsTranslateSort;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.parse.ParseJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Reports {
    /**
     * Every list starts empty, so a section missing from the reply leaves an empty list rather
     * than null.
     */
    private ArrayList<Month> months = new ArrayList<>();

    private ArrayList<Category> categories = new ArrayList<>();

    private ArrayList<Translate> translates = new ArrayList<>();

    /**
     * Values of the DATA section with their map keys dropped, as filled by getAll.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();

    @Override
    public Reports clone() {
        Reports reports = new Reports();

        reports.setData(data);
        reports.setCategories(getCategories());
        reports.setMonths(getMonths());
        reports.setTranslates(getTranslates());

        return reports;
    }

    /**
     * Delegates to getAll with the month's link; getAll prefixes every non-null link with the base
     * URL.
     */
    public static void getWithMonth(Context context, Month month, RequestListener requestListener) {
        getAll(context, month.getLink(), requestListener);
    }

    public static void getAll(Context context, String link, final RequestListener requestListener) {
        final User user = User.getInstance(context);
        String url;

        if (link == null) {
            // A null link selects the default report page; for language "en" the URL ends with
            // index.php?language=en&REPORT=PRep.
            url = CCApplication.getBaseURL() + "mobile/reports_new/index.php?language=" + user.getLang() + "&REPORT=PRep";
        } else {
            // Links from the server are treated as relative to the base URL, with nothing added
            // between the two.
            url = CCApplication.getBaseURL() + link;
        }

        GETRequest request = new GETRequest();

        HashMap<String, Object> params = new HashMap<>();

        try {
            request.send(params, url, new RequestListener() {
                @Override
                public void success(HashMap<String, Object> data) {
                    Reports reports = new Reports();

                    // Each section is optional; only the sections present replace the empty
                    // defaults of the new Reports.
                    if (data.containsKey("REPORT")) {
                        ArrayList<HashMap<String, String>> dataCategories = (ArrayList<HashMap<String, String>>) data.get("REPORT");
                        ArrayList<Category> categoriesNew = new ArrayList<>();

                        for (HashMap<String , String> stringHashMap: dataCategories) {
                            String categoryName = stringHashMap.get("NAME");
                            // A category's link is read from VALUE, while a month's link is read
                            // from LINK.
                            String categoryLink = stringHashMap.get("VALUE");

                            Category category = new Category();

                            category.setName(categoryName);
                            category.setLink(categoryLink);

                            categoriesNew.add(category);
                        }

                        reports.setCategories(categoriesNew);
                    }

                    // The key is spelled MOUNTHS to match the reply.
                    if (data.containsKey("MOUNTHS")) {
                        ArrayList<HashMap<String, String>> dataMonths = (ArrayList<HashMap<String, String>>) data.get("MOUNTHS");
                        ArrayList<Month> monthsNew = new ArrayList<>();

                        for (HashMap<String, String> hashMap : dataMonths) {
                            String monthLabel = hashMap.get("NAME");
                            String monthLink = hashMap.get("LINK");

                            Month month = new Month();

                            month.setName(monthLabel);
                            month.setLink(monthLink);

                            monthsNew.add(month);
                        }

                        reports.setMonths(monthsNew);
                    }

                    if (data.containsKey("DATA")) {
                        HashMap<String, Object> dataReport = (HashMap<String, Object>) data.get("DATA");
                        ArrayList reportsNew = new ArrayList<>();

                        // Keys are dropped and only values kept, in HashMap iteration order, so
                        // the row order may differ from the reply.
                        for (String stringKey: dataReport.keySet()) {
                            reportsNew.add(dataReport.get(stringKey));
                        }

                        reports.setData(reportsNew);
                    }

                    if (data.containsKey("TRANSLATE")) {
                        HashMap<String, Object> translates = (HashMap<String, Object>) data.get("TRANSLATE");
                        ArrayList<Translate> translatesNew = new ArrayList<>();

                        for (String keyTranslates: translates.keySet()) {
                            HashMap<String, Object> translateHM = (HashMap<String, Object>) translates.get(keyTranslates);
                            String translateValue = (String) translateHM.get("VALUE");
                            // NUM must be an Integer in the parsed JSON; it is unboxed, so a
                            // missing value throws NullPointerException and the success callback
                            // stops.
                            int priority = (Integer) translateHM.get("NUM");

                            Translate translate = new Translate();
                            translate.setKey(keyTranslates);
                            translate.setValue(translateValue);
                            translate.setPriority(priority);

                            // GROUP is read only when it is a map, and any other form leaves the
                            // child list empty; each group entry becomes a child Translate with
                            // its key and VALUE and a priority of 0.
                            if (translateHM.get("GROUP") instanceof HashMap) {
                                HashMap<String, Object> translateGroup = (HashMap<String, Object>) translateHM.get("GROUP");
                                for (String stringKey : translateGroup.keySet()) {
                                    HashMap<String, Object> objectHashMap = (HashMap<String, Object>) translateGroup.get(stringKey);
                                    String translateName = (String) objectHashMap.get("VALUE");

                                    Translate translateTemp = new Translate();
                                    translateTemp.setKey(stringKey);
                                    translateTemp.setValue(translateName);

                                    translate.getTranslates().add(translateTemp);
                                }
                            }

                            translatesNew.add(translate);
                        }

                        // setTranslates sorts this list before storing it.
                        reports.setTranslates(translatesNew);
                    }

                    HashMap<String, Object> result = new HashMap<>();
                    result.put("result", reports);

                    requestListener.success(result);
                }

                @Override
                public void error(HashMap<String, Object> data, Exception e) {
                    requestListener.error(data, e);
                }
            }, new ParseJson());
        } catch (Exception e) {
            // An exception thrown while sending is reported with an empty map.
            requestListener.error(new HashMap<String, Object>(), e);
        }
    }

    public void setMonths(ArrayList<Month> months) {
        this.months = months;
    }

    public ArrayList<Month> getMonths() {
        return months;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setTranslates(ArrayList<Translate> translates) {
        // Sorts the list that was passed in, in place, so the caller's list is reordered too.
        Collections.sort(translates, new ReportsTranslateSort());

        this.translates = translates;
    }

    public ArrayList<Translate> getTranslates() {
        return translates;
    }

    public void setData(ArrayList<HashMap<String, String>> data) {
        this.data = data;
    }

    public ArrayList<HashMap<String, String>> getData() {
        return data;
    }

    /**
     * One month entry; its link is fed back into getAll through getWithMonth.
     */
    public static class Month {
        private String name;

        private String link;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /**
     * A category name with the link that getAll reads from VALUE.
     */
    public static class Category {
        private String name;

        private String link;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /**
     * A translation entry with a priority taken from NUM and, when GROUP is a map, child entries
     * whose own child list and priority keep their defaults.
     */
    public static class Translate {
        private String key;

        private String value;

        /**
         * getTranslates returns this list itself, and getAll adds group children to it directly.
         */
        private ArrayList<Translate> translates = new ArrayList<>();

        private int priority;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public ArrayList<Translate> getTranslates() {
            return translates;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }
}
