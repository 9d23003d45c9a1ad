/*
 * Leaves a running single-player race for the menu, checks that the race is frozen there and that
 * it resumes on Continue, then exits. It then checks that a new BeachRacerGame restores both the
 * distance and the Continue entry from what the exit saved. The phone and the race come from
 * SinglePlayerTest's shared helpers.
 */
package com.nokia.mid.appl.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

  @Test
  public void aLeftRaceContinuesAndIsSavedOnExit() throws Exception {
    SinglePlayerTest.startPhone();
    GameMIDlet midlet = SinglePlayerTest.midlet;
    BeachRacerGame race = SinglePlayerTest.race;
    SinglePlayerTest.startRace();
    Phone.key(-6);
    Phone.waitFor(() -> SinglePlayerTest.state() == 2 && (int) Phone.field(race, "distance") > 100);

    Phone.key(-7); // the right soft key leaves the race
    Phone.waitForScreen(midlet, CommandCanvas.menuList);
    assertEquals("Continue", CommandCanvas.menuList.getString(0));
    int left = Phone.field(race, "distance");
    // An unchanged distance after 200 ms shows the race loop does not advance while the menu is
    // shown.
    Thread.sleep(200);
    assertEquals(left, (int) Phone.field(race, "distance"));

    SinglePlayerTest.menu.commandAction(CommandCanvas.continueCommand, SinglePlayerTest.menu);
    Phone.waitForScreen(midlet, race);
    Phone.waitFor(() -> (int) Phone.field(race, "distance") > left);
    assertEquals(2, SinglePlayerTest.state());

    Phone.key(-7);
    Phone.waitForScreen(midlet, CommandCanvas.menuList);
    int saved = Phone.field(race, "distance");
    SinglePlayerTest.menu.commandAction(CommandCanvas.exitCommand, CommandCanvas.menuList);
    Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);

    // Cleared first so the assertion below proves that initialize() turned it back on from the
    // saved state.
    CommandCanvas.setContinueAllowed(false);
    BeachRacerGame restarted = new BeachRacerGame();
    restarted.initialize();
    assertTrue(CommandCanvas.isContinueAllowed());
    assertEquals(saved, (int) Phone.field(restarted, "distance"));
  }
}
