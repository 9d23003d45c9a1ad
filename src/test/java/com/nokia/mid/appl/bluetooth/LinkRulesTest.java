/*
 * Checks the link rules on the one midlet that startPhone opens for all tests. BtUpdater is fed
 * ints() frames through reader(), which collects any answers in a buffer. BtServer and
 * BluetoothClient get dynamic-proxy StreamConnection and ServiceRecord objects from connection()
 * and record(). The remaining tests call password, checkpoint and race-end methods directly,
 * setting fields by reflection through Phone. Tests that switch the shared midlet into server or
 * multiplayer mode switch it back at the end.
 */
package com.nokia.mid.appl.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the session and linked-race jobs rest on, on one phone in this JVM. */
public class LinkRulesTest {

  static GameMIDlet midlet;
  static MenuMode menu;

  @BeforeClass
  public static void startPhone() throws Exception {
    midlet = Phone.start();
    menu = Phone.field(midlet, "menuScreen");
  }

  /** A reader over the given bytes; what it answers lands in out. */
  static BtUpdater reader(byte[] wire, ByteArrayOutputStream out) throws Exception {
    // The constructor starts the read loop kept in updaterThread. Joining it for up to 10 s and
    // asserting that it ended requires the bytes to contain an id that stops the loop, and lets
    // every later assertion see all that the reader did.
    BtUpdater updater = new BtUpdater(midlet, new DataOutputStream(out),
        new DataInputStream(new ByteArrayInputStream(wire)));
    Thread loop = Phone.field(updater, "updaterThread");
    loop.join(10000);
    assertFalse(loop.isAlive());
    return updater;
  }

  /**
   * DataOutputStream writes each value as four big-endian bytes, the framing the reader's
   * DataInputStream expects; ints(6) is [0, 0, 0, 6].
   */
  static byte[] ints(int... values) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int v : values) {
      out.writeInt(v);
    }
    return bytes.toByteArray();
  }

  @Test
  public void everyMessageIsReadWithExactlyThePayloadItsSenderWrote() throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    // The sender's own input holds only an acknowledgement, so its loop ends at once and its send
    // methods just append frames to wire.
    BtUpdater sender = reader(ints(DataWaiter.MSG_ID_SHUTDOWN_ACK), wire);
    sender.sendPassword("pw");
    sender.sendName("Ann");
    sender.sendChat("hi");
    sender.sendCheckPoint(3, 4567);
    sender.sendUpdate(1, 2, 3, 4);
    sender.sendNoData();
    sender.sendUpdate(5, -6, 7, 8);
    wire.write(ints(DataWaiter.MSG_ID_SHUTDOWN_ACK, DataWaiter.MSG_ID_GAME_DATA, 9, 9, 9, 9));

    ByteArrayOutputStream answers = new ByteArrayOutputStream();
    // The receiver decodes the whole wire in order. If any message read more or fewer bytes than
    // its sender wrote, every later id would be read from the wrong offset and these checks would
    // fail.
    BtUpdater receiver = reader(wire.toByteArray(), answers);
    assertEquals("pw", midlet.password);
    assertEquals("Ann", midlet.getOpponentName());
    assertTrue(Phone.exec("form chatForm").endsWith("Ann: hi"));
    // the ack ends the loop, so the update after it is not read
    assertEquals(5, receiver.getRemoteX());
    assertEquals(-6, receiver.getRemoteSteer());
    assertEquals(7, receiver.getRemoteDistance());
    assertEquals(8, receiver.getRemoteSpeed());
    // Nothing was written back: receiving an acknowledgement sends no answer.
    assertEquals(0, answers.size());
  }

  @Test
  public void leaveKickAndCloseAreAcknowledgedAndStopTheReaderAsAnAcknowledgementDoes()
      throws Exception {
    int[] stops = {DataWaiter.MSG_ID_PEER_LEFT, DataWaiter.MSG_ID_KICK_OUT,
        DataWaiter.MSG_ID_SERVER_CLOSING};
    for (int id : stops) {
      ByteArrayOutputStream answers = new ByteArrayOutputStream();
      // The game-data frame after the stop id is never read, so remote X stays 0, and the only
      // answer is one int, 6.
      BtUpdater receiver = reader(ints(id, DataWaiter.MSG_ID_GAME_DATA, 1, 1, 1, 1), answers);
      assertEquals(0, receiver.getRemoteX());
      assertEquals("[0, 0, 0, 6]", java.util.Arrays.toString(answers.toByteArray()));
    }
    // Over every id from 0 to MSG_ID_NO_DATA, shouldContinue returns false exactly for 3 to 6.
    // Each throwaway reader gets ints(6), one of those stopping ids, so its loop ends at once.
    for (int id = 0; id <= DataWaiter.MSG_ID_NO_DATA; id++) {
      assertEquals(id >= 3 && id <= 6, !new BtUpdater(midlet, null,
          new DataInputStream(new ByteArrayInputStream(ints(6)))).shouldContinue(id));
    }
  }

  @Test
  public void anUnknownIdStopsTheReaderWithoutReadingOn() throws Exception {
    ByteArrayOutputStream answers = new ByteArrayOutputStream();
    // 42 is not a known id: the loop stops without answering and without reading the frame behind
    // it.
    BtUpdater receiver = reader(ints(42, DataWaiter.MSG_ID_GAME_DATA, 1, 1, 1, 1), answers);
    assertEquals(0, receiver.getRemoteX());
    assertEquals(0, answers.size());
  }

  /**
   * The input yields the single int 6, a stopping id, so a reader on this connection ends at once.
   * Output goes to a buffer nobody reads, and every other method, close included, returns null.
   */
  static StreamConnection connection() {
    return (StreamConnection) Proxy.newProxyInstance(LinkRulesTest.class.getClassLoader(),
        new Class<?>[] {StreamConnection.class}, (proxy, method, args) -> {
          if (method.getName().equals("openDataInputStream")) {
            return new DataInputStream(new ByteArrayInputStream(ints(6)));
          }
          if (method.getName().equals("openDataOutputStream")) {
            return new DataOutputStream(new ByteArrayOutputStream());
          }
          return null;
        });
  }

  @Test
  public void theServerFillsItsOneSlotAndFreesItForTheNextClient() throws Exception {
    // Zero slots is refused at construction, and opening a slot's stream before any client was
    // added is refused too.
    try {
      new BtServer(midlet, "s", "1", 0);
      fail("a server without slots");
    } catch (RuntimeException expected) {
    }
    BtServer server = new BtServer(midlet, "s", "1", 1);
    try {
      server.openOutputStream(0);
      fail("no client yet");
    } catch (RuntimeException expected) {
    }
    // Server mode, this server, an empty password and a host name are set on the shared midlet
    // before addClient; the two mode fields are reset at the end.
    Phone.set(midlet, "isServerMode", true);
    Phone.set(midlet, "btServer", server);
    midlet.setPassword("");
    midlet.setHostName("Ann");
    server.addClient(connection());
    assertTrue(server.openInputStream(0) != null);
    // With its single slot filled, the server refuses to wait for another client until
    // clientDisconnected frees the slot, after which a second addClient fills it again.
    try {
      server.startClientWait();
      fail("every slot is taken");
    } catch (RuntimeException expected) {
    }
    server.clientDisconnected();
    server.addClient(connection());
    assertTrue(server.openOutputStream(0) != null);
    Phone.set(midlet, "btServer", null);
    Phone.set(midlet, "isServerMode", false);
  }

  /**
   * Answers getAttributeValue for any attribute id with a STRING DataElement holding the
   * description, or with null when the description is null; every other method returns null.
   */
  static ServiceRecord record(String description) {
    return (ServiceRecord) Proxy.newProxyInstance(LinkRulesTest.class.getClassLoader(),
        new Class<?>[] {ServiceRecord.class}, (proxy, method, args) ->
            method.getName().equals("getAttributeValue") && description != null
                ? new DataElement(DataElement.STRING, description) : null);
  }

  @Test
  public void theClientListsEachServiceByItsDescriptionOrItsNumberAndEndsTheSearch()
      throws Exception {
    List servers = Phone.field(menu, "serverList");
    servers.append("Searching...", null);
    BluetoothClient client = new BluetoothClient(midlet, "s", "000050220000100080000002EE000001");
    Phone.set(midlet, "foundServers", null);
    client.servicesDiscovered(1, new ServiceRecord[] {record("Beach")});
    client.servicesDiscovered(1, new ServiceRecord[] {record(null)});
    assertEquals("Beach", servers.getString(0));
    assertEquals("Server #1", servers.getString(1));
    // the search of the last device ends: a cancelled one stops there, any other shows the list
    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(CommandCanvas.menuList);
    Phone.waitForScreen(midlet, CommandCanvas.menuList);
    // One known device with deviceIndex already at 1 makes this completion the one for the last
    // device.
    Phone.set(client, "devices", new java.util.Vector<Object>(java.util.Arrays.asList("A1")));
    Phone.set(client, "deviceIndex", 1);
    client.serviceSearchCompleted(1, DiscoveryListener.SERVICE_SEARCH_TERMINATED);
    // After 200 ms a terminated search still has not brought up the server list. A search that
    // ends with no records does bring it up, and also clears devices.
    Thread.sleep(200);
    assertTrue(Phone.current(midlet) != servers);
    client.serviceSearchCompleted(1, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
    Phone.waitForScreen(midlet, servers);
    assertTrue(Phone.field(client, "devices") == null);
  }

  @Test
  public void aJoiningPlayerIsAskedForAPasswordOnlyWhenOneIsSetAndItMustMatch() throws Exception {
    // A non-empty password is needed to join and is compared case-sensitively, and
    // MenuMode.checkPassword then opens pinInput. With the empty password the menu goes straight
    // to playerNameInput.
    midlet.password = "pw";
    assertTrue(midlet.needPasswordToJoin());
    assertTrue(midlet.checkPassword("pw"));
    assertFalse(midlet.checkPassword("PW"));
    menu.checkPassword("pw");
    Phone.exec("await pinInput");
    midlet.password = "";
    assertFalse(midlet.needPasswordToJoin());
    menu.checkPassword("");
    Phone.exec("await playerNameInput");
  }

  @Test
  public void checkpointsOutsideZeroToTenAreRefusedAndTheFinishTimeGivesTheDelta()
      throws Exception {
    BeachRacerGame race = Phone.game(midlet);
    // Indexes -1 and 11 throw, so 0 to 10 are the valid checkpoints.
    for (int bad : new int[] {-1, 11}) {
      try {
        race.setCheckpoint(bad, 1000);
        fail("checkpoint " + bad);
      } catch (RuntimeException expected) {
      }
    }
    race.setCheckpoint(4, 33000);
    assertEquals(33000, race.bestCheckpoints[4]);

    // In state 2 the time is stored in remoteCheckpoint. In state 3 with raceTime 60000, a remote
    // 61500 gives a 1500 ms delta, shown as "- 00:01.50" in messages[2], where the minus marks the
    // local time as the lower one.
    Phone.set(race, "gameState", 2);
    race.setCheckpoint(10, 61000);
    assertEquals(61000, race.remoteCheckpoint);
    Phone.set(race, "gameState", 3);
    Phone.set(race, "raceTime", 60000);
    race.messages = new String[] {"Faster!", "01:00.00", ""};
    race.setCheckpoint(10, 61500);
    assertEquals("- 00:01.50", race.messages[2]);
  }

  @Test
  public void theResultLineNamesTheWinnerThatTheSignOfTheDeltaGives() throws Exception {
    BeachRacerGame race = Phone.game(midlet);
    // updateEnd is private, so it is called by reflection; a stateTimer of 6001 is enough for it
    // to move the race to state 6.
    java.lang.reflect.Method end = BeachRacerGame.class.getDeclaredMethod("updateEnd");
    end.setAccessible(true);
    Phone.set(midlet, "multiplayer", true);
    Phone.set(midlet, "isServerMode", true);
    midlet.setHostName("Ann");
    midlet.setClientName("Bob");
    // In server mode a "+" delta names the client as winner and a "-" delta names the host, and
    // the two chat lines below show them in that order.
    for (String delta : new String[] {"+ 00:01.50", "- 00:01.50"}) {
      race.messages = new String[] {"", "", delta};
      Phone.set(race, "stateTimer", 6001);
      end.invoke(race);
      assertEquals(6, (int) Phone.field(race, "gameState"));
    }
    Phone.set(midlet, "multiplayer", false);
    Phone.set(midlet, "isServerMode", false);
    assertTrue(Phone.exec("form chatForm"),
        Phone.exec("form chatForm").endsWith("Bob won the race.|Ann won the race."));
  }
}
