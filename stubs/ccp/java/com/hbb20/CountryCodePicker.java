// Stand-in for com.hbb20.CountryCodePicker (library ccp): a view showing the selected country phone code
// ("+84"); a tap offers a short list of countries. Like the library, every change of the selected country,
// also from setCountryForPhoneCode, reaches the OnCountryChangeListener. Default: 84 (Vietnam).
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountryCodePicker extends TextView {
    private static final String[] NAMES = {"Vietnam", "United States", "United Kingdom", "Japan", "South Korea",
            "China", "Thailand", "Singapore"};
    private static final int[] CODES = {84, 1, 44, 81, 82, 86, 66, 65};
    private int defaultCode = 84;
    private int selectedCode;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedCode = defaultCode;
        setText("+" + selectedCode);
        setOnClickListener(v -> {
            String[] items = new String[NAMES.length];
            for (int i = 0; i < items.length; i++) items[i] = NAMES[i] + " (+" + CODES[i] + ")";
            new AlertDialog.Builder(getContext())
                    .setItems(items, (dialog, which) -> setCountryForPhoneCode(CODES[which]))
                    .show();
        });
    }

    public String getSelectedCountryCode() {
        return String.valueOf(selectedCode);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + selectedCode;
    }

    public void setCountryForPhoneCode(int countryCode) {
        selectedCode = countryCode;
        setText("+" + countryCode);
        if (listener != null) listener.onCountrySelected();
    }

    /** Like the library, this changes the default country only, not the selected one. */
    public void setDefaultCountryUsingPhoneCode(int defaultCountryCode) {
        defaultCode = defaultCountryCode;
    }

    public int getDefaultCountryCodeAsInt() {
        return defaultCode;
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }
}
