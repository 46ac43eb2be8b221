/*
 * Fills RecyclerView rows from a list of Company records: the business name is the title, the
 * business number is the subtitle, and the getCatId value goes in the value field.
 * onCreateViewHolder inflates a row, and TransactionViewHolder looks up its three text views once.
 * bindItem reaches those views through the holder's static accessors, because the fields are
 * private.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.welbenia.andagent.R;
import app.receipt.Company;

public class TransactionAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference and must not be null, since getItemCount calls size() directly; each
     * element must be a Company, or the casts in bindItem throw.
     */
    private final ArrayList items;

    public TransactionAdapter(Context context, ArrayList items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TransactionViewHolder) holder, position);
    }

    public void bindItem(TransactionViewHolder holder, int position) {
        // Each of the three lines reads the same position again, so all three values come from one
        // Company.
        TransactionViewHolder.getTitleView(holder).setText(((Company) items.get(position)).getBizName());
        TransactionViewHolder.getSubtitleView(holder).setText(((Company) items.get(position)).getBizNo());
        TransactionViewHolder.getValueView(holder).setText(((Company) items.get(position)).getCatId());
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent (not attached), so the item layout root's layout_ attributes
        // are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_transaction_item, parent, false);
        return new TransactionViewHolder(view);
    }

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {

        private final TextView subtitleView;
        private final TextView titleView;
        private final TextView valueView;

        public TransactionViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subtitle);
            valueView = (TextView) view.findViewById(R.id.value);
        }

        /**
         * These static getters are package-private, so only code in app.ui.list can reach the
         * private view fields.
         */
        static TextView getSubtitleView(final TransactionViewHolder holder) {
            return holder.subtitleView;
        }

        static TextView getValueView(final TransactionViewHolder holder) {
            return holder.valueView;
        }

        static TextView getTitleView(final TransactionViewHolder holder) {
            return holder.titleView;
        }
    }
}
