/*
 * Binds a list of Receipt records into RecyclerView rows that show the trade type, business name,
 * amount in won and transaction date with time, on alternating row backgrounds. onCreateViewHolder
 * inflates a row, and PaymentViewHolder keeps its six views. bindItem fills them and picks the row
 * icon from the exact trade-type text. Because holders are recycled, bindItem sets every view on
 * each call, and it clears the icon when no case matches so no icon from an earlier row remains.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.welbenia.andagent.R;
import app.receipt.Receipt;
import app.util.AppUtils;
import app.util.DisplayUtil;

public class PaymentAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Kept by reference and must not be null, since getItemCount calls size() with no check; every
     * element must be a Receipt.
     */
    private final ArrayList items;
    private int selectedIndex = -1;

    public PaymentAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PaymentViewHolder) holder, position);
    }

    public void bindItem(PaymentViewHolder holder, int position) {

        Receipt receipt = ((Receipt) items.get(position));

        /* 짝수 홀수 */
        if ((position % 2) == 0) {
            // The stripe follows the adapter position, so positions 0, 2 and 4 get pinkish and 1,
            // 3 and 5 get pinkish_four; rows that are bound again after an insert recompute their
            // color.
            holder.rowLayout.setBackgroundColor(DisplayUtil.getColor(context, R.color.pinkish));
        } else {
            holder.rowLayout.setBackgroundColor(DisplayUtil.getColor(context, R.color.pinkish_four));
        }

        holder.titleView.setText(receipt.getTradeType());
        // The int amount is turned into a decimal string for AppUtils.formatAmount, and the won
        // suffix 원 is appended after a space.
        holder.amountView.setText(AppUtils.formatAmount(Integer.toString(receipt.getAmount())) + " 원");
        holder.subtitleView.setText(receipt.getBizName());
        holder.dateView.setText(receipt.getTranDateWithTime());

        // Matching uses exact string equality on the trade type, so any other spelling or spacing
        // falls through to default; a null trade type makes this switch throw
        // NullPointerException.
        switch (receipt.getTradeType()) {

            // Approvals for point use, membership accrual and membership use all show the point
            // icon.
            case "포인트 사용 승인":
            case "멤버십 적립 승인":
            case "멤버십 사용 승인": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_point));
                break;
            }

            // The cancellations of those three types all show the cancelled-point icon.
            case "포인트 사용 취소":
            case "멤버십 적립 취소":
            case "멤버십 사용 취소": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_point_cancel));
                break;
            }

            // Point accrual has its own cases, but it gets the same two icons as the grouped point
            // cases above.
            case "포인트 적립 승인": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_point));
                break;
            }

            case "포인트 적립 취소": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_point_cancel));
                break;
            }

            // Cash receipt (현금영수증) and credit card (신용카드) approvals and cancellations each have
            // their own drawable.
            case "현금영수증 승인": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_cash));
                break;
            }

            case "현금영수증 취소": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_cash_cancel));
                break;
            }

            case "신용카드 승인": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_credit_card));
                break;
            }

            case "신용카드 취소": {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_credit_card_cancel));
                break;
            }

            // Other titles clear iconView, so no drawable from a previous binding remains.
            default:
                holder.iconView.setImageDrawable(null);
                break;

        }
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_payment_item, parent, false);
        return new PaymentViewHolder(view);
    }

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView amountView;
        public final TextView dateView;
        public final ImageView iconView;
        public final LinearLayout rowLayout;

        public PaymentViewHolder(View view) {
            super(view);

            // Looked up once per holder, so each rebind only sets content on these cached views.
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subtitle);
            dateView = (TextView) view.findViewById(R.id.date);
            amountView = (TextView) view.findViewById(R.id.amount);
            iconView = (ImageView) view.findViewById(R.id.icon);
            rowLayout = (LinearLayout) view.findViewById(R.id.row_item);
        }
    }
}
