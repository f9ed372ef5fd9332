/*
 * A dialog that lists four stored emergency numbers and dials one when its row is tapped.
 * onCreateView asks for the call permission, binds and fills the number views, then wires the
 * rows. Each row reads its number from PreferenceStore at tap time and calls callPhone only when
 * that number is non-empty. callPhone checks the permission again before dialing. onStart clears
 * the window background.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;

public class SosInfoDialogFragment extends BaseDialogFragment {
    protected View rootView;
    TextView supportPhone;
    TextView policePhone;
    TextView hospitalPhone;
    TextView firePhone;

    /**
     * Needs rootView, so it runs only after inflation.
     */
    private void bindViews() {
        supportPhone = rootView.findViewById(R.id.txtPhoneSupport);
        policePhone = rootView.findViewById(R.id.txtPhonePolice);
        hospitalPhone = rootView.findViewById(R.id.txtPhoneHospital);
        firePhone = rootView.findViewById(R.id.txtPhoneFire);
    }

    /**
     * Reached only with non-empty numbers from the row handlers. A stored "113" dials "tel:+113".
     */
    private void callPhone(String phoneNum) {
        // ACTION_CALL needs the CALL_PHONE permission; without it the permission is asked for
        // again and no call is made.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Stored numbers have no leading plus, so it is added here.
        intent.setData(Uri.parse("tel:" + "+" + phoneNum));
        startActivity(intent);
    }

    private void showPhoneNumbers() {
        // Stored values are care, police, help and emergency, shown as support, police, hospital
        // and fire. An empty value shows empty text instead of a lone "+", and "84123" shows as
        // "+84123".
        supportPhone.setText(PreferenceStore.getSosCare(getContext()).equals("")?"":"+" + PreferenceStore.getSosCare(getContext()));
        policePhone.setText(PreferenceStore.getSosPolice(getContext()).equals("")?"":"+" + PreferenceStore.getSosPolice(getContext()));
        hospitalPhone.setText(PreferenceStore.getSosHelp(getContext()).equals("")?"":"+" + PreferenceStore.getSosHelp(getContext()));
        firePhone.setText(PreferenceStore.getSosEmergency(getContext()).equals("")?"":"+" + PreferenceStore.getSosEmergency(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sos_info, container, false);
        // Asked each time the dialog view is created, with request code 1. The result is not
        // handled here, which is why callPhone checks again.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
        setStyle(STYLE_NO_TITLE, R.style.dialog);
        Button cancelButton = rootView.findViewById(R.id.btnSOScancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        bindViews();
        showPhoneNumbers();
        LinearLayout callPhoneSupport = rootView.findViewById(R.id.callPhoneSupport);
        callPhoneSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read again at tap time rather than taken from the text view.
                if(!PreferenceStore.getSosCare(getContext()).equals("")){
                    callPhone(PreferenceStore.getSosCare(getContext()));
                }
            }
        });
        LinearLayout callPhonePolice = rootView.findViewById(R.id.callPhonePolice);
        callPhonePolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PreferenceStore.getSosPolice(getContext()).equals("")){
                    callPhone(PreferenceStore.getSosPolice(getContext()));
                }
            }
        });
        LinearLayout callPhoneHospital = rootView.findViewById(R.id.callPhoneHospital);
        callPhoneHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PreferenceStore.getSosHelp(getContext()).equals("")){
                    callPhone(PreferenceStore.getSosHelp(getContext()));
                }
            }
        });
        LinearLayout callPhoneFire = rootView.findViewById(R.id.callPhoneFire);
        callPhoneFire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PreferenceStore.getSosEmergency(getContext()).equals("")){
                    callPhone(PreferenceStore.getSosEmergency(getContext()));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the default dialog window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
