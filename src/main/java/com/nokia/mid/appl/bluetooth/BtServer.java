package com.nokia.mid.appl.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 *	For creating a Bluetooth server, and accepting clients. A BT server waits for
 *	a client to connect, and creates a Stream Connection when a client connects.
 *	Uses DataOutputStream and DataInputStream for data transmission.
 *
 */
public class BtServer {

  GameMIDlet  midlet               = null;
  String      serviceName          = null;
  String      serviceUuid          = null;
  int         maxClients           = -1;

  /**
   * The slot index is the client id passed to onClientConnected and the stream methods.
   */
  private StreamConnection[] connections = null;
  private int         clientCount       = 0;
  /**
   * Holds the mode in effect before start(), so close() can restore it.
   */
  int         discoverableMode     = DiscoveryAgent.NOT_DISCOVERABLE;
  Thread      waitThread           = null;
  StreamConnectionNotifier notifier = null;


  /**
   *	Constructor.
   */
  public BtServer(GameMIDlet midlet, String serviceName, String uuid, int maxClients) {
    this.midlet = midlet;
    this.serviceName = serviceName;
    this.serviceUuid = uuid;
    this.maxClients = maxClients;

    // At least one slot is needed, since the connection array has exactly maxClients entries.
    if(maxClients < 1) {
      System.out.println ("Server needs to be able to accept at least one client. "
        + "Max client count defined now as " + maxClients);
      throw new RuntimeException("Server needs to be able to accept at least "
        + "one client. Max client count defined now as " + maxClients);
    }
    connections = new StreamConnection[maxClients];
    for(int i = 0; i < maxClients; i++) {
      connections[i] = null;
    }
  }


  /**
   *	Starts the server with parameters given in constructor.
   */
  public void start() throws BluetoothConnectionException, BluetoothStateException, IOException{
    LocalDevice localDevice = LocalDevice.getLocalDevice();
    // The current mode is read before switching to LIAC so it can be restored later.
    discoverableMode = localDevice.getDiscoverable();
    try{
      localDevice.setDiscoverable(DiscoveryAgent.LIAC);
    }
    catch (BluetoothStateException e){
      throw new IOException ("Couldn't set BT Discovery mode: " +e.getMessage());
    }

    /* Open a stream connection notifier. */
    try {
      notifier = (StreamConnectionNotifier)Connector.open ("btspp://localhost:"
                                                           +serviceUuid +";name="
                                                           +serviceName);
    }
    catch (BluetoothConnectionException e) {
      // A security block is rethrown unchanged so callers can tell it apart; other failures become
      // a plain IOException.
      if (e.getStatus() == BluetoothConnectionException.SECURITY_BLOCK){
        throw e;
      }
      else{
        throw new IOException ("Connecting to server failed: " +e.getMessage());
      }
    }
  }


  /**
   *	Sets the service attribute to the BT Service Record.
   */
  public void setServiceAttribute(String serviceAttribute) throws BluetoothStateException{
    // Needs the notifier opened by start(); after setting the attribute, a client wait begins.
    ServiceRecord serviceRecord =
    LocalDevice.getLocalDevice().getRecord (notifier);
    DataElement  de  = new DataElement(DataElement.STRING, serviceAttribute);
    serviceRecord.setAttributeValue(0x101, de);
    startClientWait();
  }


  /**
   *	Starts client connection wait loop in a thread.
   */
  public void startClientWait(){
    System.out.println("startClientWait()");
    // Once every slot is filled, no further acceptor thread is started.
    if(clientCount >= connections.length) throw new RuntimeException("max client count achieved.");

    /* Make sure that previous client wait thread is stopped. */
    if(waitThread != null){
      try {
        // This blocks until the previous acceptor returns, either after a client connects or once
        // the notifier is closed.
        waitThread.join();
      } 
      catch (InterruptedException e) {}
      System.out.println("Client Wait Thread Joined.");

      waitThread = null;
    }

    /* Start a new thread for waiting client connections. */
    ConnectionAcceptor ca = new ConnectionAcceptor(this, notifier);
    waitThread = new Thread(ca);
    System.out.println("starting thread");
    waitThread.start();
  }


  /**
   *	Stops client connection wait loop.
   *	Do not call this method from two or more threads simultaneously!
   */
  public void stopClientWait() throws IOException{
    System.out.println("stopClientWait() start");
    System.out.println("m_connCreator: " +notifier);

    if(notifier != null){
      System.out.println("m_connCreator exists");
      // Closing the notifier makes a pending acceptAndOpen throw, which ends the acceptor thread
      // so the join below returns.
      notifier.close();
      notifier = null;
      System.out.println("m_connCreator closed & nulled");
    }

    /* Threads join */
    try {
      if (waitThread != null) {
        waitThread.join();
      }
    }
    catch (InterruptedException e) {}
    System.out.println ("Client Wait Thread Joined.");
    waitThread = null;
  }


  /**
   *	To be called from Client Creator Thread when client connects.
   */
  public void addClient(StreamConnection conn){
    // Runs on the acceptor thread. Ids follow connection order, and an IOException from the
    // callback is dropped.
    int id = clientCount;
    connections[clientCount] = conn;
    clientCount++;
    try {
      midlet.onClientConnected (id);
    } 
    catch (IOException e) {}
  }


  /**
   *  To be called if client disconnects without calling close()
   */
  public void clientDisconnected() {
    // Valid only with one client; decrementing frees slot 0, so the next client gets id 0 again.
    if (clientCount > 1) {
      System.out.println ("clientHasDisconnected() does not work for multiple clients.");
      throw new RuntimeException ("clientHasDisconnected() does not work for multiple clients.");
    }
    clientCount--;
    connections[clientCount] = null;
  }


  /**
   *	Closes all attached client connections.
   *	Restores the BT stack's discovery mode to original state.
   */
  public void close() throws IOException{
    System.out.println("m_clientCount: " +clientCount);
    // Clients are closed first, then the wait thread is stopped, then the discoverable mode is
    // restored.
    for(int i=0; i<clientCount; i++){
      System.out.println("m_clientConnections[" +i +"]: " +clientCount);
      connections[i].close();
    }
    stopClientWait();
    try {
      LocalDevice.getLocalDevice().setDiscoverable (discoverableMode);
    }
    catch (BluetoothStateException e){
      System.out.println ("Couldn't re-set BT Discovery mode: " +e.getMessage());
    }
    System.out.println ("Server closed.\n");
  }


  /**
   *	Creates an output stream for connected client number id.
   */
  public DataOutputStream openOutputStream(int id) throws IOException{
    if(clientCount == 0) {
      throw new RuntimeException("Server has no client connections.");
    }
    // The id must be a filled slot; an id at or beyond maxClients throws an index exception
    // instead.
    if(connections[id] == null) {
      throw new RuntimeException("Invalid client ID.: " +id);
    }
    return connections[id].openDataOutputStream();
  }


  /**
   *	Creates an input stream for connected client number id.
   */
  public DataInputStream openInputStream(int id) throws IOException{
    if(clientCount == 0) {
      throw new RuntimeException("Server has no client connections.");
    }
    if(connections[id] == null) {
      throw new RuntimeException("Invalid client ID.: " +id);
    }
    return connections[id].openDataInputStream();
  }


}
