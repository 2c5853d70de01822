/*
 * Checks that CodeCipher's output decrypts with Bouncy Castle's padded Blowfish-CBC under a key
 * built from the phone number, and that Sha1Random gives bounded, varying values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class CryptoTest {
	@Test
	public void codeCipherOutputDecryptsUnderTheActivationKey() throws Exception {
		CodeCipher cipher = new CodeCipher();
		cipher.setKey(CodeCipher.activationCode(5551234567L));
		// transform returns hex text, so it is decoded to cipher bytes first.
		byte[] sent = HexCodec.decode(cipher.transform("t=1;").getBytes());

		PaddedBufferedBlockCipher blowfish = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
		// The key is the decimal digits of phone * 31421 + 6927; the round trip passes only if
		// CodeCipher encrypted under that key.
		blowfish.init(false, new KeyParameter(Long.toString(5551234567L * 31421 + 6927).getBytes()));
		byte[] out = new byte[blowfish.getOutputSize(sent.length)];
		int n = blowfish.processBytes(sent, 0, sent.length, out, 0);
		n += blowfish.doFinal(out, n);
		assertEquals("t=1;", new String(out, 0, n));
	}

	@Test
	public void sha1RandomGivesBitsInRange() {
		Sha1Random random = new Sha1Random();
		int first = random.next(4);
		boolean varies = false;
		for (int i = 0; i < 50; ++i) {
			int value = random.next(4);
			// next(4) must stay within 4 bits, 0 to 15.
			assertTrue(value >= 0 && value < 16);
			varies |= value != first;
		}
		assertTrue(varies);
		// Two draws in a row must differ, and a long must not be zero.
		assertNotEquals(random.nextInt(), random.nextInt());
		assertNotEquals(0L, random.nextLong());
	}
}
