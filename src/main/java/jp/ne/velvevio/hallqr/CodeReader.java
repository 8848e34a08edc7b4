package jp.ne.velvevio.hallqr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetoothバーコードリーダーとの通信
 * Connects to the reader's serial port (SPP) and hands every read to the handler with the message
 * numbers that MainActivity's CodeReaderHandler reads.
 */
public class CodeReader {
	/** シリアルポートプロファイル */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_READ = 2;
	private static final int MESSAGE_DEVICE_NAME = 4;
	private static final int MESSAGE_CONNECTION_FAILED = 5;
	static final int MESSAGE_CONNECTION_LOST = 6;
	static final int MESSAGE_BLUETOOTH_DISABLED = -2;
	static final int MESSAGE_NO_ADAPTER = -1;

	/** 状態：未接続、接続中、接続済 */
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private final Handler handler;
	private final BluetoothAdapter adapter;
	/** The open socket; null when stopped, so a read ended by stop() is not reported as lost. */
	private BluetoothSocket socket = null;

	/**
	 * コンストラクタ
	 * @param handler 結果を受け取るハンドラ
	 */
	public CodeReader(Handler handler) {
		this.handler = handler;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			handler.obtainMessage(MESSAGE_NO_ADAPTER).sendToTarget();
		} else if (!adapter.isEnabled()) {
			handler.obtainMessage(MESSAGE_BLUETOOTH_DISABLED).sendToTarget();
		}
	}

	/**
	 * @return ペアリング済みのリーダー（最初の機器）のアドレス、なければ空文字列
	 */
	public static String getDefaultScannerAddress() {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		if (a == null || !a.isEnabled()) return "";
		Set<BluetoothDevice> devices = a.getBondedDevices();
		if (devices == null) return "";
		for (BluetoothDevice d : devices) {
			return d.getAddress();
		}
		return "";
	}

	/**
	 * Opens the reader's RFCOMM socket off the main thread, then reads until the socket closes.
	 * @param address リーダーのアドレス
	 */
	public synchronized void connect(String address) {
		stop();
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		setState(STATE_CONNECTING);
		new Thread(() -> run(device)).start();
	}

	/** 接続を閉じます。 */
	public synchronized void stop() {
		BluetoothSocket s = socket;
		socket = null;
		close(s);
		setState(STATE_NONE);
	}

	private void run(BluetoothDevice device) {
		BluetoothSocket s = null;
		InputStream in;
		try {
			s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				socket = s;
			}
			adapter.cancelDiscovery();
			s.connect();
			in = s.getInputStream();
		} catch (IOException e) {
			close(s);
			handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
			setState(STATE_NONE);
			return;
		}

		Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		msg.sendToTarget();
		setState(STATE_CONNECTED);

		byte[] buffer = new byte[1024];
		try {
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				handler.obtainMessage(MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
			}
		} catch (IOException e) {
			// Falls through: a closed socket ends the reading either way.
		}
		synchronized (this) {
			if (socket != s) return;
			socket = null;
		}
		close(s);
		handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
		setState(STATE_NONE);
	}

	private void setState(int state) {
		handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private static void close(BluetoothSocket s) {
		if (s == null) return;
		try {
			s.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
