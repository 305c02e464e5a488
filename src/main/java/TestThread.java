import video.JMFVideo;

/**
 * Test thread.
 * This thread does a pixel-by-pixel comparison between a key frame and every
 * incoming frame. If the number of different pixels exceeds a certain
 * threshold, a sound alarm is activated.
 */
public class TestThread extends AlarmThread
{
	private Sonar sonar = null; // The sonar to map.
	
	/**
	 * Constructor.
	 * Creates a new test thread with the given parameters.
	 * @param jmfVideo the Java Media Framework video
	 * @param glass the glass pane
	 * @param son the sonar
	 */
	public TestThread(JMFVideo jmfVideo, DrawingGlassPane glass, Sonar son)
	{
		super(jmfVideo, glass);
		setName("TT");
		sonar = son;
	}
	
	/**
	 * Compares pixel-by-pixel a key frame with the rest.
	 * If the number of different pixels exceeds the allowed maximum,
	 * the thread sounds an alarm until the frames are similar again.
	 */
	public void run()
	{
		// The first captured frame is the baseline that all following frames are compared against.
		keyFrame = video.getVideoFrame().getData(); // Set first key frame.
		nextKeyFrame = System.currentTimeMillis() + Property.timeBetweenKeyFrames * 1000;
		
		// Do not stop running until the thread has been stopped.
		while (alive)
		{
			currentFrame = video.getVideoFrame().getData(); // Get a frame from the stream.
			
			// See if the frame is different enough.
			setPixelsData(currentFrame);
			// Must follow setPixelsData(), since the sonar reads currentDif and the total pixel
			// count from this thread.
			sonar.addMovement();
			if (currentDif > maxDifferentPixels)
			{
				// If so raise the alarm.
				if (soundAlarmThread == null || (!soundAlarmThread.isAlive()))
				{
					try
					{
						soundAlarmThread = new SoundAlarmThread("sounds/sonar_intruder.wav", Property.FOREVER);
						soundAlarmThread.start();
					}
					catch (SoundException se) { Property.logError(se, Property.FILE); }
				}
				
				// While motion persists the key frame is kept, so the intruder is not absorbed
				// into the baseline.
				nextKeyFrame = System.currentTimeMillis() + Property.timeBetweenKeyFrames * 1000; // Reset the next key frame.
			}
			else if (soundAlarmThread != null && soundAlarmThread.isAlive()) soundAlarmThread.stopThread(); // Stop the alarm if it's running.
			
			// At last, set a key frame (if enough time has passed).
			setKeyFrame();
			
			// Sleep for a certain amount of time before we start monitoring for movement again.
			sleepBetweenFrames(Property.priority);
		}
		
		// Stop the alarm if it's running.
		if (soundAlarmThread != null && soundAlarmThread.isAlive()) soundAlarmThread.stopThread();
	}
	
	// Sets a new key frame if necessary.
	protected void setKeyFrame()
	{
		if (forceKeyFrame)
		{
			long currentTime = System.currentTimeMillis();
			keyFrame = currentFrame;
			nextKeyFrame = currentTime + Property.timeBetweenKeyFrames * 1000;
		}
		else if (Property.detectMovement) keyFrame = currentFrame;
		else
		{
			// Check if enough time has passed since the last key frame.
			long currentTime = System.currentTimeMillis();
			if (currentTime > nextKeyFrame)
			{
				keyFrame = currentFrame;
				nextKeyFrame = currentTime + Property.timeBetweenKeyFrames * 1000;
				
				// Also set it for the repaint thread (green if new key frame).
				sonar.setIsKeyFrame();
			}
		}
	}
	
	// Handles differing pixels by counting them and sending every eighth pixel on each axis to the sonar.
	protected void handleDifferentPixel(int x, int y)
	{
		frameDifferentPixels++;
		// Sampling every eighth pixel on each axis maps video pixels onto the sonar grid cells of
		// 8 video pixels.
		if (x % 8 == 0 && y % 8 == 0)
		{
			// Add pixel to the sonar grid.
			sonar.addSonarDot(x / 8, y / 8);
		}
	}
}
