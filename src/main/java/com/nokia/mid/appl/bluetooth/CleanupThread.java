package com.nokia.mid.appl.bluetooth;

/**
 * This thread handles unexpected disconnected clients.
 */
class CleanupThread implements Runnable {

  private GameMIDlet midlet = null;


  /**
   * Constructor
   */
  public CleanupThread (GameMIDlet midlet) {
    this.midlet = midlet;
  }


  /**
   * The thread handles the possible steps needed to deal with an unexpected client closed.
   */
  public void run() {
    System.out.println ("Cleanup thread started");
    // Runs the reset once on this thread, then the thread exits.
    midlet.resetConnection();
    System.out.println ("Cleanup thread exiting.");
  }


}
