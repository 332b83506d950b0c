package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allevia.quranonline.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reciter rows for the reciter list, its search results and the favourites: name, English name,
 * icon and a favourite star. A tap on the star reports type 1, a tap on the row itself type 0;
 * either way the row view is passed back, holding the name in txtRecitesName.
 */
public class ReciterAdapter extends RecyclerView.Adapter<ReciterAdapter.ReciterHolder> {

    public interface ReciterClickListener {
        void onItemClick(View row, ReciteItem item, int position, int type) throws IOException;
    }

    public final Context context;
    // Held, not copied: the callers refill this same list and then call notifyDataSetChanged.
    public final ArrayList<ReciteItem> items;
    // Every caller passes one (4, 0 or -1); nothing in them says what it is for, so it is only kept.
    public final int listType;
    public ReciterClickListener clickListener;

    public ReciterAdapter(Context context, ArrayList<ReciteItem> items, int listType) {
        this.context = context;
        this.items = items;
        this.listType = listType;
    }

    public void setOnReciterClickListener(ReciterClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public ReciterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.reciter_row, parent, false);
        final ReciterHolder holder = new ReciterHolder(row);
        row.setOnClickListener(v -> onClick(holder, 0));
        holder.star.setOnClickListener(v -> onClick(holder, 1));
        return holder;
    }

    @Override
    public void onBindViewHolder(ReciterHolder holder, int position) {
        ReciteItem item = items.get(position);
        holder.name.setText(item.name);
        holder.englishName.setText(item.englishName);
        holder.star.setImageResource("1".equals(item.flag) ? R.drawable.reciter_star_on : R.drawable.reciter_star_off);
        StatusBarHelper.loadImage(context, holder.icon, item.imageUrl);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onClick(ReciterHolder holder, int type) {
        int position = holder.getAdapterPosition();
        if (clickListener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        try {
            clickListener.onItemClick(holder.itemView, items.get(position), position, type);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class ReciterHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView englishName;
        public final ImageView icon;
        public final ImageView star;

        public ReciterHolder(View row) {
            super(row);
            name = row.findViewById(R.id.txtRecitesName);
            englishName = row.findViewById(R.id.txtRecitesEnglishName);
            icon = row.findViewById(R.id.imgRecites);
            star = row.findViewById(R.id.imgFavorite);
        }
    }
}
