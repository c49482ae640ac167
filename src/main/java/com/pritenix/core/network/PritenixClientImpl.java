/*
 * Lazily built singleton that owns the Retrofit service and the app-level credentials used for
 * every server call. The constructor reads the base URL, app secret and app token from resources
 * and picks an image size from screen density. createService then wires an OkHttp client with
 * ChecksumInterceptor, a Gson converter with DateDeserializer, and the logging adapter.
 * Synchronous calls pass the stored user token and the app token as query arguments. Asynchronous
 * calls hand over a callback object (LoginCallback, PermissionCallback or
 * DeviceRegistrationCallback) that converts Retrofit results for the caller. Changing the base URL
 * or secret rebuilds the service, because the interceptor holds the secret it was built with.
 */
package com.pritenix.core.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.data.model.Device;
import com.pritenix.core.data.model.PublishedDocumentList;
import com.pritenix.core.network.responses.RequestDownloadTokenResponse;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * This is the PritenixAPI call implementation
 */
public class PritenixClientImpl implements PritenixClient{

    /**
     * Singleton instance
     */
    private static volatile PritenixClientImpl instance;
    /**
     * Kept for resource and preference lookups for the life of the singleton. The callback classes
     * also read it through this package-visible field.
     */
    Context context;
    /**
     * Log tag shared with LoginCallback, PermissionCallback and RetrofitLogAdapter.
     */
    String tag = PritenixClientImpl.class.getSimpleName();
    private String baseUrl = "";
    private String appSecret = "";
    private String appToken = "";
    /**
     * Default dim value. It stays in effect when density is below DENSITY_LOW, because
     * updateImageSize then changes nothing.
     */
    private String imageSize = "400x400";

    private PritenixService service;


    private PritenixClientImpl(Context context) {

        this.context = context;
        // The size is computed once here and is never recalculated elsewhere in this class.
        updateImageSize();

        baseUrl = context.getResources().getString(R.string.api_base_url);
        appSecret = context.getResources().getString(R.string.app_secret);
        appToken = context.getResources().getString(R.string.app_token);

        // The service captures the secret at this point. Later secret or URL changes go through
        // setAppSecret or setBaseUrl, which rebuild it.
        service = createService(baseUrl, appSecret);
    }

    private Bitmap decodeBitmap(Response response){

        Bitmap bitmap = null;

        // Only bodies whose MIME type starts with image/ are decoded. Anything else, such as a
        // JSON error body, returns null.
        if (response.getBody().mimeType().startsWith("image/")) {

            InputStream inputStream;
            try {
                inputStream = response.getBody().in();
                response.getBody().in().close();

                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                // A read failure is only logged, so the caller receives null, just as for a
                // non-image body.
                Log.e(tag, "Error converting response to bitmap!", e);
            }
        }

        return bitmap;
    }

    /**
     * Double-checked locking on the volatile field builds exactly one instance, even when first
     * calls race. The context from that first call is the one kept; contexts passed later are
     * ignored.
     */
    public static PritenixClientImpl getInstance(Context context) {

        if (instance == null) {
            synchronized (PritenixClientImpl.class) {
                if (instance == null) {
                    instance = new PritenixClientImpl(context);
                }
            }
        }
        return instance;
    }

    void handleError(RetrofitError error, PritenixCallback callback){
        PritenixNetworkErrorException e;
        // Connectivity failures have no response to read, so they become status -1 with a
        // localized message. Other kinds are wrapped from the RetrofitError, which takes the
        // status and body from its response when one exists.
        if(error.getKind().equals(RetrofitError.Kind.NETWORK)){
            e = new PritenixNetworkErrorException(-1,context.getString(R.string.error_network_connection));
        }else {
            e = new PritenixNetworkErrorException(error);
        }
        Log.e(tag, "Error  " + e.getStatusCode() + ":\n" + e.getFullResponseBody());
        callback.handleError(e);
    }

    /**
     * Create a new Retrofit service
     */
    private PritenixService createService(String baseUrl, String appSecret) {

        OkHttpClient client = new OkHttpClient();
        // Added as an application interceptor, so it sees the final URL with every query argument
        // Retrofit built.
        client.interceptors().add(new ChecksumInterceptor(context, appSecret));

        GsonBuilder settings = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        settings.registerTypeAdapter(Date.class, new DateDeserializer(this));
        Gson gson = settings.create();

        // Logging is off, so RetrofitLogAdapter receives nothing unless this level is raised.
        RestAdapter.LogLevel cfgLog = RestAdapter.LogLevel.NONE;

        RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(cfgLog)
                .setLog(new RetrofitLogAdapter(this))
                .setEndpoint(baseUrl)
                .setClient(new OkClient(client))
                .setConverter(new GsonConverter(gson))
                .build();

        return adapter.create(PritenixService.class);
    }

    /**
     *  Picks the image size matching the screen density of the device
     */
    private void updateImageSize(){
        int density = context.getResources().getDisplayMetrics().densityDpi;

        // Checked from highest to lowest density. A 320 dpi or higher screen gets 800x800, 240 dpi
        // gets 600x600, and 160 dpi gets 400x400.
        if(density >= DisplayMetrics.DENSITY_XHIGH){
            imageSize = "800x800";
        }else if(density >= DisplayMetrics.DENSITY_HIGH){
            imageSize = "600x600";
        }else if(density >= DisplayMetrics.DENSITY_MEDIUM){
            imageSize = "400x400";
        }else if(density >= DisplayMetrics.DENSITY_LOW){
            imageSize = "200x200";
        }
    }

    private String getLanguage(){
        String lang = Locale.getDefault().getLanguage();
        // Falls back to "en" when the default locale has no language.
        if(lang == null || lang.equals("")) {
            lang = Locale.ENGLISH.getLanguage();
        }
        return lang;
    }

    @Override
    public Bitmap getCoverBitmap(int document_id) {
        Response response = service.downloadCoverImage(document_id, imageSize, PritenixPreferences.getUserToken(context), getAppToken());
        return decodeBitmap(response);
    }

    @Override
    public PublishedDocumentList getPublishedDocuments() {

        PublishedDocumentList list;
        final String appToken = getAppToken();

        String userToken = PritenixPreferences.getUserToken(context);

        try {
            list = service.getPublishedDocuments(userToken, appToken);
        } catch (RetrofitError e) {
            // A 403 for a logged-in user is treated as an invalid login. The list is fetched again
            // with an empty user token, and local user data is deleted and the
            // force-delete-on-sync flag set only after that retry succeeds. Any other failure, or
            // a failure of the retry, is rethrown to the caller.
            if (PritenixPreferences.isLoggedIn(context) && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                Log.e(tag, "Request Forbidden. Try logging out.");
                try {
                    list = service.getPublishedDocuments("", appToken);
                    PritenixPreferences.setForceDeleteOnSync(context, true);
                    // These run only after the anonymous retry has returned, so a failing retry
                    // leaves the user data in place.
                    PritenixPreferences.deleteUserData(context, true);
                } catch (RetrofitError ex) {
                    Log.e(tag, "Error fetching documents synchronously, even when sending anonymous request.");
                    throw ex;
                }
            } else {
                Log.e(tag, "Error fetching documents synchronously.");
                throw e;
            }
        }

        return list;
    }

    public RequestDownloadTokenResponse requestDownloadToken(String iabPurchaseData, String iabPurchaseSignature) {
        final String appToken = getAppToken();
        return service.requestDownloadToken(iabPurchaseData, iabPurchaseSignature, PritenixPreferences.getUserToken(context), appToken);
    }

    public String buildPageUrl(int document_id, int page) {
        // Built by hand for use outside the Retrofit service, so the interceptor never sees it.
        // The checksum is therefore appended explicitly, using the same secret. The URL already
        // holds a query, so the "&zz_checksum" join fits.
        String url = getBaseUrl() + "/v3/published_documents/" + document_id + "/page/" + page + ".jpg" + "?app_token=" + getAppToken() +  "&pub_user_token=" + PritenixPreferences.getUserToken(context);
        url = ChecksumInterceptor.appendChecksum(getAppSecret(), url);

        return url;
    }

    @Override
    public Response getPurchasedPdf(int document_id, String product_id, String iap_secret) {

        final String appToken = getAppToken();
        return service.downloadPurchasedPdf(document_id, product_id, iap_secret, PritenixPreferences.getUserToken(context), appToken);
    }

    public void setBaseUrl(String baseUrl){
        this.baseUrl = baseUrl;
        // Rebuilt so the next call goes to the new endpoint with the current secret.
        service = createService(baseUrl, appSecret);
    }

    @Override
    public void getPermissions(String userToken, PritenixCallback<List<String>> callback) {
        service.getPermissions(userToken, getAppToken(), new PermissionCallback(this, callback));
    }

    @Override
    public void registerDevice(String deviceId, String pushToken, List<String> permissions, PritenixCallback<Device> callback) {

        // The device type is always "android" and the language comes from getLanguage. Unlike the
        // other calls, no user token is sent.
        service.registerDevice(deviceId, pushToken, "android", permissions, getLanguage(), getAppToken(), new DeviceRegistrationCallback(callback));
    }

    @Override
    public void login(Map<String, String> loginData, PritenixCallback<Map<String, String>> callback) {
        // loginData is sent as query parameters and also handed to LoginCallback, which stores it
        // on success.
        service.login(loginData, getAppToken(), new LoginCallback(this, loginData, callback));
    }

    public String getBaseUrl(){
        return baseUrl;
    }

    @Override
    public Response getPdf(int document_id) {
        return service.downloadPdf(document_id, PritenixPreferences.getUserToken(context), getAppToken());
    }

    public void setAppSecret(String appSecret) {
        // A changed secret sets the loaded-documents-for-first-time flag. Passing the current
        // value leaves the flag alone.
        if (!this.appSecret.equals(appSecret)) {
            PritenixPreferences.setLoadedDocumentsForFirstTime(this.context, true);
        }

        this.appSecret = appSecret;
        // Required because the existing ChecksumInterceptor still holds the previous secret.
        service = createService(baseUrl, appSecret);
    }

    @Override
    public Bitmap getFeatureBitmap(int document_id) {
        Response response = service.downloadFeatureImage(document_id, PritenixPreferences.getUserToken(context), getAppToken());
        return decodeBitmap(response);
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppToken(String appToken) {
        // Same flag rule as setAppSecret. No rebuild is needed, because every call reads the token
        // through getAppToken.
        if (!this.appToken.equals(appToken)) {
            PritenixPreferences.setLoadedDocumentsForFirstTime(this.context, true);
        }

        this.appToken = appToken;
    }

    public String getAppToken() {
        return this.appToken;
    }

    /**
     * Adapts Retrofit's Device callback to PritenixCallback. Failures are wrapped directly,
     * without handleError's mapping of network errors.
     */
    private class DeviceRegistrationCallback implements retrofit.Callback<Device> {

        private final PritenixCallback<Device> callback;

        DeviceRegistrationCallback(PritenixCallback<Device> callback) {
            this.callback = callback;
        }

        public void onRegistered(Device device, Response response) {
            callback.handleSuccess(device);
        }

        @Override
        public void failure(RetrofitError error) {
            callback.handleError(new PritenixNetworkErrorException(error));
        }

        @Override
        public void success(Device device, Response response) {
            onRegistered(device, response);
        }
    }
}
