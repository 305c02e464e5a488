/*
 * Checked exception pairing a message with a numeric error code; getIdentifier turns code 7 into
 * the label "Video Error #7".
 */
package video;

public class VideoException extends Exception
{

  private static final long serialVersionUID = 1L;
  /**
   * Numbers 1 to 10 identify which construction step failed.
   */
  protected int errorNumber = -1;

  public VideoException(String message, int errorNum)
  {
    super(message);
    // This overwrites the -1 default, so errorNumber always holds whatever code the caller passed,
    // unchecked.
    this.errorNumber = errorNum;
  }

  // GETTER
  protected int getErrorNumber()
  {
    return errorNumber;
  }

  public String getIdentifier()
  {
    return "Video Error #" + errorNumber;
  }

}
