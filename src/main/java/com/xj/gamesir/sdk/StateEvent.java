package com.xj.gamesir.sdk;

/**
 * A connection state and the device it concerns.
 */
public class StateEvent {

    private int state;
    private FoundDevice foundDevice;

    public void setState(int state) {
        this.state = state;
    }

    public FoundDevice getFoundDevice() {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice foundDevice) {
        this.foundDevice = foundDevice;
    }
}
