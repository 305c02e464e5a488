import video.VideoException;

/**
 * Sound exception.
 */
public class SoundException extends VideoException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * Creates a new sound exception with the given message string and error number.
	 * @param message a sound exception message
	 * @param errorNum an error number
	 */
	public SoundException(String message, int errorNum)
	{
		// The error number is kept by the superclass and read back as errorNumber in
		// getIdentifier().
		super(message, errorNum);
	}
	
	/**
	 * Returns the sound error identifier string.
	 */
	public String getIdentifier()
	{
		// Produces, for example, "Sound Error #2" when the error number is 2.
		return "Sound Error #" + errorNumber;
	}
}
