package it.mivivia.app.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.mivivia.app.util.Const;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client Retrofit per MiviviaWSInterface. L'indirizzo del server e' Const.BASE_URL, oppure la
 * proprieta' di sistema "mivivia.base.url" quando e' impostata (es. il backend di prova).
 */
public class MiviviaWSClient {

    // Formato delle date nei JSON del server, es. "2019-05-01T00:00:00+0200"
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
