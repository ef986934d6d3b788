/*
 * Creates a new AudioMessager bound to the given handler on every call.
 */
package com.melritra.audioic;

public class DeviceFactory {
    public static final AudioMessager getController(AudioHandler adh) {
        return new AudioMessager(adh);
    }
}
