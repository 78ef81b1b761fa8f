/*
 * Shows a title-less dialog with one button; the constructor stores a click listener and onCreate
 * attaches it once the layout is built.
 */
package com.evnoro.news.horoscope.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.evnoro.news.R;

public class CustomDialog extends Dialog {

    private View.OnClickListener clickListener;
    public VerticalTextView yesButton;

    public CustomDialog(Context context, View.OnClickListener onClickListener) {
        super(context);

        clickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView, since Android rejects feature
        // requests after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cutom_dialog);
        yesButton = (VerticalTextView) findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(clickListener);
    }

}
