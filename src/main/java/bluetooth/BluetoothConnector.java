/*
 * Manages one process-wide Bluetooth connection. The constructor starts a BluetoothLink that
 * reports events to a MessageHandler, and a ReceiveThread that assembles frames. connect hands the
 * device to the link and blocks until the handler sees a connection-state message. The handler
 * appends incoming hex text to receivedData; the receive thread takes it once a frame's declared
 * length matches or the receiveTimeout countdown runs out, and passes it as bytes to the
 * ConnectionListener. disconnect, send and the read-error broadcast receiver all act on the shared
 * connected flag.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import app.logging.FileLogger;
import app.logging.HexUtil;
import x4.ConnectionListener;
import app.printer.BluetoothLink;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * 蓝牙连接管理,收到的数据在接收线程中组帧后通过回调返回
 */
public class BluetoothConnector {

	FileLogger log = FileLogger.getInstance(BluetoothConnector.class);

	private boolean connected = false;
	private int retryLimit = 10; // 尝试连接次数10次
	private int attempts = 0; // 当前尝试的次数

	Context context;
	String address;
	
	ConnectionListener callback;

	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static BluetoothConnector instance;
	
	private ReceiveThread receiveThread = null;

	public BluetoothSocket socket = null;

	public Thread thread = null;

	public InputStream inputStream = null;

	public OutputStream outputStream = null;

	BluetoothDevice device = null;

	private BluetoothLink link = null;
	private BluetoothDevice connectedDevice = null;
	private static MessageHandler messageHandler;// 操作蓝牙返回的消息处理,不同的消息回调不同回调函数

	private Byte zeroByte = new Byte((byte) 0);

	private byte[] pendingData = null;
	String pin = "1234";
	String uuid = "00001101-0000-1000-8000-00805F9B34FB";
	private byte[] receivedBuffer;
	private boolean responseReceived = false;  //接收到响应
	private boolean connectFinished = false;  //连接结束
	private boolean stopping = false;
	private ReadErrorReceiver readErrorReceiver;
	
	/**
	 * Accumulated hex text of the frame being received. The handler appends to it and the receive
	 * thread takes and clears it, both under receiveLock.
	 */
	volatile String receivedData = null;
	private final Object receiveLock = new Object();
	/**
	 * Countdown in milliseconds for the receive thread. The thread subtracts 50 per 50 ms sleep
	 * and the handler sets it to 100 on each data chunk, so a frame whose length never checks out
	 * is still delivered about 100 ms after its last chunk.
	 */
	int receiveTimeout = 500;
	boolean running = true;
	private boolean secure = false;
	long timeoutStamp = 0;
	long timeoutMs = 3000;  //超时时间
	private BluetoothConnector(Context context,ConnectionListener callback) {
		this.context = context;
		this.callback=callback;
		// The no-argument Handler binds to the looper of the thread that first calls getInstance,
		// so link events are handled on that thread.
		if (link == null) {
			messageHandler = new MessageHandler();
			link = new BluetoothLink(this.context, messageHandler);
			link.start();
		}
		
		if (receiveThread == null) {
			receivedData = null;
			receiveThread = new ReceiveThread();
			receiveThread.start();  //开启接收数据线程
			log.debug("receiveDataThread start");
		}

	}
	
	/**
	 * 获取连接实例
	 *
	 * @param context
	 * @param callback
	 * @return
	 */
	public static BluetoothConnector getInstance(Context context,ConnectionListener callback) {
		// Later calls return the existing instance and ignore their context and callback
		// arguments, so the first caller's listener receives all events.
		if (instance == null) {
			instance = new BluetoothConnector(context,callback);
		}

		return instance;
	}



	public void disconnect() {

		log.debug("先停止sdk读取");
		//重置超时
		resetTimeout();
		stopping = false;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (isConnected()) {
			connected = false;
			link.disconnect(address);
		}
		// The field is cleared after unregistering, so a later connect registers a fresh receiver
		// and a second disconnect does not unregister twice.
		if (readErrorReceiver != null) {
			context.unregisterReceiver(readErrorReceiver);
			readErrorReceiver = null;
		}

	}

	public boolean connect(String address) {
		log.error("tracer beginConnectBth");
		// When already connected, the address is not replaced and no new attempt is made.
		if (!isConnected()) {// 如果没有连接,则重新连接
			log.error("tracer 开始连接蓝牙设备");
			this.address = address;

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
			connectFinished = false;
			// The flag from setSecure is applied to the link before each connection attempt.
			link.setSecure(secure);
			link.connect(remoteDevice);
			
			if (readErrorReceiver == null) {
				readErrorReceiver = new ReadErrorReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.itron.android.aishua.BT_READ_EXCEPTION");
				context.registerReceiver(readErrorReceiver, filter);
			}
			
			// 等待连接状态返回
			while (connectFinished == false) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// connectFinished is set only by the handler's connection-state message (what 6),
			// which also sets connected, so the result reflects what the link reported.
			return isConnected();
		}
		return isConnected();
	}
	
	public boolean connectAddress( String address){
		return connect(address);
	}

	public boolean isConnected() {
		return this.connected;
	}



	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public synchronized void setConnected(boolean _connected) {

		this.connected = _connected;
	}


	
	public void resetTimeout(){
		timeoutStamp = -2000;
	}

	/**
	 * When not connected the data is only logged and dropped. Being synchronized, concurrent
	 * callers write one after another.
	 */
	public synchronized void send(byte[] data) {

		if (this.isConnected()) {
			log.debug("bluetooth senddata:" + HexUtil.toHex(data, 0, data.length));
			link.write(data);
		} else {
			log.debug("蓝牙未连接");
		}
	}

	private class MessageHandler extends Handler {
		public String deviceName = null;

		@Override
		public void handleMessage(Message msg) {

			log.debug("收到消息通知 handleMessage " + msg.what);

			switch (msg.what) {
				case 4: // 返回配对蓝牙信息
					BluetoothConnector.this.connectedDevice = (BluetoothDevice) msg.obj;
					this.deviceName = BluetoothConnector.this.connectedDevice.getName();

					break;

				// Each chunk arrives as a hex string. Appending it and restarting the 100 ms
				// countdown lets the receive thread decide when the frame is complete.
				case 250: // 返回数据
					Object obj = msg.obj;
					if (obj == null) {
						return;
					}

					int receivedLength;
					receivedLength = msg.arg1;
					String newString = (String) obj;
					log.debug("长度" + receivedLength + " 数据:" + newString);
					HexUtil.fromHex(newString);
					receiveTimeout = 100; //收到新数据重置定时器
					log.debug("收到数据重置定时器 receivetimeout "+receiveTimeout);
					synchronized (receiveLock) {
						if (receivedData == null) {
							receivedData = newString;
						} else {
							receivedData = receivedData + newString;
						}
					}
					deviceName = null;
					break;

				// Link is up: report state 0 and clear leftover response state.
				case 2001:		//连接建立成功
					callback.onStateChanged(0,"蓝牙连接成功");
					log.debug("Tracer,蓝牙连接成功");
					receivedBuffer = null;
					responseReceived = false;

				break;
				case 6: // 连接状态
					// The boolean extra REQUEST_COMMAND_STATE carries the connect result; false
					// also reports state -2 to the listener.
					setConnected(msg.getData().getBoolean(
							"REQUEST_COMMAND_STATE"));
					log.debug("连接状态:"+msg.getData().getBoolean(
							"REQUEST_COMMAND_STATE"));
					if (!msg.getData().getBoolean(
							"REQUEST_COMMAND_STATE")) {
						callback.onStateChanged(-2,"蓝牙断开连接");
					}
				
					// Releases the wait loop in connect whether the attempt succeeded or failed.
					connectFinished = true;
				
				break;
				case 7: // 连接断开
				log.debug("蓝牙连接断开 tracer2");
				// Link lost: report -2 and clear the connected flag so send stops writing.
				callback.onStateChanged(-2,"蓝牙连接断开");
					stopping=false;
					connected = false;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 蓝牙读取数据失败 接收错误接口
	 */
	private class ReadErrorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A read failure is treated as a disconnect, but the listener is not notified here.
			if ("com.itron.android.aishua.BT_READ_EXCEPTION".equals(action)) {
				log.debug("tracer蓝牙读取数据异常");
				stopping = false;
				connected = false;	
				log.debug("Tracer,蓝牙读取数据异常");
				receivedBuffer = null;
				responseReceived = false;
		

			}
		}
	}

	class ReceiveThread extends Thread {

		@Override
		public void run() {
			log.debug("receiveDataThread run");
			while (running) {

				// 等待一帧数据接收完成或超时
				while (receiveTimeout > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					receiveTimeout -= 50;

				// After each 50 ms tick, checks whether the buffered text already forms a complete
				// frame, so delivery need not wait for the countdown.
				if(receivedData!=null && receivedData.length()>2){
					String firstdata = receivedData.substring(0, 2);

					if (receivedData.length() == 2 && firstdata.equals("06")) {
						log.debug("ACK直接返回");
						break;
					} else if (firstdata.equals("02")) { // 以STX开头的数据帧
						byte[] dataBytes = HexUtil.fromHex(receivedData);
						// STX frame: bytes 2 and 3 hold a big-endian length, and the whole frame
						// is that plus 5 bytes. For example, length bytes 00 03 give 3+5 = 8 bytes
						// expected. Until the count matches, continue keeps counting down.
						if(dataBytes.length < 4 || (dataBytes[2] & 0xFF)*256+(dataBytes[3] & 0xFF)+5!=dataBytes.length){
							continue;
						}
						log.debug("数据接受完成 ");
						receiveTimeout = 0; // 数据接受完成
					} else if (receivedData.length() > 10 && firstdata.equals("06")) { // 以ACK开头的帧
						// 判断长度
						receivedData.substring(2, 4);

						byte[] dataBytes = HexUtil.fromHex(receivedData);
						// ACK-prefixed frame: the length sits one byte later, in bytes 3 and 4,
						// and the total is that plus 6. For example, 01 00 gives 256+6 = 262
						// bytes.
						if ((dataBytes[3] & 0xFF) * 256 + (dataBytes[4] & 0xFF) + 6 != dataBytes.length) {
							continue;
						}

						log.debug("数据接近完成 ");
						receiveTimeout = 0; // 数据接受完成

					} else {
						// Any other prefix waits for the countdown to expire.
						continue;
					}
					break;
				}
				}
				// 数据接受完毕后统一返回;
				String frameData;
				// The buffer is swapped out under receiveLock, so a chunk arriving now starts the
				// next frame instead of being lost.
				synchronized (receiveLock) {
					frameData = receivedData;
					receivedData = null;
				}
				// Whatever was buffered is delivered, complete or not, once the wait ends. Nothing
				// is sent when no data arrived.
				if (frameData != null) {
					log.debug("发送数据"+callback.toString());
					callback.onDataReceived(HexUtil.fromHex(frameData));  //结果返回

				}
			}
			log.debug("receiveDataThread stop");
		}
	}


}
