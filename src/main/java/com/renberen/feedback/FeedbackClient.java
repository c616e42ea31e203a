/*
 * Lazily builds one Retrofit service for the feedback endpoint and reuses it; getService is
 * synchronized so that concurrent first calls create a single instance. The base URL is a string
 * resource read through MainApplication's static instance, so getService needs
 * MainApplication.onCreate to have run.
 */
package com.renberen.feedback;

import com.renberen.videoeditor.MainApplication;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Holds the feedback server's service, made once against the base URL setting.
 */
public class FeedbackClient {

    private static FeedbackService service;

    public static synchronized FeedbackService getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(MainApplication.getInstance().getString(R.string.feedback_base_url))
                    .build()
                    .create(FeedbackService.class);
        }
        return service;
    }

    public interface FeedbackService {
        /**
         * Sends all six values as one form-encoded POST to the feedback path, relative to the base
         * URL.
         */
        @FormUrlEncoded
        @POST("feedback")
        Call<Void> sendFeedback(@Field("name") String name, @Field("email") String email,
                                @Field("model") String model, @Field("app_name") String appName,
                                @Field("package_name") String packageName, @Field("feedback") String feedback);
    }
}
