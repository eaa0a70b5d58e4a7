/*
 * Lets a logged-in user link a fidelity card to their account by typing the card number and the
 * holder's surname and name, and by picking a birth date. onCreate requires the stored key and
 * password and wires the date field to a date picker. It also wires the button to a bounce
 * animation; when the bounce ends, the inputs are validated and, with a network available,
 * AssociaFidelityTask is started. The picker callback keeps the date as separate day, month and
 * year strings and shows it in the field. The task re-reads that text, converts it to a GMT
 * timestamp and sends a user-update request built from the form and from stored profile values,
 * then shows the outcome as a toast and closes the screen on success.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.EditTextMivivia;
import it.mivivia.app.model.ErrorBody;
import it.mivivia.app.model.ErrorResponse;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.model.UserRequestModifica;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import retrofit2.Response;

public class AssociaFidelityActivity extends Activity implements DatePickerDialog.OnDateSetListener {

    private EditTextMivivia numeroFidelity, cognomeFidelity, nomeFidelity;
    private TextViewMivivia dataNascitaFidelity;
    /**
     * Day, month (1-based) and year of the chosen birth date as decimal strings; all three stay
     * null until a date is picked, and both the picker preset and the button validation test for
     * that.
     */
    private String giornoNascita = null, meseNacita = null, annoNascita= null;
    private String completeDataNascita = null;
    /**
     * Credentials read from default shared preferences in onCreate; key is passed to the update
     * request.
     */
    private String key, pass;
    private ProgressBar progressBar;
    private ButtonMivivia associaFidelityButton;
    private WebView webShopMivivia;
    private String urlBuilt;
    private final String URL_ACQUISTA_FIDELITY = "https://m.store.example/Customer/Password_Recovery.aspx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_associa_fidelity);
        overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_bottom);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.bringToFront();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        key = preferences.getString("mivivia_key", null);
        pass = preferences.getString("mivivia_password", null);

        // Without both stored credentials the screen closes before any view is wired, so the rest
        // of the class can rely on key and pass being non-null.
        if (key == null || pass == null) {
            Toast.makeText(this, getString(R.string.login_necessario), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        numeroFidelity = (EditTextMivivia) findViewById(R.id.input_numero_fidelity);
        cognomeFidelity = (EditTextMivivia) findViewById(R.id.input_cognome_fidelity);
        nomeFidelity = (EditTextMivivia) findViewById(R.id.input_nome_fidelity);

        dataNascitaFidelity = (TextViewMivivia) findViewById(R.id.input_nascita_fidelity);
        dataNascitaFidelity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd;
                // Reopening the picker starts from the previously chosen date; before any pick it
                // starts from today.
                if(giornoNascita != null && meseNacita != null && annoNascita != null) {
                    dpd = DatePickerDialog.newInstance(
                            AssociaFidelityActivity.this,
                            Integer.valueOf(annoNascita),
                            Integer.valueOf(meseNacita)-1, // il mese è da calendar parte da 0
                            Integer.valueOf(giornoNascita)
                    );
                } else {
                    dpd = DatePickerDialog.newInstance(
                            AssociaFidelityActivity.this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                }
                dpd.setTitle(getString(R.string.hint_nascita_fidelity));
                dpd.setAccentColor(getResources().getColor(R.color.mdtp_accent_color));
                dpd.show(getFragmentManager(),"Datepickerdialog");
            }
        });

        associaFidelityButton = (ButtonMivivia) findViewById(R.id.button_registra_fidelity);
        associaFidelityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Animation bounceAnim = AnimationUtils.loadAnimation(AssociaFidelityActivity.this, R.anim.bounce_anim);
                AnimUtils.bounceView(bounceAnim, associaFidelityButton, AssociaFidelityActivity.this);

                // Validation and submission run only when the bounce finishes, not at the moment
                // of the tap.
                bounceAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The card number must have a non-blank character and a date must be
                        // picked; surname and name only need to be non-empty, since their length
                        // is checked without trimming.
                        if (numeroFidelity.getText().toString().trim().length() < 1
                                || giornoNascita == null || meseNacita == null || annoNascita == null
                                || cognomeFidelity.length() == 0 || nomeFidelity.length() == 0) {
                            Toast.makeText(AssociaFidelityActivity.this, getString(R.string.completa_tutti_campi),
                                        Toast.LENGTH_SHORT).show();
                        } else {
                            if (CheckNetwork.isInternetAvailable(AssociaFidelityActivity.this)) {
                                new AssociaFidelityTask().execute();
                                // The progress bar is hidden again in onPostExecute once the
                                // request has finished.
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(AssociaFidelityActivity.this, getResources()
                                                .getString(R.string.no_connection),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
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
        overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Associa fidelity", this);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Picker months are zero-based, so March arrives as 2 and is stored as "3"; nothing is
        // zero-padded, giving for example "5/3/1990" in the field.
        meseNacita = String.valueOf(monthOfYear + 1);
        giornoNascita = String.valueOf(dayOfMonth);
        annoNascita = String.valueOf(year);

        // Calendar.set changes only the date fields, so the time of day stays at the current
        // clock; the result is formatted in the device time zone with a literal Z appended.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // '2016-10-04T07:30:41Z'
        calendar.set(year, monthOfYear, dayOfMonth);
        completeDataNascita = sdf.format(calendar.getTime());

        dataNascitaFidelity.setText(giornoNascita + "/" + meseNacita + "/" + annoNascita);

    }

    /**
     * Parses the given text with the yyyy-MM-dd'T'HH:mm:ss'Z' pattern and, on success, rewrites
     * the field as dd/MM/yyyy. Text written by onDateSet, such as "5/3/1990", does not match that
     * pattern, so the fallback splits it on "/" and reloads giornoNascita, meseNacita and
     * annoNascita from the pieces, writing them back to the field unchanged.
     */
    private void setDateString(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // '2016-10-04T07:30:41Z'
        Date fromJSONDate = null;
        try {
            fromJSONDate = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (fromJSONDate != null) {
            SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yyyy");

            String dataNascita = sdfFormatted.format(fromJSONDate);

            dataNascitaFidelity.setText(dataNascita);

        } else {
            if (!dataNascitaFidelity.equals("")) {
                String separatory = "/";
                String[] chunks = dateString.split(separatory);
                // With fewer than three pieces, the stored date parts and the field are left as
                // they were.
                if (chunks.length >= 3) {
                    giornoNascita = chunks[0];
                    meseNacita = chunks[1];
                    annoNascita = chunks[2];
                    dataNascitaFidelity.setText(chunks[0]+"/"+chunks[1]+"/"+chunks[2]);
                }
            }
        }
    }

    /**
     * Converts the field text from dd/MM/yyyy to the yyyy-MM-dd'T'HH:mm:ss'Z' form, reading and
     * writing in GMT so the day cannot shift: "5/3/1990" becomes "1990-03-05T00:00:00Z". Returns
     * null when the field is empty or its text does not parse.
     */
    @Nullable
    private String dateToStringFormatted() {
        String localDataNascita = null;
        if (dataNascitaFidelity != null && dataNascitaFidelity.getText().toString().length() > 0) {
            try {
                SimpleDateFormat oldDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                oldDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date d = oldDateFormat.parse(dataNascitaFidelity.getText().toString());
                SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                newDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                localDataNascita =  newDateFormat.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return localDataNascita;
    }

    /**
     * Sends the fidelity association as a user update; the result string is the message to show,
     * and it equals the success resource only when the server replied 200.
     */
    protected class AssociaFidelityTask extends AsyncTask<Void, Void, String> {

        public AssociaFidelityTask() {
        }

        /**
         * Runs on the UI thread before the request, so the stored date parts match the field's
         * current text.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //salva la data nelle variabili opportune
            setDateString(dataNascitaFidelity.getText().toString());
        }

        @Override
        protected String doInBackground(Void... params) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AssociaFidelityActivity.this);
            // errore starts as the generic failure message and is replaced only by a 200 reply or
            // a parsed server error, so every other reply keeps it.
            String errore = getString(R.string.errore_fidelity_associazione);

            UserRequestModifica userAssFidelity = new UserRequestModifica();
            String numeroCliente = numeroFidelity.getText().toString();
            userAssFidelity.setFidelity_card(numeroCliente);
            String dateNascita = dateToStringFormatted();

            // The account's own first and last names come from preferences (empty when absent),
            // while the card holder's names come from the form fields.
            String cognome = sp.getString("mivivia_cognome", "");
            String nome = sp.getString("mivivia_nome", "");
            userAssFidelity.setFirstName(nome);
            userAssFidelity.setLastName(cognome);
            userAssFidelity.setBirth_date_fidelity(dateNascita);
            userAssFidelity.setNome_fidelity(nomeFidelity.getText().toString());
            userAssFidelity.setCognome_fidelity(cognomeFidelity.getText().toString());

            String email = sp.getString("mivivia_email", null);
            userAssFidelity.setEmail(email);
            String clientiId = sp.getString("clienti_id", null);

            try {
                Response response = pwsi.putModificaUser(key, clientiId, true, userAssFidelity).execute();

                // On success the card flag and number are saved to preferences, and the success
                // string becomes the result that onPostExecute compares against.
                if(response.code() == 200) {
                    sp.edit().putBoolean("mivivia_has_fidelity", true).apply();
                    sp.edit().putString("mivivia_codice_fidelity", numeroFidelity.getText().toString()).apply();
                    errore = getString(R.string.fidelity_associata_successo);
                } else if (response.errorBody() != null && response.body() == null){

                    // The error body is parsed from JSON into ErrorBody and only the first error's
                    // meta string is used; an empty error list keeps the generic message.
                    ErrorBody errorBody = new Gson().fromJson(response.errorBody().string(), ErrorBody.class);
                    // mostra solo il primo errore restituito dal server
                    Iterator<ErrorResponse> iterator = errorBody.getErrors().iterator();
                    if (iterator.hasNext()) {
                        errore = "" + iterator.next().getMetaString();
                    }

                }


            } catch (Exception e) {
                // Any exception, from the network call or from JSON parsing, falls back to the
                // generic failure message.
                e.printStackTrace();
                errore = getString(R.string.errore_fidelity_associazione);
            }

            return errore;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result != null && result.length() > 0) {
                //in qualunque caso segnala con toast, poi se tutto è andato bene torna indietro
                Toast.makeText(AssociaFidelityActivity.this, result, Toast.LENGTH_LONG).show();
                if (result.equals(getString(R.string.fidelity_associata_successo))) {
                    onBackPressed();
                }

            } else {
                // An empty result is reported as the generic failure and the screen closes anyway.
                Toast.makeText(AssociaFidelityActivity.this, getString(R.string.errore_fidelity_associazione), Toast.LENGTH_LONG).show();
                onBackPressed();
            }

        }
    }
}
