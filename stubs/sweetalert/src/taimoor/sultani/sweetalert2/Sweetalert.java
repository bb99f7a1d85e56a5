package taimoor.sultani.sweetalert2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Stand-in for the Sweetalert dialog library, which no registry serves: a plain Dialog with a
 * title, a content text, a coloured mark for its type and a confirm and a cancel button. Each
 * setter returns the dialog so that calls chain; a button with no listener dismisses it.
 */
public class Sweetalert extends Dialog {
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(Sweetalert sweetalert);
    }

    private final int alertType;
    private String titleText = "";
    private String contentText = "";
    private String confirmText = "OK";
    private String cancelText = "Cancel";
    private boolean confirmShown = true;
    private boolean cancelShown = false;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;

    public Sweetalert(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sweetalert_dialog);
        findViewById(R.id.sweetalert_mark).setBackgroundColor(markColor());
        ((TextView) findViewById(R.id.sweetalert_title)).setText(titleText);
        ((TextView) findViewById(R.id.sweetalert_content)).setText(contentText);
        setUpButton(findViewById(R.id.confirm_button), confirmText, confirmShown, confirmClickListener);
        setUpButton(findViewById(R.id.cancel_button), cancelText, cancelShown, cancelClickListener);
    }

    private int markColor() {
        switch (alertType) {
            case ERROR_TYPE:
                return Color.parseColor("#E74C3C");
            case SUCCESS_TYPE:
                return Color.parseColor("#27AE60");
            case WARNING_TYPE:
                return Color.parseColor("#F39C12");
            default:
                return Color.parseColor("#3498DB");
        }
    }

    private void setUpButton(Button button, String text, boolean shown, OnSweetClickListener listener) {
        button.setText(text);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            } else {
                dismiss();
            }
        });
    }

    public Sweetalert setTitleText(String text) {
        titleText = text;
        return this;
    }

    public Sweetalert setContentText(String text) {
        contentText = text;
        return this;
    }

    public Sweetalert setConfirmText(String text) {
        confirmText = text;
        return this;
    }

    public Sweetalert setCancelText(String text) {
        cancelText = text;
        return this;
    }

    public Sweetalert showConfirmButton(boolean shown) {
        confirmShown = shown;
        return this;
    }

    public Sweetalert showCancelButton(boolean shown) {
        cancelShown = shown;
        return this;
    }

    public Sweetalert setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public Sweetalert setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }
}
