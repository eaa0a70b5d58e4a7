/*
 * Lets a signed-in user edit first name, last name, birth date and, optionally, password, then
 * sends the changes to the web service. onCreate closes the screen with a toast when no saved key
 * and password exist; otherwise it fills the form from SharedPreferences. The birth date is shown
 * in a label fed by setDateString or the date picker, and when the request is built the label text
 * is converted back to a UTC timestamp string. ModificaProfiloTask performs a blocking PUT in the
 * background, copies the new values into SharedPreferences on HTTP 200, and leaves the screen
 * through onBackPressed either way.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.EditTextMivivia;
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
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ModificaProfiloActivity extends Activity implements DatePickerDialog.OnDateSetListener {

    /**
     * Day, month (1-12) and year of the chosen birth date, stored as strings. They stay null until
     * a date is picked or a saved day/month/year string is split, and while any is null the picker
     * opens on today.
     */
    private String giornoNascita;
    private String meseNacita;
    private String annoNascita;
    private EditTextMivivia cognome;
    public EditTextMivivia nome;
    private ButtonMivivia salvaButton;
    private EditTextMivivia password;
    private EditTextMivivia passwordRipeti;
    private ProgressBar progressBar;
    private String completeDataNascita;
    private TextViewMivivia dataNascita;
    /**
     * Session key saved at login and sent with the PUT. pass is only checked for presence.
     */
    private String key;
    private String pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica_profilo);
        overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_bottom);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.bringToFront();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        key = preferences.getString("mivivia_key", null);
        pass = preferences.getString("mivivia_password", null);
        if (key == null || pass == null) {
            Toast.makeText(this, getString(R.string.login_necessario), Toast.LENGTH_LONG).show();
            // No form setup happens in this case; the activity simply closes.
            finish();
        } else {
            nome = (EditTextMivivia) findViewById(R.id.input_nome);
            nome.setText(preferences.getString("mivivia_nome", null));
            cognome = (EditTextMivivia) findViewById(R.id.input_cognome);
            cognome.setText(preferences.getString("mivivia_cognome", null));
            password = (EditTextMivivia) findViewById(R.id.input_password1);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordRipeti = (EditTextMivivia) findViewById(R.id.input_password2);
            passwordRipeti.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            String dataNascitaString = preferences.getString("mivivia_nascita_fidelity", null);
            dataNascita = (TextViewMivivia) findViewById(R.id.input_nascita);
            dataNascita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog dpd;
                    Calendar now = Calendar.getInstance();
                    // The picker counts months from zero, so the stored month is lowered by one.
                    // For example, "03" for March becomes 2.
                    if (giornoNascita != null && meseNacita != null && annoNascita != null) {
                        dpd = DatePickerDialog.newInstance(
                                ModificaProfiloActivity.this,
                                Integer.valueOf(annoNascita),
                                Integer.valueOf(meseNacita) - 1,
                                Integer.valueOf(giornoNascita)
                        );
                    } else {
                        dpd = DatePickerDialog.newInstance(
                                ModificaProfiloActivity.this,
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH)
                        );
                    }
                    dpd.setTitle(getString(R.string.hint_nascita_fidelity));
                    dpd.setAccentColor(getResources().getColor(R.color.mdtp_accent_color));
                    dpd.show(getFragmentManager(), "Datepickerdialog");
                }
            });
            // A saved date is shown only if one exists. Otherwise the label stays empty and the
            // picker starts at today.
            if (dataNascitaString != null) {
                setDateString(dataNascitaString);
            }
            salvaButton = (ButtonMivivia) findViewById(R.id.button_salva);

            salvaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Animation myAnim = AnimationUtils.loadAnimation(ModificaProfiloActivity.this, R.anim.bounce_anim);
                    AnimUtils.bounceView(myAnim, salvaButton, ModificaProfiloActivity.this);

                    myAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The two password fields must match exactly. Two empty fields are
                            // equal, so the profile can be saved without changing the password.
                            if (!password.getText().toString().equals(passwordRipeti.getText().toString())) {
                                Toast.makeText(ModificaProfiloActivity.this, getString(R.string.password_non_corrispondono), Toast.LENGTH_SHORT).show();
                            } else {
                                if (CheckNetwork.isInternetAvailable(ModificaProfiloActivity.this)) {
                                    ModificaProfiloTask modificaProfiloTask = new ModificaProfiloTask();
                                    modificaProfiloTask.execute();
                                    // The spinner appears once the task has been queued, and
                                    // onPostExecute hides it again.
                                    progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(ModificaProfiloActivity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                                }
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            //stub
                        }
                    });

                }
            });
        }
    }

    /**
     * Shows a saved birth date in the label. A value such as "1990-05-21" parses as yyyy-MM-dd and
     * is shown as "21/05/1990", without filling the day, month and year fields. A value that does
     * not parse is split on "/" instead: "21/05/1990" sets day "21", month "05" and year "1990"
     * and is shown as it is, while fewer than three parts leave the label empty. The slash form is
     * what ModificaProfiloTask saves after an update, so both forms can occur.
     */
    private void setDateString(String dateString) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy");
            String result = formatter2.format(date);
            dataNascita.setText(result);
        } else if (!dataNascita.equals("")) {

            String[] splitter = dateString.split("/");
            if (splitter.length >= 3) {
                giornoNascita = splitter[0];
                meseNacita = splitter[1];
                annoNascita = splitter[2];
                dataNascita.setText(splitter[0] + "/" + splitter[1] + "/" + splitter[2]);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition applies both to the back key and to the exit after a save.
        overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Modifica profilo", this);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's zero-based month is stored one higher, so monthOfYear 4 becomes "5". The
        // label has no zero padding, for example "7/5/1990".
        meseNacita = String.valueOf(monthOfYear + 1);
        giornoNascita = String.valueOf(dayOfMonth);
        annoNascita = String.valueOf(year);
        Calendar now = Calendar.getInstance();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        now.set(year, monthOfYear, dayOfMonth);
        completeDataNascita = simpleDate.format(now.getTime());
        dataNascita.setText(giornoNascita + "/" + meseNacita + "/" + annoNascita);
    }

    /**
     * Turns the label text back into the server format, reading it as day/month/year at midnight
     * GMT. For example, "7/5/1990" becomes "1990-05-07T00:00:00Z". It returns null for an empty
     * label or text that does not parse, and the request then carries a null birth date.
     */
    @Nullable
    private String dateToStringFormatted() {
        String dataNascita = null;
        if (this.dataNascita != null && this.dataNascita.getText().toString().length() > 0) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                // Parsing and formatting both use GMT, so the date does not shift by a day with
                // the device's time zone.
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date dateForData = formatter.parse(this.dataNascita.getText().toString());
                SimpleDateFormat formatterN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                formatterN.setTimeZone(TimeZone.getTimeZone("GMT"));
                dataNascita = formatterN.format(dateForData);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return dataNascita;
    }

    /**
     * Background task to update the user profile.
     */
    protected class ModificaProfiloTask extends AsyncTask<Void, Void, Boolean> {
        public ModificaProfiloTask() {
        }

        /**
         * Builds the update from the form and adds the email saved at login. Success means HTTP
         * 200 exactly; any other status, including another 2xx such as 204, and any exception give
         * false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Create a very simple REST adapter which points the WS API.
            MiviviaWSInterface miviviaWSInterface = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);

            // Request body
            UserRequestModifica userData = new UserRequestModifica();

            String datePerServer = null;
            datePerServer = dateToStringFormatted();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ModificaProfiloActivity.this);
            userData.setFirstName(nome.getText().toString());
            userData.setLastName(cognome.getText().toString());
            userData.setEmail(preferences.getString("mivivia_email", null));
            userData.setBirth_date(datePerServer);
            // The password pair is included only when both fields have text. The click handler has
            // already required the two to be equal, so one filled field with one empty field never
            // reaches this point.
            if (password.length() > 0 && passwordRipeti.length() > 0) {
                userData.setPassword(password.getText().toString());
                userData.setPassword_confirmation(passwordRipeti.getText().toString());
            }
            String id = preferences.getString("clienti_id", null);
            try {
                Call<Void> userPut = miviviaWSInterface.putModificaUser(key, id, true, userData);
                Response<Void> response = userPut.execute();
                if (response.code() == 200) {
                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferences.edit().putString("mivivia_nome", nome.getText().toString()).apply();
                preferences.edit().putString("mivivia_cognome", cognome.getText().toString()).apply();
                // Stores the label text in day/month/year form, which setDateString handles
                // through its "/" split the next time the screen opens.
                preferences.edit().putString("mivivia_nascita_fidelity", dataNascita.getText().toString()).apply();
                preferences.edit().putString("mivivia_cognome", cognome.getText().toString()).apply();
                Toast.makeText(ModificaProfiloActivity.this, getString(R.string.utente_modificato_successo), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(ModificaProfiloActivity.this, getString(R.string.errore), Toast.LENGTH_LONG).show();
            }
            // The screen closes after the toast on both success and failure, using the slide-out
            // transition from onBackPressed.
            onBackPressed();
        }
    }
}
