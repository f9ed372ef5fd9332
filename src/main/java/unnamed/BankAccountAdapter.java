/*
 * Feeds a list view with bank account rows. Each row is inflated once from the list_bank layout,
 * reused when the view hands it back, and filled with four text fields of the account at that
 * position. The adapter keeps the caller's list itself rather than a copy, so changes to it show
 * once the view redraws.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.BankAccount;

import java.util.List;

public class BankAccountAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<BankAccount> bankAccounts;
    /**
     * Holds the account bound by the latest getView call. It is overwritten on every row, so it
     * only reflects the row drawn last.
     */
    BankAccount currentAccount;

    public BankAccountAdapter(Activity activity, List<BankAccount> accounts) {
        this.activity = activity;
        this.bankAccounts = accounts;
    }

    @Override
    public int getCount() {
        return bankAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return bankAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched lazily on the first row and kept for every later row.
        if (inflater == null)
        {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A recycled row already has the layout, so only a null convertView is inflated. All four
        // texts are reset below, so no value from the row's earlier account remains.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.list_bank, null);
        }

        currentAccount = bankAccounts.get(position);

        ((TextView) convertView.findViewById(R.id.bankName)).setText(currentAccount.getName());
        ((TextView) convertView.findViewById(R.id.agency)).setText(currentAccount.getAddress());
        ((TextView) convertView.findViewById(R.id.userAccountBank)).setText(currentAccount.getAccountName());
        ((TextView) convertView.findViewById(R.id.bankCode)).setText(currentAccount.getAccountNumber());

        return convertView;
    }
}
