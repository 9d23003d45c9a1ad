package com.nokia.mid.appl.bluetooth;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * splashTime is in milliseconds: below 3000 the splash shows, from 3000 to 4000 the soft key
 * labels move, from 4000 on the game runs.
 */
public abstract class SplashCanvas extends CommandCanvas {
  /**
   * Time spent in the splash screen animation
   */
  int splashTime;

  /**
   * Font to use in the splash screen
   */
  private Font font;

  public SplashCanvas() {
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  /**
   * Allow skipping of the splash screen. A press of the left soft key in
   * single player mode skips the current splash screen
   */
  public void keyPressed(int keyCode) {
    if (!midlet.isMultiplayer()) {
      if (keyCode == -6) {

        // Under 3000 ms the left soft key jumps to 3000; past 4000 it opens the menu; in
        // between it does nothing.
        if (splashTime < 3000) {
          splashTime = 3000;
        } else if (splashTime > 4000) {
          midlet.showMenu(0);
        }

      } else if (keyCode == -7) {
        MidiSound.stopMusic();
        showMenu(0);
      } else {
        onKeyPressed(keyCode, getGameAction(keyCode));
      }
    } else {
      onKeyPressed(keyCode, getGameAction(keyCode));
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
    // slide the soft key labels in during the last second of the splash
    if (splashTime < 4000) {
      // With linePos capped at 1000, y is 0 up to 3000 ms and reaches h at 4000 ms. Example:
      // splashTime 3500, h 16 gives y = 16 * 500 / 1000 = 8.
      int linePos = 4000 - splashTime;
      if (linePos > 1000) {
        linePos = 1000;
      }

      if (linePos >= 0 && linePos <= 1000) {

        // set the clip region to use the whole screen
        g.setClip(0, 0, getWidth(), getHeight());

        // The bar is at least 16 pixels tall, or font height plus 2 if the font is taller;
        // positions assume a 128 by 128 area.
        int h = 16;
        if (font.getHeight() > h)
          h = font.getHeight() + 2;
        int y = (h) * (1000 - linePos) / 1000;

        // clear line
        g.setColor(255, 255, 255);
        g.fillRect(0, 128 - h + y, 62, h);
        g.fillRect(66, 128 - h + y, 62, h);

        // draw buttons
        g.setColor(0, 0, 0);
        g.setFont(font);
        g.drawString(MessageStrings.get(51), 2, 126 + y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(MessageStrings.get(39), 128 - 2, 126 + y, Graphics.BOTTOM | Graphics.RIGHT);

      }
    }
  }

  public void update() {
    try {
      if (!isPaused()) {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastTime);
        // Engine time does not advance during the splash; the very first frame calls onUpdate with
        // dt 0.
        if (splashTime == 0 || splashTime >= 4000) {
          if (splashTime > 0) {
            advanceTime(delta);
          } else {
            averageTime = 0;
          }
          onUpdate(averageTime, elapsed);
        }
        lastTime = now;
        splashTime += delta;
        if (Display.getDisplay(midlet).getCurrent() == this) {
          repaint();
          serviceRepaints();
        }
      }
      Thread.yield();
    }
    catch (Exception e) {

      System.out.println("EXCEPTION: " + e.getMessage());
      e.printStackTrace();
    }
  }

  public void showNotify() {
    super.showNotify();
    if (midlet.isMultiplayer()) {
      // Multiplayer skips the splash entirely.
      splashTime = 4000;
    } else {
      splashTime = 0;
    }
  }

  public void hideNotify() {
    // Read before super.hideNotify, which pauses the engine and would make this false.
    final boolean wasRunning = started && !isPaused();
    super.hideNotify();

    if (!midlet.isMultiplayer()) {
      // if the running game was hidden, open the menu
      if (wasRunning) {
        midlet.showMenu(0);
      }
    }
  }

}
