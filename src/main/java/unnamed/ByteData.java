/*
 * Cipher parameter holding its own copy of a byte array, so later changes to the caller's buffer
 * do not reach data.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;

public final class ByteData implements CipherParameters
{
	public byte[] data;
	
	public ByteData(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}
	
	private ByteData(byte[] buffer, int position, int length)
	{
		data = new byte[length];
		System.arraycopy(buffer, position, data, 0, length);
	}
}
