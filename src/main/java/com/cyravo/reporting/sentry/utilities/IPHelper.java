/*
 * Reads the device's Wi-Fi IPv4 address and formats it as dotted text for the Sentry user record.
 * getDeviceIP runs three private steps in order, and each step reads the fields the previous one
 * filled. The steps turn the int address into bytes, reverse the byte order, then format the
 * bytes.
 */
package com.cyravo.reporting.sentry.utilities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IPHelper {
    // Statics
    // ---------------------------------------------------------------------------------------------
    private static final String _LOG_TAG = "SentryIPHelper";

    // Vars
    // ---------------------------------------------------------------------------------------------
    private Context _context;

    // Base IP Methods
    // ---------------------------------------------------------------------------------------------
    public IPHelper(Context context) {
        _context = context;
    }

    public String getDeviceIP() {
        String ip = "";

        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            // Any failure in these steps, such as a null WifiManager, ends in the catch below and
            // yields the empty string. UnknownHostException is the one exception, since the last
            // step handles it itself.
            _wifiInfo = wm.getConnectionInfo();
            cacheIPByteArrays();
            reverseIPByteArray();
            getHostAddressFromByteArray();
            // This can be null when the byte array had a length getByAddress rejects.
            ip = _ipAddress;

        } catch (Exception ex) {
            Log.e(_LOG_TAG, "Failed to retrieve device IP.");
        }

        return ip;
    }

    // Helper Methods
    // ---------------------------------------------------------------------------------------------
    private WifiInfo _wifiInfo;
    private byte[] _rawIPByteArray;
    private Byte[] _boxedIPByteArray;
    private String _ipAddress;

    private void cacheIPByteArrays() {
        int ip = _wifiInfo.getIpAddress();
        _rawIPByteArray = BigInteger.valueOf(ip).toByteArray();
        _boxedIPByteArray = new Byte[_rawIPByteArray.length];
        for (int count = 0; count < _rawIPByteArray.length; count++) {
            _boxedIPByteArray[count] = _rawIPByteArray[count];
        }
    }

    private void reverseIPByteArray() {
        // Arrays.asList writes through to the array, so reversing the list reverses the boxed
        // array in place. 05 01 A8 C0 becomes C0 A8 01 05.
        List<Byte> boxedIPAsList = Arrays.asList(_boxedIPByteArray);
        Collections.reverse(boxedIPAsList);
        boxedIPAsList.toArray(_boxedIPByteArray);

        for (int i = 0; i < _boxedIPByteArray.length; i++) {
            _rawIPByteArray[i] = _boxedIPByteArray[i] == null ? 0 : _boxedIPByteArray[i];
        }
    }

    private void getHostAddressFromByteArray() {
        try {
            InetAddress address = InetAddress.getByAddress(_rawIPByteArray);
            _ipAddress = address.getHostAddress();
        } catch (UnknownHostException ex) {
            Log.d(_LOG_TAG, "Unable to retrieve IP address for device.");
            _ipAddress = null;
        }
    }
}
