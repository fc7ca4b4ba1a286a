package crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 *
  *
 * Performs the RSA operation required to encode a message.
 * Keys are generated outside this class and always passed in to the
 * constructor.
 *
 */
public class RSA
{
	private RSAKey    key;
	private TextUtil   converter;

	public RSA( RSAKey key ) {
	       this.key = key;
               converter   = new TextUtil();
	}

	/**
	 * Pads the String and encodes it with the key, returning the
	 * result as a hex string.
	 *
	 */
	public String encode ( String text ) {
		byte[] inputBytes = converter.getBytes(text);

                BigInteger	bi = new BigInteger ( inputBytes );

		byte [] tmp = doPadding(inputBytes);
                BigInteger bPadded = new BigInteger(tmp);

		bi = bPadded.modPow( key.getExponent(),
                             key.getModulus() );

		return bi.toString( 16 );
	}


	private byte[] doPadding( byte[] bin )
	{
		// The modulus length in whole bytes. For a 512-bit modulus this is 64.
		int modLength = key.getModulus().bitLength() /8;
		int binLength = bin.length;
		// Three bytes go to the markers. A 10-byte message under a 64-byte modulus gets 51 pad
		// bytes, and a negative length throws.
		int padLength = modLength - 3 - binLength;

		byte[] bT  = new byte[ padLength ];
		byte[] bM  = new byte[ modLength ];

                SecureRandom r = new SecureRandom();
                int tmp=0;
                for (int i = 0; i < padLength; i++ ) {
                 while (tmp == 0) tmp = r.nextInt() & 127;
                 bT[i]=(byte)tmp;
                 tmp=0;
                }


		// The block layout is 00 02 pad 00 message, as in PKCS #1 v1.5 type 2.
		bM[0] = 0;
		bM[1] = (byte) 2;
		for( int i = 0; i < padLength; i++ )
		{
			bM[i+2] = bT[i];
		}
		bM[  padLength + 2] = 0;
		for( int i = 0; i < binLength; i++ )
			bM[ padLength + 3 + i] = bin[i];
		return bM;
	}


	public void setKey( RSAKey key )
	{
		this.key = key;
	}

}
