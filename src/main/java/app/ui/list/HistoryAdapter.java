/*
 * Shows a list of Tag records in a RecyclerView, one row per entry of the list given to the
 * constructor. onCreateViewHolder inflates a row, and HistoryViewHolder looks up its five text
 * views once. bindItem then fills those views from the Tag at that position: a success or failure
 * label with its color, the creation time split into a date and a time, and the title and label
 * with some characters stripped. The list is kept by reference, so after the caller changes it,
 * refresh() must run before the rows show the change.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import app.receipt.Tag;

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference to the caller's list rather than copied; it may be null, which
     * getItemCount reports as zero rows.
     */
    private final ArrayList items;
    private final Context context;
    private int selectedIndex = -1;

    public HistoryAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    /** Redraws every row after the shared list was added to or reordered. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }

    public void bindItem(HistoryViewHolder holder, int position) {

        // Every element must be a Tag, or this cast throws ClassCastException.
        Tag tag = ((Tag) items.get(position));

        /* 성공 */
        if (tag.isEnabled()) {
            // isEnabled() picks the status: true shows 성공 (success) in green, and false shows 실패
            // (failure) in red; both branches set text and color because holders are reused.
            holder.statusView.setText("성공");
            holder.statusView.setTextColor(Color.parseColor("#18A752"));
        }
        /* 실패 */
        else {
            holder.statusView.setText("실패");
            holder.statusView.setTextColor(Color.parseColor("#EE0729"));
        }

        // Both strings come from the same Date, so date and time describe one instant; they are
        // formatted in the device's default time zone, and Locale.KOREA only sets the locale for
        // the pattern.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        DateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
        // getCreatedAt() is passed to Date(long), which reads it as milliseconds since the epoch;
        // this is the same Tag as the tag variable above.
        Date date = new Date(((Tag) items.get(position)).getCreatedAt());

        String dateString = df.format(date);
        String timeString = tf.format(date);

        holder.dateView.setText(dateString);
        holder.timeView.setText(timeString);

        holder.nameView.setText(tag.getTitle().replace("#", ""));
        // Removes every # and then every 1001 substring, so "#1001234" becomes "1001234" and then
        // "234".
        holder.codeView.setText(tag.getLabel().replace("#", "").replace("1001", ""));
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView statusView;
        public final TextView dateView;
        public final TextView nameView;
        public final TextView codeView;
        public final TextView timeView;

        public HistoryViewHolder(View view) {
            super(view);

            // The views are looked up once per holder, so rebinding a recycled row needs no
            // further findViewById calls.
            statusView = (TextView) view.findViewById(R.id.status);
            dateView = (TextView) view.findViewById(R.id.date);
            timeView = (TextView) view.findViewById(R.id.time);
            nameView = (TextView) view.findViewById(R.id.name);
            codeView = (TextView) view.findViewById(R.id.code);
        }
    }
}
