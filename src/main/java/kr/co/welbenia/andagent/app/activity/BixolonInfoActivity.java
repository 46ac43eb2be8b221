/*
 * Information screen whose two click handlers open external pages, a PDF connection manual and a
 * home page, in whatever app handles ACTION_VIEW. If no such app is installed, the
 * ActivityNotFoundException is caught and printed, and a short toast reports that the browser
 * could not be opened.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.welbenia.andagent.R;

public class BixolonInfoActivity extends AppCompatActivity {


    public void onClickBixolonBtConnect(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bixolon.com/upload/download/manual_spp-r210_bluetooth%20connection_korean_rev_1_01.pdf")));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "[매뉴얼 호출 실패]\n웹 브라우저를 호출 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickBixolonHomePage(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bixolon.com/html/ko/index.xhtml")));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "[매뉴얼 호출 실패]\n웹 브라우저를 호출 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bixolon_info);
    }
}
