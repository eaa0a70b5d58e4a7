package it.mivivia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Classe utilizzata nei CardView delle liste. Usa la cache manager di sistema.
 *
 */

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        String urlAbsolute = urls[0];

        // Il server restituisce le immagini con un percorso relativo "uploads/23123/dsafsa.png"
        // Quindi se la stringa inizia con "uploads/" si concatena l'indirizzo server con il percorso relativo.
        if (urls[0] != null && urls[0].startsWith("uploads/")) {
            urlAbsolute = Const.BASE_URL + urls[0];
        }

        try (InputStream in = new java.net.URL(urlAbsolute).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Aggiunto alla cache solo i bitmap che non sono null (quindi dalla seconda volta che viene aperto
        // usa la cache)
        if (bitmap != null) {
            CacheBitmapManager.addBitmapToMemoryCache(urlAbsolute, bitmap);
        }

        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }
}
