/*
 * Lets a user ask for a password reminder by email. A click bounces the button, and only when the
 * bounce ends is the trimmed email checked for being non-empty and, if the device is online,
 * posted by a background task. A null result from the task shows a generic error, and any other
 * result shows the server's message; either way the screen then closes. The click handler and the
 * task share the button's clickable flag and the progress bar, and each path that blocks the
 * button also restores it.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.EditTextMivivia;
import it.mivivia.app.model.MetaRecuperoPasswordResponse;
import it.mivivia.app.model.RequestRecuperoPassword;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class RecuperoPasswordActivity extends Activity implements View.OnClickListener {

    private EditTextMivivia emailRecupero;
    private ButtonMivivia buttonRecuperoPassword;
    private ProgressBar progressBar;
    /**
     * Null until the first request is sent; onDestroy uses it to cancel a request that is still
     * running.
     */
    private PostRecuperoPasswordTask postRecuperoPasswordTask;

    private WebView webShopMivivia;
    private String urlBuilt;
    private final String URL_ACQUISTA_FIDELITY = "https://www.shop.example/reminder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recupero_password);

        // Opens with a slide from the bottom, and onBackPressed plays the slide toward the top on
        // closing.
        overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_bottom);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Brought above the other views so the spinner is not hidden behind the form, then kept
        // hidden until a request starts.
        progressBar.bringToFront();
        progressBar.setVisibility(View.GONE);

        emailRecupero = (EditTextMivivia) findViewById(R.id.recupero_email);
        buttonRecuperoPassword = (ButtonMivivia) findViewById(R.id.button_recupero);
        buttonRecuperoPassword.setOnClickListener(this);


    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);

    }

    @Override
    protected void onResume() {

        super.onResume();
        AnalyticsBuilder.sendScreen("Recupero Password", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running no longer acts on this closed screen.
        if (postRecuperoPasswordTask != null) {
            postRecuperoPasswordTask.cancel(true);
        }
    }


    @Override
    public void onClick(View v) {
        final Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce_anim);

        AnimUtils.bounceView(bounceAnimation, buttonRecuperoPassword, this);
        // The check and the request run only when the bounce ends, so the email is read as it is
        // at that moment, not at the tap.
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An email of only spaces counts as empty: "   " trims to length 0, shows the
                // invalid-email toast and leaves the button and spinner untouched.
                if (emailRecupero.getText().toString().trim().length() < 1){
                    Toast.makeText(RecuperoPasswordActivity.this, getString(R.string.inserisci_email_valida), Toast.LENGTH_SHORT).show();

                } else {
                    // Blocks the button while a request is in flight. Both the offline branch and
                    // onPostExecute restore it.
                    buttonRecuperoPassword.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    if (CheckNetwork.isInternetAvailable(RecuperoPasswordActivity.this)) { //returns true if internet available
                        // Sends the text trimmed, as checked above.
                        postRecuperoPasswordTask = new PostRecuperoPasswordTask(emailRecupero.getText().toString().trim());
                        postRecuperoPasswordTask.execute();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        buttonRecuperoPassword.setClickable(true);
                        Toast.makeText(RecuperoPasswordActivity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    }
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Runs the reminder request off the main thread and reports on it, with null meaning there was
     * no usable answer.
     */
    protected class PostRecuperoPasswordTask extends AsyncTask <Void, Void, MetaRecuperoPasswordResponse> {

        private String email;

        public  PostRecuperoPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected MetaRecuperoPasswordResponse doInBackground(Void...voids) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            RequestRecuperoPassword requestReminderPassword = new RequestRecuperoPassword();
            requestReminderPassword.setEmail(email);
            Call<MetaRecuperoPasswordResponse> recuperoPasswordCall = pwsi.postRecuperoPassword(requestReminderPassword);
            try {
                // execute() blocks this background thread until the reply arrives, and body() is
                // null for a non-success status, so onPostExecute treats an error status the same
                // as a network failure.
                Response<MetaRecuperoPasswordResponse> recuperoPasswordResponse = recuperoPasswordCall.execute();
                return recuperoPasswordResponse.body();
            } catch (IOException e) {
                // An IOException, such as no connection or a timeout, ends in the same null
                // result.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MetaRecuperoPasswordResponse recuperoPasswordResponse) {
            super.onPostExecute(recuperoPasswordResponse);

            progressBar.setVisibility(View.GONE);
            if (recuperoPasswordResponse == null) {
                Toast.makeText(RecuperoPasswordActivity.this, getString(R.string.errore_richiesta), Toast.LENGTH_LONG).show();

            } else {

                    // Html.fromHtml lets the server's message carry markup, which the toast shows
                    // as styled text.
                    Toast
                            .makeText(RecuperoPasswordActivity.this, Html.fromHtml(recuperoPasswordResponse.getMessage()), Toast.LENGTH_LONG)
                            .show();

            }
            // The screen closes after any answer, success or error, with the same slide transition
            // as the back key.
            RecuperoPasswordActivity.this.onBackPressed();
            buttonRecuperoPassword.setClickable(true);

        }
    }
}
