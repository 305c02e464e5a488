import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import video.JMFVideo;

/**
 * Grabs frames from the video and compares each one with a key-frame inside the selected region.
 * When more pixels differ than the threshold allows, it saves images under logs/<timestamp>/ and
 * starts the sound, phone and email alarm threads. When FTP is enabled, every frame is handed to
 * the FTP thread whether or not motion is detected.
 */
public class AlarmThread extends Thread {
	protected JMFVideo video = null;
	protected int maxDifferentPixels = -1;
	protected int currentDif = -1;
	protected BufferedImage keyBufferedImage = null;
	protected Raster keyFrame = null;
	protected boolean alive = true;
	protected int frameDifferentPixels = -1;
	protected long nextKeyFrame = -1;
	protected boolean intruderDetected = false;
	
	protected Raster currentFrame = null;
	private Date keyFrameDate = null;
	
	private DrawingGlassPane glassPane = null;
	
	protected SoundAlarmThread soundAlarmThread = null;

	
	private int totalPixels = 1;
	private BufferedImage currentImage = null;
	
	private PhoneAlarmThread phoneAlarmThread = null;
	private EmailAlarmThread emailAlarmThread = null;
	private FtpAlarmThread ftpAlarmThread = null;
	
	private String directoryForImages = null;
	private String htmlForImages = null;
	
	
	
	private SimpleDateFormat filenameFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	protected boolean forceKeyFrame = false;
	
	private int totalSavedFiles = 0;
	private long firstAlarmWillFireAt = -1;
	private int lowerWait = -1;
	
	public AlarmThread(JMFVideo jmfVideo, DrawingGlassPane glass) {
		super();
		setName("AT");
		
		video = jmfVideo;
		glassPane = glass;
	}
	
	public void run() {
		
		
		/////////////////////////////////////
		// Wait a little time before enabling the alarm.
		try {
		    // Property.waitBeforeEnablingAlarms is in seconds. stopThread interrupts this sleep,
		    // and the alive check below then ends the thread before any frame is taken.
		    Thread.sleep(Property.waitBeforeEnablingAlarms * 1000);
		} catch (InterruptedException e) { /* Ignore */ }
		/////////////////////////////////////
		
		
		
		if (alive == false) {
			return;
		}
		
		Property.logInfo("Alarm thread started", "Info", Property.FILE);
		
		//////////////////////
		// Start alarm notification thread.
		try {
			new SoundAlarmThread("sounds/alarm_enabled.wav", Property.ONCE).start();
		} catch (SoundException se) { /* Ignore. */ }
		//////////////////////
		
		
		//////////////////////
		// Determine the minimum wait time, which will be used as the time
		// given for the user to stop the alarm (in seconds).
		boolean needToCalculate = (Property.sound || Property.email || Property.phone);
		// lowerWait becomes the smallest wait-to-fire among the enabled alarms. For example, sound
		// 30 and email 10 with phone off gives 10. It stays -1 only when no alarm is enabled, and
		// then it is never read.
		if (needToCalculate) {
			lowerWait = 0;
			if (Property.sound) {
				lowerWait = Property.soundAlarmWaitToFire;
				if (Property.email && Property.emailAlarmWaitToFire < lowerWait) {
					lowerWait = Property.emailAlarmWaitToFire;
				}
				if (Property.phone && Property.phoneAlarmWaitToFire < lowerWait) {
					lowerWait = Property.phoneAlarmWaitToFire;
				}
				
			} else if (Property.email) {
				lowerWait = Property.emailAlarmWaitToFire;
				if (Property.phone && Property.phoneAlarmWaitToFire < lowerWait) {
					lowerWait = Property.phoneAlarmWaitToFire;
				}
				
			} else if (Property.phone) {
				lowerWait = Property.phoneAlarmWaitToFire;
			}
		}
		//////////////////////
		
		
		keyBufferedImage = video.getVideoFrame();
		keyFrame = keyBufferedImage.getData();
		keyFrameDate = new Date();
		nextKeyFrame = System.currentTimeMillis()
						+ (Property.timeBetweenKeyFrames * 1000);
		
		while (alive) {
			currentImage = video.getVideoFrame();
			currentFrame = currentImage.getData();
			
			Date currentDate = new Date();
			
			if (Property.ftp) {
				if ((ftpAlarmThread != null) && ftpAlarmThread.isAlive()) {
					ftpAlarmThread.setData(currentImage, currentDate);
					
				} else {
					ftpAlarmThread = new FtpAlarmThread(
								currentImage,
								currentDate,
								Property.TILL_ALARM_END,
								Property.FILE);
					
					ftpAlarmThread.start();
				}
			}
			
			
			// Pixels are compared only when a sound, email or phone alarm is enabled. Otherwise
			// the loop only feeds FTP and sleeps ftpAlarmTimeBetweenFtp seconds.
			if (needToCalculate) {
				// Get variables that will be used to decide
				// if the alarm should fire or not.
				setPixelsData(currentFrame);
				
				
				// In total darkness mode differentPixels returns -1 for an all-black frame, so
				// that frame never exceeds a non-negative threshold.
				if (currentDif > maxDifferentPixels) {
					
					String name = filenameFormatter.format(currentDate);
					
					//////////// MOTION DETECTED ////////////
					
					if (intruderDetected == false) {
						// Set once per detection run and cleared only by a quiet frame. On exit it
						// decides whether the run's images are deleted.
						if (firstAlarmWillFireAt == -1) {
							firstAlarmWillFireAt = System.currentTimeMillis() + (lowerWait * 1000);
						}
						
						// Each detection run gets its own directory named after its first
						// detecting frame. The key-frame is saved first, so the HTML page starts
						// with the reference image.
						totalSavedFiles = 0;
						directoryForImages = "logs/" + name;
						htmlForImages = directoryForImages + "/" + name + ".html";
						
						try {
							Property.saveToHardDrive(keyBufferedImage,
									"keyframe.jpg",
									directoryForImages,
									true,
									true,
									keyFrameDate,
									true,
									Property.TIMESTAMP_BOTTOM_LEFT,
									Property.TIMESTAMP_GREEN);
							
							Property.writeHTMLToFile(htmlForImages, "<IMG SRC=\"keyframe.jpg\">&nbsp;");
							
						} catch (IOException ioe) {
							Property.logError("Could not save file \"keyframe.jpg\" on directory \"" +
									directoryForImages + "\".",
									"I/O Error", Property.FILE);
						}
						
						intruderDetected = true;
						
					}
					///////////// 
					
				
					
					
					//////////// Save images to disk ////////////
					boolean savedToHD = false;
					String filename = name + ".jpg";
					// -1 means no limit. The count restarts with each detection run.
					if ((Property.maxFilesSavedToHD == -1) || (Property.maxFilesSavedToHD > totalSavedFiles)) {
					
						try {
							Property.saveToHardDrive(
									currentImage,
									filename,
									directoryForImages,
									false,
									true,
									currentDate,
									true,
									Property.TIMESTAMP_BOTTOM_LEFT,
									Property.TIMESTAMP_YELLOW);
							
							Property.writeHTMLToFile(htmlForImages, "<IMG SRC=\"" + filename + "\">&nbsp;");
							totalSavedFiles++;
							savedToHD = true;
							
						} catch (IOException ioe) {
							Property.logError("Could not save file \"" + filename + "\" on directory \"" +
									directoryForImages + "\".",
									"I/O Error", Property.FILE);
							savedToHD = false;
						}
					}
					////////////
					
					//////////// Start alarm threads ////////////
					
					// Sound alarm
					if (Property.sound) {
						// A sound thread that is still running is extended rather than replaced,
						// so only one sound plays at a time.
						if ((soundAlarmThread != null) && soundAlarmThread.isAlive()) {
							soundAlarmThread.updateStopAlarmTime();
							
						} else {
							try {
								soundAlarmThread = new SoundAlarmThread(
									Property.soundAlarmFile,
									Property.TILL_ALARM_END);
								
								soundAlarmThread.start();
								
							} catch (SoundException s) {
								Property.logError(s, Property.FILE);
							}
						}
					}
					
					
					//Call alarm
					if (Property.phone) {
						// Phone and email threads start once per run. The quiet branch clears a
						// reference only after its thread has ended, so a running thread is never
						// started twice.
						if (phoneAlarmThread == null) {
							try {
								phoneAlarmThread = new PhoneAlarmThread(Property.TILL_ALARM_END, Property.FILE);
								phoneAlarmThread.start();
								
							} catch (PhoneException p) {
								Property.logError(p, Property.FILE);
							}
						}
					}
					
					
					//Send email
					if (Property.email) {
						if (emailAlarmThread == null) {
							try {
								emailAlarmThread = new EmailAlarmThread(
										directoryForImages + "/" + filename,
										Property.TILL_ALARM_END,
										Property.FILE);
								
								emailAlarmThread.start();
							} catch (EmailException e) {
								Property.logError(e, Property.FILE);
							}
						} else if (savedToHD) {
							// Later images are added to the running email thread only if they were
							// written to disk.
							emailAlarmThread.addFile(directoryForImages + "/" + filename);
						}
					}
					
					///////////////////////////////////////////////////////////////////////////
					
					
					
					////////////// Update key-frame //////////////
					nextKeyFrame = System.currentTimeMillis()
							+ (Property.timeBetweenKeyFrames * 1000);
					
				} else {
					// A quiet frame ends the detection run. A null directory makes the next
					// detection create a new one.
					firstAlarmWillFireAt = -1;
					directoryForImages = null;
					intruderDetected = false;
					
					if ((phoneAlarmThread != null) && (phoneAlarmThread.isAlive() == false)) {
						phoneAlarmThread = null;
					}
					
					if ((emailAlarmThread != null) && (emailAlarmThread.isAlive() == false)) {
						emailAlarmThread = null;
					}
				}
				
				/////////////////////////////////////////
				// Select key-frame, based on the type of detection.
				setKeyFrame();				
				/////////////////////////////////////////
				
				
				///////// Sleep until next frame is checked ////////
				sleepBetweenFrames(Property.priority);
				
			} else {
				sleepBetweenFrames(Property.ftpAlarmTimeBetweenFtp * 1000);
			}
			
		}
		
		// Stopping before firstAlarmWillFireAt means the alarm was turned off within the grace
		// period, so the images saved for that run are removed.
		if (needToCalculate
				&& (directoryForImages != null)
				&& (firstAlarmWillFireAt > System.currentTimeMillis())) {
			
			EyeOfHorus.deleteDirectory(new File(directoryForImages));
		}
		
		// Alarm thread is no longer running. Stop other threads.
		if ((soundAlarmThread != null) && soundAlarmThread.isAlive()) {
			soundAlarmThread.stopThread();
		}
		
		if ((phoneAlarmThread != null) && phoneAlarmThread.isAlive()) {
			phoneAlarmThread.stopThread();
		}
		
		if ((emailAlarmThread != null) && emailAlarmThread.isAlive()) {
			emailAlarmThread.stopThread();
		}
		
		if ((ftpAlarmThread != null) && ftpAlarmThread.isAlive()) {
			ftpAlarmThread.stopThread();
		}
		
		Property.writeErrorsTotalToFile();
		
		Property.logInfo("Alarm thread finished", "Info", Property.FILE);
	}
	
	
	/**
	 * Method that selects the key-frame used to compare
	 * the current picture with.
	 * <br><br>
	 * If a new key-frame is forced, or if Property.detectMovement is set,
	 * the last grabbed frame becomes the key-frame. Otherwise a new
	 * key-frame is taken only after Property.timeBetweenKeyFrames seconds.
	 * 
	 */
	protected void setKeyFrame() {
		
		// differentPixels sets forceKeyFrame when a frame is all black in total darkness mode, so
		// the current frame becomes the reference at once.
		if (forceKeyFrame == true) {
			
			long currentTimeMillis = System.currentTimeMillis();
			keyBufferedImage = currentImage;
			keyFrame = currentFrame;
			keyFrameDate = new Date();
			nextKeyFrame = currentTimeMillis + (Property.timeBetweenKeyFrames * 1000);
		
		} else {
			if (Property.detectMovement) {
				// Capture a key-frame every frame.
				// I.e., the key-frame is the last captured image.
				keyBufferedImage = currentImage;
				keyFrame = currentFrame;
				keyFrameDate = new Date();
			
			} else {
				// Get a new key-frame only if time to do so has come.
				long currentTimeMillis = System.currentTimeMillis();
				
				if (currentTimeMillis > nextKeyFrame) {
					keyBufferedImage = currentImage;
					keyFrame = currentFrame;
					keyFrameDate = new Date();
					nextKeyFrame = currentTimeMillis
							+ (Property.timeBetweenKeyFrames * 1000);
				}
			}
		}
	}
	
	
	/**
	 * Set the following meta data:
	 * <br>
	 * <ul>
	 *     <li> Total number of pixels in the area that is being checked. </li>
	 *     <li> Maximum number of different pixels that triggers the alarm. </li>
	 *     <li> Number of different pixels (curren frame compared to key-frame). </li>
	 * </ul>
	 * 
	 *     
	 * @param currentFrame Raster with the data to be compared with the key-frame.
	 */
	protected void setPixelsData(Raster currentFrame) {
		// Area, in pixels, of the region being checked.
		totalPixels = (Property.endX - Property.startX) * (Property.endY - Property.startY);
		
		// Max number of pixels that should be different in order to
		// fire the alarm.
		maxDifferentPixels = Math.round(totalPixels * Property.threshold / 10000);
		
		// Calculate real number of pixels in the current image that are different
		currentDif = differentPixels(keyFrame, 
									currentFrame,
									Property.startX,
									Property.startY,
									Property.endX,
									Property.endY,
									Property.sensitivity);
	}
	
	
	/**
	 * Sleep for the specified number of milliseconds,
	 * if the alarm is still alive.
	 * 
	 * @param milliseconds Number of milliseconds to sleep.
	 * 
	 */
	protected void sleepBetweenFrames(int milliseconds) {
		if (alive) {
			try {
			    Thread.sleep(milliseconds);
			} catch (InterruptedException e) { /* Ignore */ }
		}
	}
	
	
	/**
	 * Auxiliary method used to count the total number of
	 * pixels that are different in two images.
	 * 
	 * <p>
	 * A pixel counts as different when any of its red, green or blue
	 * components in the original image lies outside the corresponding
	 * component of the new image plus or minus the tolerance.
	 * </p>
	 * 
	 * 
	 * @param originalImage Key-frame (or previous frame).
	 * @param newImage Frame to compare.
	 * @param startX Starting x from where pixels will be compared.
	 * @param startY Starting y from where pixels will be compared.
	 * @param endX Last x (exclusive) to compare.
	 * @param endY Last y (exclusive) to compare.
	 * @param tolerancePerColorComponent Allowed variation on each color component.
	 * @return Number of different pixels, or -1 if a frame is all black in total darkness mode.
	 * 
	 */
	protected int differentPixels(Raster originalImage, Raster newImage, int startX, int startY, int endX, int endY, int tolerancePerColorComponent) {
		// Reset on every call, so a forced key-frame lasts for only one comparison.
		frameDifferentPixels = 0;
		
		forceKeyFrame = false;	// Custom boolean to be used for systems that run on
		// total darkness.
		
		boolean originalFrameIsAllBlack = true;
		boolean newFrameIsAllBlack = true;
		
		
		int[] rgbOriginal = new int[3];
		int[] rgbNew = new int[3];
		int redOriginal, greenOriginal, blueOriginal;
		int redNew, greenNew, blueNew;
		int redMax, redMin, greenMax, greenMin, blueMax, blueMin;
		
		
		// End coordinates are exclusive. Region coordinates outside the raster bounds make
		// getPixel throw.
		for (int y = startY; y < endY; y++) {
			for (int x = startX; x < endX; x++) {
				
				originalImage.getPixel(x, y, rgbOriginal);
				newImage.getPixel(x, y, rgbNew);
				
				redOriginal = rgbOriginal[0];
				greenOriginal = rgbOriginal[1];
				blueOriginal = rgbOriginal[2];
				
				redNew = rgbNew[0];
				greenNew = rgbNew[1];
				blueNew = rgbNew[2];
				
				
				// Check if both frames are all black.
				if (Property.totalDarkness) {
					if ((redOriginal == 0) && (greenOriginal == 0) && (blueOriginal == 0)) {
						// Do nothing, original frame is still (and always)
						// in total darkness.
						
					} else {
						originalFrameIsAllBlack = false;
					}
					
					if ((redNew == 0) && (greenNew == 0) && (blueNew == 0)) {
						// Do nothing, new frame is still in total darkness.
						
					} else {
						newFrameIsAllBlack = false;
					}
				}
				
				
				redMax = redNew + tolerancePerColorComponent;
				redMin = redNew - tolerancePerColorComponent;
				
				greenMax = greenNew + tolerancePerColorComponent;
				greenMin = greenNew - tolerancePerColorComponent;
				
				blueMax = blueNew + tolerancePerColorComponent;
				blueMin = blueNew - tolerancePerColorComponent;
				
				// Example: new red 100 with tolerance 15 accepts an original red from 85 to 115. A
				// pixel counts as different if any one channel falls outside its range.
				if ((redOriginal < redMin)
						|| (redOriginal > redMax)
						|| (greenOriginal < greenMin)
						|| (greenOriginal > greenMax)
						|| (blueOriginal < blueMin)
						|| (blueOriginal > blueMax)) {
					
					handleDifferentPixel(x, y);
				}
								
			} // end_for_x
		} // end_for_y
		
		
		// This code avoids the alarm to be fired when the system is checking a scene with total darkness.
		//
		// If either image is completely black, then the alarm should not fire, but a new key-frame should
		// be taken from the camera. Usually, in these situations, the camera is running in night-vision
		// mode.
		if (Property.totalDarkness && (originalFrameIsAllBlack || newFrameIsAllBlack)) {
			forceKeyFrame = true;
			return -1;
		}
		
		
		return frameDifferentPixels;
	}
	
	// Auxiliary way to be called whenever a pixel is different than
	// the corresponding one on the key-frame (or previous one).
	protected void handleDifferentPixel(int x, int y) {
		frameDifferentPixels++;
	}
	
	
	/**
	 * interrupt wakes run from its sleep, and join blocks until run has stopped the helper threads
	 * and cleaned up. Calling this from the alarm thread itself would block forever.
	 */
	public void stopThread() {
		alive = false;
		interrupt();
		try {
		    join();
		} catch (InterruptedException e) { /* Ignore.*/ }
	}
	
	public int getCurrentDif() {
		return currentDif;
	}
	
	public int getMaxDifferentPixels() {
		return maxDifferentPixels;
	}
	
	public int getTotalPixels() {
		return totalPixels;
	}
}
