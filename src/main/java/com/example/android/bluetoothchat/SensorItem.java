/*
 * Holds one sensor's address, display name, reading in tons and corner; address and corner are
 * fixed after construction, while name and tons can be changed in place.
 */
package com.example.android.bluetoothchat;

import com.example.android.bluetoothchat.cal.Corner;

public class SensorItem {
        public final String address;
        public String name;
        public float tons;
        public final Corner corner;

        public SensorItem(String address, String name, float tons) {
            this.address = address;
            this.name = name;
            this.tons = tons;
            this.corner = Corner.UNASSIGNED;        // default
        }

        public SensorItem(String address, String name, float tons, Corner corner) {
            this.address = address;
            this.name = name;
            this.tons = tons;
            // A null corner becomes Corner.UNASSIGNED, so corner is never null.
            this.corner = (corner == null) ? Corner.UNASSIGNED : corner;
        }
    }
