/*
 * Public contract for talking to the server. The document, image and PDF methods return their
 * result directly to the calling thread. Permissions, device registration and login are
 * asynchronous and report through a PritenixCallback. Image methods return a decoded Bitmap, and
 * the PDF methods return the raw Retrofit Response so the caller can stream the file.
 */
package com.pritenix.core.network;

import android.graphics.Bitmap;

import com.pritenix.core.data.model.Device;
import com.pritenix.core.data.model.PublishedDocumentList;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;

/**
 * Api call interface to the pritenix server.
 * You can get a instance via the PritenixApiClientFactory.
 */
public interface PritenixClient {

    PublishedDocumentList getPublishedDocuments();

    Bitmap getCoverBitmap(int document_id);

    Response getPdf(int document_id);

    Bitmap getFeatureBitmap(int document_id);

    Response getPurchasedPdf(int document_id, String product_id, String iap_secret);

    void getPermissions(String userToken, PritenixCallback<List<String>> callback);

    void registerDevice(String deviceId, String pushToken, List<String> permissions, PritenixCallback<Device> callback);

    void login(Map<String, String> loginData, PritenixCallback<Map<String, String>> callback);

}
