/*
 * Holds one shared client that sends Message objects through a Messenger set from outside; until
 * setMessenger supplies one, sendMessage returns false.
 */
package app.messaging;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MessengerClient {
    private static MessengerClient instance;
    private Messenger messenger = null;

    MessengerClient(){}

    /**
     * The context is unused; the first call creates the instance.
     */
    public static MessengerClient getInstance(Context context){
        if (instance == null){
            instance = new MessengerClient();
        }
        return instance;
    }

    public boolean sendMessage(int what, Bundle contents){
        boolean result = false;
        if (messenger != null){
            // Both integer arguments are zero, so contents travel only in the data Bundle.
            Message message = Message.obtain(null, what, 0, 0);
            message.setData(contents);
            try {
                messenger.send(message);
                result = true;
            } catch (RemoteException e) {
                // A failed send is printed and reported as false.
                e.printStackTrace();
            }
        }

        return result;
    }

    public void setMessenger(Messenger messenger){
        this.messenger = messenger;
    }
}
