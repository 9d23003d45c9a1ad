/*
 * Runs linked races between a passwordless session's host and its joined player, with test methods
 * run in name order so each starts from where the previous one left both phones. The steps are
 * command strings in Phone.exec's language. A race is started and checked while both cars drive,
 * then played to its end. Later races are cut short, first by the joiner leaving and then by the
 * host closing.
 */
package com.nokia.mid.appl.bluetooth;

import static com.nokia.mid.appl.bluetooth.TwoPhones.a;
import static com.nokia.mid.appl.bluetooth.TwoPhones.b;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ann hosts "Beach" on phone A, Bob joins from phone B, and the host starts linked races. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkedRaceTest {

  @BeforeClass
  public static void startPhones() throws Exception {
    TwoPhones.start();
    TwoPhones.hostAndJoin("");
  }

  @AfterClass
  public static void stopPhones() {
    TwoPhones.stop();
  }

  static int num(String value) {
    return Integer.parseInt(value);
  }

  /**
   * Both phones must reach raceScreen, since the one start command given on the chat form starts
   * the race on both.
   */
  static void startRace() throws Exception {
    a("do startGameCommand chatForm");
    a("await raceScreen");
    b("await raceScreen");
  }

  @Test
  public void a_theHostStartsTheRaceOnBothPhonesWithoutSplash() throws Exception {
    startRace();
    // The two cars start at opposite lateral positions, 200 and -200.
    assertEquals("200", a("race lateralPos"));
    assertEquals("-200", b("race lateralPos"));
    assertTrue(num(a("race splashTime")) >= 4000);
    assertTrue(num(b("race splashTime")) >= 4000);
  }

  @Test
  public void b_eachPhoneSeesTheOtherCarAndTheSecondAtACheckpointGetsTheDelta()
      throws Exception {
    // Once one car passes distance 2000, the other phone's remoteDistance for it must be within
    // 400, showing that position updates cross the link.
    Phone.waitFor(() -> num(b("race distance")) > 2000);
    int bobDistance = num(b("race distance"));
    int seenByAnn = num(a("race remoteDistance"));
    assertTrue(seenByAnn + " vs " + bobDistance, Math.abs(seenByAnn - bobDistance) < 400);
    Phone.waitFor(() -> num(a("race checkpointIndex")) == 1 && num(b("race checkpointIndex")) == 1);
    // A bestCheckpoints beginning with -1 holds no time at index 0. The messages taken are those
    // of the other phone, and they must read checkpoint 1, a time and a signed delta, e.g. [1,
    // 00:33.00, - 00:01.50].
    Phone.waitFor(() -> !a("race bestCheckpoints").startsWith("[-1")
        || !b("race bestCheckpoints").startsWith("[-1"));
    String second = a("race bestCheckpoints").startsWith("[-1") ? b("race messages")
        : a("race messages");
    assertTrue(second, second.matches("\\[1, \\d\\d:\\d\\d\\.\\d\\d, [+-] \\d\\d:\\d\\d\\.\\d\\d\\]"));
  }

  @Test
  public void c_bothPhonesAgreeOnTheWinnerAndReturnToTheSessionChat() throws Exception {
    a("set curveIndex 78");
    // Ann waits for Bob's finish time past her result's 2000 ms: her time is recorded once
    Phone.waitFor(() -> num(a("race gameState")) == 4 && num(a("race stateTimer")) > 2500);
    b("set curveIndex 78");
    a("await chatForm");
    b("await chatForm");
    String annSees = a("form chatForm");
    String bobSees = b("form chatForm");
    String winner = annSees.substring(annSees.lastIndexOf('|') + 1);
    assertTrue(winner, winner.equals("Ann won the race.") || winner.equals("Bob won the race."));
    assertTrue(bobSees, bobSees.endsWith(winner));
    // Row 0 of the best times held by this JVM's MIDlet must start with the race time, with its
    // next column still at 5999990, the default that formatTime shows as 99:59.99.
    RecordTable annsTimes = ((GameMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet()).hallOfFame;
    assertEquals(num(a("race raceTime")), annsTimes.getInt(0, 0));
    assertEquals(5999990, annsTimes.getInt(0, 1));
  }

  @Test
  public void d_aPlayerLeavingDuringTheRaceEndsItForTheHostWhoWaitsForTheNext()
      throws Exception {
    startRace();
    // Key -7 takes the joiner out mid-race. The host's race then ends with the leave line before
    // the win line, and the host accepts a new join.
    b("key -7");
    b("await menuList");
    a("await chatForm");
    assertTrue(a("form chatForm").endsWith("Bob left.|Ann won the race."));
    TwoPhones.join("");
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob joined."));
  }

  @Test
  public void e_theHostClosingDuringTheRaceEndsTheClientsRaceWithTheClosedNote()
      throws Exception {
    startRace();
    a("key -7");
    a("await menuList");
    Phone.waitFor(() -> "Session Beach closed.".equals(b("note")));
    b("await menuList");
  }
}
