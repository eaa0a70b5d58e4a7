/*
 * Shows a completion notice and reports it to analytics on each resume. Its single button finishes
 * the activity with a fade.
 */
package it.mivivia.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import it.mivivia.app.R;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.util.AnalyticsBuilder;

/**
 * Notice shown by the login after a successful registration. Its button closes it and goes back
 * to the login.
 */
public class RegistrazioneCompletaActivity extends Activity implements View.OnClickListener {

    private ButtonMivivia buttonChiudi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrazione_completa);

        buttonChiudi = (ButtonMivivia) findViewById(R.id.button_chiudi);
        buttonChiudi.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent in onResume rather than onCreate, so the screen is counted again each time it comes
        // back to the foreground.
        AnalyticsBuilder.sendScreen("Registrazione completa", this);
    }

    @Override
    public void onClick(View v) {
        finish();
        // Called right after finish so the closing uses the fade animations instead of the default
        // transition.
        overridePendingTransition(R.anim.alpha_in_anim, R.anim.alpha_out_anim);
    }
}
