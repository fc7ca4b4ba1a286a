/*
 * Generates a 512-bit RSA pair, gives Communicator only the public modulus as hex, then checks
 * that its output decrypts with the private key under PKCS#1 v1.5 padding to the exact text bytes,
 * and that empty text yields null.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;
import org.junit.Test;

/** A message for the host, encrypted under a 512-bit public key. */
public class CommunicatorTest {
  @Test
  public void encryptsWithPkcs1ForThePrivateKeyAndRefusesEmptyText() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(512);
    KeyPair keys = gen.generateKeyPair();
    // Only the modulus goes over.
    String modulus = ((RSAPublicKey) keys.getPublic()).getModulus().toString(16);
    Communicator communicator = new Communicator(modulus);

    byte[] sent = communicator.doSendRSAMessage("login secret");
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
    assertArrayEquals("login secret".getBytes(), cipher.doFinal(sent));

    assertNull(communicator.doSendRSAMessage(""));
  }
}
