/*
 * Wraps the default Bluetooth adapter for controller connections as a lazily created singleton.
 * Classic discovery, BLE scanning with a ten-second automatic stop, HID connection to matching
 * paired devices and SPP connection through a started service all go through the one static
 * adapter. MAC addresses of devices counted as connected live in connectedDevices, which
 * autoConnectToSPP reads so it does not start a second connection. The current SPP connector is
 * kept so that forceDiscovery can stop its retries before discovery restarts.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

import java.util.HashMap;
import java.util.Set;

public class BluetoothInstance {
	/**
	 * Taken once at class load and null where the device has no Bluetooth; doesBluetoothExist
	 * retries the lookup.
	 */
	static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private static BluetoothInstance instance;
	private FoundDevice foundDevice;
	private GamesirBTConnector connector;
	/**
	 * Read only in the constructor, so it must be set before the first getInstance call for the
	 * adapter to be switched on.
	 */
	public static boolean forceOpenBluetooth = false;
	private Handler handler;
	/**
	 * Return codes of discoverDevices, passed out through startDiscovery and forceDiscovery.
	 */
	public static final int DISCOVERY_ADAPTER_NULL = 0;
	public static final int DISCOVERY_ALREADY_ONGOING = 1;
	public static final int DISCOVERY_STARTED = 2;
	public static final int DISCOVERY_RESTARTED = 3;

	String address;
	BluetoothBLeService bleService;
	Context context;
	/**
	 * Keys are MAC addresses; the value "1" only marks presence.
	 */
	private HashMap connectedDevices = new HashMap();
	final ServiceConnection serviceConnection;

	private boolean ready;
	private boolean connSPP;
	private boolean scanning;
	private boolean bleServiceBound;
	// One callback for every scan, so a stop reaches the scan that a start began.
	private final BleScanCallback scanCallback = new BleScanCallback(this);

	/**
	 * Example: with discovery running, restart false returns 1 and leaves it alone, while restart
	 * true cancels, starts again and returns 3. With nothing running it starts and returns 2, and
	 * with no adapter it returns 0.
	 */
	private static int discoverDevices(boolean restart) {
		int result=BluetoothInstance.DISCOVERY_ADAPTER_NULL;

		if (adapter != null) {
			result=BluetoothInstance.DISCOVERY_STARTED;
			if (adapter.isDiscovering()) {
				if (!restart) {
					result=BluetoothInstance.DISCOVERY_ALREADY_ONGOING;
					return result;
				}
				adapter.cancelDiscovery();
				result=BluetoothInstance.DISCOVERY_RESTARTED;
			}
			adapter.startDiscovery();
		}
		return result;
	}

	/**
	 * Returns true when there is no adapter, since attempt starts true; graceful mode skips
	 * cancelling a running discovery before disable.
	 */
	private boolean disableAdapter(boolean graceful) {
		boolean attempt = true;
		if (adapter != null) {
			if (!graceful && adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			attempt = adapter.disable();
		}
		return attempt;
	}

	/**
	 * new Handler() ties to the calling thread's Looper, so the first getInstance must happen on a
	 * thread that has one, normally the main thread.
	 */
	private BluetoothInstance() {
		this.handler = new Handler();
		this.serviceConnection = new BleServiceConnection(this);
		this.ready = false;
		this.connSPP = false;
		if (forceOpenBluetooth && !isOn())
			initBluetooth();
	}

	public static BluetoothInstance getInstance() {
		if (instance == null) {
			instance = new BluetoothInstance();
		}
		return instance;
	}

	public void autoConnectToBLE(Context context) {
		this.context = context;
		LogUtil.d("GamesirListener", "autoConnectToBLE  --- START");

		// Without the BLE feature, only a short toast is shown.
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			scanLeDevice(context, true);
		} else
			Toast.makeText(context, "该设备不支持GCM", Toast.LENGTH_SHORT).show();
	}

	public void autoConnectToHID(Context context) {
		setConnSPP(false);
		LogUtil.d("GamesirListener", "connectToHIDFromPairedDevices  --- START");

		Set<BluetoothDevice> pairedDevices = getBondedDevices();
		// Each paired device whose name passes the check gets an HID connect attempt, and
		// discovery is forced afterwards either way.
		if (pairedDevices.size() > 0) {
			LogUtil.d("GamesirListener", "pairedDevices.size() = "
					+ pairedDevices.size());
			for (BluetoothDevice device : pairedDevices) {
				if (GamesirUtil.checkHidDeviceName(device.getName())) {
					FoundDevice fd = new FoundDevice(device.getName(), device);
					LogUtil.d("GamesirListener",
							"connectToHIDFromPairedDevices-->connectToHID");
					connectToHid(context, fd);
				}

			}
			forceDiscovery();
		} else {
			LogUtil.d("GamesirListener",
					"pairedDevices.size()< =0----forceDiscovery");
			forceDiscovery();
		}
	}

	public void autoConnectToSPP(Context context) {
		setConnSPP(true);
		LogUtil.d("GamesirListener", "1--> connectToSPPFromPairedDevices");
		Set<BluetoothDevice> pairedDevices = getBondedDevices();
		boolean start = false;
		if (pairedDevices.size() > 0) {
			LogUtil.d("GamesirListener", "pairedDevices.size() = "
					+ pairedDevices.size());
			for (BluetoothDevice device : pairedDevices) {
				if (GamesirUtil.checkHidDeviceName(device.getName())) {
					FoundDevice fd = new FoundDevice(device.getName(), device);
					if (!isConnected(device.getAddress())) {
						LogUtil.d("GamesirListener",
								"2--> connectToSPPFromPairedDevices--> startServiceConnectToSPP");
						startServiceConnectToSPP(context, fd);
						start = true;
					} else {
						LogUtil.e("GamesirListener",
								device.getAddress() + "  has connected");
					}
				}
			}
			// Discovery runs only if no service was started, which covers both no matching device
			// and every match already connected.
			if (!start) {
				forceDiscovery();
			}
		} else {
			LogUtil.d("GamesirListener",
					"pairedDevices.size()< =0----forceDiscovery");
			forceDiscovery();
		}
	}

	public void connectToHid(Context context, FoundDevice device) {
        new HidConncetUtil(context.getApplicationContext())
                .connect(device.getBluetoothDevice());
	}

	public void connectToSpp(Context context, FoundDevice device) {
		LogUtil.d("GamesirListener",
				"BluetoothInstance -->connectToSpp() id = "
						+ Thread.currentThread().getId());
		// The UUID is the standard Serial Port Profile UUID. The connector is registered on the
		// singleton before execute so that forceDiscovery can stop its retries.
		GamesirBTConnector sppConnector = new GamesirBTConnector(device,
				"00001101-0000-1000-8000-00805f9b34fb", context);
		getInstance().setBTConnector(sppConnector);
		sppConnector.execute();
	}

	public void disConnectBLE(Context context) {
		this.context = context;
		LogUtil.d("GamesirListener", "----disBleConnect  ");
		// bleService must already be set, otherwise this call throws a NullPointerException.
		bleService.disconnect();
	}

	public void disConnectHID(Context context) {
        HidConncetUtil hidConncetUtil = new HidConncetUtil(context.getApplicationContext());
        hidConncetUtil.getHidConncetList(new HidDisconnectListener(this, hidConncetUtil));
	}

	public void disConnectSPP(Context context) {
		LogUtil.d("GamesirListener", "dis--> 1 --> disConnectSPP");
		// Stopping the service is the only disconnect step here; this method does not change
		// connectedDevices.
		context.stopService(new Intent(context, GamesirService.class));
	}

	/**
	 * Retries the adapter lookup when it was null at class load, and caches a found adapter in the
	 * static field.
	 */
	public boolean doesBluetoothExist() {
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		return adapter != null;
	}

	public int forceDiscovery() {
		if (getBTConnector() != null) {
			getBTConnector().stopRetryConnect();
		}
		return discoverDevices(true);
	}

	public GamesirBTConnector getBTConnector() {
		return this.connector;
	}

	public Set getBondedDevices() {
		return adapter.getBondedDevices();
	}

	public String getDeviceAddress() {
		return adapter.getAddress();
	}

	public BluetoothDevice getDeviceByMAC(String MAC) {
		return adapter.getRemoteDevice(MAC);
	}

	public String getDeviceName() {
		return adapter.getName();
	}

	public FoundDevice getFoundDevice() {
		return this.foundDevice;
	}

	public boolean initBluetooth() {
		boolean result;
		if (!doesBluetoothExist()) {
			result = false;
		} else {
			if (!adapter.isEnabled()) {
				// enable only asks for the adapter to turn on, so true means the request was
				// accepted, not that Bluetooth is already on.
				result = adapter.enable();
			} else {
				result = true;
			}
		}
		return result;
	}

	public boolean isConnSPP() {
		return this.connSPP;
	}

	public boolean isConnected(String macAddress) {
		return this.connectedDevices.get(macAddress) != null;
	}

	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	public boolean isOn() {
		return (adapter != null) && (adapter.isEnabled());
	}

	public void putDeviceToConnectedDevice(String macAddress) {
		LogUtil.d("GamesirListener",
				"4--> putDeviceToConnectedDevice put macAddress "
						+ macAddress);
		// Adding an already known MAC does nothing, so repeated calls leave one entry.
		if (this.connectedDevices.get(macAddress) == null) {
			this.connectedDevices.put(macAddress, "1");
			LogUtil.d("GamesirListener",
					"4--> putDeviceToConnectedDevice put macAddress "
							+ macAddress + " ok");
		}
	}

	public void removeDeviceFromConnectedDevice(String macAddress,
			int deviceId) {
		LogUtil.d("GamesirListener",
				"dis--> 4 --> removeDeviceFromConnectedDevice  mac = "
						+ macAddress + "  hashCode = " + deviceId);
		if (this.connectedDevices.get(macAddress) != null) {
			LogUtil.d("GamesirListener",
					"dis--> 4 --> removeDeviceFromConnectedDevice  mac = "
							+ macAddress + "  hashCode = " + deviceId
							+ " OK");
			this.connectedDevices.remove(macAddress);
		}
		// The gamepad index is released by deviceId even when the MAC was not recorded.
		GamesirIndex.removeGamapadIndex(deviceId);
	}

	public void scanLeDevice(Context context, boolean enable) {
		// Below API 18 both starting and stopping do nothing, since the LE scan calls need that
		// level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (enable) {
				// The stop task is queued before the scan starts and fires after 10000 ms on this
				// handler's thread. It uses the same callback, so the scan that was started is the
				// one stopped.
				this.handler.postDelayed(new ScanStopTask(this, scanCallback,
						context), 10000L);
				LogUtil.d("GamesirListener",
						"autoConnectToBLE  --- startLeScan");
				adapter.startLeScan(scanCallback);
				// The start and stop broadcasts let other components track the scan state.
				context.sendBroadcast(new Intent("ACTION_BLE_SCAN_START"));
			} else {
				adapter.stopLeScan(scanCallback);
				context.sendBroadcast(new Intent("ACTION_BLE_SCAN_STOP"));
			}
		}
	}

	public void setBTConnector(GamesirBTConnector connector) {
		this.connector = connector;
	}

	static void setScanning(BluetoothInstance instance, boolean scanning) {
		instance.scanning = scanning;
	}

	static void setBleServiceBound(BluetoothInstance instance, boolean bound) {
		instance.bleServiceBound = bound;
	}

	public void setConnSPP(boolean connSPP) {
		this.connSPP = connSPP;
	}

	public void setDeviceName(String newName) {
		adapter.setName(newName);
	}

	public void setFoundDevice(FoundDevice foundDevice) {
		this.foundDevice = foundDevice;
	}

	public int startDiscovery() {
		return discoverDevices(false);
	}

	/**
	 * The device travels as an extra, so FoundDevice must be Parcelable or Serializable for
	 * putExtra to accept it.
	 */
	public void startServiceConnectToSPP(Context context, FoundDevice device) {
		Intent serviceIntent = new Intent(context, GamesirService.class);
		serviceIntent.putExtra("SPP_DEVICE", device);
		context.startService(serviceIntent);
	}

	public boolean stopDiscovery() {
		boolean result;
		if (!doesBluetoothExist()) {
			result = false;
		} else {
			// Returns false with no adapter, otherwise cancelDiscovery's own result.
			result = adapter.cancelDiscovery();
		}
		return result;
	}

	/**
	 * Non-graceful, so any running discovery is cancelled before disabling.
	 */
	public boolean turnOffBluetooth() {
		return disableAdapter(false);
	}

	public boolean turnOffBluetoothGracefully() {
		return disableAdapter(true);
	}

}
