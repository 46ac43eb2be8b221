package broadcast;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public abstract class BroadcastSender {

    public static void sendResultBroadcast(Context context, HashMap hashMap) {
        Intent intent = new Intent();
        intent.setAction("kr.co.welbenia.dallario.response");
        intent.putExtra("result", hashMap);
        context.sendBroadcast(intent);
    }
}
