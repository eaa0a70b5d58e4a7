/*
 * Satisfies the MiviviaWSInterface contract with no requests behind it, for login, stores,
 * fidelity, beacons, offers, purchases, badges and notifications alike. It holds no state, so any
 * instance behaves like any other. BeaconService gets its MiviviaWSInterface from
 * MiviviaWSClient.getClient().create(...) and not from this class, so its beacon list and
 * notification lookups never reach these methods.
 */
package it.mivivia.app.service;

import it.mivivia.app.interfaces.MiviviaWSInterface;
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
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Implementazione vuota del MiviviaWSInterface: ogni metodo restituisce null.
 */

public class MiviviaWSService implements MiviviaWSInterface {
    /**
     * Like each method below, this hands back no Call, so a caller must check for null before
     * running execute or enqueue on the result.
     */
    @Override
    public Call<LoginResponse> login(LoginRequest loginRequest) {
        return null;
    }

    @Override
    public Call<MetaRecuperoPasswordResponse> postRecuperoPassword(RequestRecuperoPassword requestRecuperoPassword) {
        return null;
    }

    @Override
    public Call<FidelityResponse> getFidelity(String cookie, String userId) {
        return null;
    }

    @Override
    public Call<StoreResponse> getStoreList(String include, String page) {
        return null;
    }

    @Override
    public Call<StoreResponse> getStoreListWithLocation(String lat, String lng, String include, String page) {
        return null;
    }

    @Override
    public Call<HomeContent> getHomeContent() {
        return null;
    }

    @Override
    public Call<SendTokenGCMResponse> sendTokenGCM(@Body SendTokenGCMRequest tokenGCMRequest) {
        return null;
    }

    @Override
    public Call<Void> deleteTokenGCM(@Body DeleteTokenGCMRequest deleteTokenGCMRequest) {
        return null;
    }

    @Override
    public Call<RegistrationResponse> registrazione(Registrazione registrazione) {
        return null;
    }

    @Override
    public Call<RegistrationResponse> registrazioneCompleta(RegistrazioneCompleta registrazioneCompleta) {
        return null;
    }

    @Override
    public Call<UrlBarcodeResponse> getProductUrlFromBarcode(String barcode) {
        return null;
    }

    @Override
    public Call<BeautyTimeResponse> getBeautyTime(Long idNegozio) {
        return null;
    }

    /**
     * The beacon lookups take a beacon id, an id plus an active flag, or a UUID string with
     * Integer major and minor and an active flag. The last form has the same arguments that
     * GetBeaconNotificationTask passes to its client.
     */
    @Override
    public Call<DettaglioBeaconMivivia> getBeacon(@Path("id") String id) {
        return null;
    }

    @Override
    public Call<DettaglioBeaconMivivia> getBeaconNotificheAttive(@Path("id") String id, @Query("active") boolean active) {
        return null;
    }

    @Override
    public Call<DettaglioBeaconMivivia> getBeaconDetailNotifiche(@Query("uuid") String uid, @Query("major") Integer major, @Query("minor") Integer minor, @Query("active") boolean active) {
        return null;
    }

    @Override
    public Call<List<BeaconMivivia>> getBeaconList() {
        return null;
    }

    @Override
    public Call<Boolean> checkNeedUpdate(@Path(value="version") String version) {
        return null;
    }

    @Override
    public Call<List<Offerta>> getOfferteList() {
        return null;
    }

    @Override
    public Call<Offerta> getOfferta(@Path("id") String id) {
        return null;
    }

    @Override
    public Call<List<RubricaResponse>> getindirizziList(@Query("user") String userId, @Query("pass") String userPassword) {
        return null;
    }

    @Override
    public Call<List<Acquisto>> getAcquistiList(@Query("isApp") Boolean isApp, @Query("pass") String pass) {
        return null;
    }

    @Override
    public Call<Void> setDataAccesso(@Query("user") String user, @Query("pass") String pass) {
        return null;
    }

    /**
     * Parameter names and labels differ here: idNotificaLetta is labelled id and session_token is
     * labelled pass.
     */
    @Override
    public Call<String> setNotificaLetta(@Path("id") String idNotificaLetta, @Query("isApp") Boolean isApp ,@Query("pass") String session_token) {
        return null;
    }

    /**
     * putModificaFidelity and putModificaUser take the same four arguments, a cookie, an id, an
     * app flag and the change request, with no annotations on them in this class.
     */
    @Override
    public Call<Void> putModificaFidelity(String cookie, String id, Boolean isApp, UserRequestModifica userRequestModifica) {
        return null;
    }

    @Override
    public Call<Void> putModificaUser(String cookie, String id, Boolean isApp, UserRequestModifica userRequestModifica) {
        return null;
    }

    /**
     * Takes an app flag, a session token labelled session_token, and the receipt sent as the body.
     */
    @Override
    public Call<Void> postRicaricaScontrino(@Query("isApp") Boolean isApp,@Query("session_token") String sessionToken, @Body RichiestaScontrino scontrino) {
        return null;
    }

    @Override
    public Call<List<BuonoFedelta>> getBuoniFedelta(@Query("user") String user, @Query("pass") String pass, @Query("fidelity") String fidelity) {
        return null;
    }

    @Override
    public Call<List<StatusPoints>> getPoints(@Query("user") String user, @Query("pass") String password, @Query("fidelity") String codiceFidelity) {
        return null;
    }

    @Override
    public Call<BadgeResponse> getBadgeNotificheUtente(@Query("user") String userQuery, @Query("pass") String passQuery) {
        return null;
    }

    @Override
    public Call<Void> updateBadgeUser(@Query("user") String userQuery, @Query("pass") String passQuery, @Query("badge") Integer badge) {
        return null;
    }

    @Override
    public Call<Void> initBadgeUser(@Query("user") String userQuery, @Query("pass") String passQuery) {
        return null;
    }

    /**
     * active is a primitive boolean and cannot be null, unlike the Boolean isApp next to it.
     */
    @Override
    public Call<List<Notifica>> getNotificheList(@Query("isApp") Boolean isApp, @Query("user") String userQuery, @Query("pass") String passQuery, @Query("active") boolean active) {
        return null;
    }
}
