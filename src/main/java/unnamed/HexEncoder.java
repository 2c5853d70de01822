/*
 * Converts bytes to lowercase hex and back into caller-given arrays, each returning the bytes
 * written: encode writes two digits per byte, so 0xA7 gives 'a', '7'.
 */
package unnamed;

public final class HexEncoder
{
	private static final byte[] DIGITS =
	{
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public static int encode(byte[] in, int inOff, int length, byte[] out, int outOff)
	{
		for(int i = 0; i < length; i++)
		{
			int v = in[inOff + i] & 0xff;
			out[outOff++] = DIGITS[v >>> 4];
			out[outOff++] = DIGITS[v & 0xf];
		}
		return length * 2;
	}

	public static int decode(byte[] in, int inOff, int length, byte[] out, int outOff)
	{
		// Reads digit pairs, so an odd last digit is dropped: 5 digits give 2 bytes.
		for(int i = 0; i + 1 < length; i += 2)
			out[outOff++] = (byte)((Character.digit((char) in[inOff + i], 16) << 4) | Character.digit((char) in[inOff + i + 1], 16));
		return length / 2;
	}
}
