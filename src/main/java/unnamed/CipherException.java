package unnamed;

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
