/*
 * Starts the game, opens the menu from the title screen with FIRE and checks its four entries in
 * order. It then pauses and resumes the midlet through the emulator and checks that exactly one
 * thread runs GameMIDlet.run. Exit, sent to the title screen's commandAction, must bring the
 * emulator back to its launcher.
 */
package com.nokia.mid.appl.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {

  @Test
  public void aKeyOpensTheMenuAndExitEndsTheMidlet() throws Exception {
    GameMIDlet midlet = Phone.start();
    MenuMode title = Phone.field(midlet, "menuScreen");
    Phone.waitForScreen(midlet, title);
    Phone.key(Phone.FIRE);
    List menu = (List) Phone.waitForScreen(midlet, CommandCanvas.menuList);

    assertEquals(4, menu.size());
    assertEquals("Play", menu.getString(0));
    assertEquals("Find session", menu.getString(1));
    assertEquals("Best times", menu.getString(2));
    assertEquals("Key help", menu.getString(3));

    // the system pauses and resumes the game: one game loop still drives it
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    // Every thread with a GameMIDlet.run frame on its stack counts, so a resume that started a
    // second loop would make the count 2.
    assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
        .anyMatch(f -> f.getClassName().equals(GameMIDlet.class.getName())
            && f.getMethodName().equals("run"))).count());

    title.commandAction(CommandCanvas.exitCommand, menu);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }
}
