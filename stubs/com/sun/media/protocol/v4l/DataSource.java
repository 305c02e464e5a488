/*
 * Stand-in for JMF's Video4Linux capture source, which the cross-platform JMF jar lacks, and for
 * the webcam behind it (there is none here). Manager.createDataSource finds it for "v4l:" locators.
 * Its frames are the pictures of a folder (system property webcam.frames, default stubs/webcam),
 * in name order, each shown about a second, looping, scaled to the chosen format.
 */
package com.sun.media.protocol.v4l;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {
	/** The stand-in webcam, under a name of the form JMF gives its V4L devices, and its locator. */
	public static final String DEVICE_NAME = "v4l:Stand-in webcam:0";
	public static final String DEVICE_LOCATOR = "v4l://0";
	public static final Format[] FORMATS = {rgb(320, 240), rgb(640, 480)};
	
	private VideoFormat format = (VideoFormat) FORMATS[0];
	private File folder = new File(System.getProperty("webcam.frames", "stubs/webcam"));
	private BufferTransferHandler handler = null;
	private Thread pusher = null;
	private long shownSecond = -1;
	private int[] frame = null;
	private long sequence = 0;
	
	private static RGBFormat rgb(int width, int height) {
		return new RGBFormat(new Dimension(width, height), width * height, Format.intArray, 10f, 32, 0xFF0000, 0xFF00, 0xFF);
	}
	
	private final FormatControl formatControl = new FormatControl() {
		public Format getFormat() {
			return format;
		}
		
		public Format setFormat(Format requested) {
			for (Format offered : FORMATS) {
				if (offered.matches(requested)) {
					format = (VideoFormat) offered;
					return format;
				}
			}
			return null;
		}
		
		public Format[] getSupportedFormats() {
			return FORMATS;
		}
		
		public boolean isEnabled() {
			return true;
		}
		
		public void setEnabled(boolean enabled) { }
		
		public Component getControlComponent() {
			return null;
		}
	};
	
	private final PushBufferStream stream = new PushBufferStream() {
		public Format getFormat() {
			return format;
		}
		
		public void read(Buffer buffer) {
			Dimension size = format.getSize();
			buffer.setData(picture(size.width, size.height));
			buffer.setOffset(0);
			buffer.setLength(size.width * size.height);
			buffer.setFormat(format);
			buffer.setSequenceNumber(sequence++);
			// Timestamps are unknown: with clock timestamps the renderer waits on them.
			buffer.setTimeStamp(Buffer.TIME_UNKNOWN);
			buffer.setFlags(Buffer.FLAG_NO_SYNC | Buffer.FLAG_KEY_FRAME);
		}
		
		public void setTransferHandler(BufferTransferHandler transferHandler) {
			handler = transferHandler;
		}
		
		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}
		
		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}
		
		public boolean endOfStream() {
			return false;
		}
		
		public Object[] getControls() {
			return new Object[0];
		}
		
		public Object getControl(String name) {
			return null;
		}
	};
	
	/** The picture of this second, scaled to the size; a folder without pictures gives black. */
	private synchronized int[] picture(int width, int height) {
		long second = System.currentTimeMillis() / 1000;
		if (second != shownSecond || frame == null || frame.length != width * height) {
			shownSecond = second;
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			File[] files = folder.listFiles((parent, name) -> name.matches("(?i).*\\.(jpe?g|png|gif|bmp)"));
			if (files != null && files.length > 0) {
				Arrays.sort(files);
				try {
					BufferedImage image = ImageIO.read(files[(int) (second % files.length)]);
					Graphics2D g = scaled.createGraphics();
					g.drawImage(image, 0, 0, width, height, null);
					g.dispose();
				} catch (IOException e) { /* Shown black. */ }
			}
			frame = scaled.getRGB(0, 0, width, height, null, 0, width);
		}
		return frame;
	}
	
	public String getContentType() {
		return ContentDescriptor.RAW;
	}
	
	/** Only the one stand-in webcam can be opened. */
	public void connect() throws IOException {
		String locator = getLocator().toString();
		if (!locator.equals(DEVICE_NAME) && !locator.equals(DEVICE_LOCATOR)) {
			throw new IOException("No webcam \"" + locator + "\".");
		}
	}
	
	public void disconnect() {
		stop();
	}
	
	/** Pushes about ten frames a second to the transfer handler. */
	public synchronized void start() {
		if (pusher != null) {
			return;
		}
		pusher = new Thread("stand-in webcam") {
			public void run() {
				while (pusher == this) {
					BufferTransferHandler transferHandler = handler;
					if (transferHandler != null) {
						transferHandler.transferData(stream);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		pusher.setDaemon(true);
		pusher.start();
	}
	
	public synchronized void stop() {
		if (pusher != null) {
			pusher.interrupt();
			pusher = null;
		}
	}
	
	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] {stream};
	}
	
	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return new CaptureDeviceInfo(DEVICE_NAME, new MediaLocator(DEVICE_LOCATOR), FORMATS);
	}
	
	public FormatControl[] getFormatControls() {
		return new FormatControl[] {formatControl};
	}
	
	public Object[] getControls() {
		return new Object[] {formatControl};
	}
	
	public Object getControl(String name) {
		return name.equals(FormatControl.class.getName()) ? formatControl : null;
	}
	
	public Time getDuration() {
		return DURATION_UNKNOWN;
	}
}
