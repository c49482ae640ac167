/*
 * Declares the server endpoints for Retrofit, which generates the implementation in
 * PritenixClientImpl.createService. Methods with a return type run synchronously on the calling
 * thread. Methods taking a retrofit.Callback return at once and deliver their result through that
 * callback. Every call sends app_token as a query argument and most also send pub_user_token.
 * ChecksumInterceptor then appends the checksum to whatever URL these annotations produce.
 */
package com.pritenix.core.network;

import com.pritenix.core.data.model.Device;
import com.pritenix.core.data.model.PublishedDocumentList;
import com.pritenix.core.network.responses.RequestDownloadTokenResponse;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;

/**
 * This service defines all available pritenix server API calls.
 */
public interface PritenixService {

    /**
     * Downloads the published documents list
     *
     * @return {@link PublishedDocumentList PublishedDocumentList}
     */
    @GET("/v3/published_documents.json")
    PublishedDocumentList getPublishedDocuments(@Query("pub_user_token") String userToken, @Query("app_token") String appToken);

    /**
     * Downloads the cover of a document
     *
     * @param document_id Id of the document to get
     * @return {@link retrofit.client.Response Response}
     */
    @GET("/v3/published_documents/{id}/page/0.jpg?cover=true")
    Response downloadCoverImage(@Path("id") int document_id, @Query("dim") String dim, @Query("pub_user_token") String userToken, @Query("app_token") String appToken);


    /**
     * Downloads the feature image of a document
     *
     * @param document_id Id of the document to get
     * @return {@link retrofit.client.Response Response}
     */
    @GET("/v3/published_documents/{id}/feature.jpg")
    Response downloadFeatureImage(@Path("id") int document_id, @Query("pub_user_token") String userToken, @Query("app_token") String appToken);

    /**
     * Download a purchased document
     * @param document_id Id of the document to get
     */
    @GET("/v3/published_documents/{id}.pdf")
    @Streaming
    Response downloadPurchasedPdf(@Path("id") int document_id, @Query("product_id") String product_id, @Query("iap_secret") String iap_secret, @Query("pub_user_token") String userToken, @Query("app_token") String appToken);

    /**
     * Download a document
     */
    @GET("/v3/published_documents/{id}.pdf")
    @Streaming
    Response downloadPdf(@Path("id") int document_id, @Query("pub_user_token") String userToken, @Query("app_token") String appToken);

    /**
     * Verifies a purchase and returns a temporary download token.
     */
    @POST("/v3/purchases/request_download_token.json")
    RequestDownloadTokenResponse requestDownloadToken(
            @Query("iab_purchase_data") String iabPurchaseData,
            @Query("iab_purchase_signature") String iabPurchaseSignature,
            @Query("pub_user_token") String userToken, @Query("app_token") String appToken);


    /**
     * Registers a device and its push notification token on the server.
     * @param uuid Device Identifier
     * @param pushToken Push notification token
     * @param deviceType device type, e.g. 'android'
     */
    @POST("/v3/devices/{id}.json")
    void registerDevice(@Path("id") String uuid, @Query("push_token") String pushToken, @Query("device_type") String deviceType, @Query("permissions[]") List<String> permissions, @Query("lang") String lang, @Query("app_token") String appToken, retrofit.Callback<Device> registerCallback);

    /**
     * Each entry of the map becomes its own query argument beside app_token. The reply is taken as
     * a raw Response so LoginCallback can inspect the JSON keys itself rather than rely on a fixed
     * model.
     */
    @POST("/v3/extauth/login")
    void login(@QueryMap Map<String, String> loginParams, @Query("app_token") String appToken, retrofit.Callback<Response> loginCallback);

    /**
     * Returns the raw Response so PermissionCallback can both parse it and keep the raw text. The
     * user token comes from the caller instead of being read from preferences, so a token not yet
     * stored can be checked.
     */
    @GET("/v3/extauth/permissions")
    void getPermissions(@Query("pub_user_token") String userToken, @Query("app_token") String appToken, retrofit.Callback<Response> permissionCallback);

}
