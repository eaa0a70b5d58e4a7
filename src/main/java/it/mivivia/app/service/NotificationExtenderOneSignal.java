/*
 * Takes over the display of OneSignal pushes. onNotificationProcessing parses the payload's
 * additional data into a Notifica and stores its badge count, then sendNotification posts the
 * app's own notification, which opens HomeActivity with extras describing the action. Returning
 * true tells OneSignal the push was handled, so it shows nothing of its own, while a parse failure
 * returns false and leaves display to OneSignal. Every notification goes to one channel, which is
 * created on Android 8.0 and later before each post.
 */
package it.mivivia.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import it.mivivia.app.R;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.model.Notifica;

import java.math.BigInteger;
import java.util.Random;

public class NotificationExtenderOneSignal extends NotificationExtenderService {

    private final static String TAG = "NExtenderOneSignal";
    private static final String FIDELITY_NOTIFICATIONS = "fidelity_notifications_";

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();

        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                return builder.setColor(new BigInteger(Integer.toHexString(R.color.colorPrimary), 16).intValue());
            }
        };

        Log.d("OneSignalExample", "Notification displayed: " + receivedResult.payload.title + "\n" + receivedResult.payload.body);

        Notifica notifica = null;
        /*
         * se da rete (onesignal) non arriva nulla nel json notifica di onesignal, allora intercetta
         * l'errore in modo da evitare crash in cui notifica è null
         */
        try {
            // Returning false here, before any field of notifica is read, hands the push back to
            // OneSignal's default display; a missing additionalData throws too and ends the same
            // way.
            notifica = new Gson().fromJson(receivedResult.payload.additionalData.toString(), Notifica.class);
        }catch(Exception e){
            return false;
        }


        Log.d(TAG, "notifica object: " + notifica);

        // The badge count is saved under badgeUser with apply(), which writes asynchronously. A
        // push without a badge leaves the stored value as it was.
        if(notifica.getBadge() != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("badgeUser", notifica.getBadge()).apply();
        }

            sendNotification(notifica);


        return true;
    }

    /**
     * Builds the click intent, a random id and a notification with sound, vibration and lights for
     * one Notifica, then posts it.
     */
    private void sendNotification(Notifica notifica) {
            Intent resultIntent = null;
            resultIntent = new Intent(
                    this,
                    HomeActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (notifica != null) {
            // Extras follow a priority: a fidelity message gets fidelity=true plus title and
            // description, else an offer goes in offertaNotifica, else a link in linkNotifica,
            // else title and description for a text popup. idNotifica is added in every case.
            if (notifica.isFidelity()) { //fidelity message from admin

                resultIntent.putExtra("fidelity", true);
                resultIntent.putExtra("testoNotifica", notifica.getTitle());
                resultIntent.putExtra("descrizioneNotifica", notifica.getDescription());

            } else if (notifica.getOffer() != null) { //action offerta
                resultIntent.putExtra("offertaNotifica", notifica.getOffer());
            } else if (notifica.getLink() != null) { //action link
                resultIntent.putExtra("linkNotifica", notifica.getLink());
            } else if (notifica != null) {
                //action apertura popup con testo
                resultIntent.putExtra("testoNotifica", notifica.getTitle());
                resultIntent.putExtra("descrizioneNotifica", notifica.getDescription());
            }
            resultIntent.putExtra("idNotifica", notifica.getId());

            Random random = new Random();
            // A random id in [0, 10 000 000) keeps notifications, and their intents, from replacing
            // one another. Two can still share an id by chance.
            int notificationId = random.nextInt(10000000);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // include the latest text from your potentially long text in a big view
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(notifica.getTitle());
            bigStyle.bigText(notifica.getDescription());

            String NOTIFIC_MESSAGE_TYPE;

            NotificationChannel notificationChannel = null;
            // Every push uses the channel id fidelity_notifications_, whatever its kind, and the
            // visible channel name comes from the fidelity_notifications string resource.
            NOTIFIC_MESSAGE_TYPE = FIDELITY_NOTIFICATIONS;
            String channelName = getString(R.string.fidelity_notifications);
            // NotificationChannel exists only from API 26, so below that it stays null and is
            // never passed on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationChannel = new NotificationChannel(NOTIFIC_MESSAGE_TYPE, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            // Lights blink in the primary color, 100 ms on and 3000 ms off. Sound and vibration
            // come from the defaults, with the sound also set to the default notification tone,
            // and on 8.0 and later the channel's own settings take the place of these.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setStyle(bigStyle)
                    .setSmallIcon(R.mipmap.logo_mivivia_bianco)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(notifica.getTitle())
                    .setContentText(notifica.getDescription())
                    .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setLights(getResources().getColor(R.color.colorPrimary), 100, 3000)
                    .setSound(defaultSoundUri)
                    .setChannelId(NOTIFIC_MESSAGE_TYPE)
                    .setContentIntent(resultPendingIntent);


            // Creating a channel whose id already exists changes only its name and description, so
            // repeating the creation before each post leaves the channel as it is.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // channel vuoto se < Build.VERSION_CODES.O ma ignorato per versioni < 8.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(notificationChannel);

            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }
}
