package kr.co.welbenia.andagent.app.Util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that lets one click through per 1000 ms window; clicks inside the window return false and
 * never reach the listener.
 */
public class LockButton extends androidx.appcompat.widget.AppCompatButton {
    private boolean locked = false;

    public LockButton(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void unlock() {
        locked = false;
    }

    @Override
    public boolean performClick() {
        if (!locked) {
            locked = true; // 클릭 가능 상태를 잠깐 막고
            new Handler().postDelayed(() -> unlock(), 1000); // 1000ms후 unlock 함수가 실행되서 다시 클릭이 가능 해지게 함.
            return super.performClick(); // 최초 한번 클릭만
        }else return false;
    }
}
