package com.nokia.mid.appl.bluetooth;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real GameMIDlet in headless MicroEmulator, in this JVM, and drives it. */
class Phone {

  static final int FIRE = -5;

  static GameMIDlet start() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false",
        GameMIDlet.class.getName(), "--propertiesjad", "GameMIDlet.jad"});
    return (GameMIDlet) waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
        ? MIDletBridge.getCurrentMIDlet() : null);
  }

  static Displayable current(GameMIDlet midlet) {
    return Display.getDisplay(midlet).getCurrent();
  }

  static Displayable waitForScreen(GameMIDlet midlet, Displayable screen) throws Exception {
    return waitFor(() -> current(midlet) == screen ? screen : null);
  }

  static void key(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** Polls for up to 30 s until the call returns something other than null or false. */
  static <T> T waitFor(Callable<T> check) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      T value = check.call();
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  static BeachRacerGame game(GameMIDlet midlet) {
    try {
      return field(midlet, "raceScreen");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object owner, String name, int value) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(owner, value);
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    Class<?> type = owner.getClass();
    while (true) {
      try {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
      } catch (NoSuchFieldException e) {
        type = type.getSuperclass();
        if (type == null) {
          throw e;
        }
      }
    }
  }
}
