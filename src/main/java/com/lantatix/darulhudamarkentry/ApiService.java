/*
 * Declares the Retrofit endpoints the activities call under the shared base URL: the exam center
 * list, device registration and verification, candidate search and mark submission. Each method
 * returns an unstarted Call that callers enqueue.
 */
package com.lantatix.darulhudamarkentry;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    @GET("DatApp/ExamCenters")
    public Call<List<Center>> getExamCenters();

    @POST("DatApp/DiviceRegistration")
    public Call<Registration> registerDevice(@Body Device device);

    @POST("DatApp/SearchCandidate")
    public Call<SearchResult> searchCandidate(@Query("Key") String key, @Query("RefNo") int refNo);

    @POST("DatApp/MarkEntry")
    public Call<ResponseBody> markEntry(@Body MarkEntry markEntry);

    @POST("DatApp/DeviceVerification")
    public Call<DeviceResponse> checkVerification(@Query("Key") String key, @Query("PassCode") int passCode);
}
