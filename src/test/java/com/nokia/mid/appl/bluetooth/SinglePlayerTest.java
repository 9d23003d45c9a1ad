/*
 * Plays one phone through a single-player race, then the best-times and key-help screens, by
 * calling the menu's commandAction directly and waiting for each expected screen. The midlet, the
 * menu and the race game are fetched once and shared by all tests, so each test returns to the
 * main menu list before it ends.
 */
package com.nokia.mid.appl.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SinglePlayerTest {

  static GameMIDlet midlet;
  static MenuMode menu;
  static BeachRacerGame race;

  @BeforeClass
  public static void startPhone() throws Exception {
    midlet = Phone.startAtMenu();
    menu = Phone.field(midlet, "menuScreen");
    race = Phone.game(midlet);
  }

  /** Menu, Play, one player: the race screen comes up and runs. */
  static void startRace() throws Exception {
    menu.commandAction(CommandCanvas.playCommand, menu);
    // Play shows this mode list, and index 0 is the one-player entry used here.
    List modes = (List) Phone.waitForScreen(midlet, Phone.field(menu, "mainMenu"));
    modes.setSelectedIndex(0, true);
    menu.commandAction(List.SELECT_COMMAND, modes);
    Phone.waitForScreen(midlet, race);
  }

  /**
   * This is the race's gameState; in the race test a race passes through 1, 2, 3 and 5 in that
   * order.
   */
  static int state() throws Exception {
    return Phone.field(race, "gameState");
  }

  @Test
  public void aRaceRunsThroughCountdownCheckpointAndFinishIntoTheBestTimes() throws Exception {
    // The title music player is captured before the race so that its state can be checked once the
    // lights start.
    Player title = Phone.waitFor(() -> Phone.field(new MidiSound(), "musicPlayer")); // a static field
    startRace();
    Phone.key(-6); // the left soft key skips the splash
    Phone.waitFor(() -> state() == 1); // the lights on the start stand
    assertEquals(Player.CLOSED, title.getState()); // the lights music took the title's place
    Phone.waitFor(() -> state() == 2);
    // Speed is sampled as racing begins and compared later to show that it has grown.
    int early = Phone.field(race, "speed");
    Phone.waitFor(() -> race.messages != null);
    assertEquals("1", race.messages[0]);
    assertTrue((int) Phone.field(race, "speed") > early);

    Phone.set(race, "curveIndex", 78); // the last stretch before the finish at 20000
    Phone.waitFor(() -> state() == 3);
    // The finish time must appear formatted as the second message and end up as the top best time.
    int time = Phone.field(race, "raceTime");
    assertEquals("Faster!", race.messages[0]);
    assertEquals(race.formatTime(time), race.messages[1]);
    Phone.waitFor(() -> state() == 5); // the end screen
    Phone.waitForScreen(midlet, CommandCanvas.menuList);
    assertEquals(time, midlet.hallOfFame.getInt(0, 0));
    assertEquals("Play", CommandCanvas.menuList.getString(0));
  }

  @Test
  public void bestTimesListsTheFiveTimesWithTheirDates() throws Exception {
    // The test expects 61230 to read 01:01.23, that is one minute, one second and 23 hundredths,
    // so the value is in milliseconds.
    midlet.hallOfFame.insertEntry(0, "02.03.2026", 61230);
    menu.commandAction(CommandCanvas.bestTimesCommand, menu);
    Form form = (Form) Phone.waitForScreen(midlet, Phone.field(menu, "bestTimesForm"));
    assertEquals(5, form.size());
    StringItem best = (StringItem) form.get(0);
    assertEquals("02.03.2026", best.getLabel());
    assertEquals("01:01.23", best.getText());
    menu.commandAction((javax.microedition.lcdui.Command) Phone.field(menu, "backCommand"), form);
    Phone.waitForScreen(midlet, CommandCanvas.menuList);
  }

  @Test
  public void keyHelpShowsTheKeyNames() throws Exception {
    menu.commandAction(CommandCanvas.keyHelpCommand, menu);
    Form form = (Form) Phone.waitForScreen(midlet, Phone.field(menu, "keyHelpForm"));
    String text = ((StringItem) form.get(0)).getText();
    // Key names come from the canvas itself, so the check holds whatever keys the device maps to
    // LEFT and RIGHT.
    assertTrue(text, text.contains(menu.getKeyName(menu.getKeyCode(MenuMode.LEFT))));
    assertTrue(text, text.contains(menu.getKeyName(menu.getKeyCode(MenuMode.RIGHT))));
    menu.commandAction((javax.microedition.lcdui.Command) Phone.field(menu, "backCommand"), form);
    Phone.waitForScreen(midlet, CommandCanvas.menuList);
  }
}
