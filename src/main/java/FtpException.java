/*
 * Labels FTP alarm failures with an "Ftp Error #" identifier built from the error number.
 */
import video.VideoException;

public class FtpException extends VideoException {

	private static final long serialVersionUID = 1L;
	
	public FtpException(String message, int errorNum){
		super(message,errorNum);
	}
	
	public String getIdentifier(){
		return "Ftp Error #" + errorNumber;
	}
}
