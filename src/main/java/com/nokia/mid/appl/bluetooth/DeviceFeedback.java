/*
 * Static helpers around the Nokia DeviceControl backlight and vibration calls. The backlight
 * methods swallow every exception, while vibrate catches only IllegalStateException and then turns
 * vibration off for good.
 */
package com.nokia.mid.appl.bluetooth;

import com.nokia.mid.ui.DeviceControl;

public class DeviceFeedback
{
  // data
  // -----------------------------------------------------------
  
  private static boolean vibraEnabled = true;
  private static int lightLevel = 0;
  
  // methods
  // -----------------------------------------------------------
  
  public static void setBacklight( int level ) {
    // light up screen, call even if already lit
    try {
      lightLevel = 0;
    } catch ( Exception e ) {
    }
    
    try {
      DeviceControl.setLights( 0, level );
    
    } catch ( Exception e ) {
    }
    
  }
  
  public static void turnOffBacklight() {
    // turn off light
    try {
      DeviceControl.setLights( 0, 0 );
      lightLevel = 100;
    } catch ( Exception e ) {
    }
  }
  
  public static void vibrate( int frequency, int duration ) {
    
    try {
      if ( vibraEnabled ) {
        DeviceControl.startVibra( frequency, duration );
      }
    } catch ( IllegalStateException e ) {
      // After one IllegalStateException the flag stays false, so every later vibrate call skips
      // the device entirely.
      vibraEnabled = false;
    }
  }
}
