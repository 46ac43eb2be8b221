/*
 * Shows a fixed list of ten card issuers and their phone numbers in a RecyclerView. CardAdapter
 * binds each CardInfo to a row. Tapping a row's call area opens the phone dialer with that row's
 * number filled in, without placing the call.
 */
package com.dallario.activity;

import kis.app.DebugLog;

import res.LayoutIds;
import res.ViewIds;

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

import com.dallario.Util.LockRelativeLayout;

import java.util.ArrayList;

public class TelActivity extends BaseBluetoothActivity
{
	private ArrayList cards = new ArrayList();
	private RecyclerView recyclerView;
	private CardAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activity_tel);
		
		initNavigationbar(true, "카드사 연락정보", null);
		
		recyclerView = (RecyclerView)findViewById(ViewIds.card_recycler_view);

		// The order added here is the order shown on screen.
		cards.add(new CardInfo("국민카드", "1588-1688"));
		cards.add(new CardInfo("농협카드", "1644-4000"));
		cards.add(new CardInfo("롯데카드", "1588-8100"));
		cards.add(new CardInfo("비씨카드", "1588-4000"));
		cards.add(new CardInfo("삼성카드", "1588-8700"));
		cards.add(new CardInfo("신한카드", "1544-7000"));
		cards.add(new CardInfo("우리카드", "1588-9955"));
		cards.add(new CardInfo("씨티카드", "1566-1000"));
		cards.add(new CardInfo("하나카드", "1800-1111"));
		cards.add(new CardInfo("현대카드", "1577-6000"));
		
		adapter = new CardAdapter(this, cards);
		recyclerView.setAdapter(adapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter.notifyDataSetChanged();
	}

	
	public class CardInfo
	{
		String name;
		String number;

		public CardInfo(String name, String number)
		{
			super();
			this.name = name;
			this.number = number;
		}
	}

	
	public class CardAdapter extends RecyclerView.Adapter
	{
		ArrayList cardItems;
		Context context;

		public CardAdapter(Context context, ArrayList cardItems)
		{
			this.context = context;
			this.cardItems = cardItems;
		}

		private void dialNumber(CardViewHolder holder, View v)
		{
			// The number is taken from the row's text view, so the dialer gets exactly what is
			// displayed, hyphens included.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + holder.numberText.getText().toString()));
			
			// Uses the outer activity's startActivity, since CardAdapter is an inner class.
			startActivity(intent);
		}
		
		@Override
		public int getItemCount()
		{
			// Logs on every call, and RecyclerView calls this often.
			DebugLog.debug("get Item Count => " + cardItems.size());
			return cardItems.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			bindCard((CardViewHolder)holder, position);
		}

		public void bindCard(CardViewHolder holder, final int position)
		{
			CardInfo item = (CardInfo)cardItems.get(position);

			holder.nameText.setText(item.name);
			holder.numberText.setText(item.number);
			
			// The listener is set again on each bind, so a recycled row dials its current number
			// and not the one it showed before.
			holder.callLayout.setOnClickListener((View v) -> dialNumber(holder, v));
		}

		@Override
		public CardViewHolder onCreateViewHolder(ViewGroup p, int type)
		{
			// attachToRoot is false because RecyclerView adds the row to the parent itself.
			View row = LayoutInflater.from(p.getContext()).inflate(LayoutIds.item_card_tel, p, false);
			
			CardViewHolder holder = new CardViewHolder(row);
			
			return holder;
		}

		
		/**
		 * Caches the row's two text views and its call area, so binding does not search the row
		 * again.
		 */
		public class CardViewHolder extends RecyclerView.ViewHolder
		{
			public TextView nameText, numberText;
			public LockRelativeLayout callLayout;
			
			public CardViewHolder(View item)
			{
				super(item);
				nameText = (TextView) item.findViewById(ViewIds.card_name_text);
				numberText = (TextView) item.findViewById(ViewIds.card_number_text);
				callLayout = (LockRelativeLayout) item.findViewById(ViewIds.card_call_layout);
			}
		}
	}
}
