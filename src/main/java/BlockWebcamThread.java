/*
 * Holds a webcam open in a separate JVM so the main program cannot grab it for a while. run
 * launches the command from Property.videoLocker with the webcam settings appended, and that
 * command ends up in main. main opens the device through JMFVideo, sleeps for the given delay and
 * closes it. Meanwhile the parent thread drains the child's output, waits for it to exit and keeps
 * its exit code, which getSuccess and getReturnCode report once the thread ends.
 */
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.media.Format;
import javax.media.format.VideoFormat;

import video.JMFVideo;
import video.VideoException;

public class BlockWebcamThread extends Thread {
	private String webcamName = null;
	private boolean success = true;
	private int returnCode = 0;
	
	public static void main(String args[]) {
		// The arguments come in the order run appends them: webcam name, encoding, width, height
		// and delay in seconds. Frame rate and data type stay unspecified.
		startWebcam(args[0], new VideoFormat(args[1], new Dimension(Integer.parseInt(args[2]), Integer.parseInt(args[3])), Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED), Integer.parseInt(args[4]));
	}
	
	private static void startWebcam(String webcamName, VideoFormat videoFormat, int delay) {
		JMFVideo video = null;
		try {
			video = new JMFVideo(webcamName, videoFormat, true);
		} catch(VideoException ve) {
			// Exit code 1 tells the launching thread that the device could not be opened.
			System.exit(1);
		}
		
		try {
		    Thread.sleep(delay * 1000);
		} catch (InterruptedException e) { /* Ignore */ }
		
		if (video != null) {
			video.close();
		}
	}
	
	
	public BlockWebcamThread(String webcam) {
		super();
		setName("BWT");
		webcamName = webcam;
	}
	
	public void run() {
		Process player = null;
        Runtime runner = Runtime.getRuntime();
        
        
        ////// Executing other JRE and opening the webcam being used by EyeOfHorus
        // The name is handed on as one argument, whatever spaces it holds.
        Vector<String> command = new Vector<String>(Arrays.asList(Property.videoLocker.split(" ")));
        // For a videoLocker of "a b", the command becomes a, b, name, encoding, width, height,
        // delay.
        Collections.addAll(command, webcamName, Property.videoEncoding, "" + Property.videoWidth, "" + Property.videoHeight, "" + Property.videoLockerDelay);
        
        
        ////// BLOCK THE WEBCAM for delay seconds
        try {
			player = runner.exec(command.toArray(new String[0]));
			
			
		} catch (IOException io) {
			// success turns false only here, when the process cannot be started at all; a child
			// that exits with code 1 still leaves it true.
			success = false;
			return;
		}
		
		BufferedReader input = new BufferedReader(new InputStreamReader(player.getInputStream()));
		String line = null;
        
		try {
			// Both streams are read to their end so the child never stalls on a full output pipe
			// before waitFor.
			while ((line = input.readLine()) != null) { /* Ignore */ }
			input.close();
		} catch (IOException io) { /* Ignore */ }
		
		input = new BufferedReader(new InputStreamReader(player.getErrorStream()));
		
		try {
			while ((line = input.readLine()) != null) { /* Ignore */ }
			input.close();
			player.getOutputStream().close();
		} catch (IOException io) { /* Ignore */ }
		
		try {
			returnCode = player.waitFor();
		} catch(InterruptedException ie) { /* Ignore */ }
		
	}
	

	public boolean getSuccess() {
		return success;
	}
	
	public int getReturnCode() {
		return returnCode;
	}
}
