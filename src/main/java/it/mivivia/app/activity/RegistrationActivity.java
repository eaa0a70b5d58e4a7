/*
 * Runs the first registration screen: a tap on the continue button plays a bounce, and only when
 * the bounce ends are the fields copied into the shared Registrazione and checked in a fixed
 * order. The sex choice reaches that same object separately through onCheckedChanged, so whichever
 * of the two runs first creates it. After the checks pass, the object is either forwarded to
 * Registration2Activity or sent by RegistrazioneTask. The task calls the web service on a worker
 * thread and leaves the text to show in resultString. On success it opens LoginActivity; a failed
 * local check or call only shows a toast and leaves the form as it is.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.EditTextMivivia;
import it.mivivia.app.model.ErrorResponse;
import it.mivivia.app.model.RegistrationResponse;
import it.mivivia.app.model.Registrazione;
import it.mivivia.app.model.RegistrazioneCompleta;
import it.mivivia.app.model.Sesso;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * First registration screen. It collects name, surname, sex, email and password (the last two
 * entered twice) and checks them locally. If they pass, it sends a basic registration through
 * RegistrazioneTask; on success it opens LoginActivity. Started for the card (the boolean extra
 * "registrationForFidelity"), it hands the Registrazione on to Registration2Activity instead.
 */
public class RegistrationActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

    private EditTextMivivia nome;
    private EditTextMivivia cognome;
    private ImageView backArrow;
    private RadioGroup radioGroup;
    private EditTextMivivia email1;
    private EditTextMivivia email2;
    private EditTextMivivia password1;
    private EditTextMivivia password2;
    private ProgressBar progressBar;
    /**
     * Created on first need by onCheckedChanged or the button handler. Both write into this one
     * instance, so a sex chosen before the tap survives the later field copy.
     */
    private Registrazione registrazione;
    /**
     * Message handed from doInBackground to onPostExecute: the success text, or the first server
     * error text. Only a non-null error message overwrites it, so it can still hold text from an
     * earlier attempt.
     */
    private String resultString;

    /**
     * Extra key for the Registrazione sent to Registration2Activity; the receiver has to read it
     * under the same key.
     */
    private final static String REGISTRATION_LABEL = "registration";
    private TextViewMivivia eula;
    private ButtonMivivia continuaBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_registration);

        AnalyticsBuilder.sendScreen("Registration 1", this);
        //nasconde la tastiera se si clicca al di fuori della stessa
        UtilsUI.setupUI(findViewById(R.id.parent_reg1), RegistrationActivity.this);
        nome = (EditTextMivivia) findViewById(R.id.input_name);
        cognome = (EditTextMivivia) findViewById(R.id.input_cognome);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(this);
        email1 = (EditTextMivivia) findViewById(R.id.input_email1);
        email2 = (EditTextMivivia) findViewById(R.id.input_email2);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Raised above its siblings so the spinner shown by RegistrazioneTask is drawn over the
        // form rather than behind it.
        progressBar.bringToFront();

        password1 = (EditTextMivivia) findViewById(R.id.input_password1);
        // Password variation masks the text. The typeface is applied after setInputType because
        // switching to a password type can reset the font.
        password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Book.ttf");
        password1.setTypeface(tf);
        password2 = (EditTextMivivia) findViewById(R.id.input_password2);
        password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password2.setTypeface(tf);

        backArrow = (ImageView) findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        continuaBtn = (ButtonMivivia) findViewById(R.id.button_next);
        continuaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The form is read in onAnimationEnd, not in the click itself, so validation
                // starts only once the bounce finishes.
                Animation animation = AnimationUtils.loadAnimation(RegistrationActivity.this, R.anim.bounce_anim);
                AnimUtils.bounceView(animation, continuaBtn, RegistrationActivity.this);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {


                        if (registrazione == null)
                            registrazione = new Registrazione();

                        // Values are copied before any check, so a failed attempt still leaves
                        // them in registrazione. The email is stored lower-cased and every value
                        // trimmed, while the checks below read the raw field text again.
                        registrazione.setNome(nome.getText().toString().trim());
                        registrazione.setCognome(cognome.getText().toString().trim());
                        registrazione.setEmail(email1.getText().toString().trim().toLowerCase());
                        registrazione.setPassword(password1.getText().toString().trim());
                        registrazione.setConfermaPassword(password2.getText().toString().trim());

                        // -1 means no radio button is selected; the sex is required and is checked
                        // before the text fields.
                        if (radioGroup.getCheckedRadioButtonId() == -1)
                            Toast.makeText(RegistrationActivity.this, getString(R.string.completa_tutti_campi), Toast.LENGTH_SHORT).show();
                        else {
                            if (!nome.getText().toString().equals("") &&
                                    !cognome.getText().toString().equals("") &&
                                    !email1.getText().toString().equals("") &&
                                    !email2.getText().toString().equals("") &&
                                    !password1.getText().toString().equals("") &&
                                    !password2.getText().toString().equals("")) {

                                //alerts
                                if (!password1.getText().toString().equals(password2.getText().toString()) &&
                                        !email1.getText().toString().equals(email2.getText().toString()))
                                    Toast.makeText(RegistrationActivity.this, getString(R.string.email_password_non_corrispondono), Toast.LENGTH_SHORT).show();


                                else if (!password1.getText().toString().equals(password2.getText().toString()))
                                    Toast.makeText(RegistrationActivity.this, getString(R.string.password_non_corrispondono), Toast.LENGTH_SHORT).show();


                                else if (!email1.getText().toString().toLowerCase().equals(email2.getText().toString().toLowerCase()))
                                    Toast.makeText(RegistrationActivity.this, getString(R.string.email_non_corrispondono), Toast.LENGTH_SHORT).show();

                                else if (!email1.getText().toString().contains("@") || !email2.getText().toString().contains("@") ||
                                        !email1.getText().toString().contains(".") || !email2.getText().toString().contains("."))
                                    Toast.makeText(RegistrationActivity.this, "Formato email errato", Toast.LENGTH_SHORT).show();

                                else {
                                    // Connectivity is tested before the privacy box, so an offline
                                    // user sees the connection toast even with the box unticked.
                                    if (CheckNetwork.isInternetAvailable(RegistrationActivity.this)) {

                                        CheckBox newsletterCB = (CheckBox) findViewById(R.id.check_newsletter);
                                        CheckBox privacyCB = (CheckBox) findViewById(R.id.check_privacy);
                                        // Privacy consent is mandatory; the newsletter box only
                                        // sets a flag on the request.
                                        if (!privacyCB.isChecked())
                                            Toast.makeText(RegistrationActivity.this, getString(R.string.accetta_informativa_privacy), Toast.LENGTH_SHORT).show();
                                        else {
                                            registrazione.setPrivacyConsent(true);
                                            if (newsletterCB.isChecked()) {
                                                registrazione.setNewsletter(true);
                                            } else
                                                registrazione.setNewsletter(false);
                                            // Card path: no call is made here. The whole
                                            // Registrazione goes to Registration2Activity, and
                                            // this screen stays below it in the back stack.
                                            if (getIntent().getBooleanExtra("registrationForFidelity", false)) {
                                                Intent intent = new Intent(RegistrationActivity.this, Registration2Activity.class);
                                                intent.putExtra(REGISTRATION_LABEL, registrazione);
                                                startActivity(intent);
                                            } else {
                                                // Basic path: a null RegistrazioneCompleta makes the
                                                // task send registrazione through the plain
                                                // registration call.
                                                new RegistrazioneTask(null).execute();
                                            }

                                        }
                                    } else
                                        Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(RegistrationActivity.this, getString(R.string.completa_tutti_campi), Toast.LENGTH_SHORT).show();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the sex as soon as it is picked. Any id other than the two known buttons leaves the
     * previous value untouched.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if (registrazione == null)
            registrazione = new Registrazione();
        if (checkedId == R.id.radiobutton_m) {
            registrazione.setSesso(Sesso.M);
        } else if (checkedId == R.id.radiobutton_f) {
            registrazione.setSesso(Sesso.F);
        }
    }


    /**
     * Sends either the RegistrazioneCompleta it was built with or, when that is null, the
     * activity's registrazione. The outcome reaches onPostExecute on the UI thread as a Boolean.
     */
    private class RegistrazioneTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Null selects the basic call; on success it also selects which analytics event is sent.
         */
        private final RegistrazioneCompleta registrazioneCompleta;

        public RegistrazioneTask(RegistrazioneCompleta registrazioneCompleta) {
            this.registrazioneCompleta = registrazioneCompleta;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on the worker thread, so the blocking call.execute() below does not stall the
            // UI.
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            RegistrationResponse registrationResponse = null;
            try {

                Call<RegistrationResponse> call = null;
                if (registrazioneCompleta != null) {
                    System.out.println("clienti newsletter" + registrazioneCompleta.getNewsletter());
                    call = pwsi.registrazioneCompleta(registrazioneCompleta);
                } else {
                    System.out.println("clienti newsletter" + registrazione.getNewsletter());
                    call = pwsi.registrazione(registrazione);
                }

                // Synchronous call. Network or conversion failures throw into the outer catch,
                // which returns false and leaves resultString as it was.
                Response<RegistrationResponse> response = call.execute();

                registrationResponse = response.body();
                ResponseBody errorBody = response.errorBody();

                // Retrofit leaves the body null for non-2xx responses. The message is then taken
                // from the first entry of the "errors" array in the error body, replacing the text
                // of an earlier attempt.
                if (registrationResponse == null) {
                    try {
                        // Any parse problem, such as a non-JSON body, no "errors" key or an empty
                        // array, falls to the catch below and still yields false.
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        JSONArray errorsArray = jsonObject.getJSONArray("errors");
                        ErrorResponse errorResponse = new Gson().fromJson(errorsArray.get(0).toString(), ErrorResponse.class);
                        if (errorResponse.getMetaString() != null) {
                            resultString = errorResponse.getMetaString();
                        }

                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (errorBody != null) {
                            return false;
                        }

                        return false;
                    }

                } else {
                    System.out.println("responseString" + registrationResponse);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("error", String.valueOf(ex.getMessage()));
                return false;
            }

            // Reached only with a non-null body. A body that carries errors counts as a failure
            // and shows its first error, as an error status does.
            if (registrationResponse.getErrors() != null) {
                // An empty errors list still counts as a failure but leaves resultString
                // unchanged.
                if (!registrationResponse.getErrors().isEmpty()) {
                    resultString = registrationResponse.getErrors().get(0).getMetaString();
                }
                return false;
            } else {
                // Success needs a body whose errors field is null.
                resultString = getString(R.string.registrazione_completa_valida_email);

                return true;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hidden on both outcomes before the toast is shown.
            progressBar.setVisibility(View.GONE);

            if (result) {
                if (registrazioneCompleta != null) {
                    AnalyticsBuilder.sendEvent("sign_up", "UX", "Registrazione completa", "Registrazione completa con fidelity");
                } else {
                    AnalyticsBuilder.sendEvent("sign_up", "UX", "Registrazione", "Registrazione senza fidelity");
                }
                Toast.makeText(RegistrationActivity.this, resultString, Toast.LENGTH_LONG).show();

                // CLEAR_TOP closes any screens above an existing LoginActivity in the task, so
                // back does not return to this form. The boolean extra is set to true on the way.
                Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
                intent.putExtra("extraAvvenutaRegistrazione", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else {
                // On failure the form keeps its contents, so the user can correct them and tap
                // again.
                Toast.makeText(RegistrationActivity.this, resultString, Toast.LENGTH_LONG).show();
            }

        }
    }
}
