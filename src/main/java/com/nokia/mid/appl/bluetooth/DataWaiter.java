/*
 * Runs the receive loop on its own thread: reads an int message ID, asks BtUpdater whether to keep
 * going, then has it read and act on that message's payload. A failed ID read reports a lost
 * connection and ends the thread.
 */
package com.nokia.mid.appl.bluetooth;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Listens for incoming data and passes each message ID to a BtUpdater.
 */
class DataWaiter implements Runnable {
	// message types that we support
	
	public static final int MSG_ID_PASSWORD = 0;

	public static final int MSG_ID_NAME = 1;

	public static final int MSG_ID_CHAT = 2;

	public static final int MSG_ID_PEER_LEFT = 3;

	public static final int MSG_ID_KICK_OUT = 4;

	public static final int MSG_ID_SERVER_CLOSING = 5;

	/**
	 * Sent back by BtUpdater on receiving IDs 3, 4 or 5; receiving it also ends the loop.
	 */
	public static final int MSG_ID_SHUTDOWN_ACK = 6;

	public static final int MSG_ID_START_GAME = 7;

	public static final int MSG_ID_CHECKPOINT_TIME = 8;

	public static final int MSG_ID_GAME_DATA = 9;
		
	public static final int MSG_ID_NO_DATA = 10;
	
	private BtUpdater updater = null;

	private DataInputStream input = null;

	private boolean isServer;

	public DataWaiter(BtUpdater updater, DataInputStream input, boolean isServer) {
		this.updater = updater;
		this.input = input;
		this.isServer = isServer;
	}

	public void run() {
		boolean cont = true;
		while(cont) {
			int type = -1;
			
			// receive an int indicating what type of message we got
			try {
				type = input.readInt();
				// cont is set before handling, so a stopping message is still handled below before
				// the loop exits.
				cont = updater.shouldContinue(type);
			} catch (EOFException e) {
				System.out.println("\t**DATA WAITER** EOF of input stream while reading ID int: "
								+ e.getMessage() + "(" + isServer + ")");
				// just die gracefully
				updater.onConnectionLost();
				return;
			} catch (IOException e) {
				System.out.println("\t**DATA WAITER** IOException in input stream while reading ID int: "
								+ e.getMessage() + "(" + isServer + ")");
				// just die gracefully
				updater.onConnectionLost();
				return;
			}
		
			try {
				// The handler reads the payload from this same stream, so the next readInt lands
				// on an ID only if the whole payload was consumed.
				updater.handleMessage(type);
			} catch (Exception e) {
				throw new RuntimeException("\t**DATA WAITER** ERROR: Message wait Loop stopped. Some problem occured: "
								+ e.getMessage());
			}
		}

	}
}
