import video.VideoException;

/**
 * Communication exception.
 */
public class PhoneException extends VideoException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * Creates a new communication exception with the given message string and error number.
	 * @param message a phone exception message
	 * @param errorNum an error number
	 */
	public PhoneException(String message, int errorNum)
	{
		// The error number is kept by the superclass and read back as errorNumber in
		// getIdentifier().
		super(message, errorNum);
	}
	
	/**
	 * Returns the communication error identifier string.
	 */
	public String getIdentifier()
	{
		// Produces, for example, "Phone Error #3" when the error number is 3.
		return "Phone Error #" + errorNumber;
	}
}
