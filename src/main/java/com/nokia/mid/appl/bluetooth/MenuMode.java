/*
 * Shows a title canvas and drives the menu screens for single-player play and for hosting or
 * joining a multiplayer Bluetooth session with chat. commandAction routes each command by the
 * screen that raised it to a handler. The handler calls the midlet for the networking work and
 * then switches the Display to the next screen, often through an auto-closing alert that returns
 * to a chosen screen. The midlet drives the other direction through public callbacks such as
 * addFoundServer, checkPassword, showPlayerJoined and appendMessage, which update the search form,
 * server list and chat form. createMenu must run before any of this, because it builds the
 * display, every command and screen, and the alert. Starting a game only raises gameRequested,
 * which isActive reports, after passing the new-game flag to the midlet.
 */
package com.nokia.mid.appl.bluetooth;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MenuMode
  extends CommandCanvas
{
  // data
  // -----------------------------------------------------------
  
  // number of characters allowed in text fields
  private int sessionNameMaxLength     = 20;
  private int passwordMaxLength  = 20;
  private int playerNameMaxLength = 20;
  private int messageMaxLength  = 20;
  
  /**
   * Milliseconds the info alert stays up; createMenu passes it to Alert.setTimeout.
   */
  private int alertTimeout = 3000;
  
  private RecordTable bestTimes; // data shown in the best times form
  
  /**
   * Set by start and showNotify; drawContent clears it after painting the background and title
   * once, so later frames draw nothing.
   */
  private boolean needsRedraw = true;
  private Image titleImage;
  
  /**
   * Used only to format best-time values, so it must be set through setRaceScreen before
   * fillBestTimesForm runs with data present.
   */
  private BeachRacerGame raceScreen;
  
  /**
   * True until the first onUpdate, which starts the title music once and clears it.
   */
  private boolean firstTick = true;
  /**
   * Raised by startGame and cleared by start; isActive returns it.
   */
  private boolean gameRequested;
  
  /**
   * Accumulated frameTime; onUpdate opens the menu as it nears 3000. resetIdleTicks and stop push
   * it to 100000, far past that window.
   */
  private int idleTicks = 0;
  
  // references to MIDP UI components of client
  // ----------------------------------------------------------------
  private Display display = null;
  /**
   * Checked right after midlet.activateStack in both multiplayer paths; within this class it is
   * only ever set to true.
   */
  boolean connectFailed = false;
  
  // menus
  private List mainMenu = null;     // mode select menu
  private Form searchForm = null;
  private Form bestTimesForm = null;
  private Form keyHelpForm = null;
  private List serverList = null;
  /**
   * True once the user accepted the search results with OK; while true, showServerList does
   * nothing. A new search sets it back to false.
   */
  boolean inLobby = false;
  private Form chatForm = null;
  private Form statusForm = null;
  
  private TextBox sessionNameInput = null;
  private TextBox playerNameInput = null;
  private TextBox sessionPasswordInput = null;
  private TextBox pinInput = null;
  private TextBox messageInput   = null;
  
  // info note
  private Alert infoNote = null; // alert page for messages
  
  // confirmation dialog for e.g. closing session
  private Form confirmForm = null;
  
  // screen opened together with the menu
  private Displayable nextScreen = null;
  /**
   * When non-null, showMenu shows it as an alert that returns to nextScreen, then clears it.
   */
  String pendingNote = null;
  
  // MIDP command definitions
  // ----------------------------------------------------------------
  
  private Command backCommand;
  private Command cancelCommand;
  private Command leaveCommand;
  private Command closeSessionCommand;
  private Command startGameCommand;
  private Command statusCommand;
  /**
   * Same label and type as statusCommand but a separate object. The host's chat form gets
   * statusCommand, a client's gets this one, and handleChatCommand treats both alike.
   */
  private Command statusAltCommand;
  /**
   * Null until the first showPlayerJoined, which replaces it with a new instance labelled with the
   * joining player's name.
   */
  private Command kickCommand;
  private Command selectCommand;
  private Command okCommand;
  private Command messageCommand;
  
  /**
   * Collects appendDebugLog text; no command is added to it.
   */
  private Form debugForm = null;
  
  // methods
  // -----------------------------------------------------------
  
  public void setRaceScreen( BeachRacerGame a_raceScreen ) {
    raceScreen = a_raceScreen;
  }
  
  public void startGame( boolean newGame ) {
    // The new-game flag goes to the midlet first; raising gameRequested is what makes isActive
    // report true.
    midlet.setResumeFlag( newGame );
    gameRequested = true;
  }
  
  // MIDP callback methods
  // ---------------------------------------------------------------
  
  // link user actions to command handler
  public synchronized void commandAction( Command command,Displayable d ) {
    // The superclass sees every command first. Dispatch is then by source screen, and any screen
    // not matched here, such as menuList, falls to handleMainCommand.
    super.commandAction( command, d );
    
    if ( d == mainMenu ) {
      handleModeCommand( command, d );
    } else if ( d == searchForm ) {
      handleSearchForm( command, d );
    } else if ( ( d == bestTimesForm ) || ( d == keyHelpForm ) ) {
      // Both info forms share one Back that returns to menuList.
      if ( command == backCommand ) {
        // return back to main menu
        display.setCurrent( menuList );
      }
      
    } else if ( d == sessionNameInput ) {
      handleSessionNameInput( command, d );
      
    } else if ( d == playerNameInput ) {
      handlePlayerNameInput( command, d );
      
    } else if ( d == sessionPasswordInput ) {
      handleSessionPasswordInput( command, d );
      
    } else if ( d == pinInput ) {
      handlePinInput( command, d );
      
    } else if ( d == messageInput ) {
      handleMessageInput( command, d );
      
    } else if ( d == serverList ) {
      handleServerList( command, d );
      
    } else if ( d == chatForm ) {
      handleChatCommand( command, d );
      
    } else if ( d == confirmForm ) {
      handleConfirm( command, d );
      
    } else if ( d == statusForm ) {
      if ( command == backCommand ) {
        display.setCurrent( chatForm );
      }
      
    } else if ( d == debugForm ) {
      handleDebugLog( command, d );
    } else {
      handleMainCommand( command, d );
    }
  } // commandAction()
  
  private synchronized void handleMainCommand( Command command,Displayable d ) {
    // Continue resumes the current game with startGame(false); best times and key help just swap
    // screens.
    if ( command == playCommand ) {
      display.setCurrent( mainMenu );
      
    } else if ( command == continueCommand ) {
      startGame( false );
      
    } else if ( command == keyHelpCommand ) {
      display.setCurrent( keyHelpForm );
      
    } else if ( command == bestTimesCommand ) {
      // Rebuilt on every open, so it shows the RecordTable passed last to setBestTimes.
      fillBestTimesForm();
      display.setCurrent( bestTimesForm );
      
    } else if ( command == findSessionCommand ) {
      // activate stack, set the device discoverable
      midlet.activateStack();
      // Continue is disabled and the menu rebuilt before any check, so it stays off even when a
      // later step fails.
      setContinueAllowed( false );
      rebuildMenu();
      
      // check nothing failed
      if ( connectFailed ) {
        // meaning fatal error, next screen will be main menu
        showInfoNote( MessageStrings.get( 2 ),menuList );
        return;
      }
      
      // start the client
      boolean clientStarted;
      // An IOException and a false result both end at menuList behind an alert, but with different
      // messages.
      try {
        clientStarted = midlet.startClient();
      } catch ( IOException e ) {
        showInfoNote( MessageStrings.get( 2 ),menuList );
        return;
      }
      
      if ( !clientStarted ) {
        // meaning fatal error, next screen will be main menu
        showInfoNote( MessageStrings.get( 3 ),menuList );
        return;
      }
      
      boolean searchStarted = midlet.startSearch();
      if ( !searchStarted ) {
        // meaning fatal error, next screen will be main menu
        showInfoNote( MessageStrings.get( 4 ),menuList );
        return;
      }
      
      // This is a fresh search, so leave lobby state and let showServerList bring the list forward
      // again.
      inLobby = false;
      // clean server list
      while ( serverList.size() > 0 ) {
        serverList.delete( 0 );
      }
      
      // add option for waiting
      serverList.addCommand( backCommand );
      // Placeholder row while searching; addFoundServer deletes entry 0 on each call with ok == 1.
      serverList.append( MessageStrings.get( 24 ),null );
      // With no select command, choosing the placeholder fires nothing until addFoundServer
      // restores List.SELECT_COMMAND.
      serverList.setSelectCommand( null );
      
      setContinueAllowed( false );
      rebuildMenu();
      
      // clean progress text
      StringItem progress = new StringItem( "","" );
      // Item 1 of searchForm is the progress slot that addFoundServer later overwrites; OK stays
      // off until a server is found.
      searchForm.set( 1,progress );
      searchForm.removeCommand( okCommand );
      
      display.setCurrent( searchForm );
      
    }
  }
  
  private synchronized void handleModeCommand( Command command, Displayable d ) {
    if ( command == backCommand ) {
      // return back to main menu
      showMenu(0);
      display.setCurrent( menuList );
      
    } else {
      // Indices follow the append order in createMenu: 0 is single player, 1 is hosting a
      // multiplayer session.
      switch ( mainMenu.getSelectedIndex() ) {
        case 0: // start single player game
          System.out.println( "SP chosen" );
          midlet.startSinglePlayer();
          startGame( true );
          System.out.println( "SP handled" );
          break;
        case 1: // start multiplayer
          midlet.activateStack();
          setContinueAllowed( false );
          
          rebuildMenu();
          if (( connectFailed ) ) {
            // meaning fatal error, next screen will be main menu
            showInfoNote( MessageStrings.get( 2 ),menuList );
            return;
          }
          // Every failure here stops the server and ends at menuList behind an alert. Only the
          // IOException path marks connectFailed; a SecurityException does not.
          try {
            boolean success;
            try {
              success = midlet.startServer();
            } catch ( IOException ioe ) {
              midlet.stopServer();
              connectFailed = true;
              
              // meaning fatal error, next screen will be main menu
              showInfoNote( MessageStrings.get( 2 ),menuList );
              return;
            }
            if (( !success ) ) {
              // no further operations possible
              midlet.stopServer();
              
              // meaning fatal error, next screen will be main menu
              showInfoNote( MessageStrings.get( 3 ),menuList );
              return;
            }
          } catch ( SecurityException se ) {
            midlet.stopServer();
            showInfoNote( MessageStrings.get( 2 ),menuList );
            return;
          }
          
          // On success the host names the session next.
          display.setCurrent( sessionNameInput );
          break;
        default:
          break;
      }
    }
  } // handleModeCommand()
  
  private synchronized void handleSearchForm( Command command,Displayable d ) {
    // Cancel stops the search and returns to the menu. OK, present only after a server was found,
    // stops the search and opens the list in lobby mode.
    if ( command == cancelCommand ) {
      midlet.cancelSearch();
      showMenu(0);
      display.setCurrent( menuList );
    } else if ( command == okCommand ) {
      midlet.cancelSearch();
      // From now on showServerList calls leave the current screen alone.
      inLobby = true;
      display.setCurrent( serverList );
    } 
  }
  
  private synchronized void handleSessionNameInput( Command command,Displayable d ) {
    if ( command == backCommand ) {
      midlet.stopServer(); // terminate stack since we're not doing anything
      
      //return back to main menu
      display.setCurrent( mainMenu );
    } 
    else if ( command == okCommand ) {
      String name = sessionNameInput.getString();
      // The name goes both to the midlet and to the status form title. The password step follows
      // only when the midlet enables the password query.
      midlet.setServerName( name );
      statusForm.setTitle( name );
      
      if ( midlet.isPasswordQueryEnabled() ) {
        display.setCurrent( sessionPasswordInput );
      } else {
        // With no session password step, the session password is set to an empty string before
        // the player name step.
        midlet.setPassword( "" );
        
        // get player name
        display.setCurrent( playerNameInput );
      }
    }
  }
  
  private synchronized void handlePlayerNameInput( Command command, Displayable d ) {
    if ( command == backCommand ) {
      // Back retraces the forward path: session password when one was asked for, else session name.
      if ( midlet.isServer() ) {
        if ( midlet.isPasswordQueryEnabled() ) {
          display.setCurrent( sessionPasswordInput );
        } else {
          display.setCurrent( sessionNameInput );
        }
      } else {
        if ( midlet.needPasswordToJoin() ) {
          // not first try, return to pin
          display.setCurrent( pinInput );
        } else {
          // return to session list
          midlet.sendLeaving();
          display.setCurrent( serverList );
          
          // clean server list
          int items = serverList.size();
          // The count is taken once and entry 0 is deleted that many times, which empties the
          // list. The Back command and the waiting row are then restored as after a new search.
          for ( int k = 0; k < items; ++k ) {
            serverList.delete( 0 );
          }
          
          // add option for waiting
          serverList.addCommand( backCommand );
          serverList.append( MessageStrings.get( 24 ),null );
          serverList.setSelectCommand( null );
        }
      }
    } else if ( command == okCommand ) {
      String playerName = playerNameInput.getString();
      
      // Chat history from any earlier session is cleared before entering this one.
      while ( chatForm.size() > 0 ) {
        chatForm.delete( 0 );
      }
      
      // Host gets close and status; client gets leave and statusAlt. Neither gets start or kick
      // until showPlayerJoined adds them.
      if ( midlet.isServer() ) {
        midlet.setHostName( playerName );
        
        // we are server, handle differently
        String serviceName = midlet.getServerName();
        chatForm.setTitle( serviceName );
        chatForm.append( new StringItem( "",MessageStrings.get(
            27,
            new String[]{ serviceName } ) + "\n" ) );
        
        // can't kick
        if ( kickCommand != null ) {
          // kickCommand is null until the first showPlayerJoined, hence the guard.
          chatForm.removeCommand( kickCommand );
        }
        
        // can't leave session
        chatForm.removeCommand( leaveCommand );
        
        // not allowed to start yet
        chatForm.removeCommand( startGameCommand );
        
        // allow examining session status
        chatForm.addCommand( closeSessionCommand );
        chatForm.addCommand( statusCommand );
        
        // If advertising fails, the method returns before the chat screen is shown and the alert
        // leads to menuList.
        if ( !midlet.advertiseServer() ) {
          // meaning fatal error, next screen will be main menu
          showInfoNote( MessageStrings.get( 3 ),menuList );
          return;
        }
      } else {
        // The client sends its name to the host and logs its own join line with the same message
        // 32 that showPlayerJoined uses.
        midlet.setClientName( playerName );
        midlet.sendPlayerName();
        
        chatForm.append( new StringItem( "",MessageStrings.get(
            32,
            new String[]{ playerName } ) + "\n" ) );
        
        // can't kick
        if ( kickCommand != null ) {
          chatForm.removeCommand( kickCommand );
        }
        
        // can't close session
        chatForm.removeCommand( closeSessionCommand );
        
        // not allowed to start yet
        chatForm.removeCommand( startGameCommand );
        
        // allow leaving session
        chatForm.addCommand( leaveCommand );
        chatForm.addCommand( statusAltCommand );
      }
      
      display.setCurrent( chatForm );
      
    }
  }
  
  private synchronized void handleSessionPasswordInput( Command command, Displayable d ) {
    
    if ( command == backCommand ) {
      // return back to name input
      display.setCurrent( sessionNameInput );
    } else if ( command == okCommand ) {
      // set session password
      String password = sessionPasswordInput.getString();
      
      midlet.setPassword( password );
      
      // get player name
      display.setCurrent( playerNameInput );
    }
  }
  
  private synchronized void handlePinInput( Command command,Displayable d ) {
    
    if ( command == backCommand ) {
      // Back leaves the session and resets the list to its searching state, the same as the client
      // Back path in handlePlayerNameInput.
      midlet.sendLeaving();
      
      // return back to server list
      display.setCurrent( serverList );
      
      // clean server list
      int items = serverList.size();
      for ( int k = 0; k < items; ++k ) {
        serverList.delete( 0 );
      }
      
      // add option for waiting
      serverList.addCommand( backCommand );
      serverList.append( MessageStrings.get( 24 ),null );
      serverList.setSelectCommand( null );
    } else if ( command == okCommand ) {
      String pin = pinInput.getString();
      // A true result moves on to the player name. False shows message 36 and returns to the PIN
      // box for another try.
      boolean retry = midlet.checkPassword( pin );
      
      if ( retry ) {
        display.setCurrent( playerNameInput );
      } else {
        showInfoNote( MessageStrings.get( 36 ),pinInput );
      }
    }
  }
  
  private synchronized void handleMessageInput( Command command, Displayable d ) {
    if ( command == backCommand ) {
      // return back to chat
      display.setCurrent( chatForm );
    } else if ( command == okCommand ) {
      // display message first...
      String[] args = { midlet.getLocalName(),messageInput.getString() };
      StringItem msgItem = new StringItem( "",MessageStrings.get(
          22,args ) + "\n" );
      chatForm.append( msgItem );
      
      // ask backend to send the message
      midlet.sendChat(args[1] );
      
      // return back to chat
      display.setCurrent( chatForm );
    }
  }
  
  private synchronized void handleServerList( Command command,Displayable d ) {
    // Both select and Back are removed on every command from the list. They come back only when a
    // search or a session leave resets the list.
    serverList.setSelectCommand( null );
    serverList.removeCommand( backCommand );
    if ( command == backCommand ) {
      showMenu(0);
      display.setCurrent( menuList );
    } else if ( command == List.SELECT_COMMAND ) {
      // service chosen
      int index = serverList.getSelectedIndex();
      // connectTo gets the list index, while the title is only used as the session name.
      String service = serverList.getString( index );
      System.out.println( "session chosen: " + service );
      
      midlet.setServerName( service );
      chatForm.setTitle( service );
      statusForm.setTitle( service );
      
      // try to connect
      boolean connected;
      // An IOException or a false result sets connectFailed; a SecurityException only shows the
      // alert.
      try {
        connected = midlet.connectTo( index );
      } catch ( IOException ioe ) {
        connectFailed = true;
        
        // meaning fatal error, next screen will be main menu
        showInfoNote( MessageStrings.get( 2 ),menuList );
        return;
      } catch ( SecurityException se ) {
        showInfoNote( MessageStrings.get( 2 ),menuList );
        return;
      }
      
      // On success this method changes no screen.
      if ( !connected ) {
        connectFailed = true;
        // meaning fatal error, next screen will be main menu
        showInfoNote( MessageStrings.get( 2 ),menuList );
        return;
      }
    }
  }
  
  private synchronized void handleChatCommand( Command command,Displayable d ) {
    if ( command == startGameCommand ) {
      // The start is sent to the peer before the local game is requested.
      midlet.sendStartGame();
      // start the game
      startGame( true );
      
    } else if ( command == messageCommand ) {
      display.setCurrent( messageInput );
      
    } else if ( command == statusCommand || command == statusAltCommand ) {
      String status = midlet.getServerName();
      String opponentName = midlet.getOpponentName();
      
      // A null name or opponent is shown as an empty line.
      if ( status == null ) {
        status = new String( "" );
      }
      if ( opponentName == null ) {
        opponentName = new String( "" );
      }
      
      // show connection status, opponent device
      statusForm.set( 1, new StringItem(
          "",status + "\n" ) );
      // Items 1 and 3 are the blank slots after the two labels appended in createMenu. The session
      // name goes into item 1 and the opponent into item 3.
      statusForm.set( 3, new StringItem(
          "",opponentName + "\n" ) );
      
      display.setCurrent( statusForm );
      
    } else if ( command == kickCommand ) {
      String playerName = midlet.getClientName();
      
      // The player is removed before the note is shown. Both kick and start commands are
      // withdrawn afterwards.
      midlet.restartClientSession();
      
      StringItem removedMsg = new StringItem(
          "",MessageStrings.get(
              33,
              new String[]{ playerName } ) + "\n" );
      chatForm.append( removedMsg );
      
      // remove command
      chatForm.removeCommand( kickCommand );
      chatForm.removeCommand( startGameCommand );
      
    } else if ( command == leaveCommand ) {
      onClientLeave();
    }
    else if (command == closeSessionCommand) {
      // Closing asks for confirmation first; item 0 of confirmForm is replaced with message 23
      // naming the session.
      String[] msgArg = new String[]{ midlet.getServerName() };
      StringItem confirmMsg = new StringItem( "",
          MessageStrings.get( 23,msgArg ) );
      confirmForm.set( 0,confirmMsg );
      
      // ask user confirmation for closing session
      display.setCurrent( confirmForm );
    }
  }
  
  private synchronized void handleConfirm( Command command, Displayable d ) {
    System.out.println( "Handling confirmation" );
    if ( command == cancelCommand ) {
      System.out.println( "cancel" );
      display.setCurrent( chatForm );
    } else if ( command == okCommand ) {
      // OK goes through closeServer, whose alert returns to menuList; Cancel returns to the chat.
      closeServer();
    }
    System.out.println( "confirmation handled" );
  }
  
  /**
   * Accepts and ignores every command.
   */
  private synchronized void handleDebugLog( Command command,Displayable d ) {
  }
  
  // utility methods
  // ----------------------------------------------------------------
  
  // show info note and return specified screen
  // closes immediately after a timeout
  private void showInfoNote( String note,Displayable a_nextUI ) {
    System.out.println( "showInfoNote() start: " + note );
    System.out.println( "a_nextUI: " + a_nextUI );
    System.out.println( "m_infoNote: " + infoNote );
    
    // Requires createMenu to have run, since infoNote and display are built there. The text is
    // used as both body and title.
    infoNote.setString( note );
    infoNote.setTitle( note );
    System.out.println( "m_display: " + display );
    // The next screen is set first, and the note returns to it. Both requests are queued, so the
    // note is not overtaken by a screen change that the emulator's command menu has queued.
    display.setCurrent( a_nextUI );
    display.setCurrent( infoNote );
    System.out.println( "showInfoNote() end" );
  }
  
  private void fillBestTimesForm() {
    // Without data the form keeps whatever it showed last.
    if ( bestTimes == null ) {
      return;
    }
    
    // clean up old items
    while ( bestTimesForm.size() > 0 ) {
      bestTimesForm.delete( 0 );
    }
    
    // Only row 0 is read. Each column becomes one item whose int value is rendered by
    // raceScreen.formatTime.
    for ( int k = 0; k < bestTimes.getColumnCount(); ++k ) {
      String columnName = bestTimes.getString( 0, k );
      int columnValue = bestTimes.getInt( 0, k );
      
      // Each column shows its name as label and its row-0 int rendered by formatTime as text.
      String formattedValue = raceScreen.formatTime( columnValue );
      StringItem column = new StringItem( columnName, formattedValue );
      bestTimesForm.append( column );
    }
  }
  
  // construct forms, lists, text boxes and commands
  public void createMenu() throws Exception {
    // Must run before any command or callback reaches this object, because every screen, command,
    // the display and infoNote used elsewhere are built here.
    super.createMenu();
    
    display = Display.getDisplay( midlet );
    
    backCommand = new Command( MessageStrings.get( 39 ),
        Command.BACK,1 );
    // Cancel, leave and close session all use type STOP at priority 1.
    cancelCommand = new Command( MessageStrings.get( 40 ),
        Command.STOP,1 );
    leaveCommand = new Command( MessageStrings.get( 19 ),
        Command.STOP,1 );
    closeSessionCommand = new Command(
        MessageStrings.get( 18 ),Command.STOP,1 );
    startGameCommand = new Command( MessageStrings.get( 52 ),
        Command.SCREEN,2 );
    statusCommand = new Command( MessageStrings.get( 8 ),
        Command.SCREEN,3 );
    // A separate instance with the same label as statusCommand, so host and client chat menus can
    // hold distinct objects.
    statusAltCommand = new Command( MessageStrings.get( 8 ),
        Command.SCREEN,3 );
        
    selectCommand = new Command( MessageStrings.get( 50 ),Command.OK,1 );
    
    okCommand = new Command( MessageStrings.get( 49 ),Command.OK,1 );
    
    messageCommand = new Command(
        MessageStrings.get( 17 ),Command.SCREEN,1 );
        
    // main menu form
    mainMenu = new List(
        MessageStrings.get( 21 ),List.IMPLICIT );
    mainMenu.setCommandListener( this );
    
    mainMenu.addCommand( backCommand );
    mainMenu.append(
        MessageStrings.get( 9 ),null );
    mainMenu.append(
        MessageStrings.get( 7 ),null );
    mainMenu.setSelectCommand( selectCommand );
    
    // server status form
    searchForm = new Form( "" );
    searchForm.setCommandListener( this );
    
    searchForm.addCommand( cancelCommand );
    // Item 0 is a fixed label and item 1 an empty progress slot that handleMainCommand and
    // addFoundServer replace.
    searchForm.append( new StringItem(
        "",MessageStrings.get( 31 ) + "\n" ) );
    searchForm.append( "" );
    
    // best times form
    bestTimesForm = new Form( MessageStrings.get( 45 ) );
    bestTimesForm.setCommandListener( this );
    
    bestTimesForm.addCommand( backCommand );
    
    // keyHelp form
    keyHelpForm = new Form( MessageStrings.get( 47 ) );
    keyHelpForm.setCommandListener( this );
    
    keyHelpForm.addCommand( backCommand );
    // Fills message 0 with the device's key names for the LEFT and RIGHT game actions.
    keyHelpForm.append( MessageStrings.get( 0,
        new String[]{ getKeyName( getKeyCode( LEFT ) ),getKeyName( getKeyCode( RIGHT ) ) } ) );
        
    // server list
    serverList = new List(
        MessageStrings.get( 20 ),List.IMPLICIT );
    serverList.setCommandListener( this );
    
    mainMenu.setSelectCommand( selectCommand );
    
    // chat form
    chatForm = new Form( "" );
    chatForm.setCommandListener( this );
    
    // Only the message command is added here; role-specific commands are set in
    // handlePlayerNameInput.
    chatForm.addCommand( messageCommand );
    
    // status form
    statusForm = new Form( "" );
    statusForm.setCommandListener( this );
    statusForm.addCommand( backCommand );
    
    // Four items: label, slot 1, label, slot 3. handleChatCommand fills the slots with the session
    // name and the opponent.
    statusForm.append( new StringItem(
        "",MessageStrings.get( 29 ) + "\n" ) );
    statusForm.append( "" );
    
    statusForm.append( new StringItem(
        "",MessageStrings.get( 35 ) + "\n" ) );
    statusForm.append( "" );
    
    // textbox definitions
    sessionNameInput =
        new TextBox( MessageStrings.get( 14 ),"",sessionNameMaxLength,TextField.ANY );
    sessionNameInput.setCommandListener( this );
    sessionNameInput.addCommand( backCommand );
    sessionNameInput.addCommand( okCommand );
    
    playerNameInput = new TextBox(
        MessageStrings.get( 15 ),"",playerNameMaxLength,TextField.ANY );
    playerNameInput.setCommandListener( this );
    playerNameInput.addCommand( backCommand );
    playerNameInput.addCommand( okCommand );
    
    sessionPasswordInput = new TextBox(
        MessageStrings.get( 12 ),"",passwordMaxLength,TextField.ANY );
    sessionPasswordInput.setCommandListener( this );
    sessionPasswordInput.addCommand( backCommand );
    sessionPasswordInput.addCommand( okCommand );
    
    // The PIN box shares passwordMaxLength with the session password box; all five text boxes
    // accept TextField.ANY.
    pinInput = new TextBox(
        MessageStrings.get( 13 ),"",passwordMaxLength,TextField.ANY );
    pinInput.setCommandListener( this );
    pinInput.addCommand( backCommand );
    pinInput.addCommand( okCommand );
    
    messageInput = new TextBox(
        MessageStrings.get( 16 ),"",messageMaxLength,TextField.ANY );
    messageInput.setCommandListener( this );
    messageInput.addCommand( backCommand );
    messageInput.addCommand( okCommand );
    
    // info note alert
    infoNote = new Alert( "" );
    // The alert closes itself after alertTimeout ms and then shows whatever screen was set just
    // before it.
    infoNote.setTimeout( alertTimeout );
    
    // confirm close server etc.
    confirmForm = new Form( "" );
    confirmForm.setCommandListener( this );
    confirmForm.addCommand( cancelCommand );
    confirmForm.addCommand( okCommand );
    // Empty item 0 that handleChatCommand replaces with the close-session question before each
    // display.
    confirmForm.append( "" );
    
    // showMenu opens menuList until setOpenMenuToChat redirects it for one call.
    nextScreen = menuList;
    
    debugForm = new Form( "Debug Log:" );
    debugForm.setCommandListener( this );
    
    // Starts with a backlight level of 1.
    DeviceFeedback.setBacklight( 1 );
    
  } // createMenu()
  
  public void appendDebugLog( String message ) {
    debugForm.append( message );
  }
  
  public void setBestTimes( RecordTable data ) {
    bestTimes = data;
  }
  
  // load title image and light up the screen
  public void start() {
    // Image loading and lights share one try, so a failed image load also skips setLights;
    // drawTitleImage copes with a null image.
    try {
      titleImage = Image.createImage( "/title_screen.png" );
      DeviceControl.setLights( 0,100 );
    } catch ( Exception e ) {
    }
    
    // isActive reports false from here until the next startGame.
    gameRequested = false;
    needsRedraw = true;
    
    super.start();
  }
  
  public void resetIdleTicks() {
    // 100000 is far past the 3000 window in onUpdate, so the automatic menu open cannot fire.
    idleTicks = 100000;
  }
  
  // open the menu once the idle time passes 3000
  public void onUpdate( int frameTime, int updateTime ) {
    // Any exception from a frame is printed and swallowed here.
    try {
      idleTicks += frameTime;
      // With frameTime 100, the menu first opens when idleTicks reaches 2900 (2900 + 100 >= 3000).
      // Once idleTicks exceeds 3000, the second test stops it.
      if ( ( ( idleTicks + frameTime ) >= 3000 ) && ( idleTicks <= 3000 ) ) {
        showMenu(0);
      }
      
      if ( firstTick ) {
        firstTick = false;
        
        // start playing title music
        MidiSound.playTitle();
      }
    } catch ( Exception e ) {
      System.out.println( "EXCEPTION: " + e.getMessage() );
      e.printStackTrace();
    }
  }
  
  // render title screen
  public void drawContent( Graphics g ) {
    // Background is black on color displays and white otherwise. The fill and the title are drawn
    // only on the first frame after needsRedraw is set.
    if ( needsRedraw ) {
      if ( display.isColor() ) {
        g.setColor( 0, 0, 0 );
      } else {
        g.setColor( 255, 255, 255 );
      }
      
      g.fillRect( 0, 0, getWidth(), getHeight() );
    }
    
    if ( needsRedraw ) {
      needsRedraw = false;
      drawTitleImage( g );
    }
  }
  
  // draw centered title image
  private void drawTitleImage( Graphics g ) {
    if ( titleImage == null ) return;
    
    // Centres the image inside a 128-pixel square that is itself centred on the canvas. For
    // example, a 176x208 canvas gives the square origin (24,40), and a 100x50 image lands at
    // (38,79), the plain centre up to integer rounding.
    int backSize = 128;
    
    int backOriginX = ( getWidth() - backSize ) / 2;
    int backOriginY = ( getHeight() - backSize ) / 2;
    
    int clipX = backOriginX + ( backSize - titleImage.getWidth() ) / 2;
    int clipY = backOriginY + ( backSize - titleImage.getHeight() ) / 2;
    
    g.drawImage( titleImage, clipX, clipY, Graphics.TOP | Graphics.LEFT );
  }
  
  // any key opens the menu
  public void keyPressed( int key ) {
    // Any key opens the menu at position 0.
    showMenu(0);
  }
  
  public void onKeyPressed( int key, int scan ) {
    showMenu(0);
  }
  
  public void showNotify() {
    super.showNotify();
    
    // Forces one full repaint of the background and title each time the canvas is shown again.
    needsRedraw = true;
  }
  
  // stop menu, turn off backlight and music
  public void stop() {
    super.stop();
    
    DeviceFeedback.turnOffBacklight();
    
    MidiSound.stopMidi();
    
    // The same value as resetIdleTicks, so no automatic menu open follows a stop.
    idleTicks = 100000;
    
    // Releases the image; start loads it again.
    titleImage = null;
  }
  
  public boolean isActive() {
    return gameRequested;
  }
  
  public void showMenu( int pos ) {
    super.showMenu( pos );
    // A pending note appears as an alert that returns to nextScreen. Either way,
    // setPendingNote(null) then clears the note and points nextScreen back at menuList.
    if ( pendingNote != null ) {
      System.out.println( "showing note msg: '" + pendingNote +
          "' before opening menu: " + nextScreen );
      showInfoNote( pendingNote, nextScreen );
    } else {
      System.out.println( "opening to menu: " + nextScreen );
      display.setCurrent( nextScreen );
    }
    
    setPendingNote( null );
    System.out.println( "MenuMode::openMenuRequest() end" );
  }
  
  // operations requested by midlet during interaction
  // -----------------------------------------------------------
  
  public void setOpenMenuToChat( boolean localWon, boolean opponentLeft ) {
    
    System.out.println( "Menu::setOpenMenuToChatScreen() start" );
    
    // Only the next showMenu uses this, since showMenu resets nextScreen to menuList afterwards.
    nextScreen = chatForm;
    
    pendingNote = null;
    
    if (( opponentLeft ) ) {
      StringItem leftMsg =
          new StringItem( "",MessageStrings.get(
              34,
              new String[]{ midlet.getOpponentName() } ) + "\n" );
      chatForm.append( leftMsg );
      
      // Start and kick are withdrawn only when the opponent left; the winner line below is
      // appended in every case.
      chatForm.removeCommand( startGameCommand );
      
      // can't kick
      chatForm.removeCommand( kickCommand );
    }
    
    StringItem nameMsg = new StringItem( "",MessageStrings.get(
        28,
        new String[]{
      // the winner: this player or the opponent
      localWon ? midlet.getLocalName() :
        midlet.getOpponentName() } ) + "\n" );
    chatForm.append( nameMsg );
    
    System.out.println( "Menu::setOpenMenuToChatScreen() end" );
  }
  
  public void setPendingNote( String a_pendingNote ) {
    // Every call points nextScreen back to menuList, so a note always precedes the plain menu.
    nextScreen = menuList;
    pendingNote = a_pendingNote;
  }
  
  public void addFoundServer( String title, int ok ) {
    // ok == 1 means a server was found: OK appears on the search form, the list becomes
    // selectable, and entry 0 is deleted on each such call. Any other ok value is shown as a
    // number in progress message 30.
    if ( ok ==1 ) {
      searchForm.addCommand( okCommand );
      serverList.setSelectCommand( List.SELECT_COMMAND );
      
      serverList.delete( 0 );
      StringItem progress = new StringItem( "",
          MessageStrings.get( 26 ) );
      searchForm.set( 1,progress );
    } else {
      StringItem progress = new StringItem( "",
          MessageStrings.get( 30,
              new String[]{ String.valueOf( ok )} ) );
      searchForm.set( 1,progress );
    }
    
    // The title is appended whichever branch ran.
    serverList.append( title, null );
    
  }
  
  public void showServerList() {
    if ( !inLobby ) {
      display.setCurrent( serverList );
    }
  }
  
  public void checkPassword( String password ) {
    // Precondition: password is non-null, since its length is read here and in the test below. A
    // non-empty value opens the PIN box; an empty one goes straight to the name box.
    System.out.println( "passwd(" + password.length() + "): " + password );
    
    // ask pin if remote gave a password, else ask password
    if ( ( password.length() != 0 ) && ( password != null ) ) {
      display.setCurrent( pinInput );
    } else {
      display.setCurrent( playerNameInput );
    }
  }
  
  public void showPlayerJoined( String playerName ) {
    StringItem joinedMsg = new StringItem(
        "",MessageStrings.get(
            32,
            new String[]{ playerName } ) + "\n" );
    
    chatForm.append( joinedMsg );
    
    // Start becomes available once a player has joined.
    chatForm.addCommand( startGameCommand );
    
    // A new command is created on every call so its label carries the current player's name.
    kickCommand = new Command( MessageStrings.get(
        6,
        new String[]{ playerName } ),Command.SCREEN,4 );
    chatForm.addCommand( kickCommand );
  }
  
  public void appendMessage( String sender, String text ) {
    // Uses the same message 22 format as the local echo in handleMessageInput.
    String[] args = new String[]{ sender,text };
    StringItem msgItem = new StringItem( "",MessageStrings.get(
        22,args ) + "\n" );
    chatForm.append( msgItem );
  }
  
  public void showSessionEnded() {
    // Message 37 names the current session, and the alert returns to menuList.
    String[] args = new String[]{ midlet.getServerName() };
    String formatted = MessageStrings.get( 37,
        args );
    showInfoNote( formatted,menuList );
  }
  
  public void showPlayerLeft( String name ) {
    String[] args = new String[]{ name };
    
    // A null name is shown as empty.
    if ( args[0] == null ) {
      args[0] = "";
    }
    
    StringItem leftMsg =
        new StringItem( "",MessageStrings.get( 34,
            args ) + "\n" );
    chatForm.append( leftMsg );
    
    // Kick and start are withdrawn along with the departed player.
    chatForm.removeCommand( kickCommand );
    
    chatForm.removeCommand( startGameCommand );
  }
  
  public void onServerClosed( String serviceName ) {
    System.out.println( "Menu::serverClosed() start" );
    
    String[] args = new String[]{ serviceName };
    // Uses the same message 25 as closeServer, but with the name given by the caller.
    String formatted = MessageStrings.get( 25,args );
    showInfoNote( formatted,menuList );
    
    
    System.out.println( "Menu::serverClosed() end" );
  }
  
  public void showConnectError() {
    
    // shown connection failure note, next screen will be menu
    String formatted = MessageStrings.get( 2 );
    showInfoNote( formatted,menuList );
    
  }
  
  public void closeServer()
{
    System.out.println( "MenuMode::doCloseServer() start" );
    
    // The name is read before the close call and reused for the note.
    String sessionName = midlet.getServerName();
    midlet.closeServer();
    
    System.out.println( "creating info note" );
    String[] args = new String[] { sessionName };
    System.out.println( "showing info note" );
    // show closed info note, next screen will be menu
    showInfoNote( MessageStrings.get( 25,args ),
    menuList );
    
    
    System.out.println( "MenuMode::doCloseServer() end" );
  }
  
  public void onClientLeave()
{
    System.out.println( "MenuMode::doClientLeave() start" );
    
    // Unlike closeServer, this only sends leaving. Message 38 names the session, and the alert
    // returns to menuList.
    midlet.sendLeaving();
    
    // show leave note, next screen will be menu
    String[] args = new String[] { midlet.getServerName() };
    showInfoNote( MessageStrings.get( 38,args ),
    menuList );
    
    System.out.println( "MenuMode::doClientLeave() end" );
  }

}
