/*
 * Labels email alarm failures with an "Email Error #" identifier built from the error number.
 */
import video.VideoException;

public class EmailException extends VideoException {

	private static final long serialVersionUID = 1L;
	
	public EmailException(String message, int errorNum){
		super(message,errorNum);
	}
	
	public String getIdentifier(){
		return "Email Error #" + errorNumber;
	}
}
