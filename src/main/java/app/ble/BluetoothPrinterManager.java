/*
 * Drives a Bluetooth LE receipt printer through one shared manager. open() picks service and
 * characteristic UUIDs by model, registers a broadcast receiver for adapter and device events, and
 * connects 100 ms later while a countdown timer reports failure if no connection arrives in time.
 * Connection changes come back through the controller's listener and go to the ConnectionCallback;
 * close() marks its disconnect as requested so it is not reported as a failure. Outgoing frames
 * get an optional XOR checksum and are written 100 ms later, and reply bytes reach the last
 * PrintCallback given to a send method, on the main thread.
 */
package app.ble;

import app.bleinterface.ResultListener;

import app.receipt2.ReceiptText;

import com.solvero.lib.ble.BleController;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothPrinterManager {
   private BleController bleClient;
   /**
    * Replaced in open() by a 6 s or 10 s timer chosen by model; connectTo starts whichever timer
    * is current at that moment.
    */
   private ConnectTimer connectTimer = new ConnectTimer(6000L);
   private final Context context;
   private String deviceName;
   private String deviceModel;
   private ConnectionCallback connectionCallback;
   /**
    * Set by each send; receives every later reply until the next send replaces it.
    */
   private PrintCallback dataListener;
   /**
    * Set true on controller state 2 and false on state 0; read by the timeout timer and by the
    * adapter-on reconnect.
    */
   private boolean connected;
   private boolean receiverRegistered;
   /**
    * Set by close() so the next state-0 callback is not reported as a connection failure; cleared
    * once that callback arrives.
    */
   private boolean disconnectRequested;
   private static BluetoothPrinterManager sInstance;

   /**
    * Creates the manager on the first call; later calls return the same instance and ignore their
    * context. The constructor also stores itself, so a directly constructed manager becomes the
    * shared one.
    */
   public static BluetoothPrinterManager getInstance(Context context) {
      if (sInstance == null) {
         synchronized(BluetoothPrinterManager.class) {
            sInstance = new BluetoothPrinterManager(context);
         }
      }

      return sInstance;
   }

   public BluetoothPrinterManager(Context context) {
      this.context = context;
      sInstance = this;
      this.initClient();
   }

   private void initClient() {
      this.bleClient = new BleController(this.context, this.stateListener);
      this.bleClient.setPacketSize(20);
      BleController.configure(4003);
   }

   /**
    * The countdown starts right after the connect request; it reports false unless state 2 arrives
    * or pairing cancels it first.
    */
   private void connectTo(String name) {
      this.bleClient.connect(name);
      this.connectTimer.start();
   }

   /**
    * A failed write posts an error code and message to the main-thread handler instead of
    * throwing.
    */
   private void writeBytes(byte[] data) {
      boolean written = this.bleClient.write(data);
      StringBuilder builder = new StringBuilder();
      builder.append(written);
      builder.append("");
      Log.d("C1itBle SDK", builder.toString());
      if (!written) {
         Message message = this.handler.obtainMessage();
         message.arg1 = 43001;
         message.obj = "Data transfer failure to ble device";
         this.handler.sendMessage(message);
      }

   }

   /**
    * Runs on the main looper, so PrintCallback.onData is called on the main thread; an exception
    * from the listener, or a null listener, is logged rather than propagated.
    */
   private final Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
         super.handleMessage(message);

         try {
            BluetoothPrinterManager.this.dataListener.onData((byte[])message.obj);
         } catch (Exception e) {
            Log.d("mHandleMessage", e.toString());
         }
      }
   };
   BroadcastReceiver stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
         BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
         String bondState;
         String name;
         String address;
         // Adapter-wide events carry no device, so they skip the name filter and reach the switch
         // with null details that only appear in logs.
         if (device != null) {
            // 11 and 12 are the platform's BOND_BONDING and BOND_BONDED values; any other bond
            // state logs as NONE.
            if (device.getBondState() == 11) {
               bondState = "BONDING";
            } else if (device.getBondState() == 12) {
               bondState = "BONDED";
            } else {
               bondState = "NONE";
            }

            name = device.getName();
            address = device.getAddress();
            // Only react to the supported printer models
            if (name == null || !name.contains("C1IT") && !name.contains("CBP2200")) {
               return;
            }
         } else {
            bondState = null;
            address = null;
            name = null;
         }

         String action = intent.getAction();
         switch(action) {
         case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
            Log.w("C1itBle SDK", "==========  case ACTION_GATT_CONNECTED");
            break;
         case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
            Log.w("C1itBle SDK", "==========  case ACTION_GATT_DISCONNECTED");
            // A GATT disconnect broadcast makes the controller drop its side of the link too.
            BluetoothPrinterManager.this.bleClient.disconnect();
            break;
         case "android.bluetooth.adapter.action.STATE_CHANGED":
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            // 10 and 12 are the adapter's STATE_OFF and STATE_ON values.
            if (state == 10) {
               Log.w("C1itBle SDK", "==========  case ACTION_STATE_CHANGED  STATE_OFF");
               BluetoothPrinterManager.this.bleClient.disconnect();
            } else if (state == 12) {
               Log.w("C1itBle SDK", "==========  case ACTION_STATE_CHANGED  STATE_ON");
               // Turning the adapter back on reconnects with the last name, model and callback
               // that open() stored.
               if (!BluetoothPrinterManager.this.connected) {
                  BluetoothPrinterManager.this.open(BluetoothPrinterManager.this.deviceName, BluetoothPrinterManager.this.deviceModel, BluetoothPrinterManager.this.connectionCallback);
               }
            }
            break;
         case "android.bluetooth.device.action.PAIRING_REQUEST":
            Log.w("C1itBle SDK", "==========  case ACTION_PAIRING_REQUEST $$$  [" + bondState + "] [" + address + "] [" + name + "]");
            // Stopping the countdown here means onFinish cannot report a timeout failure for this
            // attempt once pairing has started.
            BluetoothPrinterManager.this.connectTimer.cancel();
            break;
         case "android.bluetooth.device.action.ACL_CONNECTED":
            Log.w("C1itBle SDK", "==========  case ACTION_ACL_CONNECTED  [" + bondState + "] [" + address + "] [" + name + "]");
            break;
         // BOND_STATE_CHANGED is registered in open() but has no case, so it lands here and is
         // ignored.
         default:
            break;
         }
      }
   };
   private final ResultListener stateListener = new ResultListener() {
      @Override
      public void onStateChanged(int state) {
         // Only state 2 (connected) and state 0 (disconnected) are acted on; other values are
         // ignored.
         if (state != 0) {
            if (state == 2) {
               Log.w("C1itBle SDK", "==========  BleInterface.ResultListener  STATE_CONNECTED  [연결 성공]");
               Log.w("C1itBle SDK", "\r\n");
               BluetoothPrinterManager.this.connected = true;
               BluetoothPrinterManager.this.connectionCallback.onConnectionResult(true);
            }
         } else {
            Log.w("C1itBle SDK", "=============  BleInterface.ResultListener  STATE_DISCONNECTED  [연결 해제]");
            Log.w("C1itBle SDK", "\r\n");
            // A disconnect that close() asked for is not reported; either way the request flag is
            // consumed here.
            if (!BluetoothPrinterManager.this.disconnectRequested) {
               BluetoothPrinterManager.this.connectionCallback.onConnectionResult(false);
            }

            BluetoothPrinterManager.this.disconnectRequested = false;
            BluetoothPrinterManager.this.connected = false;
         }

      }

      @Override
      public void onBytesReceived(byte[] data) {
         BluetoothPrinterManager.this.onDataReceived(data);
      }
   };

   /**
    * Logs the reply in hex and queues it to the main-thread handler, which passes it to the
    * current PrintCallback.
    */
   private void onDataReceived(byte[] data) {
      StringBuilder builder = new StringBuilder();
      builder.append("Device -> App : ");
      builder.append(ByteUtils.toHexCommaString(data));
      Log.d("receiveData", builder.toString());
      Message message = this.handler.obtainMessage();
      message.arg1 = 0;
      message.obj = data;
      this.handler.sendMessage(message);
   }

   // XOR of all bytes
   private byte checksum(byte[] data) {
      // Example: {0x02, 0x10, 0x03} gives 0x02^0x10^0x03 = 0x11; an empty array gives 0.
      byte result = 0;

      for(byte value : data) {
         result ^= value;
      }

      return result;
   }

   /**
    * The write is posted 100 ms later on the main looper, so it runs after the caller returns and
    * after sendFrame has set the new listener.
    */
   private void sendRaw(final byte[] data) {
      StringBuilder builder = new StringBuilder();
      builder.append("APP -> DEVICE: ");
      builder.append(ByteUtils.toHexCommaString(data));
      Log.d("C1itBle SDK", builder.toString());
      (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
         public void run() {
            BluetoothPrinterManager.this.writeBytes(data);
         }
      }, 100L);
   }

   /**
    * The checksum covers every byte of data and is appended as one trailing byte, so 5 bytes in
    * become 6 out.
    */
   private void sendFrame(byte[] data, boolean appendChecksum, PrintCallback callback) {
      if (appendChecksum) {
         byte[] framed = new byte[data.length + 1];
         System.arraycopy(data, 0, framed, 0, data.length);
         framed[data.length] = this.checksum(data);
         this.sendRaw(framed);
      } else {
         this.sendRaw(data);
      }

      // Assigned after the write is scheduled but before it runs, because the write is delayed;
      // any reply arriving afterwards goes to this callback.
      this.dataListener = callback;
   }

   /**
    * Builds one receipt frame: four leading bytes, the header, the receipt lines, then optionally
    * a separator byte and extra; sendFrame appends the XOR checksum.
    */
   public void sendPacket(String text, ArrayList items, byte[] extra, PrintCallback callback) {
      byte[] separator = new byte[]{28};
      // body is encoded with the platform default charset by getBytes(); header comes from
      // ReceiptText.toEucKrPrintBytes.
      byte[] body = ReceiptText.buildReceiptLines(text, items).getBytes();
      byte[] header = ReceiptText.toEucKrPrintBytes(text);
      // Four bytes for the fixed prefix and length field; extra adds its own length plus one for
      // the separator. Example: header 10, body 100, extra 5 gives 10+100+4+5+1 = 120.
      int frameLength = header.length + body.length + 4;
      if (extra != null) {
         frameLength += extra.length + 1;
      }

      byte[] frame = new byte[frameLength];
      // Payload length as four decimal digits, packed two digits per byte
      String lengthDigits = this.padLeft(String.valueOf(frameLength - 4), "0", 4);
      // Each two-digit pair is parsed as hex, so every decimal digit lands in one nibble. Example:
      // payload 116 pads to "0116", giving bytes 0x01 and 0x16.
      int high = Integer.valueOf(lengthDigits.substring(0, 2), 16);
      int low = Integer.valueOf(lengthDigits.substring(2, 4), 16);
      frame[0] = 2;
      frame[1] = -58;
      frame[2] = (byte)high;
      frame[3] = (byte)low;
      System.arraycopy(header, 0, frame, 4, header.length);
      System.arraycopy(body, 0, frame, header.length + 4, body.length);
      if (extra != null) {
         System.arraycopy(separator, 0, frame, header.length + 4 + body.length, 1);
         System.arraycopy(extra, 0, frame, header.length + 4 + body.length + 1, extra.length);
      }

      this.sendFrame(frame, true, callback);
   }

   public void sendWithChecksum(byte[] data, PrintCallback callback) {
      this.sendFrame(data, true, callback);
   }

   public void sendPlain(byte[] data, PrintCallback callback) {
      this.sendFrame(data, false, callback);
   }

   /**
    * Stores name, model and callback for the adapter-on reconnect, then sets the UUIDs for the
    * model and connects 100 ms later.
    */
   public void open(final String name, String model, ConnectionCallback callback) {
      this.deviceName = name;
      this.deviceModel = model;
      this.connectionCallback = callback;
      UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
      UUID serviceUuid;
      UUID writeUuid;
      UUID notifyUuid;
      UUID readUuid;
      // Model strings containing the second supported name get their own UUID set and a 6 s
      // timeout; every other model uses the other set and 10 s.
      if (model.contains("CBP2200")) {
         serviceUuid = UUID.fromString("49324541-5211-FA30-4301-48AFD205E400");
         writeUuid = UUID.fromString("49324541-5211-FA30-4301-48AFD205E401");
         notifyUuid = UUID.fromString("49324541-5211-FA30-4301-48AFD205E402");
         readUuid = UUID.fromString("49324541-5211-FA30-4301-48AFD205E401");
         this.connectTimer = new ConnectTimer(6000L);
      } else {
         serviceUuid = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
         writeUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
         notifyUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
         readUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
         this.connectTimer = new ConnectTimer(10000L);
      }

      // Argument order is descriptor, write, notify, service, read.
      this.bleClient.setUuids(descriptorUuid, writeUuid, notifyUuid, serviceUuid, readUuid);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
      filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
      filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
      filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
      filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
      filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
      // The receiver registered here stays active until close() unregisters it.
      this.context.registerReceiver(this.stateReceiver, filter);
      this.receiverRegistered = true;
      (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
         public void run() {
            BluetoothPrinterManager.this.connectTo(name);
         }
      }, 100L);
   }

   /**
    * Sets the request flag before disconnecting so the state-0 callback reports no failure, and
    * cancels the timer so onFinish cannot report one either.
    */
   public void close() {
      this.disconnectRequested = true;
      this.connectTimer.cancel();
      if (this.receiverRegistered) {
         this.context.unregisterReceiver(this.stateReceiver);
         this.receiverRegistered = false;
      }

      this.bleClient.disconnect();
   }

   /**
    * Left-pads text with a one-character padding up to width. Example: padLeft("7", "0", 4)
    * returns "0007"; a longer padding string returns "", and text already at or over width comes
    * back unchanged.
    */
   public String padLeft(String text, String padding, int width) {
      if (padding.length() != 1) {
         return "";
      } else if (text.length() > width) {
         return text;
      } else {
         StringBuilder builder = new StringBuilder();

         for(int length = text.length(); length < width; ++length) {
            builder.append(padding);
         }

         builder.append(text);
         return builder.toString();
      }
   }

   public synchronized boolean isConnected() {
      return this.connected;
   }

   /**
    * Ticks every 100 ms; a tick that sees connected stops the timer, otherwise onFinish reports a
    * failed connection to the current ConnectionCallback.
    */
   private class ConnectTimer extends CountDownTimer {
      private ConnectTimer(long millisInFuture) {
         super(millisInFuture, 100L);
      }

      @Override
      public void onTick(long millisUntilFinished) {
         if (BluetoothPrinterManager.this.connected) {
            this.cancel();
         }

      }

      @Override
      public void onFinish() {
         if (!BluetoothPrinterManager.this.connected) {
            BluetoothPrinterManager.this.connectionCallback.onConnectionResult(false);
         }

      }
   }

   /**
    * Holds the two strings of one receipt line; create() turns null inputs into empty strings.
    */
   public static class PrintLineFactory {
      public String first;
      public String second;

      /**
       * Same as create (the name the receipt screens use).
       */
      public static PrintLineFactory createLine(String first, String second) {
         return create(first, second);
      }

      public static PrintLineFactory create(String first, String second) {
         PrintLineFactory line = new PrintLineFactory();
         String value;
         if (first == null) {
            value = "";
         } else {
            value = first;
         }

         line.first = value;
         if (second == null) {
            value = "";
         } else {
            value = second;
         }

         line.second = value;
         return line;
      }
   }
}
