package com.nokia.mid.appl.bluetooth;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * This canvas implementation allows you to add dynamic commands to the canvas.
 * When the menu is requested, a new list is presented with all the current
 * commands.
 */
public class CommandCanvas extends FullCanvas implements CommandListener {
  /**
   * Whether the engine is paused
   */
  private boolean paused;

  /**
   * Must be set through setMidlet before paint, update, showMenu or commandAction, since they all
   * pass it to Display.getDisplay or call it.
   */
  protected GameMIDlet midlet;

  boolean started;

  /** Speed adjustment related **/
  private int[] samples;

  /**
   * Averaged frame time in milliseconds handed to onUpdate as dt; starts at defaultTime (20).
   */
  int averageTime;

  private int sampleIndex;

  private int defaultTime;

  private int maxDelta;

  int elapsed;

  /**
   * The Command objects are static, so every canvas instance shares them, together with menuList
   * and the commands Vector.
   */
  static Command playCommand;

  static Command findSessionCommand;

  static Command continueCommand;

  static Command keyHelpCommand;

  static Command exitCommand;

  static Command rightSoftCommand;

  static Command bestTimesCommand;

  static boolean continueAllowed = false;

  static List menuList;

  private static Vector commands;

  private static Command listSelectCommand;

  private CommandListener commandListener;

  long lastTime;

  /**
   * The index of the selected item. First item has always the index 0.
   */
  int selectedIndex;

  public void setMidlet(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  public CommandCanvas() {
    super();
    paused = true;
    started = false;
    samples = new int[5];
    averageTime = 20;
    defaultTime = 20;
    maxDelta = 500;
  }

  /**
   * Creates the commands
   */
  public void createMenu() throws Exception {
    // menuList and the commands Vector are replaced on every call, but the static Command objects
    // below are created only once.
    menuList = new List(MessageStrings.get(1), List.IMPLICIT);
    menuList.setCommandListener(this);
    commands = new Vector();
    if (findSessionCommand == null) {
      rightSoftCommand = new Command(MessageStrings.get(39), Command.BACK, 2);
      continueCommand = new Command(MessageStrings.get(41), Command.SCREEN, 1);
      playCommand = new Command(MessageStrings.get(5), Command.SCREEN, 2);
      findSessionCommand = new Command(MessageStrings.get(48), Command.SCREEN, 3);
      bestTimesCommand = new Command(MessageStrings.get(44), Command.SCREEN, 4);
      keyHelpCommand = new Command(MessageStrings.get(46), Command.SCREEN, 5);
      exitCommand = new Command(MessageStrings.get(43), Command.EXIT, 8);
    }
    // These go through the overridden addCommand, so they land in the commands Vector (exitCommand
    // on menuList) rather than on this canvas.
    addCommand(playCommand);
    addCommand(findSessionCommand);
    addCommand(bestTimesCommand);
    addCommand(keyHelpCommand);
    addCommand(exitCommand);
    reset();
  }

  /**
   * Draws the graphics for this canvas
   */
  public void drawContent(Graphics g) {

  }

  /**
   * Called when the user releases a non-system key. Does nothing by default.
   * 
   * @param keyCode
   * @param gameAction
   */
  public void onKeyReleased(int keyCode, int gameAction) {

  }

  /**
   * Called when the user holds down a non-system key. Does nothing by default.
   * 
   * @param keyCode
   * @param gameAction
   */
  public void onKeyRepeated(int keyCode, int gameAction) {

  }

  /**
   * Called when the user pressed a non-system key. Does nothing by default.
   * 
   * @param keyCode
   * @param gameAction
   */
  public void onKeyPressed(int keyCode, int gameAction) {

  }

  /**
   * Call this method to start the game engine
   */
  public void start() {
    // continueCommand is in the menu only while continueAllowed is true.
    refreshMenu();
    started = true;
    paused = false;
    reset();
    lastTime = System.currentTimeMillis();
  }

  /**
   * Resets the engine timing to a playable state.
   */
  private void reset() {
    elapsed = 0;
    // reset samples
    samples = new int[samples.length];
    sampleIndex = 0;
    // Adds defaultTime to slot k (length - k) times. Starting from zeros with 5 slots and 20 ms
    // this gives {100, 80, 60, 40, 20}, so the first frames average near defaultTime.
    for (int i = samples.length - 1; i >= 0; i--) {
      for (int index = i; index >= 0; index--) {
        samples[index] += defaultTime;
      }
    }
    averageTime = defaultTime;
  }

  /**
   * Advances internal engine time according to input argument. Keeps an average
   * so the timestep does not change too much - only limited changes between
   * frames are allowed.
   * 
   * @param inputDelta -
   *          the relative time it took to render last frame.
   */
  void advanceTime(int inputDelta) {
    // A frame longer than maxDelta (500 ms) counts as 500, so one stall cannot jump the game far
    // ahead.
    if (inputDelta > maxDelta) {
      inputDelta = maxDelta; // hiccup elimination
    }
    elapsed += inputDelta;
    int i;
    // Every slot collects the delta, then the slot at sampleIndex is read and emptied. Example
    // after reset: a 30 ms frame makes slot 0 hold 130, giving averageTime 130 / 5 = 26.
    for (i = 0; i < samples.length; i++) {
      samples[i] += inputDelta;
    }
    int average = samples[sampleIndex] / samples.length;
    samples[sampleIndex] = 0;
    sampleIndex = (sampleIndex + 1) % samples.length;
    averageTime = average;
  }

  /**
   * Pauses the game engine.
   */
  public void pause() {
    if (!paused) {
      paused = true;
    }
  }

  /**
   * Resumes the game engine.
   */
  public void resume() {
    if (paused) {
      paused = false;
      started = true;
      lastTime = System.currentTimeMillis();
    }
    refreshMenu();
  }

  /**
   * Shuts down the game engine.
   */
  public void stop() {
    started = false;
    paused = false;
  }

  /**
   * Called when the engine has exited. Does nothing by default.
   */
  public void onStopped() {
  }

  /**
   * Called at the end of every update() call, so the game implementation can
   * implement AI or other time updated stuff.
   * 
   * @param dt - the averaged timestep between samples
   * @param elapsed - the elapsed time since start().
   */
  public void onUpdate(int dt, int elapsed) {

  }

  /**
   * Is the engine paused?
   * 
   * @return true if engine is paused
   */
  public boolean isPaused() {
    return paused;
  }

  /**
   * Draws the content once started, otherwise clears the screen.
   * 
   * @param g graphics context
   */
  public void paint(Graphics g) {
    // Before start() the canvas only clears the screen.
    if (started) {
      drawContent(g);
    } else {
      // clear to either white or black, depending
      // on display support
      if (Display.getDisplay(midlet).isColor()) {
        g.setColor(0, 0, 0);
      } else {
        g.setColor(255, 255, 255);
      }
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }

  // incoming user input
  protected void keyReleased(int keyCode) {
    // Key codes -6, -7 and -5 are not forwarded; SplashCanvas handles -6 and -7 itself in
    // keyPressed.
    if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
      onKeyReleased(keyCode, getGameAction(keyCode));
    }
  }

  protected void keyRepeated(int keyCode) {
    if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
      onKeyRepeated(keyCode, getGameAction(keyCode));
    }
  }

  /**
   * Only a running engine is paused here, and showNotify resumes only a started one, so a canvas
   * never started stays idle.
   */
  public void hideNotify() {
    if (started && !isPaused()) {
      pause();
    }
  }

  public void showNotify() {
    if (started && isPaused()) {
      resume();
    }
  }

  /**
   * Advances the engine by one frame and repaints when this canvas is shown.
   */
  public void update() {
    // Exceptions are printed and swallowed, so one failing frame does not propagate to the caller.
    try {
      if (!isPaused()) {
        long now = System.currentTimeMillis();
        advanceTime((int) (now - lastTime));
        lastTime = now;
        onUpdate(averageTime, elapsed);
        // Repaints only while this canvas is the current screen.
        if (Display.getDisplay(midlet).getCurrent() == this) {
          repaint();
          serviceRepaints();
        }
      }
      Thread.yield();
    } catch (Exception e) {
      System.out.println("EXCEPTION: " + e.getMessage());
      e.printStackTrace();
    }
  }

  void refreshMenu() {
    // Removing first keeps continueCommand out of the Vector while the menu is hidden; addCommand
    // ignores a duplicate anyway.
    removeCommand(continueCommand);
    if (continueAllowed) {
      addCommand(continueCommand);
    }
  }

  public static void setContinueAllowed(boolean v) {
    continueAllowed = v;
  }

  public static boolean isContinueAllowed() {
    return continueAllowed;
  }

  /**
   * Add a command by the given name to the visible commands
   * 
   * @param command command to add
   */
  public void addCommand(Command command) {
    // Overrides Displayable.addCommand: only exitCommand becomes a real command, on menuList; all
    // others are kept in the Vector and shown as list items.
    if (command == exitCommand) {
      menuList.addCommand(exitCommand);
    } else if (!commands.contains(command)) {
      // find the right index to place the command according to priority
      int foundIndex = -1;
      // Inserts before the first command with a strictly higher priority number, so equal
      // priorities keep insertion order. Example: with priorities 2, 3, 4, 5 present,
      // continueCommand (1) goes to index 0.
      for (int i = 0; i < commands.size(); i++) {
        if (((Command) commands.elementAt(i)).getPriority() > command.getPriority()) {
          foundIndex = i;
          break;
        }
      }

      // add the command as last item or
      // insert to a given index
      if (foundIndex == -1) {
        commands.addElement(command);
      } else
        commands.insertElementAt(command, foundIndex);
    }
  }

  /**
   * Remove a command from the visible ones
   * 
   * @param command command to remove
   */
  public void removeCommand(Command command) {
    if (command == exitCommand) {
      menuList.removeCommand(exitCommand);
    } else
      commands.removeElement(command);
  }

  /**
   * Set an external command listener
   * 
   * @param commandListener command listener to set
   */
  public void setCommandListener(CommandListener commandListener) {
    this.commandListener = commandListener;
  }

  /**
   * Show the menu with all the current commands
   * 
   * @param defaultSelection the list item to be selected
   */
  public void showMenu(int defaultSelection) {
    final Display display = Display.getDisplay(midlet);
    // return if the menu is already set
    Displayable currentDisplayable = display.getCurrent();
    // Already on screen: the list and its selection stay unchanged.
    if (currentDisplayable == menuList) {
      return;
    }
    refreshMenu();
    int i;
    // clear menu
    if (menuList.size() > 0) {
      // The list is rebuilt from the Vector so item i always matches commands.elementAt(i), which
      // commandAction relies on.
      while (menuList.size() > 0) {
        menuList.delete(0);
      }
    }

    // add current commands
    for (i = 0; i < commands.size(); i++) {
      menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
    }
    // An out-of-range defaultSelection is ignored.
    if (menuList.size() > defaultSelection) {
      menuList.setSelectedIndex(defaultSelection, true);
    }

    display.setCurrent(menuList);
  }

  public void rebuildMenu() {
    refreshMenu();
    int i;
    // clear menu
    if (menuList.size() > 0) {
      while (menuList.size() > 0) {
        menuList.delete(0);
      }
    }
    // add current commands
    for (i = 0; i < commands.size(); i++) {
      menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
    }
  }

  /**
   * Handle command action - command is selected from the menu
   * 
   * @param command menu command to select
   * @param d the displayable where command is located
   */
  public void commandAction(Command command, Displayable d) {

    // Only the menu list's select action, listSelectCommand or exitCommand are handled; anything
    // else is dropped.
    if (!(d == menuList && command == List.SELECT_COMMAND) && command != listSelectCommand
        && command != exitCommand) {
      return;
    }

    if (command == exitCommand) {
      System.out.println("sm_exit");
      midlet.requestStop();
    } else {
      // The selection indexes the commands Vector; setCommandListener must have been called first.
      selectedIndex = menuList.getSelectedIndex();
      commandListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()),
          this);
    }

  }

}
