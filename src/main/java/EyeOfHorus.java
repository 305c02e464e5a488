import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.swing.JFrame;

/**
 * The program's main window and the helpers the other classes share.
 */
public class EyeOfHorus {
	/** Parent of every dialog. */
	public static JFrame frame = null;
	
	/**
	 * Names of the JMF capture devices that deliver video.
	 */
	public static Vector<String> NamesOfAvailableWebcams() {
		Vector<String> names = new Vector<String>();
		for (Object device : CaptureDeviceManager.getDeviceList(new VideoFormat(null, null, Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED))) {
			names.add(((CaptureDeviceInfo) device).getName());
		}
		return names;
	}
	
	/**
	 * Deletes the directory and everything in it.
	 */
	public static void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		directory.delete();
	}
	
	/**
	 * Fixes the minimum, maximum and preferred size of the component.
	 */
	public static void setSize(Component component, Dimension size) {
		component.setMinimumSize(size);
		component.setMaximumSize(size);
		component.setPreferredSize(size);
	}
	
	/**
	 * Centres the window on the screen.
	 */
	public static void center(Window window) {
		window.setLocationRelativeTo(null);
	}
}
