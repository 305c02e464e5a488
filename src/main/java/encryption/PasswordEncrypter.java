package encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Encrypts and decrypts passwords using DES or Triple-DES encryption.
 * <p>
 * Encrypted passwords are base-64 encoded, resulting in a readable string.
 * Similarly, when decrypting passwords, <b>make sure</b> that the passwords to
 * be decrypted are base-64-encoded-and-encrypted versions of the true
 * passwords. Failures are wrapped in a
 * <code>PasswordEncryptionException</code>; null or empty keys and passwords
 * are rejected with an <code>IllegalArgumentException</code>.
 * </p>
 * 
 */
public class PasswordEncrypter {
  // //////////////////
  // Static Variables
  // ////////////////
  // Triple-DES encryption.
  /** The des ede encryption type. */
  public static final String DESEDE_ENCRYPTION_TYPE = "DESEDE";

  // Single DES encryption (much weaker).
  /** The des encryption type. */
  public static final String DES_ENCRYPTION_TYPE    = "DES";

  // ///////////
  // Instance
  // /////////
  private SecretKeyFactory   keyFactory             = null;

  private KeySpec            keySpec                = null;

  private Cipher             cipher                 = null;

  /**
   * Constructs a new <code>PasswordEncrypter</code> object using the
   * default encryption key.
   * 
   * @param encryptionType the encryption type
   * @throws PasswordEncryptionException
   *           If there is any kind of exception while attempting to initialize
   *           the <code>PasswordEncrypter</code> with the given encryption
   *           type code.
   */
  public PasswordEncrypter(String encryptionType)
      throws PasswordEncryptionException {
    this(encryptionType, "REPLACE_WITH_ENCRYPTION_KEY_OF_24_PLUS_CHARS");
  }

  /**
   * Constructs a new <code>PasswordEncrypter</code> object using the given
   * encryption key. Sets up the Java <code>SecretKeyFactory</code> object,
   * the key specification and the <code>Cipher</code> object for use in
   * future encryption/decryption calls.
   * 
   * @param encryptionType
   *          Whether to use DES encryption or Triple-DES encryption; receives
   *          a value of either <code>PasswordEncrypter.DES_ENCRYPTION_TYPE</code>
   *          or <code>PasswordEncrypter.DESEDE_ENCRYPTION_TYPE</code>
   * @param encryptionKey
   *          The encryption key used to encrypt or decrypt. Must be a String of
   *          at least 24 characters (ignoring surrounding whitespace). This key
   *          cannot be changed after the <code>PasswordEncrypter</code> object
   *          is constructed.
   * @throws PasswordEncryptionException
   *           If there is any kind of exception while attempting to initialize
   *           the <code>PasswordEncrypter</code> with the given encryption
   *           type code.
   */
  public PasswordEncrypter(String encryptionType, String encryptionKey)
      throws PasswordEncryptionException {
    super();

    // Make sure we got a decent key.
    if (encryptionKey == null)
      throw new IllegalArgumentException("Encryption key is null.");
    else if (encryptionKey.trim().length() < 24) {
      throw new IllegalArgumentException(
          "Encryption key is too small (must have at least 24 characters).");

    }
    try {
      // Key bytes.
      final byte[] keyAsBytes = encryptionKey.getBytes("UTF8");

      // Use Triple-DES for encryption.
      if (encryptionType.equals(DESEDE_ENCRYPTION_TYPE)) {
        keySpec = new DESedeKeySpec(keyAsBytes);
      }
      // Use single DES.
      else if (encryptionType.equals(DES_ENCRYPTION_TYPE)) {
        keySpec = new DESKeySpec(keyAsBytes);
      }
      // Unsupported type.
      else {
        throw new IllegalArgumentException(
            "Encryption type not supported: \"" + encryptionType + "\".");
      }

      // Create a Java secret key factory.
      keyFactory = SecretKeyFactory.getInstance(encryptionType);

      // Create the Cipher object used to encrypt and decrypt; it is
      // initialized for the chosen mode on each call.
      cipher = Cipher.getInstance(encryptionType);
    }
    catch (InvalidKeyException e) {
      throw new PasswordEncryptionException(e);
    }
    catch (UnsupportedEncodingException e) {
      throw new PasswordEncryptionException(e);
    }
    catch (NoSuchAlgorithmException e) {
      throw new PasswordEncryptionException(e);
    }
    catch (NoSuchPaddingException e) {
      throw new PasswordEncryptionException(e);
    }
  } // constructor.

  /**
   * Encrypts and base-64 encodes the given clear text password so that it can
   * be stored as a simple String.
   * 
   * @param clearTextPassword
   *          The clear text password to encrypt.
   * @return The encrypted, base-64 encoded password.
   * @throws PasswordEncryptionException
   *           If there is any kind of encryption or encoding error.
   */
  public String encryptPassword(String clearTextPassword)
      throws PasswordEncryptionException {
    // Clear text password must look good.
    if ((clearTextPassword == null) || (clearTextPassword.trim().length() == 0)) {
      throw new IllegalArgumentException("Clear text password is empty or null.");
    }

    try {
      // Generate the secret key from the key specification.
      final SecretKey key = keyFactory.generateSecret(keySpec);

      // Initialize the Cipher object for encryption.
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // Encrypt the data.
      final byte[] cleartext = clearTextPassword.getBytes("UTF8");
      final byte[] ciphertext = cipher.doFinal(cleartext);

      // Encode into base 64 so that the byte stream is converted into
      // an ASCII string.
      return Base64.getMimeEncoder().encodeToString(ciphertext);
    }
    catch (Exception e) {
      throw new PasswordEncryptionException(e);
    }
  } // encryptPassword method.

  /**
   * Decrypts the given encrypted password.
   * 
   * @param encryptedPassword
   *          The encrypted password to decrypt.
   * @return The decrypted password.
   * @throws PasswordEncryptionException
   *           If there is any kind of encryption or base-64-decoding error.
   */
  public String decryptPassword(String encryptedPassword)
      throws PasswordEncryptionException {
    // Encrypted password must look good.
    if ((encryptedPassword == null) || (encryptedPassword.trim().length() <= 0)) {
      throw new IllegalArgumentException(
          "Encrypted password is empty or null.");
    }

    try {
      // Generate the secret key from the key specification.
      final SecretKey key = keyFactory.generateSecret(keySpec);

      // Initialize the Cipher object for decryption.
      cipher.init(Cipher.DECRYPT_MODE, key);

      // Decode the base-64 encoded password bytes first.
      final byte[] cleartext = Base64.getMimeDecoder().decode(encryptedPassword);

      // Decrypt and turn the resulting UTF-8 bytes back into a String.
      final byte[] ciphertext = cipher.doFinal(cleartext);
      return new String(ciphertext, "UTF8");
    }
    catch (Exception e) {
      throw new PasswordEncryptionException(e);
    }
  } // decryptPassword method.

} // PasswordEncrypter class.
