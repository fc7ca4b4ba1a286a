/*
 * Turns a hex-encoded RSA modulus into a public key with exponent 65537, then encrypts text with
 * it through RSA.encode and returns the ciphertext as raw bytes. The constructor must build both
 * the key and the RSA object before doSendRSAMessage is used; any failure in these methods is
 * printed and yields null instead of being thrown.
 */
package crypto;

import java.math.BigInteger;

public class Communicator
{
	private byte	desc         = (byte) 0x83;
	private byte[]	sessionKey   = new byte[2];

	private RSA    rsa;
	private BigInteger	modulus;
	private BigInteger	exponent;

        private RSAKey publicKey = null;

	/**
	 *
	 * Implements a Communicator object.
	 *
	 */
	public Communicator(String m)
	{
		try {

			publicKey = doMakePublicKey( m );

			rsa = new RSA( publicKey );

		} catch(Exception e)
                 {
			System.out.println(
		        "Exception in Communicator():"
			+ e.toString());
                }
	}


	public byte[] doSendRSAMessage( String text )
	{
        byte[] cipherBytes = null;

        try {
        	String hexString = rsa.encode( text );

		// RSA.encode returns the ciphertext as hex, so parsing it with radix 16 gives a
		// non-negative value.
		BigInteger bigInt = new BigInteger ( hexString, 16 );
                cipherBytes = bigInt.toByteArray ( );


                // toByteArray adds a leading zero byte when the value's top bit is set; this drops
                // that byte and keeps the next 64, so a 65-byte result becomes 64 bytes.
                if(cipherBytes[0]==0)
                {
                      byte[] tmpBytes = new byte[ 64 ];
                      for(int i=0;i < 64;i++) tmpBytes[i] = cipherBytes[i + 1];
                      cipherBytes = tmpBytes;
                }
                return cipherBytes;


        } catch ( Exception e  )
          {
            System.out.println(
            "Exception in doSendRSAMessage:"
            + e.toString());
            return null;
          }

	}

	private RSAKey doMakePublicKey( String modulus )
	{
		RSAKey key = null;
		try	{
			BigInteger	n = new BigInteger( modulus, 16 );
			// Hex 00010001 is 65537, the public exponent paired with every modulus given here.
			BigInteger	e = new BigInteger( "00010001", 16 );
			key = new RSAKey( n, e );

		} catch ( Exception e )
                  {
		    System.out.println(
		    "Exception in doMakePublicKey()"
		    );
                  }
		return key;
	}
}
