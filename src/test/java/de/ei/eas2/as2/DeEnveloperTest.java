/*
 * Tests DeEnveloper over real loopback sockets: each test writes raw HTTP or SMTP bytes from a
 * peer socket, lets a DeEnveloper read the accepted end through an IOHandler, and checks the
 * parsed headers, body, thrown exceptions and the replies written back. Some tests set system
 * properties, which PropertyReader prefers over eas2.properties, so the after-each step closes
 * every socket and clears those properties before the next test. The MDN, receiver-delivery-option
 * and MIC parsers are tested without a connection.
 */
package de.ei.eas2.as2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.as2.DeEnveloper.MICSpec;
import de.ei.eas2.as2.DeEnveloper.MdnDisposition.DispositionType;
import de.ei.eas2.as2.DeEnveloper.UrlSpec;
import de.ei.eas2.tcpip.IOHandler;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeEnveloperTest {

	/**
	 * connect adds every server and socket it makes to this list so that close() releases all of
	 * them; peer and accepted point only to the latest connection.
	 */
	private final List<Closeable> open = new ArrayList<>();
	private Socket peer;
	private Socket accepted;

	/**
	 * opens a loopback connection, sends the bytes from its peer end and reads the other end with a DeEnveloper
	 */
	private DeEnveloper connect(String sent) throws IOException {
		// Port 0 lets the system pick a free port, and the peer can connect before accept because
		// the connection waits in the backlog of one.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		accepted = server.accept();
		// The read timeout makes a test fail after 5 seconds instead of hanging when the
		// DeEnveloper waits for bytes the peer never sends.
		accepted.setSoTimeout(5000);
		open.addAll(List.of(server, peer, accepted));
		// The whole request is written before anything reads it, which relies on the socket
		// buffers holding these short strings.
		peer.getOutputStream().write(sent.getBytes());
		return new DeEnveloper(new IOHandler(accepted));
	}

	/**
	 * @return all that the DeEnveloper wrote to the peer
	 */
	private String answered() throws IOException {
		// Closing the accepted end's output gives the peer EOF so that readAllBytes returns; call
		// this only after the DeEnveloper has written everything.
		accepted.shutdownOutput();
		return new String(peer.getInputStream().readAllBytes());
	}

	@AfterEach
	void close() throws IOException {
		for (Closeable c : open) {
			c.close();
		}
		// A leftover property would override eas2.properties in later tests.
		System.clearProperty("as2.http.upload.allowed");
		System.clearProperty("as2.http.upload.sslonly");
		System.clearProperty("as2.healthcheck.port");
	}

	@Test
	void readsHttpMessageByEachBodyFraming() throws Exception {
		// Subject is folded onto a tab-started line; the expected "order\tno 1" shows the line
		// break dropped and the tab kept.
		String head = "POST /as2 HTTP/1.1\r\nAS2-From: alice\r\nAS2-To: bob\r\nSubject: order\r\n\tno 1\r\nUser-Agent: curl\r\n";
		// The three framings are Content-Length, chunked with a chunk extension and a trailer
		// line, and no length at all.
		for (String body : new String[] { "Content-Length: 5\r\n\r\nhello",
				"Transfer-Encoding: chunked\r\n\r\n2;x=y\r\nhe\r\n3\r\nllo\r\n0\r\nTrailer: t\r\n\r\n", "\r\nhello" }) {
			DeEnveloper de = connect(head + body);
			// Without a length the body is read up to EOF, so the peer must close its output or
			// readMessage would block until the timeout.
			if (body.startsWith("\r\n")) {
				peer.shutdownOutput();
			}
			assertEquals("hello", de.readMessage().getContent(), body);
			assertEquals("alice", de.getHeaderValue("as2-from"));
			assertEquals("bob", de.getHeaderValue("as2-to"));
			assertEquals("order\tno 1", de.getHeaderValue("subject"));
			assertEquals(">curl<", de.getRemoteServerIdentification());
			assertFalse(de.isHttpUpload());
		}
	}

	@Test
	void answers100ContinueBeforeTheBody() throws Exception {
		DeEnveloper de = connect("POST /as2 HTTP/1.1\r\nExpect: 100-continue\r\nContent-Length: 5\r\n\r\n");
		// readMessage runs on its own thread because it blocks: it writes 100 Continue and then
		// waits for the body, which the main thread sends only after reading that line.
		Future<MimeMessage> message = Executors.newSingleThreadExecutor().submit(de::readMessage);
		assertEquals("HTTP/1.1 100 Continue", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
		peer.getOutputStream().write("hello".getBytes());
		assertEquals("hello", message.get().getContent());
	}

	@Test
	void refusesOtherRequests() throws Exception {
		// With no health check port a GET raises NoSuchMethodException; once the port is set, the
		// same GET gives an IOException instead.
		assertThrows(NoSuchMethodException.class, connect("GET /as2 HTTP/1.1\r\n\r\n")::readMessage);
		System.setProperty("as2.healthcheck.port", "8081");
		// Each pair is a request head and the start of the expected error message.
		String[][] refused = { { "GET /as2 HTTP/1.1", "unknown protocol" },
				{ "POST /other HTTP/1.1", "wrong post request uri" }, { "POST /as2 HTTP/1.1\r\nX-Transformed-From: HTTP/0.9", "SQUID XTF" } };
		for (String[] r : refused) {
			DeEnveloper de = connect(r[0] + "\r\n\r\n");
			assertTrue(assertThrows(IOException.class, de::readMessage).getMessage().startsWith(r[1]), r[0]);
		}
	}

	@Test
	void keepsAllBytesReadPastContentLength() throws Exception {
		// Two bytes are announced but five sent; the first buffer is expected to hold the header
		// lines from Content-Length on plus all five body bytes, so nothing read is lost.
		DeEnveloper de = connect("POST /as2 HTTP/1.1\r\nContent-Length: 2\r\n\r\nhello");
		IOHandler.ReadOverflowException e = assertThrows(IOHandler.ReadOverflowException.class, de::readMessage);
		assertEquals("Content-Length: 2\r\n\r\nhello", new String(e.getBuffer1()));
	}

	@Test
	void takesHttpUploadFromThePath() throws Exception {
		// The path after the upload base gives sender, receiver, file name and subject, in that
		// order.
		String upload = "POST /upload/alice/bob/order.xml/no1 HTTP/1.1\r\nContent-Length: 0\r\n\r\n";
		assertEquals("HTTP upload is NOT allowed", assertThrows(IOException.class, connect(upload)::readMessage).getMessage());
		System.setProperty("as2.http.upload.allowed", "true");
		// A loopback socket is not an SSLSocket, so the upload is refused until sslonly is set to
		// false.
		assertEquals("HTTP upload only allowed for secure connections",
				assertThrows(IOException.class, connect(upload)::readMessage).getMessage());
		System.setProperty("as2.http.upload.sslonly", "false");
		DeEnveloper de = connect(upload);
		de.readMessage();
		assertTrue(de.isHttpUpload());
		assertEquals("alice", de.getHeaderValue("as2-from"));
		assertEquals("bob", de.getHeaderValue("as2-to"));
		assertEquals("attachment; filename=\"order.xml\"", de.getHeaderValue("content-disposition"));
		assertEquals("no1", de.getHeaderValue("subject"));
	}

	@Test
	void readsAcknowledgementAfter100Continue() throws Exception {
		// The interim 100 Continue is skipped, and the Server header is expected in the
		// identification rather than User-Agent.
		DeEnveloper de = connect("HTTP/1.1 100 Continue\r\n\r\n"
				+ "HTTP/1.1 202 Accepted\r\nServer: peer\r\nUser-Agent: agent\r\nContent-Length: 3\r\n\r\nmdn");
		assertEquals("mdn", de.readAcknowledgement().getContent());
		assertEquals(">peer<", de.getRemoteServerIdentification());
		// A DeEnveloper without a connection reports >unknown<.
		assertEquals(">unknown<", new DeEnveloper().getRemoteServerIdentification());
		DeEnveloper refused = connect("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 4\r\n\r\nfail");
		assertTrue(assertThrows(IOException.class, refused::readAcknowledgement).getMessage().startsWith("REMOTE: 500"));
	}

	@Test
	void readsSmtpMessagesOnOneConnection() throws Exception {
		// The dot-stuffed "..dot" should come back as ".dot", and the lone "." ends the DATA.
		String message = "MAIL FROM:<alice>\r\nRCPT TO:<bob>\r\nDATA\r\nAS2-From: alice\r\n\r\n..dot\r\nline\r\n.\r\n";
		DeEnveloper de = connect("EHLO peer\r\n" + message + message.replace("alice", "carol") + "QUIT\r\n");
		assertEquals(".dot\r\nline\r\n", de.readSmtpMessage().getContent());
		assertEquals("alice", de.getHeaderValue("as2-from"));
		// Pending is true here because a second MAIL follows, and false after QUIT has been read.
		assertTrue(de.isMessagePending());
		de.readSmtpMessage();
		assertEquals("carol", de.getHeaderValue("as2-from"));
		assertFalse(de.isMessagePending());
		// Replies in order: 220 greeting; 250 for EHLO, MAIL and RCPT; 354 for DATA; 250 after the
		// end dot; the second message repeats MAIL to end dot without a new greeting; 221 for
		// QUIT.
		assertEquals("220 e-AS2: SERVICE READY\r\n250 OK\r\n250 OK\r\n250 OK\r\n354 SEND DATA\r\n250 OK\r\n"
				+ "250 OK\r\n250 OK\r\n354 SEND DATA\r\n250 OK\r\n221 e-AS2: SERVICE CLOSE\r\n", answered());
	}

	@Test
	void answersSmtpResetAndUnexpectedCommands() throws Exception {
		// RSET is expected to be answered with 250 before SmtpResetException is raised.
		assertThrows(DeEnveloper.SmtpResetException.class, connect("HELO peer\r\nRSET\r\n")::readSmtpMessage);
		assertEquals("220 e-AS2: SERVICE READY\r\n250 OK\r\n250 OK\r\n", answered());
		// DATA before MAIL is answered with 502 and raises an IOException.
		IOException e = assertThrows(IOException.class, connect("HELO peer\r\nDATA\r\n")::readSmtpMessage);
		assertTrue(e.getMessage().startsWith("unknown or unexpected SMTP command"));
		assertEquals("220 e-AS2: SERVICE READY\r\n250 OK\r\n502 ERROR\r\n", answered());
	}

	@Test
	void readsMdnDisposition() {
		DeEnveloper de = new DeEnveloper();
		// The Disposition value is folded over two lines and still parses as processedWarning with
		// lowercased text.
		de.scanMdn("Reporting-UA: peer\r\nDisposition: automatic-action/MDN-sent-automatically;\r\n processed/Warning: duplicate\r\n".getBytes());
		DeEnveloper.MdnDisposition d = DeEnveloper.parseDisposition(de.getHeaderValue("mdn_disposition"));
		assertEquals(DispositionType.processedWarning, d.type);
		assertEquals("warning: duplicate", d.text);
		// No modifier gives processedOK; an error or failure modifier, or a failed type, gives
		// failed; null gives a null type.
		assertEquals(DispositionType.processedOK, DeEnveloper.parseDisposition("a/b; processed").type);
		assertEquals(DispositionType.failed, DeEnveloper.parseDisposition("a/b; processed/error: decryption-failed").type);
		assertEquals(DispositionType.failed, DeEnveloper.parseDisposition("a/b; processed/failure: unsupported").type);
		assertEquals(DispositionType.failed, DeEnveloper.parseDisposition("a/b; failed/failure: unsupported").type);
		assertNull(DeEnveloper.parseDisposition(null).type);
	}

	@Test
	void parsesReceiverDeliveryOptions() {
		DeEnveloper de = new DeEnveloper();
		// The port defaults to 80 or 443 by scheme, and https with no path gives the uri "/".
		for (String[] rdo : new String[][] { { "http://peer/as2", "peer:80/as2 false" }, { "https://peer", "peer:443/ true" },
				{ "https://peer:4443/a/b", "peer:4443/a/b true" } }) {
			UrlSpec u = de.getUrlFromRDO(rdo[0]);
			assertEquals(rdo[1], u.getServer() + ":" + u.getPortno() + u.getUri() + " " + u.isSsl());
		}
		assertEquals("as2@peer", de.getUrlFromRDO("mailto:as2@peer").getEmail());
		assertNull(de.getUrlFromRDO("ftp://peer/as2"));
	}

	@Test
	void parsesMic() {
		MICSpec rcm = DeEnveloper.getMicFromRCM("abc=, sha-256");
		assertEquals("abc=", rcm.getMic());
		assertEquals(MICSpec.ALG_SHA256, rcm.getAlg());
		// Both md5 and sha1 are listed and the test expects md5, the first one.
		String dno = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, md5, sha1";
		assertEquals(MICSpec.ALG_MD5, DeEnveloper.getMicFromDNO(dno).getAlg());
		assertNull(DeEnveloper.getMicFromDNO("signed-receipt-protocol=optional, pkcs7-signature"));
		String[] digests = MICSpec.getDigestAlgorithms();
		// Each index of getDigestAlgorithms should equal its algorithm constant in both
		// directions.
		for (int alg = 0; alg < digests.length; alg++) {
			assertEquals(alg, DeEnveloper.getMicAlgFromString(digests[alg]));
			MICSpec spec = new MICSpec();
			spec.setAlg(alg);
			assertEquals(digests[alg], DeEnveloper.getMicAlgFromSpec(spec));
		}
		// An unknown name falls back to SHA1, and a null spec gives "unknown".
		assertEquals(MICSpec.ALG_SHA1, DeEnveloper.getMicAlgFromString("unknown"));
		assertEquals("unknown", DeEnveloper.getMicAlgFromSpec(null));
	}

}
