/*
 * Encrypts request text with Blowfish in CBC mode with padding and returns it as hex, and derives
 * the activation code from a phone number. setKey must run before transform because only setKey
 * initializes the cipher; doFinal resets it for the next call.
 */
package unnamed;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public final class CodeCipher
{
	private BufferedBlockCipher engine;
	private byte[] key;
	private byte[] input;
	
	public CodeCipher()
	{
		engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
	}
	
	public final void setKey(String code)
	{
		// The hex code is decoded back to its character bytes, and those bytes become the key.
		key = HexCodec.decode(code.getBytes());
		engine.init(true, new KeyParameter(key));
	}
		
	public final String transform(String text)
	{
		input = text.getBytes();
		// getOutputSize includes padding to the 8-byte block, so a 10-byte text fills 16 output
		// bytes and returns 32 hex characters.
		byte[] output = new byte[engine.getOutputSize(input.length)];
		int encodedBytesCount = engine.processBytes(input, 0, input.length, output, 0);
		
		try
		{
			engine.doFinal(output, encodedBytesCount);
		} catch(CryptoException e)
		{
		}
		
		return new String(HexCodec.encode(output));
	}
	
	public static String activationCode(long phone)
	{
		// Example: phone 1000000000 gives 31421000006927, whose 14 digits hex-encode to a
		// 28-character code.
		String value = Long.toString(phone * 31421L + 6927L);
		return new String(HexCodec.encode(value.getBytes()));
	}
}
