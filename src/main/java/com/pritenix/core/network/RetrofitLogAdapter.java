/*
 * Sends Retrofit's log output to logcat at info level under the client's tag, cutting long
 * messages so they still show.
 */
package com.pritenix.core.network;

import android.util.Log;

import retrofit.RestAdapter;

class RetrofitLogAdapter implements RestAdapter.Log {

    final PritenixClientImpl client;

    RetrofitLogAdapter(PritenixClientImpl client){
        this.client = client;
    }

    @Override
    public void log(String message) {

        //truncate the message so that is is still visible in the logcat
        if (message.length() > 1024) {
            // A 3000-character message is logged as its first 1024 characters followed by "MAX LOG
            // LENGTH REACHED".
            message = message.substring(0, 1024) + "MAX LOG LENGTH REACHED";
        }
        Log.i(client.tag, message);
    }
}
