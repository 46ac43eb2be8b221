/*
 * Shows a PDF bundled in the app's assets in a PDFView under a navigation bar titled as the user
 * manual; if the asset cannot be opened or loaded, the error is only printed and the view stays
 * empty.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.InputStream;

import kr.co.welbenia.andagent.R;

public class ManualActivity extends BaseActivity {

    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        initNavigationbar(true, "이용 매뉴얼", null);

        pdfView = (PDFView) findViewById(R.id.pdfView);
        AssetManager am = getAssets();
        InputStream inputStream = null;

        try {
            inputStream = am.open("aa7.pdf");

            pdfView.fromStream(inputStream).load();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
