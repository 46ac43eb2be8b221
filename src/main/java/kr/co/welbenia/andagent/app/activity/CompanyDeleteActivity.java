/*
 * Lists the stored Company records so the user can check some and delete them together with their
 * receipts. onCreate reads the representative company number from the first Item record and shows
 * the list only when more than one Company exists. CompanyAdapter allocates the activity's
 * checkedItems array, one flag per row, and its checkbox listener updates that array by adapter
 * position. clickDelete asks for confirmation in a two-button dialog; deleteSelectedCompanies then
 * walks checkedItems against items, deletes each checked company and its receipts in a
 * transaction, and finally rebuilds the adapter from a fresh query.
 */
package kr.co.welbenia.andagent.app.activity;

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
import app.mvi.KeyRateManager;
import kis.app.DialogUtils;
import logging.Logger2;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Locale;

import kr.co.welbenia.andagent.R;

public class CompanyDeleteActivity extends BaseActivity {

    private CompanyAdapter adapter;
    /**
     * Indexed like items. It is null until the first CompanyAdapter is built, and each new adapter
     * replaces it with an all-false array sized to its rows.
     */
    private boolean[] checkedItems;
    private RecyclerView recyclerView;
    /**
     * Company number taken from the first Item's quantity; the adapter disables the checkbox on
     * the row with this number so that company cannot be selected.
     */
    private int selectedCompanyNo;
    private final int defaultCount = 0;
    private RealmResults<Company> items = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_company_delete);
        initNavigationbar(true, "가맹점 목록", null);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Left open because items and the adapter hold live results tied to this instance.
        Realm tr = Realm.getDefaultInstance();

        Item item = tr.where(Item.class).findFirst();

        if (item != null) {
            selectedCompanyNo = item.getQuantity();

            items = (RealmResults<Company>) tr.where(Company.class).findAll();

            // At least two companies are needed; with fewer, a toast says none can be deleted and
            // the screen closes.
            if (items.size() > 1) {
                adapter = new CompanyAdapter(selectedCompanyNo, items);

                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
            } else {
                Toast.makeText(this, "삭제가능한 가맹점이 없습니다.", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        } else {
            Toast.makeText(this, "등록된 가맹점이 없습니다.", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    public void clickDelete(View v) {
        // This checks the row count, not the checked count. With rows present but none checked,
        // the dialog still opens, and confirming deletes nothing yet still shows the completion
        // toast.
        if (checkedItems.length == 0) {
            Toast.makeText(this, "선택되지 않았습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtils.showTwoButtonDialog(this,
                "선택한 가맹점을 삭제하겠습니까?\n삭제 시 해당 가맹점의 결제내역도 함께 삭제 됩니다.",
                "삭제",
                "취소",
                v1 -> deleteSelectedCompanies(v1),
                v1 -> dismissDialog(v1),
                false);
    }

    private static void dismissDialog(View view) {
        DialogUtils.dismissDialog();
    }

    private void deleteSelectedCompanies(View v) {
        Realm tr = Realm.getDefaultInstance();

        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                Logger2.tag("devlog").log("[삭제 대상] bizName : " + items.get(i).getBizName() + "|| bizNo : " + items.get(i).getBizNo() + " || serialNum : " + items.get(i).getSerialNum());
                // Looks the company up again by serialNum plus bizNo before deleting it.
                Company company = tr.where(Company.class).equalTo("serialNum", items.get(i).getSerialNum()).equalTo("bizNo", items.get(i).getBizNo()).findFirst();

                // Only a remark whose trimmed length is 2 (for example " AB " becomes "AB") builds
                // a KeyRateManager from remark and catId and clears its prefs; a null remark or
                // any other length skips this step.
                if (company.getRemark() != null) {
                    if (company.getRemark().trim().length() == 2) {
                        KeyRateManager keyRateManager = new KeyRateManager(this, company.getRemark(), company.getCatId());
                        keyRateManager.clearPrefs();
                    }
                }

                // 가맹점과 해당 가맹점의 결제내역을 함께 삭제
                RealmResults<Receipt> receipts = tr.where(Receipt.class).equalTo("biz_no", company.getBizNo()).equalTo("cat_id", company.getCatId()).findAll();
                // Both deletes run in one transaction, so a company and its receipts (matched on
                // its bizNo and catId) are removed together.
                tr.executeTransaction(t -> {
                    receipts.deleteAllFromRealm();
                    company.deleteFromRealm();
                });
            }

            // Runs once, on the last index, whether or not that row was checked. It re-queries the
            // list and builds a new adapter, which also resets checkedItems for the new row count.
            int index = i;
            if (index == checkedItems.length - 1) {
                Toast.makeText(this, "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();

                items = (RealmResults<Company>) tr.where(Company.class).findAll();
                adapter = new CompanyAdapter(selectedCompanyNo, items);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));

                DialogUtils.dismissDialog();
            }
        }
    }

    private static class CompanyViewHolder extends RecyclerView.ViewHolder {
        private final TextView bizNameView;
        private final TextView bizNoView;
        private final TextView serialNumView;
        private final CheckBox checkBox;

        public CompanyViewHolder(View v) {
            super(v);
            this.serialNumView = v.findViewById(R.id.tv_serial_num);
            this.bizNameView = v.findViewById(R.id.biz_name);
            this.bizNoView = v.findViewById(R.id.biz_no);
            this.checkBox = v.findViewById(R.id.checkbox);
        }
    }


    /**
     * checkedItems belongs to the outer activity but is allocated here, so creating a new adapter
     * discards all earlier selections.
     */
    private class CompanyAdapter extends RecyclerView.Adapter {

        private final RealmResults<Company> companies;
        private final int selectedCompanyNo;

        public CompanyAdapter(int selectedCompanyNo, RealmResults<Company> companies) {
            this.companies = companies;
            this.selectedCompanyNo = selectedCompanyNo;

            checkedItems = new boolean[companies.size()];
        }

        @Override
        public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.l_company, parent, false);

            return new CompanyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((CompanyViewHolder) holder, position);
        }

        public void bindItem(CompanyViewHolder viewHolder, int position) {
            Company company = (Company) this.companies.get(position);
            viewHolder.serialNumView.setText(company.getSerialNum());
            viewHolder.bizNameView.setText(company.getBizName());
            viewHolder.bizNoView.setText(company.getBizNo());

            Logger2.tag("devlog").log(String.format(Locale.KOREA, "[companyNo : %d] [회사명 : %s]", company.getCompanyNo(), company.getBizName()));

            // 대표 가맹점은 삭제할 수 없도록 체크 불가
            if (selectedCompanyNo == company.getCompanyNo()) {
                viewHolder.checkBox.setText("대표 가맹점\n[삭제불가]");
                viewHolder.checkBox.setEnabled(false);
            } else {
                viewHolder.checkBox.setEnabled(true);
            }

            // Each bind clears this row's flag to false.
            checkedItems[position] = false;

            // Detaching the old listener first leaves the recycled checkbox with only the listener
            // for this binding.
            viewHolder.checkBox.setOnCheckedChangeListener(null);

            viewHolder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                onItemCheckedChanged(viewHolder,compoundButton,b);

            });
        }

        @Override
        public int getItemCount() {
            return this.companies.size();
        }

        private void onItemCheckedChanged(CompanyViewHolder viewHolder, CompoundButton compoundButton, boolean b) {
            // The position is read from the holder when the event fires rather than captured at
            // bind time, so the flag follows the row's current position.
            int position = viewHolder.getAdapterPosition();
            checkedItems[position] = b;
        }
    }
}
