/*
 * Shows one terms document chosen by the "index" extra, with the "title" extra as the navigation
 * title. Indexes 1, 2 and 4 load bundled HTML assets into the WebView. Index 3 reads a bundled
 * text file into a scrolling TextView.
 */
package com.dallario.activity;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;

public class TermsDetailActivity extends BaseBluetoothActivity
{
	private TextView titleText;
	private WebView webView;

	
	/**
	 * Public with a View parameter, closing the screen.
	 */
	public void clickConfirm(View v)
	{
		finish();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_terms_detail);
		
		// Falls back to the default title when the extra is missing or empty.
		initNavigationbar(false, !TextUtils.isEmpty(getIntent().getStringExtra("title")) ? getIntent().getStringExtra("title") : "약관보기", null);

        titleText = (TextView) findViewById(R.id.terms_text);
        // Lets the plain-text document scroll inside the TextView.
        titleText.setMovementMethod(new ScrollingMovementMethod());
        
        webView = (WebView)findViewById(R.id.terms_web_view);

        AssetManager asset = getAssets();
        
        // Defaults to 1 when no index is sent.
        int index = getIntent().getIntExtra("index", 1);
        
        // An index outside 1 to 4 matches no case, so both views keep their layout visibility and
        // nothing is loaded.
        switch (index) {
        case 1:
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/DALLARIO_terms.html");
            break;
				
        case 2:
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/privacy_necessary.html");
            break;
				
        case 3:
            titleText.setVisibility(View.VISIBLE);

            try {
                InputStream is = asset.open("providedbyathirdparty.txt");
                // The buffer is sized from available(), and the file is decoded with the
                // platform's default charset.
                byte[] buffer = new byte[is.available()];
                
                is.read(buffer);
                is.close();
                
                String text = new String(buffer);

                titleText.setText(text);
            } catch (Exception e) {
                // On failure the error is logged and the text view keeps its layout text.
                Logger2.error(e);
            }
				
            break;

        case 4:
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/privacy_option.html");
            break;
        }
	}

}
