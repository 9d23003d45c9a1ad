/*
 * Walks one session over two phones, with tests run in name order so each starts where the
 * previous left off. The host sets a session name, password and player name, and the joiner gets
 * in after one wrong password. Both then chat, and the session ends three ways: the joiner leaves,
 * the joiner is kicked, and the host closes it, with a rejoin after the first two. The last test
 * opens a fresh passwordless session and drops the second phone to see how the host handles a lost
 * link.
 */
package com.nokia.mid.appl.bluetooth;

import static com.nokia.mid.appl.bluetooth.TwoPhones.a;
import static com.nokia.mid.appl.bluetooth.TwoPhones.b;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Phone A hosts the session "Beach" with the password "pw" as Ann; phone B joins it as Bob. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

  @BeforeClass
  public static void startPhones() throws Exception {
    TwoPhones.start();
  }

  @AfterClass
  public static void stopPhones() {
    TwoPhones.stop();
  }

  static GameMIDlet hostMidlet() {
    return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  @Test
  public void a_hostingAsksNamePasswordAndPlayerThenAdvertisesTheSession() throws Exception {
    a("do playCommand");
    a("select mainMenu 1");
    a("await sessionNameInput");
    a("type sessionNameInput Beach");
    a("do okCommand sessionNameInput");
    a("await sessionPasswordInput"); // the .jad turns the password query on
    a("type sessionPasswordInput pw");
    a("do okCommand sessionPasswordInput");
    a("await playerNameInput");
    a("type playerNameInput Ann");
    a("do okCommand playerNameInput");
    a("await chatForm");
    assertEquals("Session Beach created.", a("form chatForm"));

    BtServer server = Phone.field(hostMidlet(), "btServer");
    // The service record advertises the session name under attribute 0x101, and the server's wait
    // thread is already running.
    StreamConnectionNotifier notifier = server.notifier;
    assertEquals("Beach",
        LocalDevice.getLocalDevice().getRecord(notifier).getAttributeValue(0x101).getValue());
    assertTrue(server.waitThread.isAlive());
  }

  @Test
  public void b_aPlayerFindsTheSessionRetriesAWrongPasswordAndJoins() throws Exception {
    b("do findSessionCommand");
    b("await serverList");
    // Selecting returns the entry's text, so the found session is listed by its name.
    assertEquals("Beach", b("select serverList 0"));
    b("await pinInput");
    b("type pinInput xx");
    b("do okCommand pinInput");
    // A wrong password shows the note and asks again instead of ending the join.
    assertEquals("Wrong password.", b("note"));
    b("await pinInput");
    b("type pinInput pw");
    b("do okCommand pinInput");
    b("await playerNameInput");
    b("type playerNameInput Bob");
    b("do okCommand playerNameInput");
    b("await chatForm");
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob joined."));
    // The host's kick command is relabelled with the joined player's name.
    assertEquals("Kick Bob",
        ((Command) Phone.field(Phone.field(hostMidlet(), "menuScreen"), "kickCommand")).getLabel());
  }

  @Test
  public void c_chatLinesShowOnBothPhonesWithTheirSenderAndStatusNamesTheOpponent()
      throws Exception {
    b("do messageCommand chatForm");
    b("type messageInput hi");
    b("do okCommand messageInput");
    a("do messageCommand chatForm");
    a("type messageInput yo");
    a("do okCommand messageInput");
    // The host may add its own line and the one arriving over the link in either order, so both
    // orders are accepted.
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob: hi|Ann: yo")
        || a("form chatForm").endsWith("Ann: yo|Bob: hi"));
    // Polls for up to 10 s until the host's line reaches the joiner, which must show its own line
    // first.
    long end = System.currentTimeMillis() + 10000;
    while (!b("form chatForm").contains("Ann: yo") && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(b("form chatForm"), b("form chatForm").endsWith("Bob: hi|Ann: yo"));

    // The joiner opens status with statusAltCommand and the host with statusCommand; each sees the
    // session name and the other player.
    b("do statusAltCommand chatForm");
    assertEquals("Session:|Beach|Opponent:|Ann", b("form statusForm"));
    b("do backCommand statusForm");
    a("do statusCommand chatForm");
    assertEquals("Session:|Beach|Opponent:|Bob", a("form statusForm"));
    a("do backCommand statusForm");
  }

  @Test
  public void d_aLeavingPlayerIsShownAndTheHostWaitsForTheNext() throws Exception {
    // The joiner gets the left note and the menu, the host adds a left line, and a rejoin with the
    // password brings a joined line again.
    b("do leaveCommand chatForm");
    assertEquals("You left session Beach.", b("note"));
    b("await menuList");
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob left."));
    TwoPhones.join("pw");
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob joined."));
  }

  @Test
  public void e_aKickedPlayerIsToldTheSessionEndedAndTheHostWaitsAgain() throws Exception {
    // The host shows the removal at once, while the joiner learns of it through the ended note.
    a("do kickCommand chatForm");
    assertTrue(a("form chatForm").endsWith("Bob was removed."));
    Phone.waitFor(() -> "Session Beach ended.".equals(b("note")));
    b("await menuList");
    TwoPhones.join("pw");
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob joined."));
  }

  @Test
  public void f_closingTheSessionAfterConfirmationSendsBothPhonesToTheMenu() throws Exception {
    // Closing asks for confirmation on confirmForm first; both phones then show the closed note
    // and the menu.
    a("do closeSessionCommand chatForm");
    a("await confirmForm");
    a("do okCommand confirmForm");
    assertEquals("Session Beach closed.", a("note"));
    a("await menuList");
    Phone.waitFor(() -> "Session Beach closed.".equals(b("note")));
    b("await menuList");
  }

  @Test
  public void g_aLostLinkShowsTheConnectionNoteAndReturnsToTheMenu() throws Exception {
    TwoPhones.hostAndJoin("");
    // With the second phone stopped, the host shows the connection-failed note and returns to the
    // menu.
    TwoPhones.stop(); // phone B is gone
    Phone.waitFor(() -> "Connection failed.".equals(a("note")));
    a("await menuList");
  }
}
