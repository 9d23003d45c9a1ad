/*
 * Runs two emulated Bluetooth phones on loopback and drives both with text commands: phone A
 * through Phone.exec in this JVM, and phone B through lines sent to a child JVM, with replies read
 * back from its output. start must come first; it launches the emulator server, points both JVMs
 * at its RMI registry on one port, and waits for B's first reply. Each B command then waits for
 * one reply, which must begin with ok. hostAndJoin and join chain these commands into hosting and
 * joining a session.
 */
package com.nokia.mid.appl.bluetooth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.intel.bluetooth.emu.EmuServer;

/**
 * Two phones over BlueCove's emulated Bluetooth server, all on loopback: the server and phone A
 * run in this JVM, phone B in a second process driven through RemotePhone.
 */
class TwoPhones {

  static final String PORT = "18190";
  static Process phoneB;
  static PrintWriter toB;
  static final BlockingQueue<String> fromB = new LinkedBlockingQueue<String>();

  static void start() throws Exception {
    // A short device inquiry with no random delay keeps the session search fast, and the file is
    // written and named before the server starts.
    File settings = new File("target/emu-test.properties");
    FileWriter w = new FileWriter(settings);
    w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
    w.close();
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    System.setProperty("bluecove.emulator.properties", settings.getPath());
    Thread server = new Thread(() -> {
      try {
        EmuServer.main(new String[] {"--port", PORT});
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    server.setDaemon(true);
    server.start();
    // This is a fixed pause, with no readiness check, for the server to come up before either
    // phone connects.
    Thread.sleep(1500);
    String[] stack = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
        "-Dbluecove.emu.rmiRegistryPort=" + PORT, "-Djava.rmi.server.hostname=127.0.0.1"};
    for (String p : stack) {
      // Dropping the leading -D and splitting the key from the value gives this JVM the same
      // settings that are passed to phone B, so no value may hold an '='.
      String[] kv = p.substring(2).split("=");
      System.setProperty(kv[0], kv[1]);
    }
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", stack[0], stack[1], stack[2], stack[3],
        "-cp", System.getProperty("java.class.path"), RemotePhone.class.getName());
    // Errors are merged into the output, and only lines starting with @@ reach the queue, so the
    // rest of B's output is ignored.
    pb.redirectErrorStream(true);
    pb.redirectInput(ProcessBuilder.Redirect.PIPE);
    phoneB = pb.start();
    toB = new PrintWriter(phoneB.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(phoneB.getInputStream()));
        for (String line; (line = in.readLine()) != null; ) {
          if (line.startsWith("@@ ")) {
            fromB.add(line.substring(3));
          }
        }
      } catch (Exception e) {
        // A read failure is queued as a reply that does not start with ok, so the waiting answer
        // call fails.
        fromB.add("err " + e);
      }
    });
    reader.setDaemon(true);
    reader.start();
    Phone.startAtMenu();
    // B's first reply marks it as ready for commands.
    answer();
  }

  static void stop() {
    if (phoneB != null) {
      phoneB.destroy();
    }
  }

  static String a(String line) throws Exception {
    return Phone.exec(line);
  }

  static String b(String line) throws Exception {
    toB.println(line);
    return answer();
  }

  private static String answer() throws Exception {
    // This waits up to 60 seconds, and a timeout gives null, which fails; a reply of "ok Beach"
    // returns "Beach".
    String reply = fromB.poll(60, TimeUnit.SECONDS);
    if (reply == null || !reply.startsWith("ok")) {
      throw new AssertionError("phone B: " + reply);
    }
    return reply.substring(2).trim();
  }

  /** Phone A hosts a session; phone B finds it, gives the password if one is set, and joins. */
  static void hostAndJoin(String password) throws Exception {
    a("do playCommand");
    a("select mainMenu 1");
    a("await sessionNameInput");
    a("type sessionNameInput Beach");
    a("do okCommand sessionNameInput");
    a("type sessionPasswordInput " + password);
    a("do okCommand sessionPasswordInput");
    a("type playerNameInput Ann");
    a("do okCommand playerNameInput");
    a("await chatForm");
    join(password);
  }

  /** Phone B finds the session on phone A and joins it as Bob. */
  static void join(String password) throws Exception {
    b("do findSessionCommand");
    b("await serverList");
    b("select serverList 0");
    if (password.length() > 0) {
      b("await pinInput");
      b("type pinInput " + password);
      b("do okCommand pinInput");
    }
    b("await playerNameInput");
    b("type playerNameInput Bob");
    b("do okCommand playerNameInput");
    b("await chatForm");
    // The join counts as done only when phone A's chat form ends with Bob's arrival line.
    Phone.waitFor(() -> a("form chatForm").endsWith("Bob joined."));
  }
}
