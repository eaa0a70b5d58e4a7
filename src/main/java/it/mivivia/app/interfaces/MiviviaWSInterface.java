/*
 * Declares the Retrofit HTTP endpoints the app calls on its backend. Each method binds one verb
 * and relative path, resolved against the base URL of the Retrofit instance that creates the
 * implementation, and returns a Call that does nothing until it is executed or enqueued.
 * Credentials travel per call as "user"/"pass" headers, a "session_token" header or a "Cookie"
 * header, so callers must already hold them. Bodies are serialized from, and responses
 * deserialized into, the model classes of it.mivivia.app.model.
 */
package it.mivivia.app.interfaces;

import it.mivivia.app.model.Acquisto;
import it.mivivia.app.model.BadgeResponse;
import it.mivivia.app.model.BeaconMivivia;
import it.mivivia.app.model.BeautyTimeResponse;
import it.mivivia.app.model.BuonoFedelta;
import it.mivivia.app.model.DeleteTokenGCMRequest;
import it.mivivia.app.model.DettaglioBeaconMivivia;
import it.mivivia.app.model.FidelityResponse;
import it.mivivia.app.model.HomeContent;
import it.mivivia.app.model.LoginRequest;
import it.mivivia.app.model.LoginResponse;
import it.mivivia.app.model.MetaRecuperoPasswordResponse;
import it.mivivia.app.model.Notifica;
import it.mivivia.app.model.Offerta;
import it.mivivia.app.model.RegistrationResponse;
import it.mivivia.app.model.Registrazione;
import it.mivivia.app.model.RegistrazioneCompleta;
import it.mivivia.app.model.RequestRecuperoPassword;
import it.mivivia.app.model.RichiestaScontrino;
import it.mivivia.app.model.RubricaResponse;
import it.mivivia.app.model.SendTokenGCMRequest;
import it.mivivia.app.model.SendTokenGCMResponse;
import it.mivivia.app.model.StatusPoints;
import it.mivivia.app.model.StoreResponse;
import it.mivivia.app.model.UrlBarcodeResponse;
import it.mivivia.app.model.UserRequestModifica;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MiviviaWSInterface {

    /**
     * The LoginRequest is sent as the JSON body, and the reply fills either the data list or the
     * errors list of LoginResponse.
     */
    @POST("app/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    @GET("app/badge")
    Call<BadgeResponse> getBadgeNotificheUtente(@Header("user") String user, @Header("pass") String password);

    @POST("app/reminder")
    Call<MetaRecuperoPasswordResponse> postRecuperoPassword(@Body RequestRecuperoPassword requestRecuperoPassword);

    /**
     * Same path as getBadgeNotificheUtente but with PUT and no body, so only the verb separates
     * reading the badge from initializing it.
     */
    @PUT("app/badge")
    Call<Void> initBadgeUser(@Header("user") String user, @Header("pass") String password);

    @GET("cmsNotification/badge")
    Call<Void> updateBadgeUser(@Header("user") String user, @Header("pass") String password, @Query("badge") Integer badge);

    /**
     * active is a primitive boolean and is always sent, while a null isApp is left out of the
     * query.
     */
    @GET("cmsNotification")
    Call<List<Notifica>> getNotificheList(@Query("isApp") Boolean isApp, @Header("user") String user, @Header("pass") String password, @Query("active") boolean active);

    /**
     * Only the pass header is sent here, with no user header. The id is substituted into the path.
     */
    @GET("cmsNotification/{id}/readed")
    Call<String> setNotificaLetta(@Path("id") String id, @Query("isApp") Boolean isApp, @Header("pass") String password);

    /**
     * Hits the same path as getBeacon and only adds the active query parameter.
     */
    @GET("beacon/{id}")
    Call<DettaglioBeaconMivivia> getBeaconNotificheAttive(@Path("id") String id, @Query("active") boolean active);

    @GET("beacon")
    Call<List<BeaconMivivia>> getBeaconList();

    @GET("beacon/{id}")
    Call<DettaglioBeaconMivivia> getBeacon(@Path("id") String id);

    /**
     * Finds a beacon by its uuid, major and minor values instead of its server id. A null major or
     * minor is dropped from the query.
     */
    @GET("beaconapp/detail")
    Call<DettaglioBeaconMivivia> getBeaconDetailNotifiche(@Query("uuid") String uuid, @Query("major") Integer major, @Query("minor") Integer minor, @Query("active") boolean active);


    /* LISTA NEGOZI */
    @GET("store")
    public Call<StoreResponse> getStoreListWithLocation(@Query("lat") String lat, @Query("lng") String lng, @Query("include") String include, @Query ("page") String page);

    /* OFFERTE */
    @GET("offer")
    Call<List<Offerta>> getOfferteList();

    @GET("offer/{id}")
    Call<Offerta> getOfferta(@Path("id") String id);

    @GET("offer/home")
    Call<HomeContent> getHomeContent();

    /**
     * The version string is placed in the path, and the reply is a bare Boolean.
     */
    @GET("app/update/{version}")
    Call<Boolean> checkNeedUpdate(@Path("version") String version);


    /* REGISTRAZIONE */
    @POST("app/subscribe")
    Call<RegistrationResponse> registrazioneCompleta(@Body RegistrazioneCompleta registrazione);

   /**
    * Posts to the same app/subscribe endpoint as registrazioneCompleta. Only the body type
    * differs.
    */
   @POST("app/subscribe")
   Call<RegistrationResponse> registrazione(@Body Registrazione registrazione);


    @GET("fidelity/points")
    Call<List<StatusPoints>> getPoints(@Header("user") String user, @Header("pass") String password, @Query("fidelity") String codiceFidelity);

    /**
     * Authenticates with session_token instead of user/pass. A Void response means only the HTTP
     * status tells success.
     */
    @POST("fidelity/scontrino")
    Call<Void> postRicaricaScontrino(@Query("isApp") Boolean isApp, @Header("session_token") String token, @Body RichiestaScontrino richiesta);

    @GET("fidelity/coupons")
    Call<List<BuonoFedelta>> getBuoniFedelta(@Header("user") String user, @Header("pass") String password, @Query("fidelity") String codiceFidelity);

    @GET("store")
    Call<StoreResponse> getStoreList(@Query("include") String include, @Query("page") String page);

    /**
     * Authenticates with a raw Cookie header, and the user id goes into the path.
     */
    @GET("fidelity/card/{userId}")
    Call<FidelityResponse> getFidelity(@Header("Cookie") String cookie, @Path("userId") String userId);

    @GET("store/beauty-time/{id}")
    Call<BeautyTimeResponse> getBeautyTime(@Path("id") Long idNegozio);

    @GET("fidelity/users")
    Call<List<RubricaResponse>> getindirizziList(@Header("user") String user, @Header("pass") String password);

    @GET("product-url/{barcode}")
    Call<UrlBarcodeResponse> getProductUrlFromBarcode(@Path("barcode") String barcode);

    /**
     * putModificaUser and putModificaFidelity send the same request shape to the same path.
     */
    @PUT("app/user/{id}")
    Call<Void> putModificaUser(@Header("Cookie") String cookie, @Path("id") String id, @Query("isApp") Boolean isApp, @Body UserRequestModifica fidelityModificato);

    @PUT("app/user/{id}")
    Call<Void> putModificaFidelity(@Header("Cookie") String cookie, @Path("id") String id, @Query("isApp") Boolean isApp, @Body UserRequestModifica fidelityModificato);

    @PUT("notification/device")
    Call<SendTokenGCMResponse> sendTokenGCM(@Body SendTokenGCMRequest notificationToken);

    @HTTP(method = "DELETE", path = "notification/device", hasBody = true)
    Call<Void> deleteTokenGCM (@Body DeleteTokenGCMRequest deviceToken);

    /**
     * Like setNotificaLetta, this sends the pass header without a user header.
     */
    @GET("acquisti")
    Call<List<Acquisto>> getAcquistiList(@Query("isApp") Boolean isApp, @Header("pass") String password);

    @PUT("app/access")
    Call<Void> setDataAccesso (@Header("user") String user, @Header("pass") String password);
}
