/*
 * Lets the user reorder the sport pages. The stored JSON array from SettingsStore is read into the
 * sports list, and one row is drawn per entry. Each up arrow moves its entry one place earlier and
 * redraws every row. Done writes the list back as JSON, closes the dialog, and for type 1 rebuilds
 * the owner activity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dk.simple.R;

import app.database.SettingsStore;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The order of the sport pages: each row's arrow moves that sport up one place, and Done stores
 * the order. Type 1 comes from the sport tab, whose screen is rebuilt to show the new order;
 * type 0 (settings) only stores it.
 */
public class OrderDialog extends Dialog {
    /**
     * 1 means the owner activity is recreated after Done; any other value only stores the order.
     */
    private final int type;
    /**
     * Working copy of the order. It is edited in memory and written to SettingsStore only on Done.
     */
    private final ArrayList<String> sports = new ArrayList<>();
    private LinearLayout list;

    public OrderDialog(Context context, int type, int themeRes) {
        super(context, themeRes);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order);
        list = findViewById(R.id.order_list);
        // If the stored text is not a JSON array, the exception is printed and the list keeps
        // whatever entries were read before the failure, which is none when parsing fails at once.
        try {
            JSONArray stored = new JSONArray(SettingsStore.getInstance().getSportSort());
            for (int i = 0; i < stored.length(); i++) {
                sports.add(stored.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showRows();
        findViewById(R.id.order_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JSONArray of the list gives its current order, for example ["Run","Ride"],
                // replacing the stored value.
                SettingsStore.getInstance().setSportSort(new JSONArray(sports).toString());
                dismiss();
                // When no owner activity is set, the order is stored but no screen is rebuilt.
                if (type == 1 && getOwnerActivity() != null) {
                    getOwnerActivity().recreate();
                }
            }
        });
    }

    private void showRows() {
        // Everything is redrawn so that each row's captured position matches the list after a
        // move.
        list.removeAllViews();
        for (int i = 0; i < sports.size(); i++) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.item_sport_sort, list, false);
            ((TextView) row.findViewById(R.id.tv_sport_sort)).setText(sports.get(i));
            final int position = i;
            View up = row.findViewById(R.id.iv_sort);
            // The first row cannot move up, since position - 1 would be -1. INVISIBLE hides its
            // arrow but keeps the layout space, so the rows stay aligned.
            up.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove, then insert one place earlier. For [A, B, C], tapping B's arrow
                    // (position 1) gives [B, A, C].
                    sports.add(position - 1, sports.remove(position));
                    showRows();
                }
            });
            list.addView(row);
        }
    }
}
