/*
 * Runs a fault-code diagnosis screen tied to a connected device. If no device is stored or the
 * service flag is "0", it only offers to open AddDeviceFragment. Otherwise it spins the status
 * icon, runs a timed progress bar on a background thread, and registers a receiver for
 * "SEND_DATA_DTC" broadcasts while RunHandleDevice.readDtc is true. The receiver parses the first
 * non-null payload into dtcList, sets dtcCount and shows the list. When the bar reaches 100,
 * showResult picks the OK or error message from dtcCount at that moment. readDtc is cleared in
 * onStop and onDestroy, and the receiver is unregistered in onDestroyView.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.DTC;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseFragment extends BaseFragment {

    protected View rootView;
    private DtcReceiver dtcReceiver;
    private ListView listView;
    private DtcAdapter adapter;
    private List<DTC> dtcList;
    private ProgressBar progressBar;
    private ImageView statusIcon;
    private TextView statusText;
    /**
     * Stays 0 until a payload is parsed, so if none arrives before the bar completes, showResult
     * shows the OK message.
     */
    private int dtcCount = 0;
    /**
     * Written by the progress thread and read by runnables posted to the main thread.
     */
    private int progress = 0;
    /**
     * Created at field initialization on the constructing thread; the worker thread uses it to
     * post progress bar updates.
     */
    private Handler handler = new Handler();

    /**
     * One full turn per 1000 ms around the icon's center, repeating without end, with a linear
     * interpolator so the speed is even.
     */
    private void startSpinAnimation() {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);

        statusIcon.startAnimation(rotate);
    }

    private void openFragment(BaseFragment fragment, String title, Bundle arg) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        // Arguments are set only when supplied; the connect dialog passes null.
        if (arg != null) {
            fragment.setArguments(arg);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    private void showDtcList(List<DTC> dtcs) {
        // Inflated with the list as parent for layout params but not attached; addHeaderView adds
        // it. The receiver reaches this only once, since later payloads see a non-null dtcList.
        ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.list_dtc_header, listView, false);
        System.out.println("Add header");
        listView.addHeaderView(header);

        adapter = new DtcAdapter(getActivity(), dtcs);
        listView.setAdapter(adapter);
    }

    /**
     * The error branch also changes the text color; the OK branch keeps the layout's color.
     */
    private void showResult() {
        statusIcon.setAnimation(null);
        if (dtcCount == 0) {
            statusIcon.setImageResource(R.drawable.pay_success);
            statusText.setText(R.string.diagnoseOK);
        } else {
            statusIcon.setImageResource(R.drawable.pay_failed);
            statusText.setText(R.string.diagnoseErr);
            statusText.setTextColor(getResources().getColor(R.color.text_phone));
        }
    }

    /**
     * Takes 100 steps of about 50 ms each, roughly 5 seconds, and posts each new value to the
     * progress bar.
     */
    private void runProgress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (progress < 100) {
                    progress = incrementProgress();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }
                if (progress >= 100) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // isAdded guards showResult, which reads resources, from running after
                            // the fragment has been detached.
                            if (isAdded()) {
                                showResult();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Caps at 100: from 99 it returns 100, and further calls keep returning 100.
     */
    private int incrementProgress() {
        if (progress < 100) {
            ++progress;
        }
        return progress;
    }

    private void showConnectDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView text = dialog.findViewById(R.id.textConfirm);
        text.setText(getResources().getString(R.string.confirmConnectDevice));

        Button backBtn = dialog.findViewById(R.id.btnConfirmNo);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button connectBtn = dialog.findViewById(R.id.btnConfirmYes);
        // Opens AddDeviceFragment with the connect-device title, then dismisses the dialog.
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new AddDeviceFragment(), getResources().getString(R.string.connectDevice), null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void bindViews() {
        listView = rootView.findViewById(R.id.listDTC);
        progressBar = rootView.findViewById(R.id.progressBar);
        statusIcon = rootView.findViewById(R.id.iconStatus);
        statusText = rootView.findViewById(R.id.textStatus);
    }

    private void registerDtcReceiver() {
        // The flag is set before registering; the action string must match the one used by the
        // broadcast sender.
        RunHandleDevice.readDtc = true;
        dtcReceiver = new DtcReceiver();
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("SEND_DATA_DTC");
        getActivity().registerReceiver(dtcReceiver, broadcastFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_diagnose, container, false);
        bindViews();
        // Uses the "0" service flag that DeviceInfoFragment writes when a device is deleted.
        if (PreferenceStore.getDevice(getContext()) == null ||
                PreferenceStore.getStartService(getContext()).equals("0")) {
            showConnectDialog();
        } else {
            startSpinAnimation();
            runProgress();
            // registerDtcReceiver sets the flag to true right after this, so it ends up true in
            // this branch.
            RunHandleDevice.readDtc = false;
            registerDtcReceiver();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver exists only if the diagnosis branch ran; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, which is ignored.
        if (dtcReceiver != null) {
            try {
                getActivity().unregisterReceiver(dtcReceiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RunHandleDevice.readDtc = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on both stop and destroy, so leaving the screen turns the flag off either way.
        RunHandleDevice.readDtc = false;
    }

    class DtcReceiver extends BroadcastReceiver {
        private DtcReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String rp = intent.getStringExtra("dataDTC");
            System.out.println("DTC rp: " + rp);
            JsonParser parser = new JsonParser();
            // Once a list has been parsed, later broadcasts only clear readDtc and do not replace
            // the list.
            if (dtcList != null) {
                RunHandleDevice.readDtc = false;
            } else if (rp == null) {
                // A null payload leaves dtcList null, so a later broadcast can still fill it.
                Toast.makeText(getContext(), getResources().getString(R.string.noData), Toast.LENGTH_SHORT).show();
            } else {
                // The TypeToken subclass captures the generic ArrayList<DTC> type for the parser.
                dtcList = parser.fromJson(rp, new TypeToken<ArrayList<DTC>>() {
                }.getType());
                dtcCount = dtcList.size();
                showDtcList(dtcList);
            }
        }
    }
}
