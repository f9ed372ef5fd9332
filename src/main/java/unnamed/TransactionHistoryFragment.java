/*
 * Loads the signed-in user's transactions for the past year and shows them in a list. onCreateView
 * inflates the layout, reads the user from PreferenceStore, binds the views and starts the request
 * behind a spinner that cannot be cancelled. The callback closes the spinner and, only while the
 * fragment is still attached, builds status and type label maps and passes the parsed transactions
 * to TransactionHistoryAdapter under a header row.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.TransactionHistory;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TransactionHistoryFragment extends BaseFragment {
    private User user;
    private TransactionHistoryAdapter adapter;
    private ListView historyList;
    private LoadingDialog progressDialog;
    protected View rootView;
    private List<TransactionHistory> transactions;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_history, container, false);
        user = PreferenceStore.getUser(this.getContext());
        bindViews();
        loadTransactionHistory();
        return rootView;
    }
    private void bindViews(){
        historyList = rootView.findViewById(R.id.listHistory);
        progressDialog = LoadingDialog.create(this.getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
    }
    /**
     * The range runs from the same day and month one year earlier up to today; Calendar.MONTH
     * counts from 0, hence the +1. Each part goes through AppUtils.padZero and the parts are
     * joined in day, month, year order.
     */
    private void loadTransactionHistory(){
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DATE);
        int month = now.get(Calendar.MONTH) +1;
        int year = now.get(Calendar.YEAR);
        int minusyear = year - 1;
        System.out.println("Date: "+day+" month: "+month+" year: "+year);
        System.out.println("Date: "+String.valueOf(day)+" month: "+String.valueOf(month)+" year: "+String.valueOf(minusyear));
        HashMap<String,String> data = new HashMap<>();

        data.put("fromDate",AppUtils.padZero(String.valueOf(day))+ AppUtils.padZero(String.valueOf(month))+AppUtils.padZero(String.valueOf(minusyear)));
        data.put("toDate",AppUtils.padZero(String.valueOf(day))+ AppUtils.padZero(String.valueOf(month))+AppUtils.padZero(String.valueOf(year)));

        this.progressDialog.setLabel(this.getResources().getString(R.string.loadListTransHistory)).show();
        // The stored user must be non-null, since its id is read to build the request.
        TransactionApi.requestHistory(String.valueOf(user.getId()),this.getContext(),data,null, new ResponseCallback(){
            @Override
            public void onSuccess(ApiResponse result) {
                // The spinner is dismissed before the attachment check so it closes even when the
                // fragment has left; after detaching, getResources and getActivity cannot be used,
                // hence the early return.
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                // A response without a JSON object is reported with the same error toast as a
                // failure.
                if(result.getJsonObject()==null){
                    Toast.makeText(getContext(),getResources().getString(R.string.loadListTransHistoryERR),Toast.LENGTH_SHORT).show();
                } else {
                    // Status codes ZERO to SIX and the three transaction type codes are mapped to
                    // localized labels that the adapter shows.
                    HashMap<Short,String> status = new HashMap<Short, String>();
                    status.put(ShortConstants.ZERO,getResources().getString(R.string.sttNotPay));
                    status.put(ShortConstants.ONE,getResources().getString(R.string.sttComplete));
                    status.put(ShortConstants.TWO,getResources().getString(R.string.sttPayed));
                    status.put(ShortConstants.THREE,getResources().getString(R.string.sttWaitShip));
                    status.put(ShortConstants.FOUR,getResources().getString(R.string.sttShipping));
                    status.put(ShortConstants.FIVE,getResources().getString(R.string.sttShipErr));
                    status.put(ShortConstants.SIX,getResources().getString(R.string.sttCancel));
                    HashMap<Short,String> type = new HashMap<Short, String>();
                    type.put(ShortConstants.TRANSACTION_PACKAGE_PURCHASE,getResources().getString(R.string.typeBuyPk));
                    type.put(ShortConstants.TRANSACTION_PACKAGE_EXTENSION,getResources().getString(R.string.typeBuyTimePk));
                    type.put(ShortConstants.TRANSACTION_DEVICE_PURCHASE,getResources().getString(R.string.typeBuyDevicePk));
                    transactions = Parse.getInstance().transactionHistories(result);
                    adapter = new TransactionHistoryAdapter(getActivity(), transactions,status,type, PreferenceStore.getLanguage(getContext()));
                    View view = getActivity().getLayoutInflater().inflate(R.layout.list_trans_history_header, null);
                    // The header is added before setAdapter, as older ListView versions require;
                    // one load runs per onCreateView, so one header is added per view.
                    historyList.addHeaderView(view);
                    historyList.setAdapter(adapter);
                    historyList.setDivider(null);
                    historyList.setDividerHeight(0);

                }
            }

            @Override
            public void onFailure(ApiResponse result) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(),getResources().getString(R.string.loadListTransHistoryERR),Toast.LENGTH_SHORT).show();
            }
        });
    }
}
