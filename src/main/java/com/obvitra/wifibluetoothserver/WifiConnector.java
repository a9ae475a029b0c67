/*
 * Scans for nearby WPA networks, builds a JSON list of them tagged with their saved or connected
 * status, and connects to, disconnects from, adds or removes saved networks when the owning
 * activity asks. start requests the coarse location permission and then, without waiting for the
 * answer, enables the radio, registers a network-state receiver and starts a scan. Scan results
 * arrive through scanReceiver, and onScanResults fills wifiList and resultCount, tells
 * MainActivity with "wifiList" and unregisters that receiver. The state receiver starts a new scan
 * when the connection changes, and the two pending flags gate it. Connect requests pick a saved
 * configuration by SSID, BSSID and a numeric security code, then go through connectToConfig.
 */
package com.obvitra.wifibluetoothserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WifiConnector{
    /**
     * Null until initWifi runs from start; the public request methods check this and return early
     * before then.
     */
    private WifiManager wifiManager;

    /**
     * Results of the latest scan, kept so connectByBssid can look up a BSSID later.
     */
    private List<ScanResult> scanResults;
    private JSONArray wifiList = new JSONArray();
    private int resultCount;
    /**
     * A true flag means the next connected (or disconnected) state broadcast starts a rescan.
     */
    private boolean connectPending = true;
    private boolean disconnectPending = true;


    /**
     * Used to register receivers and to show the permission prompt, and cast to MainActivity to
     * send messages back.
     */
    private Activity activity;

    public WifiConnector(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns the highest saved priority, or 0 when no saved priority is above 0; for example,
     * saved priorities 3, 7 and 5 give 7.
     */
    private int getMaxPriority(WifiManager wifiManager) {
        int pri = 0;
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    /**
     * Sorts in ascending priority so that reindexNetworks keeps the networks' relative order.
     */
    private void sortByPriority(List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration config1, WifiConfiguration config2){
                return(config1.priority - config2.priority);
            }
        });
    }

    /**
     * Capabilities are tested in the order WEP, PSK, EAP and the first match wins, so
     * "[WPA2-PSK-CCMP][ESS]" gives 2 and a string with none of them gives 0.
     */
    private int getSecurityType(ScanResult scanResult) {
        int result = 0;

        if (scanResult.capabilities.contains("WEP")) {
            result = 1; // SECURITY_WEP
        } else if (scanResult.capabilities.contains("PSK")) {
            result = 2; // SECURITY_PSK
        } else if (scanResult.capabilities.contains("EAP")) {
            result = 3; // SECURITY_EAP
        }

        return result;
    }

    /**
     * Maps a saved configuration onto the same codes as getSecurityType, so a scan result and a
     * saved network can be compared as strings: WPA_PSK gives 2, WPA_EAP or IEEE8021X gives 3, and
     * otherwise a first WEP key gives 1 and no key gives 0.
     */
    private int getKeyManagementType(WifiConfiguration wifiConfiguration) {
        int result = 0;

        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            result = 2; // SECURITY_PSK
        } else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            result = 3; // SECURITY_EAP
        } else {
            result = (wifiConfiguration.wepKeys[0] == null) ? 0 : 1;
        }

        return result;
    }

    /**
     * Renumbers every saved network to priorities 0 to size-1, keeping their order, then saves.
     * The returned count is one above the new top priority; for example, 100000, 5 and 99999
     * become 1, 0 and 2, and the method returns 3.
     */
    private int reindexNetworks(WifiManager wifiManager) {
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        sortByPriority(wifiConfigurations);

        int size = wifiConfigurations.size();

        for (int i = 0; i < size; i += 1) {
            WifiConfiguration wifiConfiguration = wifiConfigurations.get(i);
            wifiConfiguration.priority = i;
            wifiManager.updateNetwork(wifiConfiguration);
        }

        wifiManager.saveConfiguration();

        return size;
    }

    /**
     * Enables the network with other networks disabled, then either reassociates or reconnects;
     * the result is false if enabling fails.
     */
    private boolean enableAndReconnect(
            Context context,
            WifiManager wifiManager,
            WifiConfiguration wifiConfiguration,
            boolean disableOthers) {
        boolean result = false;

        if (wifiManager.enableNetwork(wifiConfiguration.networkId, true)) {
            if (disableOthers) {
                result = wifiManager.reassociate();
            } else {
                result = wifiManager.reconnect();
            }
        }


        return result;
    }

    /**
     * Permission request and radio start run one after the other on the calling thread.
     */
    public void start(){
        requestPermissions();
        initWifi();
    }


    public void setResultCount(int resultCount){
        this.resultCount = resultCount;
    }


    /**
     * Denial closes the activity; a grant needs no action, because initWifi has already been
     * called by start.
     */
    private void requestPermissions(){
        TedPermission.with(activity)
            .setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() { /* no-op */ }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    activity.finish();
                }
            })
            .setPermissions("android.permission.ACCESS_COARSE_LOCATION")
            .check();
    }

    /**
     * Registered anew by each startScan and unregistered by onScanResults after one batch, so each
     * scan delivers its results once.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                onScanResults();
            }
        }
    };

    /**
     * The WifiManager comes from the application context. stateReceiver is registered once here,
     * and the first scan follows.
     */
    private void initWifi(){
        wifiManager = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            wifiManager.setWifiEnabled(true);
        }

        IntentFilter filterChanged = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        activity.registerReceiver(stateReceiver,filterChanged);
        startScan();
    }

    /**
     * The receiver is registered before the scan starts, so the results broadcast is not missed.
     */
    private void startScan(){
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        activity.registerReceiver(scanReceiver,filter);

        wifiManager.startScan();
    }

    // Rescans once after a connect and once after a disconnect
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if(!connectPending && !disconnectPending){
                    connectPending = true;
                    disconnectPending = true;
                }

                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Trace: both flags start true; a connected broadcast rescans, clears
                // connectPending and keeps disconnectPending true, so repeated connected
                // broadcasts do nothing until a disconnected one arrives.
                if (netInfo != null && netInfo.isConnected()) {
                    if(connectPending){
                        startScan();
                        connectPending = false;
                        if(!disconnectPending){
                            disconnectPending = true;
                        }
                    }
                }
                else if (netInfo != null && !netInfo.isConnected()) {
                    // The mirror case: a disconnect rescans once and re-arms connectPending for
                    // the next connection.
                    if(disconnectPending){
                        startScan();
                        disconnectPending = false;
                        if(!connectPending){
                            connectPending = true;
                        }
                    }
                }
            }
        }

    };

    public void disconnectFromBssid(String bssid){
        //If you are connected to it, disconnect. With no list request yet or no connection, nothing is done.
        if (wifiManager == null)
            return;
        // Compares the current connection's BSSID with the requested one as exact, case-sensitive
        // strings.
        String connectedBssid = wifiManager.getConnectionInfo().getBSSID();
        if(connectedBssid != null && connectedBssid.equals(bssid)){
            wifiManager.disconnect();
        }
    }

    public void addNetworkAndConnect(String ssid,String pass){
        // Requests before any list request are ignored, as the radio is not started yet
        if (wifiManager == null)
            return;
        // Builds a WPA/WPA2-PSK configuration with CCMP and TKIP ciphers. SSID and key are wrapped
        // in double quotes, as WifiConfiguration expects for plain-text values, and the priority
        // is fixed at 40.
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\""+ssid+"\"";

        wc.status = WifiConfiguration.Status.ENABLED;
        wc.priority= 40;
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        wc.preSharedKey  = "\"".concat(pass).concat("\"");
        int netId = wifiManager.addNetwork(wc);

        // addNetwork returns -1 when it fails, and this is reported to MainActivity as
        // "IncorrectPw" with the SSID. On success the current link is dropped and the new network
        // is enabled with others disabled before reconnecting.
        if(netId != -1){
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        }
        else{
            ((MainActivity)activity).sendMessage("IncorrectPw",ssid);
        }

    }
    public JSONArray getWifiList() {
        return wifiList;
    }

    /**
     * Keeps only results whose capabilities contain "WPA" and not "OPEN", and skips empty SSIDs.
     * Status is "disconn" with no matching saved network, "conn" when the saved entry is CURRENT
     * or the live connection has the same SSID and BSSID, and "save" otherwise.
     */
    private void onScanResults(){
        scanResults = wifiManager.getScanResults();

        JSONArray wifiArray = new JSONArray();
        for(int i = 0; i < scanResults.size();i++){
            ScanResult result = scanResults.get(i);
            if(result.capabilities.contains("WPA") && !result.capabilities.contains("OPEN")){
                JSONObject wifiMap = new JSONObject();

                String security = getSecurityKey(result);
                WifiConfiguration wc = findSavedNetwork(wifiManager,result,security);
                if(!"".equals(result.SSID)){

                    wifiMap.put("name",result.SSID);
                    wifiMap.put("address",result.BSSID);
                    if (wc == null) {
                        wifiMap.put("status","disconn");
                    } else {
                        boolean current = wc.status == WifiConfiguration.Status.CURRENT;
                        boolean connected = false;
                        WifiInfo info = wifiManager.getConnectionInfo();
                        // getSSID reports a name in quotes, so the scan SSID is quoted before
                        // comparing.
                        if (info != null && TextUtils.equals(info.getSSID(), quoteSsid(result.SSID))

                                && TextUtils.equals(info.getBSSID(), result.BSSID)) {
                            connected = true;
                        }
                        if(!current && !connected){
                            wifiMap.put("status","save");
                        }
                        else{
                            wifiMap.put("status","conn");
                        }
                    }

                    wifiArray.add(wifiMap);
                }
            }
        }
        // Counts the entries of the list that is sent.
        setResultCount(wifiArray.size());
        // The list is replaced whole rather than merged, so entries that vanished from the scan
        // disappear; a later list needs another startScan.
        setWifiList(wifiArray);
        ((MainActivity)activity).sendMessage("wifiList",null);
        activity.unregisterReceiver(scanReceiver);
    }
    public void stop(){
        // Unregister each receiver separately: the scan receiver may already be gone
        try {
            // Failures to unregister are swallowed so that stop can be called in any state.
            activity.unregisterReceiver(scanReceiver);
        }
        catch (java.lang.IllegalArgumentException e){

        }
        catch (Exception e){

        }
        try {
            activity.unregisterReceiver(stateReceiver);
        }
        catch (java.lang.IllegalArgumentException e){

        }
        catch (Exception e){

        }

    }

    public void connectByBssid(String bssid){
        // scanResults is set only in onScanResults, so this needs a completed scan; before one
        // nothing is known to connect to. Every entry with the BSSID gets a connect attempt.
        if (scanResults == null)
            return;
        for(int i = 0;i<scanResults.size();i++){
            ScanResult result = scanResults.get(i);
            if(result.BSSID.equals(bssid)){
                    connectToScanResult(activity,wifiManager,result);
            }
        }

    }
    public void setWifiList(JSONArray wifiList){
        this.wifiList = wifiList;
    }

    public int getResultCount(){
        return this.resultCount;
    }

    /**
     * Strips the first and last character (the quotes) from each saved SSID before comparing.
     * Every matching entry is removed, and each removal starts a scan so the list is refreshed.
     */
    public void removeNetworkBySsid(String ssid){
        if (wifiManager == null)
            return;
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : wifiConfigurations) {
            if(config.SSID.substring(1,config.SSID.length()-1).equals(ssid)){
                int netId = config.networkId;
                wifiManager.removeNetwork(netId);
                startScan();
            }
        }
    }
    /**
     * String forms let findMatchingNetwork and findSavedNetwork compare codes with equals.
     */
    public String getSecurityKey(ScanResult scanResult) {
        return String.valueOf(getSecurityType(scanResult));
    }

    public String getConfigSecurityKey(WifiConfiguration wifiConfiguration) {
        return String.valueOf(getKeyManagementType(wifiConfiguration));
    }
    /**
     * Null or empty gives "". An SSID of two or more characters with quotes at both ends is
     * returned as is; anything else is wrapped, so Home becomes "Home" in quotes, and a lone quote
     * character is wrapped into three quotes.
     */
    public String quoteSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        int lssid = ssid.length();
        if (lssid - 1 > 0) {
            if (ssid.charAt(0) == '"' && ssid.charAt(lssid - 1) == '"') {
                return ssid;
            }
        }
        return "\"" + ssid + "\"";
    }

    /**
     * From Android M on, it only enables and reconnects. Below M, it raises the network's priority
     * to one above the current maximum, saves, looks the network up again and enables it with
     * others disabled; on failure the priority is restored on the local object only.
     */
    public boolean connectToConfig(
            Context context,
            WifiManager wifiManager,
            WifiConfiguration wifiConfiguration,
            boolean disableOthers) {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = enableAndReconnect(context, wifiManager, wifiConfiguration, disableOthers);
        } else {
            String security = getConfigSecurityKey(wifiConfiguration);
            int oldPri = wifiConfiguration.priority;
            int newPri = getMaxPriority(wifiManager) + 1;
            // Past 99999, every network is renumbered, and the new priority becomes the network
            // count, which is one above the highest index.
            if (newPri > 99999) {
                newPri = reindexNetworks(wifiManager);
                // Reindexing rewrote the saved entries, so the configuration is looked up again by
                // SSID, BSSID and security.
                wifiConfiguration = findMatchingNetwork(wifiManager, wifiConfiguration, security);
                if (wifiConfiguration == null) {
                    return false;
                }
            }
            wifiConfiguration.priority = newPri;
            int netId = wifiManager.updateNetwork(wifiConfiguration);
            result = netId != -1;
            if (result) {
                result = wifiManager.enableNetwork(netId, false);
                if (!result) {
                    wifiConfiguration.priority = oldPri;
                } else if (!wifiManager.saveConfiguration()) {
                    wifiConfiguration.priority = oldPri;
                    result = false;
                } else {
                    // After saving, the entry is fetched again so that its current networkId is
                    // used for the final enable.
                    wifiConfiguration = findMatchingNetwork(wifiManager, wifiConfiguration, security);
                    if (wifiConfiguration == null) {
                        result = false;
                    } else {
                        result = wifiManager.enableNetwork(wifiConfiguration.networkId, true);

                        if (result) {
                            if (disableOthers) {
                                result = wifiManager.reassociate();
                            } else {
                                result = wifiManager.reconnect();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public boolean connectToScanResult(
            Context context,
            WifiManager wifiManager,
            ScanResult scanResult) {
        String security = getSecurityKey(scanResult);
        // A temporary configuration that is used only as a search key with the quoted SSID and the
        // BSSID; it is never added.
        WifiConfiguration base = new WifiConfiguration();
        base.SSID = quoteSsid(scanResult.SSID);
        base.BSSID = scanResult.BSSID;
        // Only a network already saved with the same security code can match here; with none,
        // there is nothing to connect to.
        WifiConfiguration matchingConfig = findMatchingNetwork(wifiManager, base, security);
        if (matchingConfig == null)
            return false;
        return connectToConfig(context, wifiManager, matchingConfig, true);
    }

    /**
     * Returns the first saved network whose SSID equals base.SSID (already quoted) and whose
     * security code matches. The BSSID matches if the saved one is null or "any", if base has
     * none, or if they are equal. An empty SSID gives null, and a null security is derived from
     * base itself.
     */
    public WifiConfiguration findMatchingNetwork(
            WifiManager wifiManager,
            WifiConfiguration base,
            String security) {
        WifiConfiguration result = null;
        String baseSsid = base.SSID;
        if (baseSsid.length() == 0) {
            return null;
        }
        String baseBssid = base.BSSID;
        if (security == null) {
            security = getConfigSecurityKey(base);
        }
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID != null && baseSsid.equals(config.SSID)
                    && (config.BSSID == null
                            || "any".equals(config.BSSID) || baseBssid == null
                            || baseBssid.equals(config.BSSID))
                    && security.equals(getConfigSecurityKey(config))
                    ) {
                result = config;
                break;
            }
        }

        return result;
    }
    /**
     * The same match for a scan result, except that an empty SSID or a missing BSSID returns null
     * at once and a null configured list yields null rather than an iteration.
     */
    public WifiConfiguration findSavedNetwork(
            WifiManager wifiManager,
            ScanResult scanResult, String security) {
        WifiConfiguration result = null;
        String scanSsid = quoteSsid(scanResult.SSID);
        if (scanSsid.length() == 0) {
            return null;
        }
        String scanBssid = scanResult.BSSID;
        if (scanBssid == null) {
            return null;
        }
        if (security == null) {
            security = getSecurityKey(scanResult);
        }

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && scanSsid.equals(config.SSID)
                        && (config.BSSID == null
                        || "any".equals(config.BSSID) || scanBssid.equals(config.BSSID))
                        && (security.equals(getConfigSecurityKey(config)))
                        ) {
                    result = config;
                    break;
                }
            }
        }
        return result;
    }

}
