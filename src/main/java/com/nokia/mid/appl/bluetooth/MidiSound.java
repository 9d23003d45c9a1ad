/*
 * Plays the game's MIDI tunes through the Mobile Media API, with one music player at a time and a
 * separately prefetched checkpoint sound, all held in static state. init stores the MIDlet, used
 * for loading resources, and one listener instance that every created player reports to. The
 * listener closes the music player once it stops or ends, prefetches the checkpoint sound after
 * the lights tune, and restarts the title tune when the audio device comes back after being taken
 * during it.
 */
package com.nokia.mid.appl.bluetooth;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class MidiSound implements PlayerListener
{
    /**
     * Holds the tune currently playing; the listener closes it and sets it to null once it stops
     * or ends.
     */
    private static Player musicPlayer = null;
    /**
     * Kept prefetched between plays, so playCheckpoint only rewinds and starts it.
     */
    private static Player checkPointSound = null;

    private static MIDlet midlet;
    private static MidiSound listener;
    private static boolean lightsMusicPlaying = false;
    private static boolean deviceUnavailable = false;
    /**
     * titleTheme marks that the title tune is the current music, and resumeTitle records that the
     * title tune lost the device and should restart when it returns.
     */
    private static boolean titleTheme = false;
    private static boolean resumeTitle = false;
    
	/**
	 * Must run before any play call, because createPlayer uses both midlet and listener.
	 */
	public static void init( MIDlet mid )
	{
	    midlet = mid;
	    listener = new MidiSound();
	}

	public void playerUpdate(Player player, String event, Object eventData)
    {
        // End of media counts only once the player is no longer STARTED; a STOPPED event counts
        // too.
        if ((( event == PlayerListener.END_OF_MEDIA &&  player.getState() != Player.STARTED) ||
        	   ( event == PlayerListener.STOPPED )) )
        {
		    // Events from the checkpoint player fail this test, so that player stays open for
		    // reuse.
		    if( player == musicPlayer )
		    {
		        musicPlayer.close();
		        musicPlayer = null;
	
		        if( titleTheme )
		        {
		            titleTheme = false;   
		        }
		        // The checkpoint sound is prepared only after the lights tune ends.
		        if( lightsMusicPlaying )
		        {
		            prefetchCheckpoint();
		            lightsMusicPlaying = false;
            }
        }
    }
    else if( event == PlayerListener.DEVICE_UNAVAILABLE )
    {
        System.out.println("DEVICE_UNAVAILABLE");
        deviceUnavailable = true;
    
        if( titleTheme )
        {
            resumeTitle = true;
        }
    }
    else if( event == PlayerListener.DEVICE_AVAILABLE )
    {
        System.out.println("DEVICE_AVAILABLE");
        deviceUnavailable = false;
    
        if( resumeTitle )
        {
            resumeTitle = false;
            playTitle();
       }
    }
  }
	/**
	 * Stopping a started player posts STOPPED, so the listener then closes it and clears
	 * musicPlayer.
	 */
	public static void stopMusic()
	{
		try
		{
			if( musicPlayer != null )
			{
				musicPlayer.stop();
			}
		}
		catch ( Exception e )
		{
			System.out.println("Couldn't stop midi sound: " + e.getMessage());
		}
	}
	
	public static void playTitle()
	{
	    titleTheme = true;
	    String file = "/racetitle.mid";
		playMusic( file );
	}
	
	public static void stopMidi()
	{
		stopMusic();
	}

	public static void playWinMusic()
	{
		String file = "/racewin.mid";
		playMusic( file );		
	}

	public static void playLightsMusic()
	{
		lightsMusicPlaying = true;
		String file = "/lights.mid";
		playMusic( file );
	}

	/**
	 * Any earlier checkpoint player is closed first. Failures are only logged, and the loop count
	 * of 1 plays the sound once per start.
	 */
	public static void prefetchCheckpoint()
	{
	    System.out.println("prefetchCheckpoint()");
	    String file = "/racecheckpoint.mid";

	    VolumeControl vc;

	    try
		{
            if( checkPointSound != null )
            {
                checkPointSound.close();
            }
            
            checkPointSound = createPlayer(file);
            checkPointSound.setLoopCount( 1 );
            checkPointSound.prefetch();
            
            // set the volume to 60 (range 0-100)
            vc = (VolumeControl) checkPointSound.getControl("VolumeControl");
            if (vc != null)
            	vc.setLevel(60);
            
            System.out.println("Start midi sound started OK (" + file + ")");
        }
        catch ( Exception e )
        {
            System.out.println("Couldn't start midi sound (" + file + "): " + e.getMessage());
        }
	}
	
	public static void releaseCheckpoint()
	{
	    System.out.println("releaseCheckpoint()");
	    	    
		if( checkPointSound != null )
		{
		    checkPointSound.close();
		    checkPointSound = null;
		}	    
	}
    
	public static void playCheckpoint()
	{
	    System.out.println("playCheckpoint()");
	   
	    if( checkPointSound != null )
	    {
	        try
	        {
				// Rewinding to 0 makes each checkpoint replay the sound from its beginning.
				checkPointSound.setMediaTime( 0 );
	            checkPointSound.start();
	        }
	        catch( MediaException re )
	        {
	            System.out.println("Check pt sound can't be started.");
	        }
	    }
	    else
	    {
	        System.out.println("sm_checkPointSound null");            
	    }
	}
	
	private static void playMusic( String file  )
	{
		try
        {
		    // closed here, as the listener only closes the player that the field still holds
		    Player previous = musicPlayer;
		    if( previous != null )
		    {
		        previous.stop();
		        previous.close();
            }

            // Playing once, with volume 60 set after start, on a player that reports to the shared
            // listener.
            musicPlayer = createPlayer(file);
            musicPlayer.setLoopCount( 1 );
            musicPlayer.start();
            
            // set the volume to 60 (range 0-100)
			VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (vc != null)
            	vc.setLevel(60);
        }
        catch ( Exception e )
        {
            System.out.println("Couldn't start midi sound (" + file + "): " + e.getMessage());
        }
    }

	private static Player createPlayer( String file  ) throws Exception
    {
        Player p = Manager.createPlayer( midlet.getClass().getResourceAsStream( file ), "audio/midi" );
        p.addPlayerListener(listener);

        return p;
    } 
}
