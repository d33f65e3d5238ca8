package disease;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The A-Z list: each row shows the name; the first row of each letter also shows the letter
 * above it as a section header (catalog).
 */
public class DiseaseListAdapter extends BaseAdapter {
    private final Context context;
    private List<DiseaseItem> list;

    public DiseaseListAdapter(Context context, List<DiseaseItem> list) {
        this.context = context;
        this.list = list;
    }

    /** Shows a new (filtered or sorted) list. */
    public void updateListView(List<DiseaseItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The letter (as a char code) the row at position is filed under. */
    public int getSectionForPosition(int position) {
        return list.get(position).getSortLetters().charAt(0);
    }

    /** The first row filed under the letter section, or -1 when there is none. */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newRow();
        }
        DiseaseItem item = list.get(position);
        TextView catalog = ((Row) convertView.getTag()).catalog;
        TextView title = ((Row) convertView.getTag()).title;
        if (position == getPositionForSection(getSectionForPosition(position))) {
            catalog.setVisibility(View.VISIBLE);
            catalog.setText(item.getSortLetters());
        } else {
            catalog.setVisibility(View.GONE);
        }
        title.setText(item.getName());
        return convertView;
    }

    /** The two texts of a row, kept in its tag. */
    static class Row {
        TextView catalog;
        TextView title;
    }

    private View newRow() {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        TextView catalog = new TextView(context);
        catalog.setBackgroundColor(0xFFE0E0E0);
        catalog.setTextColor(0xFF454545);
        catalog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        catalog.setPadding((int) (15 * density), (int) (4 * density), 0, (int) (4 * density));
        row.addView(catalog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setPadding((int) (15 * density), (int) (12 * density), 0, (int) (12 * density));
        row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Row holder = new Row();
        holder.catalog = catalog;
        holder.title = title;
        row.setTag(holder);
        return row;
    }
}
