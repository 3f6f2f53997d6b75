package com.xj.gamesir.sdk.bluetooth;

/**
 * One entry of /proc/bus/input/devices: name, vendor and product id.
 */
public class DeviceInfo {

    private String name = "";
    private int vendor;
    private int product;

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public int getVendor() {
        return vendor;
    }

    void setVendor(int vendor) {
        this.vendor = vendor;
    }

    public int getProduct() {
        return product;
    }

    void setProduct(int product) {
        this.product = product;
    }
}
