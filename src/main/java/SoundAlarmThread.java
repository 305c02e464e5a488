import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Sound alarm.
 * This class implements a sound alarm that is reproduced according to the given parameters.
 * The alarm can have one of three different types: one time play, play until the motion alarm
 * ends reproduction or forever sound play (until stopped), the alarm can also wait a certain amount of time
 * before sounding.
 */
public class SoundAlarmThread extends Thread
{
	private String filename = null; // The alarm's file path.
	private int type = -1; // The alarm's type.
	private Clip player = null; // Player to play the alarm.
	private AudioInputStream audioInput = null; // Stream to read the sound file.
	private boolean alive = true; // Whether the thread is running.
	private long defaultStopAlarmTime = -1; // Default time to stop the alarm (may not be used).
	private long stopAlarmTime = -1; // Time to stop the alarm.
	private boolean soundingAlarm = false; // Whether this kind of alarm is sounding.
	
	/**
	 * Constructor.
	 * Creates a new sound alarm of the specified type and with the given file.
	 * @param fileToPlay this sound alarm's file path
	 * @param alarmType the type of sound alarm
	 * @throws SoundException
	 */
	public SoundAlarmThread(String fileToPlay, int alarmType) throws SoundException
	{
		setName("SAT");
		filename = fileToPlay;
		type = alarmType;
		// Computed once at construction: the wait before firing plus the duration, in seconds
		// converted to milliseconds.
		defaultStopAlarmTime = System.currentTimeMillis() + Property.soundAlarmWaitToFire * 1000 + Property.soundAlarmDuration * 1000;
		
		// Update the stopping time.
		updateStopAlarmTime();
		
		try
		{
			// Any failure here is mapped to a SoundException with codes 1 to 4, so callers only
			// need to catch one type.
			audioInput = AudioSystem.getAudioInputStream(new File(filename));
			player = AudioSystem.getClip();
			player.open(audioInput);
		}
		catch (UnsupportedAudioFileException ex)
		{
			throw new SoundException("Audio format not supported.", 1);
		}
		catch (IOException ex)
		{
			throw new SoundException("Could not open file \"" + filename + "\".", 2);
		}
		catch (LineUnavailableException ex)
		{
			try { audioInput.close(); }
			catch (IOException ioe) { }
			throw new SoundException("Error creating audio player.", 3);
		}
		catch (Exception ex)
		{
			try { if (audioInput != null) audioInput.close(); }
			catch (IOException ioe) { }
			throw new SoundException("Fatal error: no sound support.", 4);
		}
	}
	
	// Plays the alarm according to the specified type.
	public void run()
	{
		if (type == Property.ONCE)
		{
			// The clip length is in microseconds, which is why it is compared with
			// getMicrosecondPosition() rather than a time in milliseconds.
			long duration = player.getMicrosecondLength();
			player.start();
			while (alive && player.getMicrosecondPosition() < duration)
				// Sleep for a while and then check again.
				try { Thread.sleep(Property.priority); }
				catch (InterruptedException ie) { }
		}
		else if (type == Property.TILL_ALARM_END)
		{
			// Sleep some time before raising the siren.
			try { Thread.sleep(Property.soundAlarmWaitToFire * 1000); }
			catch (InterruptedException ie) { }
			
			// Raise the siren.
			soundingAlarm = true;
			
			long currentTime = System.currentTimeMillis();
			player.loop(Clip.LOOP_CONTINUOUSLY);
			while (alive && currentTime < stopAlarmTime)
			{
				// Sleep for a while and then check again.
				try { Thread.sleep(Property.priority); }
				catch (InterruptedException ie) { }
				currentTime = System.currentTimeMillis();
			}
		}
		else if (type == Property.FOREVER)
		{
			player.loop(Clip.LOOP_CONTINUOUSLY);
			while (alive)
			// Sleep for a while and then check again.
				try { Thread.sleep(Property.priority); }
				catch (InterruptedException ie) { }
		}
		
		// Cleanup (release resources).
		try { audioInput.close(); }
		catch (IOException ioe) { }
		// Reached on every path, including stopThread(), so the stream and clip are always
		// released.
		player.close();
	}
	
	/**
	 * Updates the stop alarm time.
	 */
	public void updateStopAlarmTime()
	{
		// While sounding, every call pushes the end of the alarm soundAlarmDuration seconds from
		// now, so the alarm lasts while updates keep arriving.
		if (soundingAlarm) stopAlarmTime = System.currentTimeMillis() + Property.soundAlarmDuration * 1000;
		else stopAlarmTime = defaultStopAlarmTime;
	}
	
	/**
	 * Stops a running sound alarm and removes it safely.
	 */
	public final void stopThread()
	{
		// Clearing alive and interrupting together ends any of the polling sleeps at once; join()
		// then waits for the cleanup in run().
		alive = false;
		interrupt();
		try { join(); }
		catch (InterruptedException ie) { }
	}
}
