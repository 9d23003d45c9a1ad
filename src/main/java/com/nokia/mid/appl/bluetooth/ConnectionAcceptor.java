package com.nokia.mid.appl.bluetooth;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Waits for a client to connect, and accepts the connection. Thread exits when the connection
 * is made.
 */
class ConnectionAcceptor implements Runnable {

  private BtServer server = null;
  private StreamConnectionNotifier notifier = null;


  /**
   *	Constructor.
   */
  public ConnectionAcceptor(BtServer server, StreamConnectionNotifier notifier) {
    this.server = server;
    this.notifier = notifier;
  }


  /**
   *	Connects to the client, when Bluetooth connection has been received.
   */
  public void run() {
    try{
      System.out.println("acceptAndOpen()...");
      // Blocks until one client connects. If the notifier is closed, the IOException is swallowed
      // and the thread ends quietly.
      StreamConnection connection = notifier.acceptAndOpen();
      System.out.println("returned\n");
      // Each acceptor handles a single connection; another wait needs a new thread.
      server.addClient(connection);
    }
    catch(IOException e){}
  }

}
