/*
 * Checks WifiConnector's helper rules directly, without MainActivity. It covers the security code
 * given to a scan result or a saved configuration, the lookup of a saved network that matches a
 * scan result or a base configuration, and SSID quoting. The lookups run against Robolectric's
 * WifiManager, which each test fills through addNetwork.
 */
package com.obvitra.wifibluetoothserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** The rules under the Wi-Fi jobs: security codes, matching saved networks, quoting. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    /**
     * Built with null, since every method tested here either needs no context or takes the
     * WifiManager as an argument.
     */
    private final WifiConnector connector = new WifiConnector(null);
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);

    private static WifiConfiguration config(String ssid, String bssid, int keyManagement) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.BSSID = bssid;
        config.allowedKeyManagement.set(keyManagement);
        return config;
    }

    private static ScanResult scan(String ssid, String bssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2412);
    }

    @Test
    public void securityCodes() {
        // Codes are 0 for open, 1 for WEP, 2 for PSK and 3 for EAP. WEP wins over PSK, and PSK
        // over EAP, as in [WPA2-PSK-EAP] giving 2.
        assertEquals("1", connector.getSecurityKey(scan("a", "b", "[WEP][PSK]")));
        assertEquals("2", connector.getSecurityKey(scan("a", "b", "[WPA2-PSK-EAP]")));
        assertEquals("3", connector.getSecurityKey(scan("a", "b", "[WPA2-EAP-CCMP]")));
        assertEquals("0", connector.getSecurityKey(scan("a", "b", "[ESS]")));

        assertEquals("2", connector.getConfigSecurityKey(config("a", null, WifiConfiguration.KeyMgmt.WPA_PSK)));
        assertEquals("3", connector.getConfigSecurityKey(config("a", null, WifiConfiguration.KeyMgmt.WPA_EAP)));
        assertEquals("3", connector.getConfigSecurityKey(config("a", null, WifiConfiguration.KeyMgmt.IEEE8021X)));
        // With key management NONE, the code is 0 until a WEP key is set in slot 0, and then it is
        // 1.
        WifiConfiguration wep = config("a", null, WifiConfiguration.KeyMgmt.NONE);
        assertEquals("0", connector.getConfigSecurityKey(wep));
        wep.wepKeys[0] = "\"key\"";
        assertEquals("1", connector.getConfigSecurityKey(wep));
    }

    @Test
    public void savedNetworksMatchOnQuotedSsidBssidAndSecurity() {
        wifi.addNetwork(config("\"Any\"", "any", WifiConfiguration.KeyMgmt.WPA_PSK));
        wifi.addNetwork(config("\"Fixed\"", "aa:01", WifiConfiguration.KeyMgmt.WPA_PSK));
        wifi.addNetwork(config("\"Eap\"", null, WifiConfiguration.KeyMgmt.WPA_EAP));

        // A saved network matches when its quoted SSID equals the scan's and its BSSID is null,
        // any or equal to the scan's. Its security code must agree as well, which is why Eap fails
        // against a PSK scan and an empty SSID finds nothing.
        assertEquals("\"Any\"", connector.findSavedNetwork(wifi, scan("Any", "aa:09", "[WPA2-PSK]"), null).SSID);
        assertEquals("\"Fixed\"", connector.findSavedNetwork(wifi, scan("Fixed", "aa:01", "[WPA2-PSK]"), null).SSID);
        assertNull(connector.findSavedNetwork(wifi, scan("Fixed", "aa:02", "[WPA2-PSK]"), null));
        assertNull(connector.findSavedNetwork(wifi, scan("Eap", "aa:03", "[WPA2-PSK]"), null));
        assertNull(connector.findSavedNetwork(wifi, scan("", "aa:03", "[WPA2-PSK]"), null));

        WifiConfiguration base = config("\"Fixed\"", null, WifiConfiguration.KeyMgmt.WPA_PSK);
        // A base with a null BSSID finds the BSSID-pinned Fixed, but a different BSSID does not.
        // The code argument, when given, overrides the base's own, so Eap is found for 3 but not
        // for 2.
        assertEquals("\"Fixed\"", connector.findMatchingNetwork(wifi, base, null).SSID);
        base.BSSID = "aa:02";
        assertNull(connector.findMatchingNetwork(wifi, base, null));
        assertEquals("\"Eap\"", connector.findMatchingNetwork(wifi, config("\"Eap\"", "aa:05", 0), "3").SSID);
        assertNull(connector.findMatchingNetwork(wifi, config("\"Eap\"", "aa:05", 0), "2"));
    }

    @Test
    public void quoteSsid() {
        // Both null and empty give an empty string, and an already quoted SSID comes back as the
        // very same object. A lone quote counts as unquoted and gets wrapped.
        assertEquals("", connector.quoteSsid(null));
        assertEquals("", connector.quoteSsid(""));
        assertEquals("\"MyNet\"", connector.quoteSsid("MyNet"));
        String quoted = "\"MyNet\"";
        assertSame(quoted, connector.quoteSsid(quoted));
        assertEquals("\"\"\"", connector.quoteSsid("\""));
    }
}
