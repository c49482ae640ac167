package com.pritenix.core;

import android.content.Context;

import com.pritenix.core.network.PritenixClientImpl;

/**
 * Main entry point for configuring the PRITENIX library.
 *
 * This class is a singleton, so you can get the reference of this class using getInstance method.
 *
 * The instance is created lazily with double-checked locking.
 */
public class PritenixConfig {

    /**
     * Created by getInstance and holding only in-memory language settings. The static methods
     * below never touch it.
     */
    private static PritenixConfig instance;
    /**
     * Empty means localization is off, see isLocalizationEnabled.
     */
    private String preferredLanguage = "";
    private String fallbackLanguage = "en";
    /**
     * Boxed, so the setters accept null and the getters return whatever was set.
     */
    private Boolean showAnyLocalizedDocumentIfThereIsNoFallback = false;
    private Boolean showUnlocalizedDocuments = true;

    private PritenixConfig() {
    }

    /**
     * Creates on first use and returns the instance of PritenixConfig.
     *
     * @return            The reference of PritenixConfig.
     */
    public static PritenixConfig getInstance(){
        // The first check skips the lock once the instance exists. The second, inside the lock,
        // stops two racing threads from each creating one.
        if(instance == null){
            synchronized (PritenixConfig.class){
                if(instance == null) instance = new PritenixConfig();
            }
        }
        return instance;
    }

    /**
     * Returns the stored raw login response in String format.
     *
     * @param context            The context class of the application (Use getApplicationContext to get)
     * @return                  The complete stored login response.
     */
    public static String getLoginResponseRawValue(Context context){
        return PritenixPreferences.getLoginCallRawData(context);
    }

    /**
     * Returns the login value with the given key.
     *
     * @param context            The context class of the application (Use getApplicationContext to get)
     * @param key               The key of the required value.
     * @return                  The required value.
     */
    public static String getLoginValue(Context context,String key){
        return PritenixPreferences.getLoginDataWithKey(context,key);
    }

    /**
     * Returns the login status of the user.
     *
     * @param context            The context class of the application (Use getApplicationContext to get)
     * @return                  It returns the login status of user.
     */
    public static Boolean isLoggedIn(Context context){
        return PritenixPreferences.isLoggedIn(context);
    }

    /**
     * Sets the PRITENIX App Secret.
     *
     * @param context            The context class of the application (Use getApplicationContext to get)
     * @param appSecret          The PRITENIX App Secret (APP_SECRET)
     */
    public static void setAppSecret(Context context,String appSecret){
        // Forwards to the client singleton for this context, independent of getInstance.
        PritenixClientImpl.getInstance(context).setAppSecret(appSecret);
    }

    /**
     * Sets the PRITENIX App Token.
     *
     * @param context            The context class of the application (Use getApplicationContext to get)
     * @param appToken          The PRITENIX App Token
     */
    public static void setAppToken(Context context,String appToken){
        PritenixClientImpl.getInstance(context).setAppToken(appToken);
    }

    /**
     * Sets the base url of the web service.
     *
     * @param context            The context class of the application (Use getApplicationContext to get)
     * @param baseUrl        String value of the web service base url.
     */
    public static void setWebservicebaseUrl(Context context,String baseUrl){
        PritenixClientImpl.getInstance(context).setBaseUrl(baseUrl);
    }

    public String getFallbackLanguage() {
        return fallbackLanguage;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public Boolean getShowAnyLocalizedDocumentIfThereIsNoFallback() {
        return showAnyLocalizedDocumentIfThereIsNoFallback;
    }

    public Boolean getShowUnlocalizedDocuments() {
        return showUnlocalizedDocuments;
    }

    public Boolean isLocalizationEnabled() {
        // "" gives false and "de" gives true.
        return !getPreferredLanguage().isEmpty();
    }

    public void setFallbackLanguage(String fallbackLanguage) {
        this.fallbackLanguage = fallbackLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public void setShowAnyLocalizedDocumentIfThereIsNoFallback(Boolean showAnyLocalizedDocumentIfThereIsNoFallback) {
        this.showAnyLocalizedDocumentIfThereIsNoFallback = showAnyLocalizedDocumentIfThereIsNoFallback;
    }

    public void setShowUnlocalizedDocuments(Boolean showUnlocalizedDocuments) {
        this.showUnlocalizedDocuments = showUnlocalizedDocuments;
    }
}
