/*
 * Loads the server's location list and turns it into Country objects. getCountries sends a
 * GetLocationList GET request with a language, and the reply, parsed as JSON into a map, goes
 * through parse and parseItem. The caller receives a new map whose only key is "countries",
 * holding the parsed list. Any parsing failure is instead reported as an error map with "error"
 * set to "parse". The remaining fields are plain getters and setters.
 */
package com.dalvizo.models.api;

import com.dalvizo.CCApplication;
import com.dalvizo.models.User;
import com.dalvizo.models.api.parse.ParseJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Country {
    String name;
    String nameEn;
    String code;
    String picture;
    String alpha2;
    String alpha3;
    String currency;
    String paySystem;
    String delivery;
    ArrayList<Object> language;
    HashMap<Object, Object> config;
    ArrayList<Byte> image;
    private boolean mobileShop;
    String numberSupport;

    /**
     * Expects "LOCATION" to be a list of maps and keeps only countries flagged as mobile shops. If
     * the key is missing, the loop throws, and getCountries reports that as a parse error.
     */
    private static ArrayList<Country> parse(HashMap<String, Object> parse) {
        ArrayList<Country> countries=new ArrayList<>();
        ArrayList<HashMap> LOCATION=(ArrayList<HashMap>)parse.get("LOCATION");
        for(HashMap map: LOCATION){
            Country country=parseItem(map);
            if(country.isMobileShop())countries.add(country);
        }
        return countries;
    }

    /**
     * NAME through CURRENCY are required, since a missing key throws on toString. TELEPHONE is
     * optional. MOBILE_SHOP marks the country as a shop whenever the key has any non-null value,
     * even "false" or 0. paySystem, delivery, config and image are not filled here.
     */
    private static Country parseItem(HashMap item) {
        Country country=new Country();
        country.setName(item.get("NAME").toString());
        country.setNameEn(item.get("NAME_EN").toString());
        country.setCode(item.get("CODE").toString());
        country.setPicture(item.get("PICTURE").toString());
        country.setAlpha2(item.get("ALPHA_2").toString());
        country.setAlpha3(item.get("ALPHA_3").toString());
        country.setCurrency(item.get("CURRENCY").toString());
        if(item.containsKey("TELEPHONE"))country.setNumberSupport(item.get("TELEPHONE").toString());
        if(item.get("MOBILE_SHOP")!=null)country.setMobileShop(true);

        country.setLanguage((ArrayList<Object>)item.get("LANGUAGE"));
        return country;
    }
    /**
     * The language comes from the user when set, otherwise from the device locale. An exception
     * thrown while sending is reported as error with a null result map.
     */
    public static void getCountries(final RequestListener requestListener, User user) {
        GETRequest getRequest = new GETRequest();
        HashMap<String, String> params= new HashMap<>();
        params.put("command", "GetLocationList");
        if (user.getLang() != null) {
            params.put("language",user.getLang());
        } else {
            params.put("language", Locale.getDefault().getLanguage().toString());
        }
        try {
            getRequest.send(params, CCApplication.getBaseURL()+"mobile/api", new RequestListener() {
                @Override
                public void success(HashMap<String, Object> result) {
                    try {
                        ArrayList<Country> products= parse(result);
                        // The raw reply is replaced, so the caller only ever sees the "countries"
                        // entry.
                        result=new HashMap<>();
                        result.put("countries",products);
                    } catch (Exception e) {
                        HashMap<String, Object> hashMap=new HashMap<>();
                        hashMap.put("error","parse");
                        requestListener.error(hashMap,e);
                        // Returning here stops success from also being called after a parse error.
                        return;
                    }
                    requestListener.success(result);
                }

                @Override
                public void error(HashMap<String, Object> result, Exception e) {
                    requestListener.error(result, e);
                }
            }, new ParseJson());
        } catch (Exception e) {
            requestListener.error(null, e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getAlpha2() {
        return alpha2;
    }

    public void setAlpha2(String alpha2) {
        this.alpha2 = alpha2;
    }

    public String getAlpha3() {
        return alpha3;
    }

    public void setAlpha3(String alpha3) {
        this.alpha3 = alpha3;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPaySystem() {
        return paySystem;
    }

    public void setPaySystem(String paySystem) {
        this.paySystem = paySystem;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public ArrayList<Object> getLanguage() {
        return language;
    }

    public void setLanguage(ArrayList<Object> language) {
        this.language = language;
    }

    public HashMap<Object, Object> getConfig() {
        return config;
    }

    public void setConfig(HashMap<Object, Object> config) {
        this.config = config;
    }

    public ArrayList<Byte> getImage() {
        return image;
    }

    public void setImage(ArrayList<Byte> image) {
        this.image = image;
    }

    public void setMobileShop(boolean mobileShop) {
        this.mobileShop = mobileShop;
    }

    public boolean isMobileShop() {
        return mobileShop;
    }

    /**
     * Removes every space, so "12 34 56" is stored as "123456".
     */
    public void setNumberSupport(String replace) {
        this.numberSupport=replace.replace(" ","");
    }

    public String getNumberSupport() {
        return numberSupport;
    }
}
