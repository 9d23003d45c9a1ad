/*
 * Runs the lifecycle of a racing game with a Bluetooth two-player mode. The constructor builds the
 * race and menu canvases and a best-times table. startApp shows the menu and starts one thread
 * whose run loop updates the current screen about every 20 ms and switches between menu (state 0)
 * and game (state 1) through pendingAction. Server or client setup creates a BtServer or
 * BluetoothClient; once a link is open, a BtUpdater wraps its streams and carries names, chat,
 * checkpoints and car updates. The on* handlers route incoming events to the menu or race screen
 * by state, and leaving, closing or errors end in startCleanup, which runs a CleanupThread.
 */
package com.nokia.mid.appl.bluetooth;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet delegating the tasks to the G/UI and the BlueTooth components 
 *
 */

public class GameMIDlet extends MIDlet implements Runnable
{

    private Display display;
    private BeachRacerGame raceScreen; // Game component
    private MenuMode menuScreen;    // Menu component
    private boolean firstStart = true;     // First time start flag
    /**
     * Holds -1 until the first startApp, then 0 while the menu runs and 1 while the race runs;
     * pauseApp, run and the on* handlers all branch on it.
     */
    private int state = -1;         // Current state (menu/game)
    /**
     * Set by destroyApp or requestStop, possibly from another thread, and read once per frame by
     * run, which then stops the active screen and leaves its loop.
     */
    private volatile boolean exitRequested = false; // Exit request
    private boolean stopped = false; // Stop flag
    private boolean resumeFlag;     // Resume flag
    private Thread gameThread;      // Game thread

    /**
     * Is null when building the RecordTable throws; the menu is given the value either way.
     */
    RecordTable hallOfFame;
    
    // -1: none, 0: switch to menu, 1: switch to game
    private int pendingAction = -1;

    /**
     * Set by destroyApp just before it joins the game thread, so the end of run skips
     * notifyDestroyed.
     */
    private volatile boolean joinRequested = false;
    private boolean multiplayer = false;
    /**
     * Selects the branch in the many mode-guarded methods below, several of which throw
     * RuntimeException when called in the wrong mode.
     */
    private boolean isServerMode = false;
    private BtServer btServer = null;
    private BluetoothClient btClient = null;
    /**
     * Non-null only while a connection's streams are wrapped; closeStreams shuts it down and sets
     * it back to null.
     */
    private BtUpdater updater = null;
    /**
     * At most one cleanup thread runs at a time, because startCleanup joins the previous one
     * before starting another.
     */
    private Thread cleanupThread = null;
    private String serverName = new String( "" );
    /**
     * Holds the boxed indexes from onServerFound in arrival order; connectTo looks them up by
     * 0-based position, and startSearch clears the list.
     */
    private Vector foundServers = null;
    /**
     * On the server it comes from setPassword; on the client it is filled by onPasswordReceived.
     */
    String password = null;
	private String hostName = null;
	private String clientName = null;

	/**
     * Creates the MIDlet with the components
     */
    public GameMIDlet()
    {
        // Any Exception during setup is printed and ends the MIDlet through notifyDestroyed.
        try {
            // Create the G/UI components
            raceScreen = new BeachRacerGame();
            raceScreen.setMidlet( this );
            raceScreen.initialize();

            String expirationStr = MessageStrings.get( 42 );
            
            String tempStr = null;
            int dPos;
            // Only the first occurrence of each placeholder is replaced: "DD" and "MM" become "01"
            // and "YYYY" a fixed four-digit year, so a template with all three comes out as a
            // complete fixed date string.
            if ( (dPos = expirationStr.indexOf("DD") ) != -1 )
            {
                tempStr = expirationStr.substring( 0, dPos );
                tempStr = tempStr + "01";
                tempStr = tempStr + expirationStr.substring( dPos + 2 );
                expirationStr = tempStr;
            }

            if ( (dPos = expirationStr.indexOf("MM") ) != -1 )
            {
                tempStr = expirationStr.substring( 0, dPos );
                tempStr = tempStr + "01";
                tempStr = tempStr + expirationStr.substring( dPos + 2 );
                expirationStr = tempStr;
            }

            if ( (dPos = expirationStr.indexOf("YYYY") ) != -1 )
            {
                tempStr = expirationStr.substring( 0, dPos );
                tempStr = tempStr + "2003";
                tempStr = tempStr + expirationStr.substring( dPos + 4 );
                expirationStr = tempStr;
            }

            // Catches Throwable, not just Exception, so even an Error from the record store leaves
            // the game running without a best-times table.
            try
            {
                hallOfFame = new RecordTable( "HallOfFame", expirationStr, 5999990, 1, 5, false );
            } 
            catch ( Throwable error )
            {
                hallOfFame = null;
            }
            
            // Get hold of the display
            display = Display.getDisplay( this );

            // Create the G/UI components
            menuScreen = new MenuMode();
            menuScreen.setBestTimes(hallOfFame);
            menuScreen.setMidlet( this );
            menuScreen.createMenu();
            // The menu screen is the command listener for both canvases, so every command goes
            // through it.
            menuScreen.setCommandListener( menuScreen );
            raceScreen.setCommandListener(menuScreen);
            // Must run before any sound is played, because MidiSound loads its files through this
            // MIDlet's class.
            MidiSound.init( this );
                    
            menuScreen.setRaceScreen(raceScreen);
            
        } //try
        catch ( Exception e )
        {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
            notifyDestroyed();
        }
    }

 
    public void startApp()
    {
    	// firstStart is cleared only by switchToGame, so a resume that comes before the first race
    	// takes the first-start branch again.
    	try {
    	    // Check if this is the first time start
    	    if ( firstStart )
    	    {
    	        menuScreen.start();
    			// Sets light 0 to level 100 of the 0–100 range.
    			DeviceControl.setLights( 0, 100 );
  			
    			display.setCurrent( menuScreen );
    			pendingAction = -1;
    			state = 0;
    	    }
			else if (state == 0)
    	    {
    	        menuScreen.resume();
    	    }
    	    else //state == 1
			{
    	        raceScreen.resume();
    	    }
    	    // one game thread serves the whole run; a resume after a pause keeps it
    	    if ( gameThread == null )
    	    {
    	        gameThread = new Thread ( this );
    	        gameThread.start();
    	    }

    	} //try
    	catch ( Exception e )
    	{
    	    System.out.println("EXCEPTION: " + e.getMessage());
    	    e.printStackTrace();
    	    notifyDestroyed();
    	}
    } 

    /**
     * The MIDlet is put to background and suspended
     */
    public void pauseApp()
    {
        if (state == 0)
        {
           menuScreen.pause();
        }
        else
        {
            raceScreen.pause();
        }
        
    }

    /**
     * The MIDlet is closed
     * @param unconditional - killed ruthlessly
     */
    public void destroyApp(boolean unconditional)
    {
        System.out.println("GameMIDlet::destroyApp()");

        // tell the server or client that
        // it is vanishing
    	if ( isServer() )
    	{
            System.out.println("destroyApp() in Server side");
            closeServer();
    	}
        else
		{
            System.out.println("destroyApp() in Client side");
        	sendLeaving();
    	}

        // Set the exit flag and wait for the game thread to exit
        exitRequested = true;
        try
        {
            if (gameThread != null)
            {
    			// Must be set before the join; otherwise run would call notifyDestroyed while the
    			// platform is already destroying the MIDlet. The join waits out the current frame
    			// and the screen stop.
    			joinRequested = true;
        		gameThread.join();
            }
        } //try
        catch ( Exception e )
        {
        }
    }

    /**
     * Sets the resume flag and requests a switch to the game
     * @param resume true to start the game from the beginning
     */
    public void setResumeFlag( boolean resume )
    {
        // resume true makes switchToGame restart the race; false resumes a paused race or starts a
        // new one after game over. The run loop performs the switch on its next frame.
        resumeFlag = resume;
        pendingAction = 1;
    }

    private void changeToMenu() {
        System.out.println("MID::changeToMenu() start");

		// Returning early keeps a repeated request from restarting the menu.
		if (state == 0) {
			// we are already showing menu
			return;
		} //if
		
        // Set the state to menu
        state = 0;

        // A finished race that cannot be continued is stopped; otherwise the race is paused,
        // unless it already is, so switchToGame can later resume it.
        if ( raceScreen.isGameOver() && !BeachRacerGame.isContinueAllowed() )
        {
            // game is over: stop the game screen
            raceScreen.stop();
        }
        else
        {
			if (!raceScreen.isPaused())
			{
	            // allow game screen to freeze itself 
	            // (suspend when game is still in progress)
		        raceScreen.pause();
			}
        }
        
        // Display the title screen
        menuScreen.start();
        menuScreen.resetIdleTicks();
        menuScreen.showMenu(0);
        System.out.println("MID::changeToMenu() end");
    }

	private void processPendingAction() {
		// cleared before the switch, so a request made meanwhile is kept for the next frame
		int action = pendingAction;
		pendingAction = -1;
		// Any value other than 0 or 1, including -1, does nothing.
		switch (action) {
			case 0:
				changeToMenu();
				break;
			case 1:
				switchToGame();
				break;
		}
	}
	
	public void requestStop() {
		// Takes effect on the run loop's next frame; because joinRequested stays false, the loop
		// then calls notifyDestroyed itself.
		exitRequested = true;
	}
	
	private void switchToGame() {
		// Continuing is re-enabled for every new switch; disallowContinue can turn it off again.
		CommandCanvas.setContinueAllowed(true);
		
		menuScreen.stop();
	
		// Set the state to game
		state = 1;
		if (resumeFlag) {
			// Start the game from the beginning
			// stop the old game, re-start game 
			if (!raceScreen.isGameOver() && !firstStart) {
				raceScreen.stop();
			}
			raceScreen.repaint();
			raceScreen.start();
			display.setCurrent( raceScreen );
		} else {
			// Without a restart request, a finished race is started fresh and an unfinished one is
			// resumed.
			if (raceScreen.isGameOver()) {
				raceScreen.start();
			} else {
				raceScreen.resume();
			}
			display.setCurrent( raceScreen );
		}
        firstStart = false;
	}
	
	public void run() {
        while( ! stopped ) {
        	boolean repaint = false;
        	
            if ( state == 0 ) {
                // In the menu mode
                // Check if the menu gets active
    			menuScreen.update();
    			// Example: the menu reports active while nothing is pending, so pendingAction
    			// becomes 1, processPendingAction runs switchToGame, and the next frame updates
    			// the race. A request already pending is left alone.
    			repaint = menuScreen.isActive();
    			if (repaint) {
    				if (pendingAction == -1) {
    					pendingAction = 1;
    				}
    			}
            } else if (state == 1) {
                // In the game mode
                // Check if the game is over
    			raceScreen.update();
    			// A finished race requests the menu in the same way, with 0.
    			repaint = raceScreen.isGameOver();
    			if (repaint) {
    				if (pendingAction == -1) {
    					pendingAction = 0;
    				}
    			}
            }

			// Pending switches are processed even when the screen reports nothing, such as a
			// request from setResumeFlag.
			if (repaint || pendingAction != -1) {
				processPendingAction();
			}
			
			// stop the current screen and leave the loop on exit request
			if (exitRequested) {
		        // Runs after any switch, so it stops whichever screen the switch left current.
		        if ( state == 0 ) {
		            menuScreen.stop();
		        } else {
		            raceScreen.stop();
		        }
				stopped = true;
			}
			// one frame lasts about the 20 ms that the canvases' timing is seeded with
			try {
				Thread.sleep(20);
			} catch (InterruptedException ie) {
			}
        } 
        
        // Release the game and menu screen classes
        raceScreen.onStopped();
        menuScreen.onStopped();

        
        if (!joinRequested) {
        	notifyDestroyed();
        }
	}

	public void reportResult(boolean localWon, boolean opponentLeft) {
		menuScreen.setOpenMenuToChat(localWon, opponentLeft);
	}
	
	public void showNote(String note) {
		menuScreen.setPendingNote(note);
	}
	
	public void logMessage(String msg) {
		menuScreen.appendDebugLog(msg);

	}

	/**
	 * Server side: wraps the new connection's streams at this index and sends the password before
	 * the host name, so the client has both before it asks anything.
	 */
	public void onClientConnected(int index) throws IOException
	{
        logMessage("clientHasConnected()\n");

		DataOutputStream out = btServer.openOutputStream(index);
		DataInputStream in = btServer.openInputStream(index);
		updater = new BtUpdater(this, out, in);
		updater.sendPassword(password);
		updater.sendName(hostName);
	}

	public void onServerFound(String addr, int index) {
		logMessage("serverFound(): " + index + ", Session: " + addr + "\n");

		if (foundServers == null) {
			foundServers = new Vector();
		}
		// The menu is given the 1-based count, while connectTo reads by 0-based position: the
		// third server found is shown as 3 and stored at elementAt(2).
		Integer vobj = new Integer(index);
		foundServers.addElement(vobj);

		menuScreen.addFoundServer(addr, foundServers.size());
	}
	
	public void onSearchUpdate() {
		menuScreen.showServerList();
	}

	public void activateStack() {
		try {
			// The call is made only to find out whether the Bluetooth stack can start; on failure
			// the menu's connectFailed flag is set.
			LocalDevice.getLocalDevice();
		} catch (BluetoothStateException bse) {
			menuScreen.connectFailed = true;
		}
	}

	public boolean startServer() throws IOException
	{
		boolean ret = true;
		
		multiplayer = true;
		isServerMode = true;
		hostName = null;
		clientName = null;
		
		// An earlier server is closed before a new one replaces it; a failure to close is only
		// logged.
		if (btServer != null) {
			try {
				btServer.close();
			} catch (IOException ioe) {
				System.out.println("BT closing error while re-creating server.");
			}
			btServer = null;
		}
		
		// startClient passes the same service name and UUID string to BluetoothClient.
		btServer = new BtServer(this, "Beach Rally II Game Server", "000050220000100080000002EE000001", 1);
		
        // BluetoothStateException and BluetoothConnectionException return false with btServer
        // null; other IOExceptions propagate to the caller.
        try {
        	btServer.start();
        } catch (BluetoothStateException bse) {
        	btServer = null;
			ret = false;
        } catch (BluetoothConnectionException bce) {
           	btServer = null;
           	ret = false;
        }
        
        return ret;
	}

	public void stopServer()
	{
		multiplayer = false;
		isServerMode = false;
		
		if (btServer != null) {
			try {
				btServer.close();
			} catch (IOException ioe) {
				System.out.println("BT closing error");
			}
			btServer = null;
		}
	}
	
	public void setServerName(String name) {
		serverName = name;
	}

	public void setPassword(String pwd)
	{
		// Only the server sets the password; a client receives it through onPasswordReceived.
		if (isServerMode) {
			this.password = pwd;
		} else {
			System.out.println("Illegal state: trying to set password while in client mode.");
			throw new RuntimeException("Illegal state: trying to set password while in client mode.");
		}
	}
	
	/**
	 * Requires a started server, since btServer is used without a null check.
	 */
	public boolean advertiseServer() {
		boolean ret = true;

        try
		{
			btServer.setServiceAttribute(serverName);
        } catch (BluetoothStateException bse) {
			ret = false;
		}

		return ret;
	}
	
	public void closeServer()
	{
		System.out.println("MID::closeServer() start");

		// The closing notice goes out before closeStreams shuts the updater, so it travels over a
		// still-open stream.
		if (updater != null) {
			System.out.println("sending server closed message.");
			updater.sendServerClosing();
		}
		closeStreams();

		multiplayer = false;
		isServerMode = false;
		btClient = null;
		serverName = new String("");
		hostName = null;
		clientName = null;
		
		if (btServer != null)
		{
			try
			{
				System.out.println("closing server (" + btServer + ")...");
				btServer.close();
				System.out.println("..done");
			} catch (IOException ioe) {
				System.out.println("Couldn't close server.");
				// By this point the fields are already reset, but btServer keeps its reference
				// because the throw skips the nulling.
				throw new RuntimeException(ioe.getMessage());
			}
			btServer = null;
		}
		
		System.out.println("server nulled.");
		System.out.println("MID::closeServer() end");
	}

	public boolean startClient() throws IOException {
		boolean ret = true;
		
		multiplayer = true;
		isServerMode = false;
		hostName = null;
		clientName = null;
		
		// An existing client is reused; only the first call, or one after a reset, creates and
		// initialises a new one.
		if (btClient == null) {
			System.out.println("Creating BluetoothClient, m_btClient==" + btClient);
			btClient = new BluetoothClient(this, "Beach Rally II Game Server", "000050220000100080000002EE000001");
			try {
				btClient.initBluetooth();
			}
			catch (BluetoothStateException bse) {
				ret = false;
				btClient = null;
			}
			catch (IOException ioe) {
				btClient = null;
				throw ioe;
			}
		}
		
		return ret;
	}
	
	public boolean startSearch() {
		boolean ret = true;
		
		// Clears earlier results so positions of the new search start at 0 again; needs btClient
		// from a successful startClient.
		foundServers = null;
		try
		{
			btClient.startInquiry();
		} catch (BluetoothStateException bse) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * index is a 0-based position in foundServers. A BluetoothConnectionException returns false
	 * before any updater is created.
	 */
	public boolean connectTo(int index) throws IOException {
		boolean ret = true;
		Integer obj = (Integer)foundServers.elementAt(index);
		System.out.println("Connecting to: " + obj);
		try
		{
			btClient.connect(obj);
		} catch (BluetoothConnectionException bce) {
			return false;
		}
		
		System.out.println("Creating new BTUpdater, m_updater ==" + updater);
		DataOutputStream out = btClient.openOutputStream();
		DataInputStream in = btClient.openInputStream();
		updater = new BtUpdater(this, out, in);
	
		return ret;
	}
	
	public void cancelSearch() {
		if (isServerMode) {
			System.out.println("ERROR: Trying to cancel BT search while working as server.");
			throw new RuntimeException("ERROR: Trying to cancel BT search while working as server.");
		} else {
			btClient.cancelDiscovery();
		}
	}
	
	public void restartClientSession() {
		// The kick-out is sent before resetForNewClient shuts the streams, so the client receives
		// it.
		updater.sendKickOut();
		resetForNewClient();
	}

	public void setHostName(String name) {
		hostName = name;
	}
	
	public void setClientName(String name) {
		clientName = name;
	}
	
	public String getOpponentName() {
		if (isServerMode) {
			return clientName;
		} else {
			return hostName;
		}
	}
	
	public String getLocalName() {
		return isServerMode ? hostName : clientName;
	}

	public String getClientName() {
		return clientName;
	}
	
	public boolean isMultiplayer() {
		return multiplayer;
	}
	
	public boolean isServer() {
		return isServerMode;
	}

	public String getServerName() {
		return serverName;
	}
	
	public boolean needPasswordToJoin() {
		System.out.println("MID::needPasswordToJoin()");
		
		if (isServerMode) {
			System.out.println("Illegal state: Server doesn't need to join.");
			throw new RuntimeException("Illegal state: Server doesn't need to join.");
		} else {
			// Client side: a null or empty password received from the server means joining needs
			// no password.
			if (password == null || password.equals("")) {
				System.out.println("password not needed.");
				return false;
			} else {
				return true;
			} //else
		} //else
	}
	
	/**
	 * Requires a stored password, since equals is called on it.
	 */
	public boolean checkPassword(String pwd) {
		System.out.println("password check => " + password.equals(pwd));
		if (password.equals(pwd)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void sendPlayerName() {
		if (isServerMode) {
			updater.sendName(hostName);
		} else {
			updater.sendName(clientName);
		}
	}
	
	public void sendChat(String chat) {
		// Chat is silently dropped when no connection is open.
		if (updater != null) {
			updater.sendChat(chat);
		}
	}
	
	public void sendLeaving() {
		// The leaving notice is sent before resetWholeConnection closes the streams. A
		// NullPointerException from the reset is thrown again with its message prefixed.
		if (!isServerMode) {
			if (updater != null) {
				System.out.println("sending client leaving msg");
				updater.sendLeavingNotification();
			}
			try {
				resetWholeConnection();
			} catch (NullPointerException npe) {
				throw new NullPointerException("NULL in restWholeConn: " + npe.getMessage());
			}
		} else {
			System.out.println("sendLeaving(): Trying to send leave notification while in server mode.");
			throw new RuntimeException("sendLeaving(): Trying to send leave notification while in server mode.");
		}
	}
	
	public void sendStartGame() {
		System.out.println("sendStartGameMessage(): m_updater==" + updater);

		if (isServerMode) {
			updater.sendStartGame();
		} else {
			System.out.println("sendStartGameMessage(): Trying to send start game msg while in client mode.");
			throw new RuntimeException("sendStartGameMessage(): Trying to start game msg while in client mode.");
		}
	}
	
	public void sendCheckpoint(int index, int time) {
		// This and the following send and get methods require an open connection; updater is used
		// without a null check.
		updater.sendCheckPoint(index, time);
	}

	public void sendFullUpdate(int x, int steer, int distance, int speed) {
		updater.sendUpdate(x, steer, distance, speed);
	}
	
	public void sendUpdateRequest() {
		updater.sendNoData();
	}
	
	public int getRemoteX() {
		return updater.getRemoteX();
	}

	public int getRemoteSteer() {
		return updater.getRemoteSteer();
	}
	
	public int getRemoteDistance() {
		return updater.getRemoteDistance();
	}
	
	public int getRemoteSpeed() {
		return updater.getRemoteSpeed();
	}
	
	public void onPasswordReceived( String pass )
	{
		System.out.println("password received, while in mode: " + state);

		// This and the other receive handlers check state, so a message that arrives during a race
		// is ignored or handled by the race screen instead.
		if (state == 0) {
			password = pass;
			menuScreen.checkPassword(password);
		}
	}
	
	public void onNameReceived( String name )
	{
		System.out.println("name received: " + name);
		
		if (state == 0) {
			// The server stores the client's name and announces the join; the client just stores
			// the host name.
			if (isServerMode) {
				clientName = name;
				menuScreen.showPlayerJoined(name);
			} else {
				hostName = name;
			}
		}
	}

	public void onChatReceived( String chat )
	{
		System.out.println("chat received: " + chat);
		
		if (state == 0) {
			if (isServerMode) {
				menuScreen.appendMessage(clientName, chat);
			} else {
				menuScreen.appendMessage(hostName, chat);
			}
		}
	}
	
	public void onLeaving()
	{
		System.out.println("leaving received");

		if (state == 0) {
			// MENU
			menuScreen.showPlayerLeft(clientName);
		} else {
			// GAME
			raceScreen.abortGame();
		} //else

		// Cleanup runs on its own thread after the screen has been told.
		startCleanup();		
	}

    public void resetConnection() {
    	if(isServerMode) {
            resetForNewClient();
    	} else {
            resetWholeConnection();
    	}
    }
    
	public void onServerClosing()
	{
		System.out.println("MID::serverIsClosing() start");
		System.out.println("server close received");

		if (state == 0) {
			// MENU
			menuScreen.onServerClosed(serverName);
		} else {
			// GAME
			raceScreen.onServerClosed();
		} //else

		startCleanup();
		System.out.println("MID::serverIsClosing() end");
	}

	public void onKickedOut()
	{
		System.out.println("kick out received");

		if (state == 0) {
			menuScreen.showSessionEnded();
		} else {
			System.out.println("ERROR: Kick out during gameplay");
		} //else

		startCleanup();
	}

	public void onStartGame()
	{
		System.out.println("start game received");
		
        if (state == 0) {
			// Passing true to startGame is the only way this class starts a game from a remote
			// request.
			menuScreen.startGame(true);
		} else {
			System.out.println("ERROR: start game during gameplay");
        } //else
	}
	
	public void onCheckpoint(int distFromOpponentTrack, int opponentSpeed) {
		if (state == 0) {
			System.out.println("ERROR: chk pt during menus");
		} else {
			raceScreen.setCheckpoint(distFromOpponentTrack, opponentSpeed);
		} //else
	}

	public void startSinglePlayer()
	{
		// Clears any leftover connection from an earlier multiplayer session, logging each
		// leftover, so single play starts with every Bluetooth field reset.
		closeStreams();
		
		if (btClient != null) {
			System.out.println("ERROR: BT Client wasn't cleaned up when starting single player game.");
			try {
				btClient.close();	
			} catch (IOException ioe) {
				System.out.println("Problem while closing BT client.");
				throw new RuntimeException("Problem while closing BT client.");
			} //catch
		} //if
		btClient = null;

		if (btServer != null) {
			System.out.println("ERROR: BT Server wasn't cleaned up when starting single player game.");

			try {
				System.out.println("closing server (" + btServer + ")...");
				btServer.close();
				System.out.println("..done");
			} catch (IOException ioe) {
				System.out.println("Couldn't close server.");
				throw new RuntimeException(ioe.getMessage());
			} //catch
		}
		btServer = null;
		
		// state is new/clean
		multiplayer = false;
		isServerMode = false;
		foundServers = null;
		password = null;
		hostName = null;
		clientName = null;
	}
	
	/**
	 * The server keeps its BtServer: it drops the current client, then waits for the next one, in
	 * that order.
	 */
	private void resetForNewClient() {
		System.out.println("resetForNewClient()");
		
		if (isServerMode) {
			closeStreams();
			clientName = null;
			
			btServer.clientDisconnected();
			btServer.startClientWait();
		} else {
			System.out.println("resetForNewClient() called in client mode.");
			throw new RuntimeException("resetForNewClient() called in client mode.");
		}
	}
	
	/**
	 * Client side only: closes the streams and the client and returns to single-player state.
	 * clientName, this side's own name, is kept.
	 */
	private void resetWholeConnection() {
		System.out.println("resetWholeConnection()");
		
		if (isServerMode) {
			System.out.println("resetWholeConnection() called in server mode.");
			throw new RuntimeException("resetWholeConnection() called in server mode.");
		} else {
			closeStreams();
		
			// return to initial state
			try {
				if (btClient != null) {
					btClient.close();
				}
			} catch (IOException ioe) {
				System.out.println("Problem while closing BT client.");
				throw new RuntimeException("Problem while closing BT client.");
			}

			multiplayer = false;
			isServerMode = false;
			btClient = null;
			foundServers = null;
			password = null;
			hostName = null;
			System.out.println("m_multiplayerGame =" + multiplayer);
		}
	}
	
	private void closeStreams() {
		// BtUpdater closes the streams when it is shut down
		if (updater != null) {
			updater.shutdown();
			if (isServerMode) {
				System.out.println("SERVER Side IO streams closed.");
			} else {
				System.out.println("CLIENT Side IO streams closed.");
			}
		}
		// Set to null even when it was already null, so the rest of the class can test updater for
		// an open connection.
		updater = null;
	}
	
	public void showMenu(int selected) {
		menuScreen.showMenu(selected);
	}

	public boolean isPasswordQueryEnabled() {
		// The property must be exactly "1" or "0"; a missing or other value throws
		// RuntimeException.
		String isPasswordQuery = this.getAppProperty( "Sumea-PasswordQuery-On" );
		
		if (isPasswordQuery == null) {
			System.out.println("Application specific password query flag missing from .jad file.");
			throw new RuntimeException("Application specific password query flag missing from .jad file.");
		}
		
		System.out.println("JAD flag: '" + isPasswordQuery + "'==" + "'1'");
		if (isPasswordQuery.equals("1")) {
			return true;
		} else if (isPasswordQuery.equals("0")) {
			return false;
		} else {
			System.out.println("Application specific password query flag has invalid value.");
			throw new RuntimeException("Application specific password query flag has invalid value.");
		}
	}
	
	private void startCleanup()
	{
		// Joining blocks the caller until the previous cleanup thread has finished.
		if (cleanupThread != null) {
			System.out.println("Joining prev. Cleanup thread");
			try {
				cleanupThread.join();
			} catch (InterruptedException ie) {}
			cleanupThread = null;
			System.out.println("Cleanup thread joined");
		}
		
		CleanupThread clObj = new CleanupThread(this);
		cleanupThread = new Thread(clObj);
		cleanupThread.start();
	}
	
	public void closeSession() {
		menuScreen.closeServer();
	}

	public void leaveSession() {
		menuScreen.onClientLeave();
	}

	public void disallowContinue() {
		raceScreen.disallowContinue();
	}

	/**
	 * In the menu the error is shown; in a race the race is abandoned. A cleanup runs either way.
	 */
	public void onUnrecoverableError() {
		System.out.println("unrecoverableErrorInBTUpdater()");

		if (state == 0) {
			menuScreen.showConnectError();
		} else {
			raceScreen.abandonGame();
		} //else

		startCleanup();
	}
}
