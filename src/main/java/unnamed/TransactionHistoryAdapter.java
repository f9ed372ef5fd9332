/*
 * Shows transaction history rows with time, packet name, status and type, turning the numeric
 * status and type codes into labels through two maps supplied by the caller. The packet name comes
 * from the Vietnamese or the English field, depending on the language code given at construction.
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
import com.lanvelix.iot.ccs.core.model.TransactionHistory;

import java.util.HashMap;
import java.util.List;

public class TransactionHistoryAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<TransactionHistory> transactions;
    /**
     * Keyed by Short, so a lookup only matches when the model's code is a Short value. A code with
     * no entry gives a null label.
     */
    private HashMap<Short, String> statusNames, typeNames;
    private String language;
    /**
     * Overwritten on every bind, so it only ever holds the row drawn last.
     */
    TransactionHistory currentTransaction;

    public TransactionHistoryAdapter(Activity activity, List<TransactionHistory> transactions, HashMap<Short, String> statusNames, HashMap<Short, String> typeNames, String language) {
        this.activity = activity;
        this.transactions = transactions;
        this.statusNames = statusNames;
        this.typeNames = typeNames;
        this.language = language;
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_trans_history, null);
        }

        currentTransaction = transactions.get(position);

        ((TextView) convertView.findViewById(R.id.time)).setText(currentTransaction.getTime());
        String content;
        // Only the exact code "vi" selects the first name field, and any other value, including
        // "VI", uses the English field. The language must not be null.
        if(language.equals("vi"))
            content = currentTransaction.getPacketName();
        else
            content = currentTransaction.getPacketNameEN();
        ((TextView) convertView.findViewById(R.id.content)).setText(content);
        ((TextView) convertView.findViewById(R.id.status)).setText(statusNames.get(currentTransaction.getStatus()));
        ((TextView) convertView.findViewById(R.id.type)).setText(typeNames.get(currentTransaction.getTransactionType()));

        return convertView;
    }
}
