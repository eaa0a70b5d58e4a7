/*
 * Second step of sign-up, using the first step's data passed in as a serialized Registrazione. The
 * user registers either without a loyalty card, or with one, which needs a card number and a birth
 * date taken from a date dialog. Each button runs a bounce animation and acts only when it ends,
 * checking privacy consent and copying the newsletter choice before starting a RegistrazioneTask.
 * The task posts one of two requests and turns the reply or its error body into a success flag
 * plus a message in resultString. On success it opens the login screen; on failure the user stays
 * here to retry.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.EditTextMivivia;
import it.mivivia.app.model.ErrorResponse;
import it.mivivia.app.model.RegistrationResponse;
import it.mivivia.app.model.Registrazione;
import it.mivivia.app.model.RegistrazioneCompleta;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class Registration2Activity extends Activity implements DatePickerDialog.OnDateSetListener  {

     private static final String URL_INFORMATIVA_PRIVACY = "http://www.privacylab.it/informativa.php?YOUR_PRIVACYLAB_ID";
    private static final String REGISTRATION_LABEL = "registration";


    private DatePicker datePicker;
    private int year, month, day;

    private EditTextMivivia numeroFidelity;
    private TextViewMivivia dataNascitaFidelity;

    private String giornoNascita;
    private String meseNacita;
    /**
     * Set only in onDateSet, along with giornoNascita and meseNacita, so all three are either
     * unset or set together.
     */
    private String completeDataNascita;

    private ButtonMivivia registrazioneSenzaCardButton;
    private ButtonMivivia registrazioneConCardButton;
    private ButtonMivivia acquistaFidelity;


    private TextViewMivivia informativaPrivacy;
    private ProgressBar progressBar;
    private ImageView backArrow;
    /**
     * Written by RegistrazioneTask on its background thread and read in onPostExecute, which
     * AsyncTask runs after doInBackground returns.
     */
    private String resultString;

    /**
     * The no-card path sends this object itself after setting consent and newsletter, while the
     * card path copies its fields into a RegistrazioneCompleta.
     */
    Registrazione registration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.content_registration2);
        UtilsUI.setupUI(findViewById(R.id.parent_reg2), Registration2Activity.this);

        // Read from the extra under REGISTRATION_LABEL; the caller must put it there, since both
        // registration buttons dereference it.
        registration = (Registrazione) getIntent().getSerializableExtra(REGISTRATION_LABEL);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.bringToFront();

        numeroFidelity = (EditTextMivivia) findViewById(R.id.input_numero_fidelity);

        dataNascitaFidelity = (TextViewMivivia) findViewById(R.id.input_nascita_fidelity);
        dataNascitaFidelity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();

                // The dialog opens on today's date and reports the choice to this activity's
                // onDateSet.
                com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                        Registration2Activity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)

                );
                dpd.setTitle(getString(R.string.hint_nascita_fidelity));
                dpd.setAccentColor(getResources().getColor(R.color.mdtp_accent_color));

                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        backArrow = (ImageView) findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        informativaPrivacy = (TextViewMivivia) findViewById(R.id.informativa_privacy);
        informativaPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy page in whichever app handles web links.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_INFORMATIVA_PRIVACY));
                startActivity(i);
            }
        });

        acquistaFidelity = (ButtonMivivia) findViewById(R.id.button_acquista_fidelity);
        acquistaFidelity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Animation bounceAnimation = AnimationUtils.loadAnimation(Registration2Activity.this, R.anim.bounce_anim);
                AnimUtils.bounceView(bounceAnimation, acquistaFidelity, Registration2Activity.this);
                bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only navigation waits for this bounce, and no network or input check is
                        // made here.
                        startActivity(new Intent(Registration2Activity.this, AcquistaFidelityActivity.class));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        registrazioneSenzaCardButton = (ButtonMivivia) findViewById(R.id.button_registrala_in_seguito);
        registrazioneSenzaCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation bounceAnimation = AnimationUtils.loadAnimation(Registration2Activity.this, R.anim.bounce_anim);

                AnimUtils.bounceView(bounceAnimation, registrazioneSenzaCardButton, Registration2Activity.this);
                bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // In this path the network is checked before the privacy box, while the
                        // card path below checks it last, after all input checks pass.
                        if (CheckNetwork.isInternetAvailable(Registration2Activity.this)) { //returns true if internet available
                            CheckBox checkNewsletter;
                            checkNewsletter = (CheckBox) findViewById(R.id.check_newsletter);
                            CheckBox privacy;
                            privacy = (CheckBox) findViewById(R.id.check_privacy);
                            if(!privacy.isChecked()){
                                Toast.makeText(Registration2Activity.this, getString(R.string.accetta_informativa_privacy), Toast.LENGTH_SHORT).show();
                            } else {

                                // Consent is only ever set to true, because an unchecked box stops
                                // before any request is sent.
                                registration.setPrivacyConsent(true);

                                if (checkNewsletter.isChecked()){
                                    registration.setNewsletter(true);
                                } else {
                                    registration.setNewsletter(false);
                                }

                                // A null RegistrazioneCompleta makes the task use the plain
                                // registration call and send the registration field.
                                new RegistrazioneTask(null).execute();
                            }
                        } else {
                            Toast.makeText(Registration2Activity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


            }
        });

        registrazioneConCardButton = (ButtonMivivia) findViewById(R.id.button_registra_fidelity);
        registrazioneConCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Animation bounceAnimation = AnimationUtils.loadAnimation(Registration2Activity.this, R.anim.bounce_anim);
                AnimUtils.bounceView(bounceAnimation, registrazioneConCardButton, Registration2Activity.this);
                bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RegistrazioneCompleta registrazioneCompleta = new RegistrazioneCompleta();
                        registrazioneCompleta.setNome(registration.getNome());
                        registrazioneCompleta.setCognome(registration.getCognome());
                        // The email is lower-cased for the card request, while the no-card path
                        // sends it as entered in the first step.
                        registrazioneCompleta.setEmail(registration.getEmail().toLowerCase());
                        registrazioneCompleta.setPassword(registration.getPassword());
                        registrazioneCompleta.setConfermaPassword(registration.getConfermaPassword());

                        CheckBox checkNewsletter;
                        checkNewsletter = (CheckBox) findViewById(R.id.check_newsletter);

                        CheckBox privacy;
                        privacy = (CheckBox) findViewById(R.id.check_privacy);

                        if(!privacy.isChecked()){
                            Toast.makeText(Registration2Activity.this, getString(R.string.accetta_informativa_privacy), Toast.LENGTH_SHORT).show();
                        } else {

                            if (checkNewsletter.isChecked()) {
                                registrazioneCompleta.setNewsletter(true);
                            } else {
                                registrazioneCompleta.setNewsletter(false);
                            }

                            // Only emptiness is checked, and the card number is then sent exactly
                            // as typed, without trimming.
                            if (numeroFidelity.getText().length() == 0) {

                                Toast.makeText(Registration2Activity.this, getString(R.string.numer_fidelity_mancante), Toast.LENGTH_LONG).show();

                                return;
                            }

                            registrazioneCompleta.setCodiceFidelity(numeroFidelity.getText().toString());

                            // birth date is unset until the picker has been used
                            if (giornoNascita == null || giornoNascita.length() == 0
                                    || meseNacita == null || meseNacita.length() == 0) {

                                Toast.makeText(Registration2Activity.this, getString(R.string.data_fidelity_mancante), Toast.LENGTH_LONG).show();

                                return;
                            }



                            // Because onDateSet sets the date string together with day and month,
                            // passing the check above means this value is present.
                            registrazioneCompleta.setDataNascita(completeDataNascita);

                            if (CheckNetwork.isInternetAvailable(Registration2Activity.this)) { //returns true if internet available
                                new RegistrazioneTask(registrazioneCompleta).execute();
                            } else {
                                Toast.makeText(Registration2Activity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

    }

    @Override
    protected void onResume() {

        super.onResume();
        AnalyticsBuilder.sendScreen("Registration 2", this);
    }

    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int month, int dayOfMonth) {

        // The picker counts months from 0, as Calendar does. Picking 5 March 2000 gives month 2,
        // which becomes 3 here, so meseNacita is "3" and calendar.set gets 2 back, formatting as
        // 2000-03-05T, then the current GMT time, then Z.
        month++;
        this.meseNacita = String.valueOf(month);
        this.giornoNascita = String.valueOf(dayOfMonth);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Only the date fields are set, so the time of day stays the current time. The calendar
        // and the format are both in GMT, so the picked date is sent whatever the device's zone.
        calendar.set(year, month - 1, dayOfMonth);
        this.completeDataNascita = sdf.format(calendar.getTime());


        // Day and month have no leading zeros, so 5 March 2000 shows as 5/3/2000.
        dataNascitaFidelity.setText(giornoNascita + "/" + meseNacita + "/" + year);


    }

    /**
     * Returns true only for a success status whose body carries no error list, and false for every
     * other outcome, updating resultString when an error message can be read.
     */
    private class RegistrazioneTask extends AsyncTask <Void, Void, Boolean>{

        private final RegistrazioneCompleta registrazioneCompleta;

        public RegistrazioneTask(RegistrazioneCompleta registrazioneCompleta) {
            this.registrazioneCompleta = registrazioneCompleta;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request starts, and onPostExecute hides the bar
            // again in every outcome.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void...voids) {

            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);

            Call<RegistrationResponse> registrationResponseCall = null;

            RegistrationResponse registrazioneResponse;
            try {
                // The same task class serves both buttons and picks the endpoint from whether it
                // was given a RegistrazioneCompleta.
                if(registrazioneCompleta != null) {
                    System.out.println("clienti newsletter"+ registrazioneCompleta.getNewsletter());
                    registrationResponseCall = pwsi.registrazioneCompleta(registrazioneCompleta);
                } else {
                    System.out.println("clienti newsletter"+ registration.getNewsletter());
                    registrationResponseCall = pwsi.registrazione(registration);

                }

                    // Blocks the background thread until the reply arrives; for a non-success
                    // status body() is null and the payload is only in errorBody().
                    Response<RegistrationResponse> registrationResponse= registrationResponseCall.execute();
                    registrazioneResponse = registrationResponse.body();

                    ResponseBody errorBody = registrationResponse.errorBody();

                    if (registrazioneResponse == null) {

                        try {
                            JSONObject jObjError = null;
                            JSONArray jsonArray = null;

                                // The error body is read as a JSON object holding an "errors"
                                // array, and string() consumes the body, so it can be read only
                                // once.
                                jObjError = new JSONObject(registrationResponse.errorBody().string());

                                jsonArray = jObjError.getJSONArray("errors");

                            Gson gson = new Gson();
                            // Only the first element of the array is turned into an ErrorResponse,
                            // and later errors are not shown.
                            ErrorResponse errorResponse = gson.fromJson(jsonArray.get(0).toString(), ErrorResponse.class);

                            // Each failure replaces the text of an earlier one.
                            if (errorResponse.getMetaString() != null){
                                resultString = errorResponse.getMetaString();
                            }

                            return false;



                        } catch (Exception e) {
                            // A body that is not JSON, lacks "errors" or has an empty array throws
                            // and lands here, and the task still returns false with resultString
                            // unchanged.
                            e.printStackTrace();
                        }
                        if (errorBody != null) {
                            return false;
                        }
                        return false;

                    } else {
                        String responseString = registrazioneResponse.toString();
                        System.out.println("responseString"+responseString);
                    }


            } catch (Exception e) {
                // Exceptions from making the call, such as an IOException when the network drops,
                // return false without changing resultString.
                e.printStackTrace();

                Log.e("error", String.valueOf(e.getMessage()));
                return false;
            }

            // A successful status whose body still lists errors counts as failure, and shows its
            // first error, as an error status does.
            if (registrazioneResponse.getErrors() != null) {
                // A non-null but empty list has no first error to show, so resultString keeps its
                // value while the result is still false.
                if (!registrazioneResponse.getErrors().isEmpty()) {
                    resultString = registrazioneResponse.getErrors().get(0).getMetaString();
                }
                return false;
            } else {
                // On success the message is a fixed string resource, not text from the server's
                // reply.
                resultString = getString(R.string.registrazione_completa_valida_email);
                return true;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result) {
                // The analytics label records which path succeeded, judged by whether a
                // RegistrazioneCompleta was passed in.
                if (registrazioneCompleta != null){
                    AnalyticsBuilder.sendEvent("sign_up",
                            "UX",
                            "Registrazione completa",
                            "Registrazione completa con fidelity");
                } else {
                    AnalyticsBuilder.sendEvent("sign_up",
                            "UX",
                            "Registrazione",
                            "Registrazione senza fidelity");
                }


                Toast.makeText(Registration2Activity.this, resultString, Toast.LENGTH_LONG).show();
                Intent i = new Intent(Registration2Activity.this, LoginActivity.class);
                // Tells the login screen that a registration has just completed.
                i.putExtra("extraAvvenutaRegistrazione", true);
                // If a login activity is already in the task, CLEAR_TOP closes the screens above
                // it, this one included, so the back key does not return to sign-up.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Registration2Activity.this.startActivity(i);


            } else {
                // On failure the screen stays open with its inputs kept, so the user can correct
                // them and press a button again.
                Toast.makeText(Registration2Activity.this, resultString, Toast.LENGTH_LONG).show();
            }
        }
    }
}
