/*
 * Builds a single Retrofit instance with a Gson converter when the class loads, and hands out
 * service proxies from it.
 */
package com.lantatix.darulhudamarkentry;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestService {

    private static final String BASE_URL = "api/";
    /**
     * Base host, which the site.url system property can override; ThirdActivity also prepends it
     * to candidate photo paths.
     */
    public static final String SITE_URL = System.getProperty("site.url", "http://exams.example/");

    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(SITE_URL+BASE_URL)
            .addConverterFactory(GsonConverterFactory.create());

    private static Retrofit retrofit = builder.build();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
