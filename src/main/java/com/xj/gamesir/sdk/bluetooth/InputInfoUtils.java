package com.xj.gamesir.sdk.bluetooth;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the input devices from /proc/bus/input/devices, where releases below API 19 keep vendor
 * and product ids.
 */
public class InputInfoUtils {

    private static final Pattern ID_LINE = Pattern.compile("Vendor=([0-9a-fA-F]+)\\s+Product=([0-9a-fA-F]+)");

    public List<DeviceInfo> getInputDeviceList() {
        List<DeviceInfo> list = new ArrayList<>();
        DeviceInfo info = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/bus/input/devices"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("I:")) {
                    //I: Bus=0005 Vendor=05ac Product=022c Version=011b
                    info = new DeviceInfo();
                    list.add(info);
                    Matcher m = ID_LINE.matcher(line);
                    if (m.find()) {
                        info.setVendor(Integer.parseInt(m.group(1), 16));
                        info.setProduct(Integer.parseInt(m.group(2), 16));
                    }
                } else if (line.startsWith("N: Name=") && info != null) {
                    //N: Name="Gamesir-G2s"
                    info.setName(line.substring(8).replace("\"", ""));
                }
            }
        } catch (IOException e) {
            LogUtil.e("GamesirListener", "getInputDeviceList " + e.toString());
        }
        return list;
    }
}
