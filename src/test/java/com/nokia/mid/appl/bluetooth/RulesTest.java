/*
 * Checks RecordTable's sorted insertion and storage, formatTime, the saving and loading of a left
 * race, and the order of the menu's command list, on one midlet started once for the class. row()
 * reads row 0 of a table across all its columns. Stored data is checked by saving from one object
 * and constructing a new one that reads it back.
 */
package com.nokia.mid.appl.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the single-player jobs rest on; the emulator provides the record store and lcdui. */
public class RulesTest {

  static GameMIDlet midlet;

  @BeforeClass
  public static void startPhone() throws Exception {
    midlet = Phone.start();
  }

  private static int[] row(RecordTable table) {
    int[] values = new int[table.getColumnCount()];
    for (int c = 0; c < values.length; c++) {
      values[c] = table.getInt(0, c);
    }
    return values;
  }

  @Test
  public void insertEntryKeepsTheRowSortedPutsTiesLastAndDropsWhatDoesNotRank() throws Exception {
    // An ascending table of four slots, each first filled with 999: three inserts sort to 10, 20,
    // 30, and the last slot keeps 999.
    RecordTable table = new RecordTable("Ascending", "-", 999, 1, 4, false);
    table.insertEntry(0, "c", 30);
    table.insertEntry(0, "a", 10);
    table.insertEntry(0, "b", 20);
    assertEquals("[10, 20, 30, 999]", java.util.Arrays.toString(row(table)));

    // An equal value goes after the existing one, so "tie" is column 2 and b stays column 1, while
    // 999 drops off the end.
    table.insertEntry(0, "tie", 20);
    assertEquals("[10, 20, 20, 30]", java.util.Arrays.toString(row(table)));
    assertEquals("b", table.getString(0, 1));
    assertEquals("tie", table.getString(0, 2));

    // 31 is worse than every kept value, so nothing changes; 5 goes first, and its empty name is
    // stored as a single space.
    table.insertEntry(0, "slow", 31);
    assertEquals("[10, 20, 20, 30]", java.util.Arrays.toString(row(table)));
    table.insertEntry(0, "", 5);
    assertEquals(" ", table.getString(0, 0));

    // With the last flag true, larger values come first and unfilled slots keep the default 0.
    RecordTable scores = new RecordTable("Descending", "-", 0, 1, 3, true);
    scores.insertEntry(0, "x", 5);
    scores.insertEntry(0, "y", 9);
    assertEquals("[9, 5, 0]", java.util.Arrays.toString(row(scores)));
  }

  @Test
  public void aSavedTableIsReadBackAndAChangedHeaderRebuildsIt() throws Exception {
    RecordTable table = new RecordTable("Stored", "01.01.2003", 5999990, 1, 5, false);
    table.insertEntry(0, "17.12.2026", 83456);
    table.save();

    // A new object with the same header reads the saved row back, and the untouched slots still
    // hold 5999990.
    RecordTable again = new RecordTable("Stored", "01.01.2003", 5999990, 1, 5, false);
    assertEquals(83456, again.getInt(0, 0));
    assertEquals("17.12.2026", again.getString(0, 0));
    assertEquals(5999990, again.getInt(0, 1));

    // A header that differs from the stored one, here in column count or order flag, gives fresh
    // default rows instead of the stored values.
    RecordTable wider = new RecordTable("Stored", "none", 7, 1, 6, false);
    assertEquals("[7, 7, 7, 7, 7, 7]", java.util.Arrays.toString(row(wider)));
    RecordTable reordered = new RecordTable("Stored", "none", 8, 1, 6, true);
    assertEquals(8, reordered.getInt(0, 0));
  }

  @Test
  public void formatTimeShowsMinutesSecondsAndTruncatedHundredths() {
    BeachRacerGame game = Phone.game(midlet);
    // 83459 ms is 1 min 23 s 459 ms, and 459 ms truncates to 45 hundredths; 5999990 ms is 99 min
    // 59 s 990 ms.
    assertEquals("00:00.00", game.formatTime(0));
    assertEquals("01:23.45", game.formatTime(83459));
    assertEquals("00:05.07", game.formatTime(5070));
    assertEquals("99:59.99", game.formatTime(5999990));
  }

  @Test
  public void aLeftRaceIsSavedAndLoadedAndAFinishedOneKeepsOnlyTheSplits() throws Exception {
    BeachRacerGame game = new BeachRacerGame();
    game.setMidlet(midlet);
    game.initialize();
    game.resetGame();
    Phone.set(game, "distance", 12345);
    Phone.set(game, "raceTime", 23456);
    // State 2 with continue allowed saves the whole race. Loading turns continue on again and
    // restores each field, with the lateral position -300 coming back as cameraOffset 300.
    Phone.set(game, "gameState", 2);
    Phone.set(game, "lateralPos", -300);
    game.checkpointIndex = 3;
    game.checkpointTimes[2] = 7000;
    game.savedCheckpoints[4] = 9000;
    CommandCanvas.setContinueAllowed(true);
    game.saveState();

    CommandCanvas.setContinueAllowed(false);
    BeachRacerGame loaded = new BeachRacerGame();
    loaded.initialize();
    assertTrue(CommandCanvas.isContinueAllowed());
    assertEquals(12345, (int) Phone.field(loaded, "distance"));
    assertEquals(23456, (int) Phone.field(loaded, "raceTime"));
    assertEquals(2, (int) Phone.field(loaded, "gameState"));
    assertEquals(300, (int) Phone.field(loaded, "cameraOffset"));
    assertEquals(3, loaded.checkpointIndex);
    assertEquals(7000, loaded.checkpointTimes[2]);
    assertEquals(9000, loaded.savedCheckpoints[4]);

    // Saving with continue off keeps only savedCheckpoints: the loaded race is in state -1, and
    // initialize turns continue off even though it was just set on.
    CommandCanvas.setContinueAllowed(false);
    game.saveState();
    CommandCanvas.setContinueAllowed(true);
    BeachRacerGame splitsOnly = new BeachRacerGame();
    splitsOnly.initialize();
    assertFalse(CommandCanvas.isContinueAllowed());
    assertEquals(-1, (int) Phone.field(splitsOnly, "gameState"));
    assertEquals(9000, splitsOnly.savedCheckpoints[4]);
  }

  @Test
  public void commandsAreListedByPriorityAndContinueShowsWhileAllowed() throws Exception {
    MenuMode menu = Phone.field(midlet, "menuScreen");
    // Continue heads the list while allowed, making five entries.
    CommandCanvas.setContinueAllowed(true);
    menu.rebuildMenu();
    assertEquals("Continue", CommandCanvas.menuList.getString(0));
    assertEquals("Play", CommandCanvas.menuList.getString(1));
    assertEquals(5, CommandCanvas.menuList.size());

    // A command of priority 3 lands between Find session and Best times; it is removed again
    // because the shared menu is used by later tests.
    Command extra = new Command("Extra", Command.SCREEN, 3);
    menu.addCommand(extra);
    CommandCanvas.setContinueAllowed(false);
    menu.rebuildMenu();
    assertEquals("Play", CommandCanvas.menuList.getString(0));
    assertEquals("Find session", CommandCanvas.menuList.getString(1));
    assertEquals("Extra", CommandCanvas.menuList.getString(2));
    assertEquals("Best times", CommandCanvas.menuList.getString(3));
    menu.removeCommand(extra);
  }
}
