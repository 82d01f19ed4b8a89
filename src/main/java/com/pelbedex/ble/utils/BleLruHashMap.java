/*
 * Bounded LRU map: an access-ordered LinkedHashMap that removes its least recently used entry once
 * an insert pushes size past maxSize, first calling disconnect() when that evicted value is a
 * BleBluetooth.
 */
package com.pelbedex.ble.utils;

import com.pelbedex.ble.bluetooth.BleBluetooth;

import java.util.LinkedHashMap;
import java.util.Map;

public class BleLruHashMap<K, V> extends LinkedHashMap<K, V> {

    public final int maxSize;

    public BleLruHashMap(int maxSize) {
        // Capacity fits maxSize entries under load factor 0.75 without rehashing, e.g. 10 gives
        // ceil(13.33) + 1 = 15; true selects access order, so get() also marks an entry as
        // recently used.
        super((int) Math.ceil(maxSize / 0.75) + 1, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        if (size() > maxSize) {
            if (eldest.getValue() instanceof BleBluetooth) {
                //最久未使用的连接即将被移除，先断开
                ((BleBluetooth) eldest.getValue()).disconnect();
            }
        }
        return size() > maxSize;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            buffer.append(String.format("", entry.getKey(), entry.getValue()));
        }
        return buffer.toString();
    }


}
