package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.allevia.quranonline.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of the sura list: "First" (number), "Second" (name) and, while "isDownloaded" is
 * "false", a download button that reports its row to the SuraClickListener. The button takes no
 * focus, so a tap on the row itself still reaches the ListView.
 */
public class SuraListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<HashMap<String, String>> items;
    private final SuraClickListener listener;

    public SuraListAdapter(Context context, ArrayList<HashMap<String, String>> items, SuraClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.sura_row, parent, false);
        }
        HashMap<String, String> item = items.get(position);
        ((TextView) row.findViewById(R.id.sura_number)).setText(item.get("First"));
        ((TextView) row.findViewById(R.id.sura_name)).setText(item.get("Second"));

        Button download = row.findViewById(R.id.btn_download_sura);
        download.setFocusable(false);
        download.setFocusableInTouchMode(false);
        download.setVisibility("false".equals(item.get("isDownloaded")) ? View.VISIBLE : View.GONE);
        download.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSuraClick(position);
            }
        });
        return row;
    }
}
