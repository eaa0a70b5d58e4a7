package it.mivivia.app.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.ui.DialogTextButton;

/**
 * Asks the server whether the installed version needs an update. If so, it shows the dialog that
 * leads to the app's page in the store app (or to the store's web page without the store app).
 */
public class AlertUpdate extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;

    public AlertUpdate(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
        try {
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return pwsi.checkNeedUpdate(versionName).execute().body();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean needUpdate) {
        super.onPostExecute(needUpdate);
        if (needUpdate != null && needUpdate && !activity.isFinishing()) {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            new DialogTextButton(activity, activity.getString(R.string.aggiornamento_titolo), activity.getString(R.string.aggiornamento_testo),
                    activity.getString(R.string.aggiornamento_azione), storeIntent, webIntent, true).show();
        }
    }
}
