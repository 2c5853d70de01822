package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the service's own server, which is not to be had: it answers the app's requests
 * (POST /mobile/incoming.aspx) for one account, phone and secret code, with the contacts, cards
 * and forms in records.txt beside it. Reached through the app's proxy settings, so any Host goes.
 * Usage: StandInServer PORT PHONE CODE
 */
public final class StandInServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2]);
		System.out.println("Stand-in server on port " + server.getAddress().getPort() + " for " + args[1]);
	}

	public static HttpServer start(int port, long phone, String code) throws IOException {
		List<String> records = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(StandInServer.class.getResourceAsStream("records.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; )
				if (!line.trim().isEmpty())
					records.add(line);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mobile/incoming.aspx", exchange -> {
			String status = answer(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1), phone, code, records);
			StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><response>");
			while (page.length() < 154)
				page.append(' ');
			byte[] body = page.append(status).append("</response>").toString().getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** The status part of an answer: OK;N;record;…; or ERROR;E;message; */
	static String answer(String body, long phone, String code, List<String> records) {
		String sender = "";
		String data = "";
		for (String pair : body.split("&")) {
			if (pair.startsWith("phone="))
				sender = pair.substring(6);
			else if (pair.startsWith("data="))
				data = pair.substring(5).replaceFirst("[^0-9a-f].*", "");
		}
		if (!sender.equals(code))
			return "ERROR;1;Unknown phone or code;";
		String request;
		try {
			byte[] sent = Hex.decode(data);
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
			cipher.init(false, new KeyParameter(Long.toString(phone * 31421 + 6927).getBytes(StandardCharsets.US_ASCII)));
			byte[] out = new byte[cipher.getOutputSize(sent.length)];
			int length = cipher.processBytes(sent, 0, sent.length, out, 0);
			length += cipher.doFinal(out, length);
			request = new String(out, 0, length, StandardCharsets.ISO_8859_1);
		} catch (InvalidCipherTextException | RuntimeException e) {
			return "ERROR;2;Request not readable;";
		}
		StringBuilder answer = new StringBuilder();
		int count = 0;
		for (String record : records)
			if (request.startsWith("t=" + record.substring(0, record.indexOf('|')) + ";")) {
				answer.append(record.substring(record.indexOf('|') + 1)).append(';');
				count++;
			}
		if (count == 0)
			return "ERROR;3;Unknown request;";
		return "OK;" + count + ";" + answer;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
