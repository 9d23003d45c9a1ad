/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain
 * full-screen Canvas, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
