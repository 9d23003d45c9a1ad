/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The phone's
 * lights and vibrator are devices the emulator lacks, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void setLights(int num, int level) {
  }

  public static void startVibra(int freq, long duration) {
  }
}
