/*
 * Keeps a snapshot of the bonded Bluetooth devices, each marked connected or not over A2DP, and
 * acts on one of them by address for MainActivity. refreshDeviceList rebuilds the snapshot and at
 * once asks the activity to send a btList reply, which reads it back through getCount and
 * getDeviceList. connectDevice, disconnectDevice and removeBond walk the bonded set from an
 * earlier refresh. Each of them schedules another refresh three seconds later so the client
 * receives the updated list.
 */
package com.obvitra.wifibluetoothserver;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PairedDeviceManager {
    private Activity activity;
    private int count;
    private JSONArray deviceList;
    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> bondedDevices;
    private BluetoothSocket socket = null;
    private BluetoothA2dp a2dpProfile;
    private List<BluetoothDevice> connectedDevices;
    private BluetoothDevice remoteDevice;
    /**
     * Uses the looper of the creating thread, which is the main thread when MainActivity builds
     * the manager in handleMessage.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshDeviceList();
        }
    };

    public PairedDeviceManager(Activity activity, BluetoothSocket socket, BluetoothA2dp a2dpProfile) {
        this.deviceList = new JSONArray();
        this.activity = activity;
        this.socket = socket;
        this.a2dpProfile = a2dpProfile;
    }

    public int getCount() {
        return count;
    }

    public JSONArray getDeviceList() {
        return deviceList;
    }

    /**
     * Disconnects every device currently connected over A2DP before connecting the chosen one, so
     * at most this device is left connected. The delayed refresh is posted even when no address
     * matches.
     */
    public void connectDevice(String mac) {
        for (BluetoothDevice device : bondedDevices) {
            if (device.getAddress().equals(mac))
                try {
                    connectedDevices = a2dpProfile.getConnectedDevices();

                    // connect/disconnect are hidden A2DP APIs, so they are called by reflection
                    if (connectedDevices != null && connectedDevices.size() != 0) {
                        for (int i = 0; i < connectedDevices.size(); i++) {
                            Method disconnect = a2dpProfile.getClass().
                                    getMethod("disconnect", BluetoothDevice.class);
                            disconnect.invoke(a2dpProfile, connectedDevices.get(i));
                        }
                    }

                    Method connect = a2dpProfile.getClass().
                            getMethod("connect", BluetoothDevice.class);
                    connect.invoke(a2dpProfile, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        handler.postDelayed(refreshRunnable, 3000);
    }

    public void disconnectDevice(String mac) {
        for (BluetoothDevice device : bondedDevices) {
            if (device.getAddress().equals(mac))
                try {
                    Method disconnect = a2dpProfile.getClass().
                            getMethod("disconnect", BluetoothDevice.class);
                    disconnect.invoke(a2dpProfile, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        handler.postDelayed(refreshRunnable, 3000);
    }

    /**
     * Unpairs through the hidden removeBond method called by reflection; an exception is only
     * printed, and the later refresh shows the result.
     */
    public void removeBond(String mac) {
        for (BluetoothDevice device : bondedDevices) {
            if (device.getAddress().equals(mac)) {
                try {
                    Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
                    removeBond.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        handler.postDelayed(refreshRunnable, 3000);
    }

    /**
     * Rebuilds the list from the adapter's bonded devices, leaving out the device at the other end
     * of the socket so the controlling client is never listed.
     */
    public void refreshDeviceList() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bondedDevices = bluetoothAdapter.getBondedDevices();
        remoteDevice = socket.getRemoteDevice();

        connectedDevices = a2dpProfile.getConnectedDevices();

        JSONArray list = new JSONArray();
        JSONObject json = null;

        // 페어링 된 각각의 디바이스의 이름과 주소를 저장
        for (BluetoothDevice bt : bondedDevices) {
            if (bt.getAddress().equals(remoteDevice.getAddress()))
                continue;

            json = new JSONObject();
            json.put("name", bt.getName());
            json.put("mac", bt.getAddress());

            // With no connected devices every entry is "disconn". Otherwise the loop writes
            // "disconn" on each miss and "conn" on a match; for connected [A], A gets "conn" and B
            // gets "disconn".
            if(connectedDevices != null && connectedDevices.size() == 0){
                json.put("status", "disconn");
                list.add(json);
                continue;
            }

            for (int i = 0; i < connectedDevices.size(); i++) {
                if (connectedDevices.get(i).getAddress().equals(bt.getAddress())) {
                    json.put("status", "conn");
                    break;
                } else {
                    json.put("status", "disconn");
                }
            }

            list.add(json);
        }

        setCount(list.size());
        // Stores the snapshot before sendMessage, because buildMessage reads it back through the
        // activity's btManager, which is this instance.
        setDeviceList(list);

        ((MainActivity) activity).sendMessage("btList", null);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDeviceList(JSONArray deviceList) {
        this.deviceList = deviceList;
    }
}
