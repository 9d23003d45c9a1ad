/*
 * Keeps every user-interface text in one fixed array, so an id is simply a position and the
 * trailing // N marks count those positions. The one-argument get returns a text unchanged. The
 * two-argument get copies the text and puts the args entry of that index in place of each
 * brace-enclosed number.
 */
package com.nokia.mid.appl.bluetooth;

/**
 * The game's user interface texts, looked up by id. A text may hold the places {0}, {1}, ...
 * that get(int, String[]) fills in.
 */
public class MessageStrings
{
    /**
     * The order is the contract: ids used elsewhere are these positions, so inserting or removing
     * an entry shifts every id after it.
     */
    private static final String[] texts = {
        "Steer left: {0} or 4\nSteer right: {1} or 6\nBrake: Down or 8\nThe car speeds up by itself.", // 0
        "Menu",
        "Connection failed.",
        "Bluetooth could not be started.",
        "Device search failed.",
        "Play", // 5
        "Kick {0}",
        "Two players",
        "Status",
        "One player",
        "Slower!", // 10
        "Faster!",
        "Session password",
        "Password",
        "Session name",
        "Your name", // 15
        "Message",
        "Write",
        "Close session",
        "Leave session",
        "Sessions", // 20
        "Game mode",
        "{0}: {1}",
        "Close session {0}?",
        "Searching...",
        "Session {0} closed.", // 25
        "1 session found",
        "Session {0} created.",
        "{0} won the race.",
        "Session:",
        "{0} sessions found", // 30
        "Searching for sessions...",
        "{0} joined.",
        "{0} was removed.",
        "{0} left.",
        "Opponent:", // 35
        "Wrong password.",
        "Session {0} ended.",
        "You left session {0}.",
        "Back",
        "Cancel", // 40
        "Continue",
        "DD.MM.YYYY",
        "Exit",
        "Best times",
        "Best times", // 45
        "Key help",
        "Key help",
        "Find session",
        "OK",
        "Select", // 50
        "Skip",
        "Start game"
    };

    /**
     * Placeholders stay as written, so get(22) gives "{0}: {1}"; an id outside 0 to 52 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String get( int id )
    {
        return texts[id];
    }

    /**
     * Returns the text with args[i] in place of each {i}.
     */
    public static String get( int id, String[] args )
    {
        String text = texts[id];
        StringBuffer out = new StringBuffer();
        int from = 0;
        int open;
        // Each pass copies the plain text since from and then args[i]. For example, "{0}: {1}"
        // with {"A", "hi"} appends "" and A and moves from to 3, then appends ": " and hi and
        // moves from to 8; the tail after 8 is empty, giving "A: hi".
        while ( ( open = text.indexOf( '{', from ) ) != -1 )
        {
            int close = text.indexOf( '}', open );
            // A '{' with no later '}' makes close -1 and substring throw, a non-number between the
            // braces throws NumberFormatException, and an i past the end of args throws
            // ArrayIndexOutOfBoundsException.
            int i = Integer.parseInt( text.substring( open + 1, close ) );
            out.append( text.substring( from, open ) ).append( args[i] );
            from = close + 1;
        }
        return out.append( text.substring( from ) ).toString();
    }
}
