package it.mivivia.app.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.mivivia.app.util.Const;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for MiviviaWSInterface. The server address is Const.BASE_URL, or the system
 * property "mivivia.base.url" when it is set (e.g. the test backend).
 */
public class MiviviaWSClient {

    // Date format in the server's JSON, e.g. "2019-05-01T00:00:00+0200"
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty("mivivia.base.url", Const.BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }
        return retrofit;
    }
}
