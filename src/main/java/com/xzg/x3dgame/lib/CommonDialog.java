/*
 * A dialog with builder-style setters. The setters only store texts. On first show, onCreate
 * inflates the layout and initView copies those stored texts into the views, then both buttons
 * send clicks to the listener. Set the texts before the first show, because initView reads them
 * once and a later setter changes the field but not the view on screen.
 */
package com.xzg.x3dgame.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valraren.longchien.R;

/**
 * The launcher's two-button dialog: a title, a message and a positive and a negative button. Each
 * button hands the dialog and its choice to the OnCloseListener; the listener dismisses it.
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private TextView titleTxt;
    private TextView messageTxt;
    private TextView positiveTxt;
    private TextView negativeTxt;

    private String title;
    private String message;
    private String positiveName;
    private String negativeName;

    /**
     * When null, onClick returns at once, so neither button does anything.
     */
    private OnCloseListener listener;

    /**
     * themeResId is handed to Dialog and styles the window.
     */
    public CommonDialog(Context context, int themeResId, OnCloseListener listener) {
        super(context, themeResId);
        this.listener = listener;
    }

    public CommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public CommonDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout shows the title itself, so the window gets none.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before this call, because Android throws if a window
        // feature is requested after the content is set.
        setContentView(R.layout.common_dialog);
        // A tap outside does not close the dialog. The back key can still cancel it, since
        // setCancelable is left untouched.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        titleTxt = findViewById(R.id.common_dialog_title);
        messageTxt = findViewById(R.id.common_dialog_message);
        positiveTxt = findViewById(R.id.common_dialog_positive);
        negativeTxt = findViewById(R.id.common_dialog_negative);
        // Both buttons share this one listener, and onClick tells them apart by view id.
        positiveTxt.setOnClickListener(this);
        negativeTxt.setOnClickListener(this);

        // Unset texts keep the words of the layout.
        if (title != null) {
            titleTxt.setText(title);
        }
        if (message != null) {
            messageTxt.setText(message);
        }
        if (positiveName != null) {
            positiveTxt.setText(positiveName);
        }
        if (negativeName != null) {
            negativeTxt.setText(negativeName);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // For example, tapping common_dialog_positive calls listener.onClick(this, true). The
        // dialog stays open until the listener dismisses it.
        if (v.getId() == R.id.common_dialog_positive) {
            listener.onClick(this, true);
        } else if (v.getId() == R.id.common_dialog_negative) {
            listener.onClick(this, false);
        }
    }

    public interface OnCloseListener {
        /**
         * confirm is true for the positive button and false for the negative one.
         */
        void onClick(Dialog dialog, boolean confirm);
    }
}
