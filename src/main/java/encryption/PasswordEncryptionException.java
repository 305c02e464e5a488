package encryption;

/**
 * Wrapper class for all exceptions thrown while encrypting or decrypting
 * passwords.
 * 
 */
public class PasswordEncryptionException extends Exception {
  /**
   * Serial version uid.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a PasswordEncryption exception with the given exception.
   * 
   * @param e
   *          the cause.
   */
  public PasswordEncryptionException(Throwable e) {
    super(e);
  }

} // PasswordEncryptionException class.
