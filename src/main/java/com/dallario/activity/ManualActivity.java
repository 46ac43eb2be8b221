/*
 * Shows the bundled user manual PDF from the app's assets in a PDFView under a titled navigation
 * bar.
 */
package com.dallario.activity;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;

import logging.Logger2;

import kr.co.welbenia.andagent.R;

import java.io.InputStream;

public class ManualActivity extends BaseBluetoothActivity {

    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        initNavigationbar(true, "이용 매뉴얼", null);

        pdfView = (PDFView) findViewById(R.id.pdfView);

        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
		// Any failure opening or loading the asset is only logged, leaving the screen without a
		// document.
		try {
			inputStream = assetManager.open("manual_1.0.02.pdf");
	        pdfView.fromStream(inputStream)
	        .load();
		} catch (Exception e) {
			Logger2.error(e);
		}
        
    }
}
