/*
 * Hex helpers around HexEncoder: encode returns twice the input length, and decode allocates half
 * the input length for its output.
 */
package unnamed;

public final class HexCodec
{
	public static byte[] encode(byte[] in)
	{
		return encodeRange(in, 0, in.length);
	}
	
	private static byte[] encodeRange(byte[] in, int inOff, int length)
	{
		byte[] out = new byte[length * 2];

		HexEncoder.encode(in, inOff, length, out, 0);

		return out;
	}
	
	public static byte[] decode(byte[] in)
	{
		byte[] out = new byte[in.length / 2];

		HexEncoder.decode(in, 0, in.length, out, 0);

		return out;
	}
}
