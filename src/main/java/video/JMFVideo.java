package video;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.media.Buffer;
import javax.media.Controller;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.control.FormatControl;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.util.BufferToImage;

/**
 * Used to access webcams via the Java Media Framework.
 */
public class JMFVideo
{

  /**
   * Fields stay null and the size stays -1 until the constructor selects a format; a constructor
   * that throws leaves no usable instance.
   */
  private Player videoPlayer = null;
  private FrameGrabbingControl videoFrameGrabber = null;
  private VideoFormat videoFormat = null;
  private Format[] videoSupportedFormats = null;
  private Component videoAWTComponent = null;
  private int videoWidth = -1;
  private int videoHeight = -1;

  /**
   * Opens the webcam and starts it with the format given as argument. You can
   * pass in "vfw:Microsoft WDM Image Capture (Win32):0" as the webcamName to
   * open a Windows video device.
   * 
   * @param webcamName
   * @param format
   * @param hardwareAccelerated True=the lightweight renderer is not used,
   *          False=the lightweight renderer is used
   * @throws VideoException
   */
  public JMFVideo(String webcamName, VideoFormat format, boolean hardwareAccelerated) throws VideoException
  {
    MediaLocator mediaLocator = new MediaLocator(webcamName);
    DataSource dataSource = null;
    // Load the webcam
    try
    {
      dataSource = Manager.createDataSource(mediaLocator);
    }
    catch (javax.media.NoDataSourceException ndse)
    {
      throw new VideoException("Error starting webcam \"" + webcamName + "\".", 1);
    }
    catch (java.io.IOException ioe)
    {
      throw new VideoException("Error starting webcam \"" + webcamName + "\".", 2);
    }
    // Assure the webcam
    if (!(dataSource instanceof CaptureDevice))
    {
      dataSource.disconnect();
      throw new VideoException("Device \"" + webcamName + "\" is not a webcam.", 3);
    }
    // Video
    FormatControl[] formatControls = ((CaptureDevice) dataSource).getFormatControls();
    if (formatControls == null)
    {
      dataSource.disconnect();
      throw new VideoException("Format could not be set.", 4);
    }
    FormatControl formatControl = null;
    // The first enabled control is used.
    for (int i = 0; i < formatControls.length; i++)
    {
      if (formatControls[i].isEnabled())
      {
        formatControl = formatControls[i];
        break;
      }
    }
    if (formatControl == null)
    {
      dataSource.disconnect();
      throw new VideoException("Format could not be set.", 5);
    }
    videoSupportedFormats = formatControl.getSupportedFormats();
    boolean bFormatSupported = false;
    // The first device format that matches the requested one is kept. This lets a partly specified
    // request pick a concrete format the device offers.
    for (int i = 0; i < videoSupportedFormats.length; i++)
    {
      if (videoSupportedFormats[i].matches(format))
      {
        // This media is supported
        videoFormat = (VideoFormat) videoSupportedFormats[i];
        bFormatSupported = true;
        break;
      }
    }
    if (bFormatSupported)
    {
      // Set the format
      Format fmt = formatControl.setFormat(videoFormat);
      // A null return means the device refused a format it listed as supported.
      if (fmt == null)
      {
        dataSource.disconnect();
        throw new VideoException("Format is supported but could not be set.", 6);
      }
      // Set the size
      videoWidth = (int) videoFormat.getSize().getWidth();
      videoHeight = (int) videoFormat.getSize().getHeight();
      // Set the hardwareAcceleration state
      if (hardwareAccelerated)
        Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, false);
      else
        Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, true);
      try
      {
        videoPlayer = Manager.createPlayer(dataSource);
      }
      catch (javax.media.NoPlayerException npe)
      {
        dataSource.disconnect();
        throw new VideoException("Error creating video player.", 8);
      }
      catch (java.io.IOException ioe)
      {
        dataSource.disconnect();
        throw new VideoException("Error creating video player.", 9);
      }
      // A controller error or an interrupt ends the wait below.
      final boolean[] failed = {false};
      videoPlayer.addControllerListener(new ControllerListener()
      {
        public void controllerUpdate(ControllerEvent event)
        {
          if (event instanceof ControllerErrorEvent)
            failed[0] = true;
        }
      });
      videoPlayer.start();
      // Wait until I'm ready
      while (videoPlayer.getState() != Controller.Started && !failed[0])
      {
        try
        {
          Thread.sleep(250);
        }
        catch (InterruptedException ie)
        {
          Thread.currentThread().interrupt();
          failed[0] = true;
        }
      }
      if (videoPlayer.getState() != Controller.Started)
      {
        videoPlayer.close();
        dataSource.disconnect();
        throw new VideoException("Error starting video player.", 10);
      }
      // Set the video component for later retrieval
      videoAWTComponent = videoPlayer.getVisualComponent();
      // Get the frame grabbing control (for image grabbing)
      videoFrameGrabber = (FrameGrabbingControl) videoPlayer.getControl("javax.media.control.FrameGrabbingControl");
      return;
    }
    else
    {
      dataSource.disconnect();
      throw new VideoException("Format is not supported.", 7);
    }
  }

  /**
   * @return A fresh BufferedImage frame of the specified video.
   */
  public BufferedImage getVideoFrame()
  {
    Buffer buffer = videoFrameGrabber.grabFrame();
    BufferToImage bufferToImage = new BufferToImage((VideoFormat) buffer.getFormat());
    Image image = bufferToImage.createImage(buffer);
    // TODO Improve Performance of this conversion
    BufferedImage bufferedImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = bufferedImage.createGraphics();
    graphics.drawImage(image, null, null);
    graphics.dispose();
    return bufferedImage;
  }

  /**
   * Stops the player and releases the device. The player is not reusable afterwards.
   */
  public void close()
  {
    videoPlayer.close();
    videoPlayer.deallocate();
  }

  // GETTERS
  /**
   * @return The AWT component associated with the video.
   */
  public Component getVideoAWTComponent()
  {
    return videoAWTComponent;
  }

  public int getVideoHeight()
  {
    return videoHeight;
  }

  public int getVideoWidth()
  {
    return videoWidth;
  }

}
