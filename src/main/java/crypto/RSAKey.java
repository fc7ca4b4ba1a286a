package crypto;

import java.math.BigInteger;

/**
 *
 * Holds a public RSA key: the modulus and the exponent.
 *
 */
public class RSAKey
{
	private BigInteger	modulus;
	private BigInteger	exponent;

	public RSAKey( BigInteger modulus, BigInteger exponent )
	{
		this.modulus  = modulus;
		this.exponent = exponent;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getExponent()
	{
		return exponent;
	}
}
