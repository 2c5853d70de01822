/*
 * Random number source that replaces Random's generator with a SHA-1 hash chain seeded from the
 * clock. Seeds are fed into the digest. Each request finalizes the digest into a block and hands
 * out its bytes, then feeds a counter and the block back in, so successive calls differ.
 */
package unnamed;

import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;

public final class Sha1Random extends Random
{
	private long counter = 1;
	private SHA1Digest digest = new SHA1Digest();
	private byte[] block = new byte[digest.getDigestSize()];
	private byte[] intBuffer = new byte[4];
	private byte[] longBuffer = new byte[8];

	public Sha1Random()
	{
		// Random's seeded constructor calls setSeed before this class's fields are set up, which
		// is why setSeed skips a zero seed.
		super(0);
		setSeed(System.currentTimeMillis());
	}
	
	private void update(byte[] in)
	{
		digest.update(in, 0, in.length);
	}
	
	/**
	 * Each block has 20 bytes; longer requests get further blocks made by hashing the next counter
	 * with the previous block.
	 */
	private void fillBytes(byte[] out)
	{
		int position = 0;
		digest.doFinal(block, 0);
		for (int i = 0; i != out.length; i++)
		{
			if(position == block.length)
			{
				byte[] bytes = longToBytes(counter++);
				digest.update(bytes, 0, bytes.length);
				digest.update(block,0,block.length);
				digest.doFinal(block,0);
				position = 0;
			}

			out[i] = block[position++];
		}

		// Feeding the counter and block back sets up the next call; without it the next doFinal
		// would hash empty input and repeat the same block.
		byte[] bytes = longToBytes(counter++);
		digest.update(bytes,0,bytes.length);
		digest.update(block,0,block.length);
	}
	
	public final void setSeed(long seed)
	{
		if (seed != 0)
			update(longToBytes(seed));
	}

	public final int nextInt()
	{
		fillBytes(intBuffer);
		int rv = 0;
		for(int i = 0; i < 4; i++)
			rv = (rv << 8) + (intBuffer[i] & 0xFF);
		return rv;
	}
	
	/**
	 * Example: bits 12 uses two bytes and masks with 0xFFF, while for bits 32 the mask cast to int
	 * is -1, which keeps all bits.
	 */
	public final int next(int bits)
	{
		int numBytes = (bits + 7) / 8;
		byte[] tempBuffer = new byte[numBytes];
		int rv = 0;
		fillBytes(tempBuffer);
		for (int i = 0; i < numBytes; i++)
			rv = (rv << 8) + (tempBuffer[i] & 0xFF);
		int mask = (int)((1L << bits) - 1);
		return rv & mask;
	}

	/**
	 * Writes little-endian into a shared buffer, so each result is overwritten by the next call
	 * and must be used at once.
	 */
	private byte[] longToBytes(long x)
	{
		for (int i = 0; i != 8; i++)
		{
			longBuffer[i] = (byte)x;
			x = x >>> 8;
		}
		return longBuffer;
	}
}
