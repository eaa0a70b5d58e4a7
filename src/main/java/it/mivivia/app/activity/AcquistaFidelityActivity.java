/*
 * Shows the online fidelity-card purchase page inside a WebView, stripped of site chrome and
 * logged in with the stored credentials when both are present. onCreate builds the form body and
 * starts a LoadWebViewTask, which fetches and prunes the page with Jsoup off the main thread and
 * then hands the HTML to the WebView. The WebView's client blocks every navigation and starts a
 * new task only for the purchase page or shopping pages, so later pages take the same
 * fetch-and-prune path.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import it.mivivia.app.R;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AcquistaFidelityActivity extends Activity {
    /**
     * The purchase address; tasks compare their URL against it to decide whether to send the
     * login.
     */
    private String urlBuilt;
    // the login, form-encoded for the body of a POST to the purchase page; null without a login
    private String postEncodedHTMLString;
    private WebView webShopMivivia;
    private ProgressBar progressBar;

    //Proprietà
    private final String URL_ACQUISTA_FIDELITY = "https://m.store.example/fidelity-card/acquista/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acquista_fidelity);

        overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_bottom);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);

        webShopMivivia = (WebView) findViewById(R.id.webview_shop_mivivia);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userKey = prefs.getString("mivivia_key", null);
        String psw = prefs.getString("mivivia_password", null);
        // Both values are needed and are percent-encoded; if either is missing the body stays null
        // and the page is fetched by GET without a login.
        if (userKey != null && psw != null)
            postEncodedHTMLString = "pid=" + Uri.encode(userKey) + "&ppwd=" + Uri.encode(psw);
        urlBuilt = URL_ACQUISTA_FIDELITY;
        // With no connection only a toast is shown, and the progress bar stays visible.
        if (CheckNetwork.isInternetAvailable(this)) {
            new LoadWebViewTask(urlBuilt).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Acquista fidelity", this);
    }

    protected class LoadWebViewTask extends AsyncTask<Void, Void, Document> {

        private String url;
        // the credentials are posted to the purchase page only
        private String body;

        public LoadWebViewTask(String url) {
            super();
            this.url = url;
            // A shopping link gets a null body here, so it is fetched by GET.
            this.body = url.equals(urlBuilt) ? postEncodedHTMLString : null;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            return cleanDocument(url);
        }

        private Document cleanDocument(String url) {
            Document doc = null;

            try {
                // Posts the form body when there is one, otherwise does a GET; an IOException
                // leaves doc null, and onPostExecute then lets the WebView load the address
                // itself.
                doc = body != null ? Jsoup.connect(url).requestBody(body).post() : Jsoup.connect(url).get();

                Elements elem = doc.getElementsByClass("left-off-canvas-toggle");
                Elements footer = doc.getElementsByTag("footer");
                Elements cookies = doc.getElementsByClass("cookies");
                Elements header = doc.getElementsByTag("header");
                Elements top = doc.getElementsByClass("prod-top");
                Element shopFinder = doc.getElementById("top-menu");
                // getElementById returns null when nothing matches, hence the checks below; each
                // removal strips a piece of site chrome such as the menu toggle, header, footer or
                // cookie banner.
                Element agg = doc.getElementById("Update");

                if (elem != null)
                    elem.remove();
                if (footer != null)
                    footer.remove();
                if (cookies != null)
                    cookies.remove();
                if (header != null)
                    header.remove();
                if (agg != null)
                    agg.remove();
                if (top != null)
                    top.remove();
                if (shopFinder != null)
                    shopFinder.remove();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            super.onPostExecute(doc);
            Log.d("URL", "onPostExecute");
            webShopMivivia.getSettings().setJavaScriptEnabled(true);
            webShopMivivia.getSettings().setDomStorageEnabled(true);
            webShopMivivia.getSettings().setAppCacheEnabled(true);
            webShopMivivia.getSettings().setUserAgentString("Android");
            // Without a parsed document the WebView fetches the page directly, repeating the POST
            // so the login still reaches the purchase page.
            if (doc == null && body != null) {
                webShopMivivia.postUrl(url, body.getBytes());
            } else if (doc == null) {
                webShopMivivia.loadUrl(url);
            } else
                webShopMivivia.loadDataWithBaseURL(url, doc.toString(), "text/html", "utf-8", "");
            webShopMivivia.setWebViewClient(new WebViewClient() {
                @Override
                @JavascriptInterface
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true for every URL means the WebView never navigates by itself;
                    // any link other than the purchase page or a shopping page does nothing when
                    // tapped.
                    if(url.equals(urlBuilt) || url.contains("/shopping/")) {
                        LoadWebViewTask loadTask = new LoadWebViewTask(url);
                        // The thread-pool executor lets this fetch run alongside other tasks
                        // instead of queuing behind them on the default serial executor.
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return true;
                }
            });
        }
    }

}
