package com.nokia.mid.appl.bluetooth;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The second phone of a two-phone test, in a process of its own: it starts the game, then runs
 * each line read from standard input through Phone.exec and answers "@@ ok RESULT" or "@@ err".
 */
public class RemotePhone {

  public static void main(String[] args) throws Exception {
    Phone.startAtMenu();
    System.out.println("@@ ok started");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      try {
        System.out.println("@@ ok " + Phone.exec(line));
      } catch (Throwable e) {
        System.out.println("@@ err " + e);
      }
    }
    System.exit(0);
  }
}
