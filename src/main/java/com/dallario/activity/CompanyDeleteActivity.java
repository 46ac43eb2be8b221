/*
 * Lists the stored Company rows with a checkbox each and deletes the checked ones together with
 * their Receipt rows. onCreate takes the representative company number from the first Item and
 * opens the list only when at least two companies exist. The selected array is shared state: the
 * adapter sizes it to the row count when built, and checkbox changes write into it. clickDelete
 * reads it to decide whether to ask for confirmation, and onDeleteConfirm walks it to delete, then
 * rebuilds the adapter, which clears every selection.
 */
package com.dallario.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kis.app.DialogUtils;

import kr.co.welbenia.andagent.R;

public class CompanyDeleteActivity extends BaseBluetoothActivity {

    private class CompanyViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView bizNoText;
        private TextView ownerText;
        private CheckBox checkBox;
        /**
         * The layout's own checkbox label, kept so that a recycled holder that showed the
         * representative label can get it back.
         */
        private CharSequence defaultCheckText;

        public CompanyViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView)itemView.findViewById(R.id.serialNumText);
            this.bizNoText = (TextView)itemView.findViewById(R.id.bizAddrText);
            this.ownerText = (TextView)itemView.findViewById(R.id.bizNoText);
            this.checkBox = (CheckBox)itemView.findViewById(R.id.deleteCheckBox);
            this.defaultCheckText = this.checkBox.getText();
        }
    }

    private class CompanyListAdapter extends RecyclerView.Adapter {
        private RealmResults companies;
        /**
         * Company number of the row whose checkbox is disabled; it comes from the first Item's
         * quantity.
         */
        private int representativeId;

        public CompanyListAdapter(int representativeId, RealmResults companies) {
            this.companies = companies;
            this.representativeId = representativeId;
            // Writes the activity's selected array, not an adapter field, so each new adapter
            // resets all selections to false at the current row count; for example, three
            // companies give an all-false array of length 3.
            selected = new boolean[this.companies.size()];
        }

        private void onCheckedChanged(CompanyViewHolder vh, CompoundButton checkBox, boolean checked) {
            selected[vh.getAdapterPosition()] = checked;
        }

        @Override
        public int getItemCount() {
            return companies.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CompanyViewHolder vh = (CompanyViewHolder) holder;
            bindItem(vh, position);

        }

        public void bindItem(CompanyViewHolder vh, int position) {
            vh.nameText.setText(((Company)companies.get(position)).getSerialNum());
            vh.bizNoText.setText(((Company)companies.get(position)).getBizAddr());
            vh.ownerText.setText(((Company)companies.get(position)).getBizNo());
            // The representative row's checkbox is disabled with a cannot-delete label, so the
            // user cannot check it and its flag stays false.
            if (this.representativeId == ((Company)companies.get(position)).getCompanyNo()) {
                vh.checkBox.setText("대표 가맹점\n[삭제불가]");
                vh.checkBox.setEnabled(false);
            } else {
                // Both the text and the enabled state are restored because holders are reused
                // between rows.
                vh.checkBox.setText(vh.defaultCheckText);
                vh.checkBox.setEnabled(true);
            }

            // Binding shows this row's flag on the checkbox. The listener is replaced so it writes to the
            // holder's current adapter position.
            vh.checkBox.setOnCheckedChangeListener(null);
            vh.checkBox.setChecked(selected[position]);
            vh.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(vh, buttonView, isChecked));
        }

        @NonNull
        @Override
        public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.company_list_item_layout, parent, false);
            return new CompanyViewHolder(view);
        }
    }

    private RecyclerView recyclerView;
    private RealmResults companies = null;

    private CompanyListAdapter adapter;

    private int representativeId;
    private int selectedIndex = 0;

    private boolean selected[];

    /**
     * Runs inside the transaction; the receipts go first, while the company object is still valid.
     */
    private static void deleteCompanyInRealm(RealmResults receipts, Company company, Realm realm) {
        receipts.deleteAllFromRealm();
        company.deleteFromRealm();
    }

    private void onDeleteConfirm(View v) {
        // The live results shrink after each delete, so the rows are copied first to keep index i
        // on companies.get(i) as it was shown.
        List snapshot = new ArrayList(this.companies);
        for (int i = 0; i < this.selected.length; i++) {
            if (this.selected[i]) {
                // The row is found again by serial number and business number, and the first match
                // is the one deleted.
                Company company = realm.where(Company.class)
                        .equalTo("serialNum", ((Company)snapshot.get(i)).getSerialNum())
                        .equalTo("bizNo", ((Company)snapshot.get(i)).getBizNo())
                        .findFirst();
                // Receipts belong to a company when both biz_no and cat_id match; they are queried
                // before the transaction, while the company's fields can still be read.
                RealmResults receipts = realm.where(Receipt.class)
                        .equalTo("biz_no", company.getBizNo())
                        .equalTo("cat_id", company.getCatId())
                        .findAll();
                // One transaction per company: each company and its receipts are removed together,
                // and the next selected row gets its own transaction.
                realm.executeTransaction((Realm r) -> deleteCompanyInRealm(receipts, company, r));
            }

            // The refresh sits in the last loop pass, so it runs once after every delete; for
            // example, with selected {true, false, true}, rows 0 and 2 are both deleted before the
            // toast and the list reload at i == 2.
            if (i == this.selected.length - 1) {
                Toast.makeText(this, "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                this.companies = realm.where(Company.class).findAll();
                // A new adapter is built over the fresh results, which also replaces selected with
                // an all-false array of the new size.
                this.adapter = new CompanyListAdapter(this.representativeId, this.companies);
                this.recyclerView.setAdapter(this.adapter);
                this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
                DialogUtils.dismissDialog();
            }
        }
    }

    private static void onDeleteCancel(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * The confirm dialog opens only when at least one flag in selected is true; otherwise a toast
     * says nothing was chosen.
     */
    public void clickDelete(View v) {
        boolean hasSelection = false;
        for (boolean isSelected : this.selected) {
            if (isSelected) {
                hasSelection = true;
                break;
            }
        }
        if (!hasSelection) {
            Toast.makeText(this,"선택되지 않았습니다.", Toast.LENGTH_SHORT).show();
        } else {
            DialogUtils.showTwoButtonDialog(this,
                    "선택한 가맹점을 삭제하겠습니까?\n삭제 시 해당 가맹점의 결제내역도 함께 삭제 됩니다.",
                    "삭제", "취소",
                    (View view) -> onDeleteConfirm(view),
                    (View view) -> onDeleteCancel(view),
                    false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_delete_layout);
        initNavigationbar(true, "가맹점 목록", null);
        this.recyclerView = findViewById(R.id.companyRecyclerView);

        // The first Item's company number (quantity) is the representative id, compared with
        // Company.getCompanyNo. With no Item the screen closes.
        Item item = realm.where(Item.class).findFirst();
        if (item != null) {
            this.representativeId = item.getQuantity();
            this.companies = realm.where(Company.class).findAll();
            // With zero or one company the screen closes with a toast, so the list opens only with
            // two or more rows.
            if (this.companies.size() > 1) {
                this.adapter = new CompanyListAdapter(representativeId, companies);
                this.recyclerView.setAdapter(this.adapter);
                this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            } else {
                Toast.makeText(this, "삭제가능한 가맹점이 없습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, "등록된 가맹점이 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
