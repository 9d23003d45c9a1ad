package com.nokia.mid.appl.bluetooth;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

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

  /** Starts the game and opens the menu from the title screen with a key. */
  static GameMIDlet startAtMenu() throws Exception {
    GameMIDlet midlet = start();
    waitForScreen(midlet, field(midlet, "menuScreen"));
    key(FIRE);
    waitForScreen(midlet, CommandCanvas.menuList);
    return midlet;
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

  static void set(Object owner, String name, Object value) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(owner, value);
  }

  /**
   * Runs one step the way a player would, on the phone started in this JVM, and returns what it
   * reads. Names are MenuMode's (or CommandCanvas's) fields:
   * "do COMMAND [SCREEN]", "select LIST INDEX", "type TEXTBOX [TEXT]", "await SCREEN",
   * "key CODE", "race FIELD", "set FIELD VALUE" (on the race), "form FORM" (its lines joined
   * by |), "note" (the last info note).
   */
  static String exec(String line) throws Exception {
    GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    MenuMode menu = field(midlet, "menuScreen");
    String[] w = line.split(" ", 3);
    switch (w[0]) {
      case "do":
        menu.commandAction((Command) field(menu, w[1]),
            w.length > 2 ? (Displayable) field(menu, w[2]) : current(midlet));
        return "";
      case "select":
        List list = field(menu, w[1]);
        waitFor(() -> list.size() > Integer.parseInt(w[2]));
        list.setSelectedIndex(Integer.parseInt(w[2]), true);
        menu.commandAction(List.SELECT_COMMAND, list);
        return list.getString(Integer.parseInt(w[2]));
      case "type":
        ((TextBox) field(menu, w[1])).setString(w.length > 2 ? w[2] : "");
        return "";
      case "await":
        waitForScreen(midlet, w[1].equals("raceScreen") ? game(midlet) : field(menu, w[1]));
        return "";
      case "key":
        key(Integer.parseInt(w[1]));
        return "";
      case "race":
        Object value = field(game(midlet), w[1]);
        return value instanceof int[] ? java.util.Arrays.toString((int[]) value)
            : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value)
            : String.valueOf(value);
      case "note":
        return ((javax.microedition.lcdui.Alert) field(menu, "infoNote")).getString();
      case "set":
        set(game(midlet), w[1], Integer.parseInt(w[2]));
        return "";
      case "form":
        Form form = field(menu, w[1]);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
          text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString().trim().replace('\n', '|');
      default:
        throw new IllegalArgumentException(line);
    }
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
