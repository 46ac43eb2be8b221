package kr.co.welbenia.andagent.scr.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import app.messaging.MessengerClient;

/**
 * Dispatches client messages: 1 data, 2 clears the client messenger, 3 timestamp, 4 close, 5
 * reset; other codes go to Handler.
 */
abstract public class ServiceMessageHandler extends Handler {
	Messenger replyMessenger = null;
	final Context context;

	ServiceMessageHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		// Remember the first client's reply messenger
		if (replyMessenger == null) {
			// A null replyTo leaves the field null, so a later message can still set it. Case 2
			// clears it again, so the next client's replyTo is taken up.
			replyMessenger = msg.replyTo;
			if (replyMessenger != null) {
				MessengerClient.getInstance(context).setMessenger(replyMessenger);
			}
		}

		Bundle bundle = msg.getData();
		switch (msg.what) {
			case 1:
				onData(bundle);
				break;

			case 4:
				onClose();
				break;

			case 5:
				onReset();
				break;

			case 3:
				if (bundle != null) {
					// A bundle without "timestamp" yields 0.
					onTimestamp(bundle.getLong("timestamp"));
				}
				break;

			case 2:
				replyMessenger = null;
				MessengerClient.getInstance(context).setMessenger(null);
				break;

			default:
				super.handleMessage(msg);
				break;
		}
	}

	abstract void onTimestamp(long timestamp);

	abstract void onData(Bundle bundle);

	abstract void onClose();

	abstract void onReset();
}
