package com.nokia.mid.appl.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Each message on the stream is an int ID followed by a payload fixed by that ID, so every send
 * method must write exactly what the matching handler reads. The game loop, the user interface
 * and the reader all send, so each send is synchronized and writes its message whole.
 */
public class BtUpdater {
	private GameMIDlet midlet = null;

	private Thread updaterThread = null;

	private DataOutputStream out = null;

	private DataInputStream in = null;

	private int remoteX, remoteSteer, remoteDistance, remoteSpeed;

	public BtUpdater(GameMIDlet midlet, DataOutputStream out, DataInputStream in) {
		this.midlet = midlet;

		this.out = out;
		this.in = in;

		// All fields are set before the reader thread starts, because the waiter calls back into
		// this object as soon as data arrives.
		DataWaiter dw = new DataWaiter(this, in, this.midlet.isServer());
		// start a new thread with the callback notifier
		updaterThread = new Thread(dw);
		updaterThread.start();
	}

	public void shutdown() {
		try {
			if (midlet.isServer()) {
				System.out
						.println("SERVER: shutting updater, waiting for message loop to finish");
			} else {
				System.out
						.println("CLIENT: shutting updater, waiting for message loop to finish");
			}
			if (updaterThread != null) {
				// Blocks until the reader loop reads an ID that shouldContinue stops on, or the
				// connection fails; an interrupt is ignored and the thread reference is still
				// dropped.
				updaterThread.join();
			}
		} catch (InterruptedException e) {
		}
		updaterThread = null;

		if (midlet.isServer()) {
			System.out
					.println("SERVER: msg loop joined, continuing shutting updater");
		} else {
			System.out
					.println("CLIENT: msg loop joined, continuing shutting updater");
		}

		// Streams are closed only after the loop has ended, so the reader is not cut off mid-read
		// and reported as a lost connection.
		try {
			out.close();
			in.close();
		} catch (IOException e) {
			System.out
					.println("BTUpdater:shutdown: IO error while closing IO streams.");
		}
	}

	public void onConnectionLost() {
		midlet.onUnrecoverableError();
	}

	/**
	 * Called with each ID before it is handled, so the message that ends the loop is still passed
	 * to handleMessage once.
	 */
	public boolean shouldContinue(int msgID) {
		boolean cont = true;
		// stop the loop on leave, kick-out, server closing and shutdown acknowledged
		if (msgID == DataWaiter.MSG_ID_PEER_LEFT
				|| msgID == DataWaiter.MSG_ID_KICK_OUT
				|| msgID == DataWaiter.MSG_ID_SERVER_CLOSING
				|| msgID == DataWaiter.MSG_ID_SHUTDOWN_ACK) {
			cont = false;
		}
		return cont;
	}

	public void handleMessage(int msgID) {
		// check notifications of peers leaving or server shutting down
		if (msgID == DataWaiter.MSG_ID_PEER_LEFT
				|| msgID == DataWaiter.MSG_ID_KICK_OUT
				|| msgID == DataWaiter.MSG_ID_SERVER_CLOSING) {
			// The peer that sent one of these notifications keeps reading until this ack arrives,
			// so it is written before the local callback runs.
			sendShutdownAcknowledged();
		}

		try {
			switch (msgID) {
			case DataWaiter.MSG_ID_PASSWORD:
				handlePasswordMessage();
				break;
			case DataWaiter.MSG_ID_NAME:
				handleNameMessage();
				break;
			case DataWaiter.MSG_ID_CHAT:
				handleChatMessage();
				break;
			case DataWaiter.MSG_ID_PEER_LEFT:
				handlePeerLeft();
				break;
			case DataWaiter.MSG_ID_KICK_OUT:
				handleKickedOut();
				break;
			case DataWaiter.MSG_ID_SERVER_CLOSING:
				handleServerClosing();
				break;
			case DataWaiter.MSG_ID_START_GAME:
				handleStartGame();
				break;
			case DataWaiter.MSG_ID_CHECKPOINT_TIME:
				handleCheckPoint();
				break;
			case DataWaiter.MSG_ID_GAME_DATA:
				handleGameData();
				break;
			case DataWaiter.MSG_ID_SHUTDOWN_ACK:
				// just ignore this one
				break;
			case DataWaiter.MSG_ID_NO_DATA:
				// just ignore this one
				break;

			// The payload length of an unknown ID is unknown, so the stream cannot be
			// resynchronised and reading stops.
			default:
				System.out
						.println("Invalid message ID: " + msgID);
				throw new RuntimeException(
						"Invalid message ID: " + msgID);
			}
		} catch (IOException e) {
			System.out.println("ERROR: Data Read didn't match the msg ID: "
					+ e.getMessage());
			throw new RuntimeException("ERROR: Data Read didn't match the msg ID: "
					+ e.getMessage());
		}
	}

	/**
	 * The password payload is a single writeUTF string and goes to onPasswordReceived.
	 */
	private void handlePasswordMessage() throws IOException {
		String t = readString();
		midlet.onPasswordReceived(t);
	}

	private void handleNameMessage() throws IOException {
		String t = readString();
		midlet.onNameReceived(t);
	}

	private void handleChatMessage() throws IOException {
		String t = readString();
		midlet.onChatReceived(t);
	}

	private void handlePeerLeft() {
		midlet.onLeaving();
	}

	private void handleKickedOut() {
		midlet.onKickedOut();
	}

	private void handleServerClosing() {
		midlet.onServerClosing();
	}

	private void handleStartGame() {
		midlet.onStartGame();
	}

	/**
	 * The payload is two ints, index then game time, in the order sendCheckPoint writes them; any
	 * other read error propagates as IOException.
	 */
	private void handleCheckPoint() throws IOException {
		int index = -1, gameTime = -1;
		try {
			// receive an int specifying the index
			index = in.readInt();
			// receive an int telling the game time
			gameTime = in.readInt();
		} catch (EOFException e) {
			System.out
					.println("BTUpdater::handleCheckPointTimeMessage() read less than 2 bytes: "
							+ e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		midlet.onCheckpoint(index, gameTime);
	}

	/**
	 * The payload is four ints in the order sendUpdate writes them; the values are only stored for
	 * the getters, not passed to the midlet.
	 */
	private void handleGameData() throws IOException {
		try {
			// read remoteX
			remoteX = in.readInt();
			// read remoteSteer
			remoteSteer = in.readInt();
			// read remoteDistance
			remoteDistance = in.readInt();
			// read remoteSpeed
			remoteSpeed = in.readInt();

		} catch (EOFException e) {
			System.out.println("BTUpdater::handleGameDataMessage() read less than 4 bytes: "
					+ e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
	}

	public int getRemoteX() {
		return remoteX;
	}

	public int getRemoteSteer() {
		return remoteSteer;
	}

	public int getRemoteDistance() {
		return remoteDistance;
	}

	public int getRemoteSpeed() {
		return remoteSpeed;
	}

	public void sendPassword(String text) {
		sendStringMessage(DataWaiter.MSG_ID_PASSWORD, text);
	}

	public void sendName(String text) {
		sendStringMessage(DataWaiter.MSG_ID_NAME, text);
	}

	public void sendChat(String text) {
		sendStringMessage(DataWaiter.MSG_ID_CHAT, text);
	}

	/**
	 * A write failure here is only logged, not thrown, as in sendServerClosing; the other senders
	 * throw a RuntimeException.
	 */
	public synchronized void sendLeavingNotification() {
		try {
			// informs the other side that this peer is leaving
			out.writeInt(DataWaiter.MSG_ID_PEER_LEFT);
			out.flush();
		} catch (IOException e) {
			System.out
					.println("sendLeavingNotification failed: "
							+ e.getMessage());
		}
	}

	public synchronized void sendServerClosing() {
		try {
			// informs the other side that the server is closing
			out.writeInt(DataWaiter.MSG_ID_SERVER_CLOSING);
			out.flush();
		} catch (IOException e) {
			System.out
					.println("sendServerClosingMessage failed: "
							+ e.getMessage());
		}
	}

	public synchronized void sendKickOut() {
		try {
			// informs the other side that this peer is kicking it out
			out.writeInt(DataWaiter.MSG_ID_KICK_OUT);
			out.flush();
		} catch (IOException e) {
			System.out
					.println("sendKickOut failed: "
							+ e.getMessage());
			throw new RuntimeException(
					"sendKickOut failed: " + e.getMessage());
		}
	}

	private synchronized void sendShutdownAcknowledged() {
		try {
			// acknowledges the other side's shutdown notification
			out.writeInt(DataWaiter.MSG_ID_SHUTDOWN_ACK);
			out.flush();
		} catch (IOException e) {
			System.out.println("sendShutdownAcknowledged failed: " + e.getMessage());
			throw new RuntimeException(
					"sendShutdownAcknowledged failed: " + e.getMessage());
		}
	}

	public synchronized void sendStartGame() {
		System.out.println("sendStartGameMessage(): m_out==" + out);
		try {
			// notifies the other side that the game has started
			out.writeInt(DataWaiter.MSG_ID_START_GAME);
			out.flush();
		} catch (IOException e) {
			System.out.println("sendStartGameMessage failed: " + e.getMessage());
			throw new RuntimeException(
					"sendStartGameMessage failed: " + e.getMessage());
		}
		System.out.println("start game: sent");
	}

	public synchronized void sendCheckPoint(int index, int gameTime) {
		System.out.println("Sending chk pt #" + index + ": " + gameTime);
		try {
			// informs the other peer of the game time for the given checkpoint
			// index
			out.writeInt(DataWaiter.MSG_ID_CHECKPOINT_TIME);
			// send the checkpoint index
			out.writeInt(index);
			// send the current game time
			out.writeInt(gameTime);
			out.flush();
		} catch (IOException e) {
			System.out.println("send chk pt problem: " + e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
	}

	public synchronized void sendUpdate(int x, int steer, int distance, int speed) {
		try {
			// sends update information
			out.writeInt(DataWaiter.MSG_ID_GAME_DATA);
			// send x
			out.writeInt(x);
			// send steer
			out.writeInt(steer);
			// send distance
			out.writeInt(distance);
			// send speed
			out.writeInt(speed);
			out.flush();
		} catch (IOException e) {
			System.out.println("sendUpdate failed: " + e.getMessage());
			throw new RuntimeException(
					"sendUpdate failed: " + e.getMessage());
		}
	}

	public synchronized void sendNoData() {
		try {
			// tells the other side that there is no data
			out.writeInt(DataWaiter.MSG_ID_NO_DATA);
			out.flush();
		} catch (IOException e) {
			System.out.println("sendNoData failed: " + e.getMessage());
			throw new RuntimeException("sendNoData failed: " + e.getMessage());
		}
	}

	/*************************** UTILITY METHODS **************************/

	private String readString() throws IOException {
		String s = null;
		try {
			// readUTF expects a two-byte length prefix followed by modified UTF-8, which is the
			// format writeUTF produces.
			s = in.readUTF();
		} catch (EOFException e) {
			System.out.println("readString(): " + e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		if (s == null) {
			System.out.println("readString(): No message available.");
			throw new RuntimeException("No message available.");
		}
		return s;
	}

	private synchronized void sendStringMessage(int type, String text) {
		try {
			out.writeInt(type);
			// writeUTF fails if the encoded text exceeds 65535 bytes; that IOException surfaces as
			// a RuntimeException.
			out.writeUTF(text);
			out.flush();
		} catch (IOException e) {
			System.out.println("sendStringMessage failed: " + e.getMessage());
			throw new RuntimeException(
					"sendStringMessage failed: " + e.getMessage());
		}
	}
}
