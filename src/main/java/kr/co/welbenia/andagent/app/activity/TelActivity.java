package kr.co.welbenia.andagent.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import logging.Logger2;

/**
 * 카드사 연락정보 액티비티
 * 주요 카드사의 전화번호 목록을 표시하고, 클릭 시 전화 다이얼 화면을 띄움
 * 
 * 주요 기능:
 * - 카드사별 전화번호 목록 표시
 * - 전화번호 클릭 시 다이얼 화면 실행
 * - RecyclerView 기반 리스트 구현
 * - 통신 가능 여부 확인
 */
public class TelActivity extends BaseActivity {

    /** 카드사 정보를 저장하는 리스트 */
    private final ArrayList<CardEntry> cardList = new ArrayList<>();

    /**
     * 액티비티 생성 시 호출
     * - 레이아웃 설정 및 네비게이션 바 초기화
     * - RecyclerView 설정 및 카드사 정보 초기화
     * 
     * @param savedInstanceState 이전 인스턴스 상태
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is used as a raw number, so it must match the id generated for this
        // activity's layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_tel);

        // 네비게이션 바 초기화
        initNavigationbar(true, "카드사 연락정보", null);

        // RecyclerView 설정
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvCardList);

        // 카드사 정보 추가
        cardList.add(new CardEntry("국민카드", "1588-1688"));
        // Entries show in the order they are added. onCreate runs once per activity instance, so
        // the list is filled once.
        cardList.add(new CardEntry("농협카드", "1644-4000"));
        cardList.add(new CardEntry("롯데카드", "1588-8100"));
        cardList.add(new CardEntry("비씨카드", "1588-4000"));
        cardList.add(new CardEntry("삼성카드", "1588-8700"));
        cardList.add(new CardEntry("신한카드", "1544-7000"));
        cardList.add(new CardEntry("우리카드", "1588-9955"));
        cardList.add(new CardEntry("씨티카드", "1566-1000"));
        cardList.add(new CardEntry("하나카드", "1800-1111"));
        cardList.add(new CardEntry("현대카드", "1577-6000"));

        // 어댑터 설정 및 RecyclerView 구성
        CardAdapter adapter = new CardAdapter(this, cardList);
        // The adapter keeps a reference to cardList, not a copy, so later changes to the list
        // appear only after the adapter is notified.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter.notifyDataSetChanged();
    }

    /**
     * 카드사 정보를 저장하는 내부 클래스
     */
    public static class CardEntry {
        final String name;   // 카드사 이름
        final String number; // 전화번호

        /**
         * CardEntry 생성자
         * 
         * @param name 카드사 이름
         * @param number 전화번호
         */
        public CardEntry(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /**
     * RecyclerView용 어댑터 클래스
     * 카드사 정보를 화면에 표시하고 전화 다이얼 기능 제공
     */
    public class CardAdapter extends RecyclerView.Adapter {

        /** 카드사 정보 리스트 */
        final ArrayList cards;
        /** 컨텍스트 */
        final Context context;

        /**
         * CardAdapter 생성자
         * 
         * @param context 컨텍스트
         * @param cards 카드사 정보 리스트
         */
        public CardAdapter(Context context, ArrayList cards) {
            this.context = context;
            this.cards = cards;
        }

        /**
         * 항목 클릭 시 호출
         * 통신이 가능하면 해당 번호로 다이얼 화면 실행
         * 
         * @param viewHolder 카드사 정보 뷰홀더
         * @param v 클릭된 뷰
         */
        private void onCallClicked(CardViewHolder viewHolder, View v) {
            // The dialer opens only when the SIM state is READY. Otherwise the tap does nothing
            // and no message is shown.
            if (TelActivity.this.isTelephonyEnabled()) {
                // The number is read from the bound TextView, hyphens included, for example
                // "tel:1588-1688". ACTION_DIAL only fills in the dialer and does not place the
                // call.
                TelActivity.this.startActivity(new Intent("android.intent.action.DIAL",
                    Uri.parse("tel:" + viewHolder.numberText.getText().toString())));
            }
        }

        /**
         * 아이템 개수 반환
         * 
         * @return 카드사 정보 리스트의 크기
         */
        @Override
        public int getItemCount() {
            Logger2.debug("get Item Count => " + cards.size());
            return cards.size();
        }

        /**
         * 뷰홀더 바인딩
         * 
         * @param holder 카드사 정보 뷰홀더
         * @param position 아이템 위치
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates CardViewHolder.
            bindItem((CardViewHolder) holder, position);
        }

        /**
         * 아이템 바인딩
         * 
         * @param holder 카드사 정보 뷰홀더
         * @param position 아이템 위치
         */
        public void bindItem(CardViewHolder holder, int position) {
            // cards is a raw list, so every element must be a CardEntry or this cast throws
            // ClassCastException.
            CardEntry card = (CardEntry) cards.get(position);
            holder.nameText.setText(card.name);
            holder.numberText.setText(card.number);
            // The listener is set again on every bind because holders are recycled. The lambda
            // reads the holder's current text, so it dials whatever is currently shown.
            holder.callButton.setOnClickListener(v -> onCallClicked(holder, v));
        }

        /**
         * 뷰홀더 생성
         * 
         * @param parent 부모 뷰
         * @param viewType 뷰 타입
         * @return 생성된 CardViewHolder
         */
        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_tel, parent, false);
            return new CardViewHolder(view);
        }

        /**
         * 카드사 정보를 표시하는 뷰홀더 클래스
         */
        public class CardViewHolder extends RecyclerView.ViewHolder {
            
            /** 카드사 이름 텍스트뷰 */
            public final TextView nameText;
            /** 전화번호 텍스트뷰 */
            public final TextView numberText;
            /** 전화 걸기 영역 */
            public final LockRelativeLayout callButton;

            /**
             * CardViewHolder 생성자
             * 
             * @param view 카드사 정보 뷰
             */
            public CardViewHolder(View view) {
                super(view);
                // All three ids must exist in the inflated item layout, and ivCallButton must be a
                // LockRelativeLayout, or this constructor fails.
                this.nameText = (TextView) view.findViewById(R.id.tvCardName);
                this.numberText = (TextView) view.findViewById(R.id.tvCardNumber);
                this.callButton = (LockRelativeLayout) view.findViewById(R.id.ivCallButton);
            }
        }
    }
}
