package com.xj.gamesir.sdk;

import android.util.SparseIntArray;

/**
 * Gives each input device a pad index from 1 to InputInterceptor.maxSupportGamepadNumber.
 */
public class GamesirIndex {

    //device id -> pad index
    private static final SparseIntArray indexMap = new SparseIntArray();

    /**
     * @return the device's index; the lowest free one the first time, the last index when all are taken
     */
    public static synchronized int getGamapadIndex(int deviceId) {
        int index = indexMap.get(deviceId);
        if (index != 0) {
            return index;
        }
        for (index = 1; index <= InputInterceptor.maxSupportGamepadNumber; index++) {
            if (indexMap.indexOfValue(index) < 0) {
                indexMap.put(deviceId, index);
                return index;
            }
        }
        return InputInterceptor.maxSupportGamepadNumber;
    }

    public static synchronized void removeGamapadIndex(int deviceId) {
        indexMap.delete(deviceId);
    }
}
