/*
 * Holds the logged-in member's profile as one shared object and talks to the mobile API for login,
 * password recovery, registration, invites, avatar upload and basket counts. getInstance builds
 * the object once and fills it from Preference; save writes the fields back, and exit clears part
 * of them and drops the instance. auth empties the cookie list. Each cookie the request reports is
 * stored and starts a one-minute timer that refreshes user info and then the basket. Later
 * requests send the stored cookies as headers, and the avatar is downloaded on a background
 * thread, written to a fixed picture file and announced to image listeners.
 */
package com.dalvizo.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.components.Preference;
import com.dalvizo.models.api.Country;
import com.dalvizo.models.api.DefaultListener;
import com.dalvizo.models.api.FILERequest;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.POSTRequest;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.parse.ParseJson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object is shared through getInstance. An object made with the public constructor has no
 * context and no loaded data.
 */
public class User {


    /**
     * Login name sent as member_id. When a value is stored, load restores the rest of the profile.
     */
    private String memberID;
    /**
     * Numeric id taken from the user_id field of the Auth reply, and kept as text in Preference.
     */
    private int id;
    /**
     * Value of session_pdpws, set by an Auth reply and by each successful GetUserInfo.
     */
    private String sessionID;
    private String name;
    private String lastName;
    private String status;
    private String password;
    /**
     * Setting this starts a download into photo from the base URL followed by this value.
     */
    private String photoURL;
    /**
     * May be null; getPhoto then substitutes the bundled avatar.
     */
    private Bitmap photo;
    /**
     * Absolute path of the last written copy of photo.
     */
    private String photoPath;
    private String email;
    private String gender;
    private String birthday;
    private String country;
    private String city;
    private String address;
    private String phone;
    private String refCode;
    private String lang;
    /**
     * Stored as given, and returned lowercased by getLocationCode.
     */
    private String locationCode;
    private String token;
    /**
     * Persisted as 1 or 0.
     */
    private boolean mobileShop;
    private String level;
    private String skype;
    private Location location;
    /**
     * Set from the CANDIDATE field in getData, where Y in either case means true.
     */
    private boolean candidate;

    /**
     * Raw cookie strings from the last Auth or passwordRecovery, kept without duplicates; each
     * becomes one Cookie header.
     */
    private ArrayList<String> cookie = new ArrayList<String>();

    // статический единственный экземпляр класса
    private static User instance = null;
    /**
     * Set true by a successful Auth reply; getBasket does nothing while it is false.
     */
    private boolean auth;
    /**
     * Updated from GetBasketNumber's value when the result is success.
     */
    private int basketCount;
    private String isAutoAuth;

    /**
     * Starts at 10 until sendInvite stores the reply's limit.
     */
    private int inviteCount = 10;

    /**
     * Notified by setPhoto after the bitmap has been written to storage; listeners are added here
     * and are not removed.
     */
    private ArrayList<DefaultListener> imageDownloadListeners = new ArrayList<DefaultListener>();
    /**
     * Each registered listener receives success() when exit runs.
     */
    private ArrayList<DefaultListener> exitListeners = new ArrayList<DefaultListener>();
    /**
     * Fires on every setCountry call, including the one in load; this default does nothing until
     * setCountryUpdateListener replaces it.
     */
    private DefaultListener countryUpdateListener = new DefaultListener(){
        @Override
        public void success() {

        }

        @Override
        public void error() {

        }
    };


    /**
     * Used by Preference, the GET requests and the default avatar lookup; null when the public
     * constructor is used.
     */
    private Context context;
    /**
     * Null when no refresh is scheduled. updateSession creates it only while it is null, so
     * repeated cookies do not stack timers.
     */
    private Timer timerUpdateSession;

    /**
     * Leaves context null, which getPhoto's default-avatar path dereferences.
     */
    public User(){

    }

    /**
     * getInstance uses this constructor together with load to build the shared instance.
     */
    User(Context context){
        this.context = context;
    }


    /**
     * Creates and loads the instance on the first call only; later calls ignore the context
     * argument.
     */
    public static User getInstance(Context context) {
        if (instance == null) {
            instance = new User(context);
            // load runs here, so a restored profile is in place before the instance is returned.
            // Once exit nulls instance, the next call reloads from Preference.
            instance.load();
        }
        return instance;
    }

    /**
     * Passes this user to Country.getCountries and forwards the result. On error the listener gets
     * a null map and a null exception, so the cause is not passed on.
     */
    public void getCountries(final RequestListener requestListener) {
        Country.getCountries(new RequestListener() {
            @Override
            public void success(HashMap<String, Object> o) {
                requestListener.success(o);
            }

            @Override
            public void error(HashMap<String, Object> o, Exception e) {
                requestListener.error(null, null);
            }
        }, this);
    }

    /**
     * Asks for a ref code with GetOthersRefMini, stores ref_code on success and then calls the
     * listener. If send throws, the listener gets an empty map and the exception.
     */
    public void getRefCodeForRegistration(final RequestListener refCodeListener){


        GETRequest getRequest = new GETRequest();
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("command", "GetOthersRefMini");
        requestData.put("member_id", getMemberID());

        try {
            getRequest.send(requestData, CCApplication.getBaseURL()+"mobile/api", new RequestListener() {
                @Override
                public void success(HashMap<String, Object> paramsRequest) {

                    // A reply without ref_code sets refCode to null, so the next auth asks again.
                    User.this.setRefCode((String) paramsRequest.get("ref_code"));
                    refCodeListener.success(paramsRequest);

                }

                @Override
                public void error(HashMap<String, Object> paramsRequest, Exception e) {
                    refCodeListener.error(paramsRequest, e);
                }
            }, new ParseJson());
        } catch (Exception e) {
            refCodeListener.error(new HashMap<String, Object>(), e);
        }

    }

    /**
     * Adds command=RegisterByRef to the caller's own map, then posts it; replies and errors are
     * passed through unchanged.
     */
    public void registration(HashMap<String, String> requestData, final RequestListener requestListener){
        POSTRequest postRequest = new POSTRequest();
        requestData.put("command", "RegisterByRef");
        try {
            postRequest.send(requestData, CCApplication.getBaseURL()+"mobile/api", new RequestListener() {
                @Override
                public void success(HashMap<String, Object> paramsRequest) {
                    requestListener.success(paramsRequest);
                }

                @Override
                public void error(HashMap<String, Object> paramsRequest, Exception e) {
                    requestListener.error(paramsRequest, e);
                }
            }, new ParseJson());
        } catch (Exception e) {
            requestListener.error(new HashMap<String, Object>(), e);
        }


    }


    /**
     * Fetches mobile/data.php with no parameters, copies EMAIL, MOBILE and CANDIDATE when present,
     * and saves. Errors are ignored.
     */
    private void getData(){


        GETRequest getRequest = new GETRequest();
        getRequest.setContext(this.context);

        HashMap<String, String> requestData = new HashMap<>();
        final RequestListener listener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {

                // Absent keys leave the current values untouched.
                if(paramsRequest.containsKey("EMAIL"))User.this.setEmail((String) paramsRequest.get("EMAIL"));
                if(paramsRequest.containsKey("MOBILE"))User.this.setPhone((String) paramsRequest.get("MOBILE"));
                if(paramsRequest.containsKey("CANDIDATE")){

                    // Any value other than Y or y, such as N or an empty string, sets candidate to
                    // false.
                    if(((String) paramsRequest.get("CANDIDATE")).equalsIgnoreCase("Y")){
                        User.this.setCandidate(true);
                    }else{
                        User.this.setCandidate(false);
                    }

                }

                // Saves again so the email and phone fetched here reach Preference.
                User.this.save();

            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) {}
        };



        String url = String.format("%1$smobile/data.php", CCApplication.getBaseURL());

        try {
            getRequest.send(requestData, url,listener, new ParseJson());
        } catch (Exception e) {
            // Passes a null map, which the empty error handler ignores.
            listener.error(null, e);
        }

    }


    /**
     * Sends Auth with the stored member id, password, token and language and fills the profile
     * from a success reply. Any other result becomes an error carrying the server's message.
     */
    public void auth(final UserAuthListener authListener){
        // чистим куки
        cookie.clear();


        GETRequest getRequest = new GETRequest();
        getRequest.setContext(this.context);

        HashMap<String, String> requestData = new HashMap<>();

        // запрос на авторизацию
        requestData.put("command", "Auth");
        // String.valueOf turns a null member id or password into the text null.
        requestData.put("member_id", String.valueOf(this.getMemberID()));
        requestData.put("password", String.valueOf(this.getPassword()));
        // токен для получение сообщения на устройство
        requestData.put("token", this.getToken());
        // Language is sent uppercased, so en becomes EN. A null lang throws here, outside the try
        // block.
        requestData.put("language", getLang().toUpperCase());

        // обработчик получения куки
        getRequest.cookieListener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {
                // полученные куки добавляем в коллекцию
                String cookieString = (String)paramsRequest.get("cookie");
                User.this.addCookie(cookieString);
                // Starts the refresh timer once a cookie exists; a timer that is already running
                // is left as it is.
                updateSession();
            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) { }
        };


        final RequestListener authRequestListener = new RequestListener() {

            @Override
            public void success(HashMap<String, Object> paramsRequest) {

                String result = (String)paramsRequest.get("result");
                // Only the exact string success counts. A missing result falls through to the
                // error path.
                if(result != null && result.equals("success")) {
                    User.this.setAuth(true);
                    if(paramsRequest.get("user_id") != null) {
                        // A non-numeric user_id throws NumberFormatException here.
                        int userID = Integer.valueOf((String) paramsRequest.get("user_id"));
                        User.this.setId(userID);
                    }

                    if(paramsRequest.get("name") != null)
                        User.this.setName((String) paramsRequest.get("name"));

                    if(paramsRequest.get("last_name") != null)
                        User.this.setLastName((String) paramsRequest.get("last_name"));

                    if(paramsRequest.get("image") != null)
                        User.this.setPhotoURL((String) paramsRequest.get("image"));

                    // getUserInfo replaces this value on each successful refresh.
                    if(paramsRequest.get("session_pdpws") != null)
                        User.this.setSessionID((String) paramsRequest.get("session_pdpws"));

                    if(paramsRequest.get("status_message") != null)
                        User.this.setStatus((String) paramsRequest.get("status_message"));

                    // getData is started before save, which stores the fields set above; getData
                    // saves again when it succeeds.
                    User.this.getData();
                    User.this.save();

                    // A ref code is requested only when none is known. getRefCodeForRegistration
                    // stores it, and the empty listener ignores the outcome.
                    if(User.this.getRefCode() == null) {
                        RequestListener listener = new RequestListener() {
                            @Override
                            public void success(HashMap<String, Object> paramsRequest) {}

                            @Override
                            public void error(HashMap<String, Object> paramsRequest, Exception e) {}
                        };

                        User.this.getRefCodeForRegistration(listener);
                    }

                    // Called with the raw reply map after save and the follow-up requests have
                    // been started.
                    authListener.success(paramsRequest);
                    return;

                }
                // A reply without a message yields the four-letter text null, not a null
                // reference.
                String text = "null";
                if(paramsRequest.get("message") != null)text = (String)paramsRequest.get("message");

                final String finalMessage = text;

                // Routes the failure through error below, so authListener.error gets a map holding
                // only message.
                error(new HashMap<String, Object>(){
                    {
                        put("message", finalMessage);
                    }} , null);
            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) {
                // UserAuthListener has no exception parameter, so e is dropped; paramsRequest is
                // null when send itself threw.
                authListener.error(paramsRequest);
            }
        };

        String url = String.format("%1$smobile/api", CCApplication.getBaseURL());

        try {
            getRequest.send(requestData, url,authRequestListener, new ParseJson());
        } catch (Exception e) {
            authRequestListener.error(null, e);
        }





    }

    /**
     * Empties the cookie list, sends passwordChange with the stored member id and email, and
     * passes the reply through. Cookie handling matches auth, so a response cookie also starts the
     * refresh timer.
     */
    public void passwordRecovery(final RequestListener authListener){
        // чистим куки
        cookie.clear();


        GETRequest getRequest = new GETRequest();
        getRequest.setContext(this.context);

        HashMap<String, String> requestData = new HashMap<>();

        // запрос на восстановление пароля
        requestData.put("command", "passwordChange");
        requestData.put("member_id", String.valueOf(this.getMemberID()));
        requestData.put("email", String.valueOf(this.getEmail()));

        requestData.put("language", getLang().toUpperCase());

        // обработчик получения куки
        getRequest.cookieListener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {
                // полученные куки добавляем в коллекцию
                String cookieString = (String)paramsRequest.get("cookie");
                User.this.addCookie(cookieString);
                updateSession();
            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) { }
        };


        final RequestListener authRequestListener = new RequestListener() {

            @Override
            public void success(HashMap<String, Object> paramsRequest) {

                String result = (String)paramsRequest.get("result");
                if(result != null && result.equals("success")) {

                    authListener.success(paramsRequest);
                    return;

                }
                String text = "null";
                if(paramsRequest.get("message") != null)text = (String)paramsRequest.get("message");

                final String finalMessage = text;

                // On failure the listener gets a fresh map with only message and a null exception.
                error(new HashMap<String, Object>(){
                    {
                        put("message", finalMessage);
                    }} , null);
            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) {
                // Unlike auth, this path forwards the exception.
                authListener.error(paramsRequest, e);
            }
        };

        String url = String.format("%1$smobile/api", CCApplication.getBaseURL());

        try {
                getRequest.send(requestData, url,authRequestListener, new ParseJson());
        } catch (Exception e) {
                authRequestListener.error(null, e);
        }





    }



    /**
     * Builds one Cookie header per stored string, so two stored cookies give two headers. Any
     * failure while building yields an empty array instead.
     */
    public Header[] getHeadersCookie(){

        Header[] myHeaders = new Header[ cookie.size() ];

        try{
            for(int i = 0; i < cookie.size(); i++){
                myHeaders[i] = new BasicHeader("Cookie", cookie.get(i));
            }

        }catch (Exception e){
            myHeaders = new Header[0];
        }
        return  myHeaders;
    }

    /**
     * Sends ReferalSend with the stored cookies, then stores the reply's limit as the invite
     * count.
     */
    public void sendInvite(String email, final RequestListener emailListener){


        Header[] headers = this.getHeadersCookie();
        GETRequest getRequest = new GETRequest();
        getRequest.setHeaders(headers);

        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("language", this.getLang());
        requestData.put("command", "ReferalSend");
        requestData.put("email", email);

        final RequestListener listener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {


                // limit must be an Integer in the parsed reply; a missing value makes the unboxing
                // throw before emailListener is called.
                User.this.setInviteCount((Integer)paramsRequest.get("limit"));
                emailListener.success(paramsRequest);
            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) {

                emailListener.error(paramsRequest, e);
            }
        };

        String url = String.format("%1$s/mobile/api", CCApplication.getBaseURL());
        try {
            getRequest.send(requestData, url, listener, new ParseJson());
        } catch (Exception e) {
            listener.error(null, e);
        }

    }

    /**
     * Writes profile fields to Preference as strings, with id as text and mobileShop as 1 or 0.
     * Ref code, photo URL, candidate flag and basket count are not written.
     */
    public void save(){


        Preference.getInstance(this.context);
        Preference.setValue("id", String.valueOf(this.getId()));
        Preference.setValue("member_id", this.getMemberID());
        // The password is kept only for a log-in the user asked to remember.
        Preference.setValue("password", "YES".equals(Preference.getValue("remember")) ? this.getPassword() : null);
        Preference.setValue("name", this.getName());
        Preference.setValue("last_name", this.getLastName());
        Preference.setValue("session_id", this.getSessionID());
        Preference.setValue("status", this.getStatus());
        Preference.setValue("language", this.getLang());
        Preference.setValue("location_code", this.getLocationCode());
        Preference.setValue("token", this.getToken());
        Preference.setValue("country", this.getCountry());
        Preference.setValue("mobile_shop", this.isMobileShop() ? "1":  "0");


        Preference.setValue("phone", this.getPhone());
        Preference.setValue("email", this.getEmail());

    }


    /**
     * Restores the profile only when a member_id is stored; language and token are restored either
     * way. The photo comes from the fixed picture file, not from the network.
     */
    private void load(){


        Preference.getInstance(this.context);



        String memberID = Preference.getValue("member_id");
        if(memberID != null) {
            this.setMemberID(memberID);
            // A missing or non-numeric id throws NumberFormatException.
            this.setId(Integer.parseInt(Preference.getValue("id")));
            this.setPassword(Preference.getValue("password"));
            // Name defaults to an empty string; the other fields stay null when absent.
            this.setName(Preference.getValue("name", ""));
            this.setLastName(Preference.getValue("last_name"));
            this.setSessionID(Preference.getValue("session_id"));
            this.setStatus(Preference.getValue("status"));

            this.setLocationCode(Preference.getValue("location_code"));
            // Goes through setCountry, so the country listener fires during load.
            this.setCountry(Preference.getValue("country"));

            this.setPhone(Preference.getValue("phone"));
            this.setEmail(Preference.getValue("email"));


            String mobileShop = Preference.getValue("mobile_shop");
            // mobileShop is only switched to true here; a stored 0 leaves the default false.
            if( mobileShop != null && mobileShop.equals("1"))this.setMobileShop(true);

            // setPhoto writes the loaded bitmap back to the same file and notifies any image
            // listeners.
            this.setPhoto(loadImageFromStorage());


        }
        this.setLang( Preference.getValue("language") );

        this.setToken(Preference.getValue("token"));

    }



    /**
     * Uploads the file to mobile/avatar.php with the stored cookies, together with ID and LOGIN
     * fields.
     */
    public void savePhoto(File file,  final RequestListener requestListener) {


        Header[] headers = this.getHeadersCookie();
        FILERequest getRequest = new FILERequest(headers);
        // ID and LOGIN come from the shared instance, not necessarily from this object.
        User user = User.getInstance(context);


        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put("ID", user.getId());
        requestData.put("LOGIN", user.getMemberID());
        requestData.put("PHOTO", file);

        final RequestListener listener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {

                requestListener.success(paramsRequest);
            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) {
                requestListener.error(paramsRequest, e);
            }
        };

        String url = CCApplication.getBaseURL()+"mobile/avatar.php";

        try {
            getRequest.send(requestData, url,listener, new ParseJson());
        } catch (Exception e) {
            // If send throws, the listener gets an empty map and the exception.
            requestListener.error(new HashMap<String, Object>(), e);
        }

    }


    public String getMemberID() {
            return memberID;
         }

     public void setMemberID(String memberID) {
            this.memberID = memberID;
        }



    public String getSessionID() {
            return sessionID;
        }

    /**
     * Private: only Auth and GetUserInfo replies and load set it.
     */
    private void setSessionID(String sessionID) {
            this.sessionID = sessionID;
        }


    public String getName() {
            return name;
        }

    public void setName(String name) {
            this.name = name;
        }


    public String getLastName() {
            return lastName;
        }

    public void setLastName(String lastName) {
            this.lastName = lastName;
        }


    public String getStatus() {
            return status;
        }

    /**
     * Private: set only from Auth's status_message and from load.
     */
    private void setStatus(String status) {
            this.status = status;
        }



    public String getPhotoURL(){
        return  this.photoURL;
    }
    /**
     * Stores the path and downloads the image on a new thread. Each call starts its own thread, so
     * the last download to finish sets the photo.
     */
    public void setPhotoURL(String photoURL ){
        this.photoURL = photoURL;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    // The base URL and photoURL are joined with nothing between them.
                    String url = String.format("%1$s%2$s", CCApplication.getBaseURL(), User.this.photoURL );
                    URL ulrn = new URL(url);
                    URLConnection con = ulrn.openConnection();
                    InputStream is = con.getInputStream();
                    // decodeStream returns null for data it cannot decode, and setPhoto then
                    // treats that as no photo.
                    bmp = BitmapFactory.decodeStream(is);

                    // setPhoto, its file write and the image listeners all run on this background
                    // thread.
                    User.this.setPhoto(bmp);
                }catch (IOException e){
                    // On a network failure the field is cleared directly, so no file is written
                    // and no listener is notified.
                    User.this.photo = null;
                }
            }
        });

        thread.start();

    }

    /**
     * Writes the bitmap as a quality-100 JPEG to DALVIZO_photo.jpg in the public Pictures
     * directory. Returns its absolute path, or null for a null bitmap.
     */
    private String savePhotoToInternalStorage(Bitmap bitmapImage){

        if(bitmapImage == null)return null;

        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();



        File mypath = new File(root,"/DALVIZO_photo.jpg");

        boolean isWriteStorage = isExternalStorageWritable();
        boolean isDir = mypath.isDirectory();
        // An existing file is deleted and recreated; otherwise the parent directories are created
        // as needed.
        if(mypath.exists()) {
            mypath.delete();
            mypath = new File(root,"/DALVIZO_photo.jpg");
        }else{
            mypath.getParentFile().mkdirs();
        }




        // Both catch blocks are empty, so the path is returned even when the file could not be
        // written.
        try {
            mypath.createNewFile();
        } catch (IOException e) {
        }

        try{
            FileOutputStream fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        }catch (Exception e){
        }


        return mypath.getAbsolutePath();

    }

    /**
     * True only when the storage state equals MEDIA_MOUNTED; a read-only mount gives false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Reads the same fixed file. A missing file yields null, and getPhoto then shows the default
     * avatar.
     */
    private Bitmap loadImageFromStorage()
    {

        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();

        try {
            File file = new File(root,"/DALVIZO_photo.jpg");

            return BitmapFactory.decodeStream(new FileInputStream(file));

        }
        catch (FileNotFoundException e)
        {
            return null;
        }

    }


    /**
     * Deletes the stored avatar file; a missing file stays missing.
     */
    private void removeImageIntoStorage(){
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File mypath = new File(root,"/DALVIZO_photo.jpg");
        mypath.delete();
    }





    /**
     * Returns the stored bitmap, or decodes R.drawable.avatar again on every call while no photo
     * is set.
     */
    public Bitmap getPhoto() {

        if(this.photo == null){
            return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.avatar);

        }

        return photo;
    }

    /**
     * Stores the bitmap, writes it to the picture file, records the path and notifies image
     * listeners in list order.
     */
    public void setPhoto(Bitmap photo) {


        this.photo = photo;


        String filePath =  savePhotoToInternalStorage(photo);
        // A null bitmap returns here, so listeners are not told and photoPath keeps its previous
        // value.
        if(filePath == null)return;
        this.setPhotoPath(filePath);

        for(int i = 0; i < imageDownloadListeners.size(); i++){
            if(this.photo != null){
                this.getImageDownloadListener(i).success();
            }else{
                this.getImageDownloadListener(i).error();
            }
        }



    }


    public String getPassword() {
            return password;
        }

    public void setPassword(String password) {
            this.password = password;
        }






    public void setLang(String lang) {
         this.lang = lang;
     }

    public String getLang() {
            return lang;
        }


    public int getId() {
            return id;
        }

    public void setId(int id) {
            this.id = id;
        }

    /**
     * Changes a stored auto_auth of 1 to 0 before the normal exit; any other value is left alone.
     */
    public void forceExit(){
        if("1".equals(Preference.getValue("auto_auth")))this.setIsAutoAuth("0");
        exit();
    }


    /**
     * Stops the refresh timer, sends Close, clears session-related preferences, notifies exit
     * listeners, deletes the avatar file and drops the shared instance.
     */
    public void exit(){


        // Cancelled first so no refresh runs while the session is being closed.
        this.cleanUpdateSession();

        GETRequest getRequest = new GETRequest();
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("command", "Close");

        final RequestListener listener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {



            }

            @Override
            public void error(HashMap<String, Object> paramsRequest, Exception e) {

            }
        };

        String url = String.format("%1$s/mobile/api", CCApplication.getBaseURL());
        try {
            // Sent without ParseJson or cookies, and both outcomes are ignored.
            getRequest.send(requestData, url, listener);
        } catch (Exception e) {

        }


        // member_id, id, password, language, country, phone and email stay stored, so the next
        // getInstance still restores them.
        Preference.setValue("name", null);
        Preference.setValue("last_name",  null);
        Preference.setValue("session_id",  null);
        Preference.setValue("status",  null);
        Preference.setValue("ref_code", null);
        Preference.setValue("token",  null);



        // The loop also reaches one index past the end, and getExitListener answers that index
        // with a no-op listener.
        for(int i = 0; i <= exitListeners.size(); i++){
            this.getExitListener(i).success();
        }

        this.removeImageIntoStorage();

        // The next getInstance builds and loads a new object. This one keeps its fields for anyone
        // still holding it.
        instance =  null;

    }

    /**
     * Returns a no-op listener instead of throwing for an index beyond the list; with two
     * listeners, index 2 gets the no-op.
     */
    public DefaultListener getExitListener(int i){
        if ( this.exitListeners.size() -1 < i){
            return new DefaultListener() {
                @Override
                public void success() {}
                @Override
                public void error() {}
            };
        }
        return this.exitListeners.get(i);

    }

    /**
     * Adds rather than replaces, so the same listener added twice is called twice.
     */
    public void setExitListener(DefaultListener listener){
        this.exitListeners.add(listener);
    }





    /**
     * Returns a no-op listener for an index beyond the list, as getExitListener does.
     */
    public DefaultListener getImageDownloadListener(int i){
        if ( this.imageDownloadListeners.size() -1 < i){
            return new DefaultListener() {
                @Override
                public void success() {}
                @Override
                public void error() {}
            };
        }
        return this.imageDownloadListeners.get(i);

    }

    /**
     * Adds rather than replaces; there is no removal.
     */
    public void setImageDownloadListener(DefaultListener listener){
        this.imageDownloadListeners.add(listener);
    }


    public int getInviteCount() {
            return inviteCount;
        }

    public void setInviteCount( int inviteCount) {
            this.inviteCount = inviteCount;
        }




    public String getPhotoPath() {
            return photoPath;
        }

    public void setPhotoPath(String photoPath) {
            this.photoPath = photoPath;
        }


    public String getEmail() {
            return email;
        }

    public void setEmail(String email) {
            this.email = email;
        }

    public String getGender() {
            return gender;
        }

    public void setGender(String gender) {
            this.gender = gender;
        }

    public String getBirthday() {
            return birthday;
        }

    public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

    public String getCountry() {
            return country;
        }

    /**
     * Every call, even one with an unchanged value, fires the country update listener.
     */
    public void setCountry(String country) {
            this.country = country;
            this.getCountryUpdateListener().success();
        }

    public String getCity() {
            return city;
        }

    public void setCity(String city) {
            this.city = city;
        }

    public String getAddress() {
            return address;
        }

    public void setAddress(String address) {
            this.address = address;
        }

    public String getPhone() {
            return phone;
        }

    public void setPhone(String phone) {
            this.phone = phone;
        }

    public String getRefCode() {
            return refCode;
        }

    public void setRefCode(String refCode) {
            this.refCode = refCode;
        }

    public String getToken() {
            return token;
        }

    public void setToken(String token) {
            this.token = token;
        }


    public ArrayList<String> getCookie() {
            return cookie;
        }

    /**
     * Replaces the list object, so later clears and additions act on the caller's list.
     */
    public void setCookie(ArrayList<String> cookie) {
            this.cookie = cookie;
        }


    /**
     * Identical strings are stored once, so a repeated cookie does not produce a duplicate header.
     */
    public void addCookie(String cookie){

        // проверяем есть ли такая кука в коллекции
        if(!this.cookie.contains(cookie))this.cookie.add(cookie);
    }

    public DefaultListener getCountryUpdateListener() {
            return countryUpdateListener;
        }

    public void setCountryUpdateListener(DefaultListener defaultListener) {
            this.countryUpdateListener = defaultListener;
        }


    /**
     * Returns an empty string when unset and lowercases otherwise; RU becomes ru.
     */
    public String getLocationCode() {

        if(locationCode == null)return "";

            return locationCode.toLowerCase();
        }

    public void setLocationCode(String locationCode) {
            this.locationCode = locationCode;
        }



    /**
     * While not authenticated it does nothing and never calls the listener. Otherwise it sends
     * GetBasketNumber with the cookies and stores the count when the result is success.
     */
    public void getBasket(final RequestListener requestListener){

        if(this.isAuth()){
            Header[] headers = this.getHeadersCookie();
            GETRequest getRequest = new GETRequest(headers);

            HashMap<String, String> requestData = new HashMap<>();

            requestData.put("command", "GetBasketNumber");
            requestData.put("language", this.getLang());

            final RequestListener listener = new RequestListener() {
                @Override
                public void success(HashMap<String, Object> paramsRequest) {


                    // result must be present and value must be an Integer. The listener is called
                    // for any result, not only success.
                    if(paramsRequest.get("result").equals("success")) {
                        int count = (Integer) paramsRequest.get("value");
                        User.this.setBasketCount(count);
                    }



                    requestListener.success(paramsRequest);
                }

                @Override
                public void error(HashMap<String, Object> paramsRequest, Exception e) {
                    requestListener.error(paramsRequest, e);
                }
            };

            String url = String.format("%1$smobile/api", CCApplication.getBaseURL());
            try {
                getRequest.send(requestData, url,listener, new ParseJson());
            } catch (Exception e) {
                // If send throws, the listener gets null for both arguments.
                requestListener.error(null, null);
            }
        }

    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public void setMobileShop(boolean mobileShop) {
        this.mobileShop = mobileShop;
    }

    public boolean isMobileShop(){
        return this.mobileShop;
    }

    /**
     * Cancels and forgets the timer; does nothing when no timer exists.
     */
    public void cleanUpdateSession (){
        if (this.timerUpdateSession != null){
            this.timerUpdateSession.cancel();
            this.timerUpdateSession = null;
        }

    }
    /**
     * Restarts only a running timer; when none exists, nothing is scheduled.
     */
    public void restartUpdateSession (){
        if (this.timerUpdateSession != null){
            this.timerUpdateSession.cancel();
            this.timerUpdateSession = null;
            this.updateSession();
        }

    }
    /**
     * Runs only when no timer exists. The delay is 0, so the first run happens at once, and later
     * runs follow every 60000 ms on the Timer's own thread. getBasket is called only after a
     * successful GetUserInfo.
     */
    public void updateSession() {

        if (this.timerUpdateSession == null){
            this.timerUpdateSession = new Timer();
            // раз в минуту обновляем данные пользователя и корзину
            this.timerUpdateSession.schedule(new TimerTask() {
                @Override
                public void run() {
                    User.this.getUserInfo(new RequestListener() {
                        @Override
                        public void success(HashMap<String, Object> paramsRequest) {
                            User.this.getBasket(new RequestListener() {
                                @Override
                                public void success(HashMap<String, Object> paramsRequest) {}
                                @Override
                                public void error(HashMap<String, Object> paramsRequest, Exception e) {}
                            });


                        }

                        @Override
                        public void error(HashMap<String, Object> paramsRequest, Exception e) {

                        }
                    });



                }
            }, 0, 1000 * 60);
        }

    }

    /**
     * Sends GetUserInfo with the cookies. A success result updates the session id; any other
     * result becomes an error with a null exception.
     */
    public void getUserInfo(final RequestListener requestListener){



        Header[] headers = this.getHeadersCookie();
        GETRequest getRequest = new GETRequest(headers);

        HashMap<String, String> requestData = new HashMap<>();

        requestData.put("command", "GetUserInfo");
        // A null lang throws here, before the request is sent.
        requestData.put("language", this.getLang().toUpperCase());

        final RequestListener userInfoRequestListener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> paramsRequest) {
                // A reply without result throws here instead of reaching the listener.
                if (paramsRequest.get("result").equals("success")) {
                    User.this.setSessionID((String) paramsRequest.get("session_pdpws"));
                    requestListener.success(paramsRequest);
                } else {
                    requestListener.error(paramsRequest, null);
                }
            }

            @Override
            public void error (HashMap < String, Object > paramsRequest, Exception e){
                requestListener.error(paramsRequest, e);
            }
        };

        String url = String.format("%1$smobile/api", CCApplication.getBaseURL());
        try {
            getRequest.send(requestData, url,userInfoRequestListener, new ParseJson());
        } catch (Exception e) {
            userInfoRequestListener.error(null, null);
        }

    }

    public int getBasketCount() {
        return basketCount;
    }

    public void setBasketCount(int basketCount) {
        this.basketCount = basketCount;
    }



    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSkype(){
        return this.skype;
    }

    public void setSkype(String skype){
        this.skype = skype;
    }

    /**
     * Reads Preference rather than the field, and defaults to 0 when nothing is stored.
     */
    public String getIsAutoAuth(){
        String isAuto = Preference.getValue("auto_auth");
        return isAuto == null ? "0" : isAuto;
    }

    /**
     * Writes straight to Preference under auto_auth.
     */
    public void setIsAutoAuth(String isAutoAuth) {
        Preference.setValue("auto_auth",  isAutoAuth);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isCandidate() {
        return candidate;
    }

    public void setCandidate(boolean candidate) {
        this.candidate = candidate;
    }
}
