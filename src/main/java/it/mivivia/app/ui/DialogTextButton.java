package it.mivivia.app.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

import it.mivivia.app.R;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.TextViewMivivia;

public class DialogTextButton extends Dialog implements View.OnClickListener {

    private TextViewMivivia titleDialog, contentDialog;
    private ButtonMivivia buttonTextDialog;
    private final String title, content, textAction;
    private final Intent intentAction, alternativeIntent;
    private final Boolean cancelable;
    private final Context context;

    // Per la chiusura del dialog
    private static final Long DELAY = 800L, LESS_DELAY = 0L;

    /**
     * @param intentAction      : Intent verso il quale andare se risulta nullo lo step successivo
     * @param alternativeIntent : Intent alternativo verso il quale andare se risulta fallimentare il primo
     * @param cancelable        : Il dialogo è cancellabile con il tasto back
     */
    public DialogTextButton(@NonNull Context context, String title, String content, String textAction, Intent intentAction, Intent alternativeIntent, Boolean cancelable) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;
        this.textAction = textAction;
        this.intentAction = intentAction;
        this.alternativeIntent = alternativeIntent;
        this.cancelable=cancelable;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_button);
        setCancelable(cancelable);

        // Recupero gli Id degli oggetti
        titleDialog = (TextViewMivivia) findViewById(R.id.title_dialog);
        contentDialog = (TextViewMivivia) findViewById(R.id.content_dialog);
        buttonTextDialog = (ButtonMivivia) findViewById(R.id.button_action);

        // Setto le informazioni
        titleDialog.setText(title);
        contentDialog.setText(content);
        buttonTextDialog.setText(textAction);

        // Listener button
        buttonTextDialog.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Long delayClose = LESS_DELAY;

        switch (v.getId()) {

            case R.id.button_action:
                // Se non è impostato nessun intent chiudo subito
                if (intentAction != null || alternativeIntent != null) {
                    try {
                        // Without a main intent the alternative one is started
                        context.startActivity(intentAction != null ? intentAction : alternativeIntent);
                    } catch (ActivityNotFoundException e) {
                        // Il telefono non presenta l'app con l'intent di default, quindi chiaro quello alternativo
                        if (alternativeIntent != null) {
                            context.startActivity(alternativeIntent);
                        }
                    }
                    delayClose = DELAY;
                }

                // Chiudo il dialog
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, delayClose);
                break;
        }

    }
}
