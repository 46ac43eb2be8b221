package receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import kis.app.PrefsUtils;
import logging.Logger2;

/**
 * Answers Bluetooth pairing requests for the card reader the user picked (the address being
 * connected) while a reader screen is open. BTR readers pair with the last six characters of
 * their advertised name as PIN, so the PIN is set and the pairing confirmed without asking the
 * user. Requests from other devices are left to the system.
 * Registered by the screens for android.bluetooth.device.action.PAIRING_REQUEST.
 */
public class PairingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            return;
        }
        try {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String name = device.getName();
            if (name != null && name.contains("BTR") && name.length() >= 6
                    && device.getAddress().equals(PrefsUtils.getString2(context, "device_address", ""))) {
                String pin = name.substring(name.length() - 6);
                device.setPin(pin.getBytes(StandardCharsets.UTF_8));
                device.setPairingConfirmation(true);
            }
        } catch (Exception e) {
            Logger2.error(e);
        }
    }
}
