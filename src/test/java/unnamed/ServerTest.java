/*
 * Runs the app against a local HTTP server reached through the JVM proxy properties, covering a
 * fetch of all three lists, reading them back from the record store once the server is gone,
 * cancelling, a refused account and failed connections. Each test starts the server with an
 * account code; a different code makes it refuse, and stopping it makes connections fail. The
 * server is stopped after every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

public class ServerTest {
	private HttpServer server;

	/** The stand-in on a free port, for account 5551234567 with this code; the app reaches it through the proxy settings. */
	private void serve(String code) throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for the proxy
		// setting.
		server = StandInServer.start(0, 5551234567L, code);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/** Opens menu item 0-2 (contacts, cards, forms) and waits for the list. */
	private static void open(Phone phone, int item) throws Exception {
		// Counts DOWNs from row 0, which holds after activation and after each SOFT_RIGHT back to
		// the menu, since showScreen resets focus.
		for (int i = 0; i < item; ++i)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// An empty stored list makes opening it fetch, so this waits for that fetch.
		waitFetch(phone);
	}

	/** Waits for the answer to be handled: the form's thread handles it holding the form's lock. */
	private static void waitFetch(Phone phone) throws Exception {
		// Gives up after about 5 s (100 × 50 ms) without failing; the assertions that follow then
		// report the problem.
		for (int i = 0; i < 100; ++i) {
			// Reads fetching under the form's lock, so it is not seen midway through poll.
			synchronized (phone.form) {
				if (!phone.form.fetching)
					return;
			}
			Thread.sleep(50);
		}
	}

	private static String names(Phone phone) {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < phone.form.names.length; ++i)
			names.append(phone.form.bytesToString(phone.form.names[i])).append('/');
		return names.toString();
	}

	@Test
	public void listsAreFetchedStoredAndReadBackWithoutTheServer() throws Exception {
		serve("secret123");
		Phone phone = new Phone().activate();
		open(phone, 0);
		assertEquals("John Smith/Anna Petrova/Omar Haddad/", names(phone));
		assertEquals("Anna Petrova", phone.midlet.serverResponseParameter(1, 3));
		phone.press(Phone.FIRE);
		assertEquals(2, phone.form.screen);
		// Fields are joined by byte 31, which bytesToString shows as a line break, hence the
		// replace.
		assertEquals("101\u001f+15550101\u001fJohn Smith\u001f+15550102\u001fjohn.smith@example.com\u001f12 Main St, Springfield\u001fColleague".replace('\u001f', '\n'),
				phone.form.bytesToString(phone.form.entryView.getText()));
		// The first SOFT_RIGHT returns from the entry to the list, the second from the list to the
		// menu.
		phone.press(Phone.SOFT_RIGHT).press(Phone.SOFT_RIGHT);
		open(phone, 1);
		assertEquals("Visa/Loyalty/", names(phone));
		phone.press(Phone.SOFT_RIGHT);
		open(phone, 2);
		assertEquals("Leave request/Expense report/Address change/", names(phone));
		phone.press(Phone.FIRE);
		// A form entry has four fields, one per line.
		assertEquals(4, phone.form.bytesToString(phone.form.entryView.getText()).split("\n").length);

		server.stop(0);
		// With the server gone and the app restarted, each list must come from the record store
		// without a fetch, so no message appears.
		phone.restart();
		String[] expected = { "John Smith/Anna Petrova/Omar Haddad/", "Visa/Loyalty/", "Leave request/Expense report/Address change/" };
		for (int item = 0; item < 3; ++item) {
			open(phone, item);
			assertEquals("", phone.form.message);
			assertEquals(expected[item], names(phone));
			phone.press(Phone.SOFT_RIGHT);
		}
	}

	@Test
	public void aFetchCanBeCancelled() throws Exception {
		serve("secret123");
		Phone phone = new Phone().activate();
		phone.press(Phone.FIRE);
		// FIRE on menu row 0 opens contacts; with nothing stored the fetch starts at once.
		assertTrue(phone.form.fetching);
		assertEquals("Connecting...", phone.form.message);
		phone.press(Phone.SOFT_RIGHT);
		assertFalse(phone.form.fetching);
		// Cancelling leaves the list empty, as nothing was stored.
		assertEquals(0, phone.form.names.length);
	}

	@Test
	public void theServersRefusalIsShownAndNothingStored() throws Exception {
		serve("other1234");
		Phone phone = new Phone().activate();
		open(phone, 0);
		assertEquals("Unknown phone or code", phone.form.message);
		assertEquals(0, phone.form.names.length);
		// The contacts length store still holds its single zero byte, which loadList reads as no
		// entries.
		assertArrayEquals(new byte[] { 0 }, phone.midlet.getRmsData(2));
	}

	@Test
	public void aFailedConnectionSwitchesBetweenStreamAndHttp() throws Exception {
		serve("secret123");
		// A stopped server makes each connection fail.
		server.stop(0);
		Phone phone = new Phone().activate();
		open(phone, 0);
		assertEquals("Connection failed", phone.form.message);
		// Each failed attempt flips the stored transport between http and stream; a successful
		// fetch leaves it as it is.
		assertEquals("http", Phone.record("Telepat", 6));
		phone.press(Phone.SOFT_LEFT);
		waitFetch(phone);
		assertEquals("Connection failed", phone.form.message);
		assertEquals("stream", Phone.record("Telepat", 6));
		phone.press(Phone.SOFT_LEFT);
		waitFetch(phone);
		assertEquals("http", Phone.record("Telepat", 6));

		serve("secret123");
		phone.press(Phone.SOFT_LEFT);
		waitFetch(phone);
		assertEquals("John Smith/Anna Petrova/Omar Haddad/", names(phone));
		assertEquals("http", Phone.record("Telepat", 6));
	}
}
