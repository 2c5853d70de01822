/*
 * Checked crypto exception, a CryptoException with an optional message.
 */
package unnamed;

import org.bouncycastle.crypto.CryptoException;

public final class CipherException extends CryptoException
{
	public CipherException()
	{
	}
	
	public CipherException(String message)
	{
		super(message);
	}
}
