package it.mivivia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilizzata per le locations per mostrare il nome e l'immagine.
 *
 */

public class DownloadListImagesTask extends AsyncTask<String, Void, List<Bitmap>> {

    List<String> urls;

    public DownloadListImagesTask(List<String> urls) {
        this.urls = urls;
    }

    protected List<Bitmap> doInBackground(String... params) {
        Bitmap logo;

        List<Bitmap> bitmapList = new ArrayList<>();
        for (String url : urls) {
            try {

                // Recupero il bitmap dalla cache
                logo = CacheBitmapManager.getBitmapFromMemCache(url);

                // Se il bitmap non è in cache lo scarico e lo salvo in cache
                if (logo == null) {
                    try (InputStream in = new java.net.URL(url).openStream()) {
                        logo = BitmapFactory.decodeStream(in);
                    }
                    CacheBitmapManager.addBitmapToMemoryCache(url, logo);
                }

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                continue;
            }

            bitmapList.add(logo);
        }
        return bitmapList;
    }

    protected void onPostExecute(List<Bitmap> result) {
    }
}
