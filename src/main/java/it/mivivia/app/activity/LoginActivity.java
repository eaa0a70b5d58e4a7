/*
 * Shows the login screen and signs the user in against the web service. On creation it goes
 * straight to HomeActivity when a key and a password are already saved in the default
 * SharedPreferences, copying them into the static Const fields first. The login button plays a
 * bounce animation, and when it ends the button checks that both fields are non-blank and a
 * connection exists before starting LoginTask. LoginTask takes the field values on the UI thread,
 * makes a blocking Retrofit call in the background and, on success, writes session and profile
 * values to SharedPreferences. Its boolean result then decides whether HomeActivity opens or a
 * toast explains the failure.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.ErrorLoginResponse;
import it.mivivia.app.model.LoginRequest;
import it.mivivia.app.model.LoginResponse;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.Const;
import it.mivivia.app.util.OneSignalUtil;
import it.mivivia.app.util.UtilsUI;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class LoginActivity extends Activity {

    private EditText emailET;
    private EditText passwordET;
    private TextViewMivivia premiQuiTV;
    private TextViewMivivia premiQuiVaiAppTV;
    private TextViewMivivia recuperoPassword;
    private ButtonMivivia buttonLogin;
    private ProgressBar progressBar;
    /**
     * Counts finished login attempts across LoginTask runs. onPostExecute increments it, and from
     * the third failure on it shows a generic message instead of the server's text.
     */
    private int tentativi = 0;
    /**
     * Failure text that LoginTask writes in the background and onPostExecute reads on the UI
     * thread. It holds either the connection-failure string or the parsed server error.
     */
    private String resultString;

    /**
     * Lifecycle method onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_login);

        // After a completed registration the confirmation screen is pushed on top, so it shows
        // first while this activity stays beneath it.
        Boolean avvenutaRegistrazione = getIntent().getBooleanExtra("extraAvvenutaRegistrazione", false);
        if (avvenutaRegistrazione) {
            Intent intent = new Intent(this, RegistrazioneCompletaActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.alpha_in_anim, R.anim.alpha_out_anim);
        }
        //Controllo se esiste un token al login
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both values must be present; if either is missing the user stays on the login form.
        String key = preferences.getString("mivivia_key", null);
        String pass = preferences.getString("mivivia_password", null);
        if (key != null && pass != null) {
            // Later requests read the session from these static fields, so they are filled before
            // HomeActivity starts.
            Const.MIVIVIA_KEY_VALUE = key;
            Const.MIVIVIA_PASSWORD_VALUE = pass;

            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with NEW_TASK opens HomeActivity as the root, and finish() removes this
            // login screen from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        UtilsUI.setupUI(findViewById(R.id.parent_login), this);
        AnalyticsBuilder.sendScreen("Login", this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emailET = (EditText) findViewById(R.id.input_email);
        passwordET = (EditText) findViewById(R.id.input_password);
        // A password input type can switch the field to a monospace typeface, so the asset font is
        // applied after it.
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Book.ttf");
        passwordET.setTypeface(tf);

        buttonLogin = (ButtonMivivia) findViewById(R.id.button_login);
        premiQuiTV = (TextViewMivivia) findViewById(R.id.premi_qui);
        premiQuiVaiAppTV = (TextViewMivivia) findViewById(R.id.premi_qui_vai_app);
        recuperoPassword = (TextViewMivivia) findViewById(R.id.recupero_password);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation myAnim = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.bounce_anim);
                AnimUtils.bounceView(myAnim, buttonLogin, LoginActivity.this);
                // The checks and the request run in onAnimationEnd, so nothing starts until the
                // bounce has finished.
                myAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Both fields need at least one non-space character. For example, a
                        // password of "  " trims to length 0 and gets the fill-all-fields toast.
                        if (emailET.getText().toString().trim().length() >= 1 && passwordET.getText().toString().trim().length() >= 1) {
                            if (CheckNetwork.isInternetAvailable(LoginActivity.this)) {
                                // A new task is created on every tap, because an AsyncTask
                                // instance can be executed only once.
                                LoginTask userLoginTask = new LoginTask();
                                userLoginTask.execute();
                            } else {
                                Toast.makeText(
                                        LoginActivity.this,
                                        getResources().getString(R.string.no_connection),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.completa_tutti_campi), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        //stub
                    }
                });

            }
        });

        premiQuiTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(intent);
            }
        });

        premiQuiVaiAppTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // Enters the app without signing in. CLEAR_TOP reuses a HomeActivity already in
                // the task and drops the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        recuperoPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RecuperoPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    public String generateMD5(String text) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            FirebaseCrash.report(e);
        }
        return null;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Background task to login.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Copies of the typed credentials, taken in onPreExecute on the UI thread, so
         * doInBackground works only with these strings.
         */
        private String email;
        private String password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            email = emailET.getText().toString().trim().toLowerCase();
            password = passwordET.getText().toString().trim();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Create a very simple REST adapter which points the WS API.
            MiviviaWSInterface miviviaWSInterface = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            // Request body
            LoginRequest loginreq = new LoginRequest();
            loginreq.setEmail(email);
            loginreq.setPassword(password);
            LoginResponse loginRes;
            String token;
            ResponseBody errorBody;
            try {

                Response<LoginResponse> loginresponse = null;
                // Blocking call, valid only off the main thread. Any exception makes the attempt
                // fail with the connection failure text.
                loginresponse = miviviaWSInterface.login(loginreq).execute();
                loginRes = loginresponse.body();
                // The session token comes from the Set-Cookie response header. OkHttp header
                // lookup ignores case, so "set-Cookie" matches it.
                token = loginresponse.headers().get("set-Cookie");
                // For a non-2xx status Retrofit leaves body() null and fills errorBody(), which
                // selects the branch below.
                errorBody = loginresponse.errorBody();
            } catch (Exception e) {
                e.printStackTrace();
                resultString = getString(R.string.no_connection);
                return false;
            }
            // Expects an error body shaped like {"errors":[{...}]} and reads only the first
            // element. resultString is reset to "" first, so a body that fails to parse leaves an
            // empty message rather than an older one.
            if (loginRes == null && errorBody != null) {
                resultString = "";
                try {
                    JSONObject jObjError = new JSONObject(errorBody.string());
                    JSONArray jArrayError = jObjError.getJSONArray("errors");
                    ErrorLoginResponse error = new Gson().fromJson(jArrayError.get(0).toString(), ErrorLoginResponse.class);
                    // The message is the detail text, a colon and a newline, then the meta text if
                    // there is one. For example, detail "D" with meta "M" gives "D:\nM", and
                    // without meta it gives "D:\n".
                    resultString = error.getDetail() + ":\n";
                    if (error.getMetaString() != null) {
                        resultString = resultString + error.getMetaString();
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // A response counts as success only when it carries a meta block. Otherwise the task
            // returns false and resultString is left as it was.
            if (loginRes.getMeta() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                // Every stored preference is removed first, so values from an earlier account do
                // not remain. commit() is synchronous, so the clear finishes before the writes
                // below.
                editor.clear();
                editor.commit();

                String codiceFidelity = loginRes.getData().getCustomer().getCodiceFidelity();
                preferences.edit().putString("mivivia_email", email).apply();
                preferences.edit().putString("password_login_label", email).apply();
                // The cookie token is stored under both keys that onCreate checks, so the next
                // launch skips the login screen.
                preferences.edit().putString("mivivia_key", token).apply();
                preferences.edit().putString("mivivia_password", token).apply();
                preferences.edit().putString("mivivia_nome", loginRes.getData().getFirstName()).apply();
                preferences.edit().putString("mivivia_cognome", loginRes.getData().getLastName()).apply();
                // Replaces the typed email stored above with the customer email returned by the
                // server.
                preferences.edit().putString("mivivia_email", loginRes.getData().getCustomer().getEmail()).apply();
                // The fidelity flag is true for any non-empty card code; an empty code stores
                // false.
                preferences.edit().putBoolean("mivivia_has_fidelity", (codiceFidelity.length() > 0) ? true : false).apply();
                preferences.edit().putString("mivivia_codice_fidelity", loginRes.getData().getCustomer().getCodiceFidelity()).apply();
                preferences.edit().putString("mivivia_nascita_fidelity", loginRes.getData().getCustomer().getBirthDate().getValueD()).apply();
                preferences.edit().putString("clienti_id", loginRes.getData().getCustomer().getId()).apply();
                preferences.edit().remove("mustDeleteTokenPush").apply();

                if (loginRes.getData() != null && loginRes.getData().getCustomer().getId() != null){
                    AnalyticsBuilder.setUser(loginRes.getData().getCustomer().getId());
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Counted on every completion, whether it succeeded or failed.
            tentativi++;
            if (result) {
                // The extra is read from the Intent that launched this activity.
                Boolean loginForFidelity = getIntent().getBooleanExtra("loginForFidelity", false);
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // In the fidelity flow only CLEAR_TOP is used and the flag is passed on to
                // HomeActivity. Otherwise NEW_TASK is added as well, the same as the automatic
                // login in onCreate.
                if (loginForFidelity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("loginForFidelity", true);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The two badge tasks run once for each successful login, before HomeActivity
                // starts.
                new HomeActivity.InitUserBadge(LoginActivity.this).execute();
                new HomeActivity.UpdaterDateAccessBadge(LoginActivity.this).execute();
                OneSignalUtil.subscribeSegment(LoginActivity.this);
                startActivity(intent);
                finish();
            } else {
                // tentativi already includes this attempt. Failures 1 and 2 show resultString, and
                // from the third on (tentativi 3 or more) the generic login_valida text is shown.
                if (tentativi > 2) {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_valida), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, resultString, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
