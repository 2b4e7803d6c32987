/*
 * Reads AS2 transport envelopes from an IOHandler and turns them into MimeMessage objects: HTTP
 * POST requests, HTTP responses to our own sends, and a small SMTP-style dialog. Each read method
 * resets the header map and the byte buffer. It then reads header lines up to the first empty line
 * into both of them, and appends the body, read by Content-Length, chunked transfer or until end
 * of stream, so the MimeMessage parses the transport headers and the body together. The header map
 * stays filled after a read for getHeaderValue, and scanMdn adds mdn_-prefixed entries to it. SMTP
 * state carries across calls through smtpBufferForLastReadLine, which replays a line read after
 * one message at the start of the next. Static helpers parse MDN dispositions, delivery URLs and
 * MIC algorithm names.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * module for parsing the http header of AS2 messages
 * but with the following addon:
 * <li>when starting with an smtp handshake the following application protocol
 * is used (smtp-extension) :
 * <br>
 * S: 220 e-AS2: SERVICE READY
 * <br>
 * C: HELO or EHLO
 * <br>
 * S: 250 OK
 * <br>
 * C: MAIL FROM:xxx
 * <br>
 * S: 250 OK
 * <br>
 * C: RCPT TO:xxx
 * <br>
 * S: 250 OK
 * <br>
 * C: DATA
 * <br>
 * S: 354 SEND DATA
 * <br>
 * C: header lines and data +++++ terminate with . at new line
 * <br>
 * S: 250 OK
 * <br>
 * C: QUIT
 * <br>
 * S: 221 e-AS2: SERVICE CLOSE
 * <br>
 *
 */
public class DeEnveloper {

	private static final String HTTP_POST = "POST";
	private static final String HTTP_GET = "GET";
	private static final String HTTP_PROTOCOL = "HTTP/1.";
	/**
	 * Evaluates to 8, so stripping it from "HTTP/1.1 202 Accepted" leaves " 202 Accepted", with a
	 * leading space.
	 */
	private static final int HTTP_PROTOCOL_LENGTH = "HTTP/x.y".length();

	/**
	 * Each starts with a space to match what getHttpProtocolHeader returns; only the first four
	 * characters, such as " 200", are ever compared.
	 */
	private static final String HTTP_RESP_OK = " 200 OK";
	private static final String HTTP_RESP_CONTINUE = " 100 Continue";
	private static final String HTTP_RESP_DOCUMENT_FOLLOWS = " 200 Document follows";
	private static final String HTTP_RESP_CREATED = " 201 Created";
	private static final String HTTP_RESP_ACCEPTED = " 202 Accepted";
	private static final String HTTP_RESP_NOCONTENT = " 204 No Content";

	/**
	 * Matched as prefixes of the client line after it is upper-cased, so "mail from:<x>" matches
	 * MAIL FROM:.
	 */
	private static final String smtpHelo1 = "HELO";
	private static final String smtpHelo2 = "EHLO";
	private static final String smtpMailFrom = "MAIL FROM:";
	private static final String smtpRcptTo = "RCPT TO:";
	private static final String smtpData = "DATA";
	private static final String smtpQuit = "QUIT";
	private static final String smtpRset = "RSET";

	private static final String smtpRespReady = "220 e-AS2: SERVICE READY";
	private static final String smtpRespClose = "221 e-AS2: SERVICE CLOSE";
	private static final String smtpRespOK = "250 OK";
	private static final String smtpRespError = "502 ERROR";
	private static final String smtpRespData = "354 SEND DATA";

	private static final Logger logger = LoggerFactory.getLogger(DeEnveloper.class);

	/**
	 * Thrown after "250 OK" has already been written for an RSET, which lets callers tell a client
	 * reset apart from a protocol error.
	 */
	public static class SmtpResetException extends IOException {
		public SmtpResetException(String s) {
			super(s);
		}
	}
	
	/**
	 * the SMTP-protocol needs some keep-alive logic, therefore a SMTP command can be read before
	 * it can be interpreted */
	private String smtpBufferForLastReadLine = null;

	/**
	 * Connection used for every read and write; the no-argument constructor leaves it null, so
	 * only methods that don't touch the connection work on such an instance.
	 */
	private IOHandler h = null;
	/**
	 * Keys are lower-cased header names and values keep their original case, minus whitespace
	 * after the colon; it also holds the pseudo-keys "url", the upload-derived entries and the
	 * mdn_ entries.
	 */
	private Map<String, String> header = new HashMap<String, String>();
	private boolean httpUpload = false;
	private boolean is100continue = false;
	private boolean isChunked = false;
	private boolean isSquidXtfBug = false;

	/**
	 * Raw header lines, each ending in CRLF, then the blank line and the body; this is the exact
	 * input given to MimeMessage.
	 */
	private ByteArrayOutputStream databuffer = null;

	private long currentTid = 0;
	private String currentDocId = null;

	public DeEnveloper() {
	}

	public DeEnveloper(IOHandler h) {
		this.h = h;
	}

	public DeEnveloper(IOHandler h, long tid, String docId) {
		this.h = h;
		currentTid = tid;
		currentDocId = docId;
	}

	public boolean isHttpUpload() {
		return httpUpload;
	}

	public String getHeaderValue(String key) {
		return header.get(key);
	}

	/**
	 * A Server header comes from a response and User-Agent from a request, so one of them usually
	 * exists; "Server: foo" yields ">foo<".
	 */
	public String getRemoteServerIdentification() {
		String server = header.get("server");
		if (server == null) {
			server = header.get("user-agent");
		}
		if (server == null) {
			server = "unknown";
		}
		return ">" + server + "<";
	}

	
	/**
	 * reads a complete HTTP AS2-request and returns a parsed message body with all it's header lines
	 * @throws IOException
	 * @throws MessagingException
	 * @throws NoSuchMethodException 
	 */
	public MimeMessage readMessage() throws IOException, MessagingException, NoSuchMethodException {
		header = new HashMap<String, String>();
		databuffer = new ByteArrayOutputStream();
		// Order matters: the request line must be checked first, because an upload URI pre-fills
		// header entries that real headers read afterwards may overwrite.
		checkIfHttpCommandAndUriAreValid();
		Optional<Integer> doclen = readHeader();
		// Raised after the headers but before any body is read, so nothing is written back to the
		// client.
		if (isSquidXtfBug) {
			throw new IOException("SQUID XTF");
		}
		if (is100continue) {
			// A client that sent "Expect: 100-continue" waits for this interim reply before
			// sending the body, so it must go out before readContent.
			String cont = "HTTP/1.1 100 Continue\r\nServer: e-AS2\r\nContent-Length: 0\r\n\r\n";
			h.writeFile(cont.getBytes());
		}
		try {
			readContent(doclen);
			return new MimeMessage(null, new ByteArrayInputStream(databuffer.toByteArray()));
		} catch (OutOfMemoryError e) {
			throw new MessagingException("OutOfMemoryError");
		}
	}
	
	/**
	 * reads an HTTP 200 Okay response, e.g. answer to a sending request 
	 * to the remote host
	 * @throws IOException
	 * @throws MessagingException
	 */
	public MimeMessage readAcknowledgement() throws IOException, MessagingException {
		header = new HashMap<String, String>();
		databuffer = new ByteArrayOutputStream();
		String ackHttpProtocolHeader = getHttpProtocolHeader();
		Optional<Integer> doclen = readHeader();
		// For a 100 interim response its headers are consumed and the method recurses to read the
		// final response that follows on the same stream.
		if (ackHttpProtocolHeader.startsWith(HTTP_RESP_CONTINUE.substring(0, 4))) {
			return readAcknowledgement();
		}
		try {
			readContent(doclen);
			if (!getAckOK(ackHttpProtocolHeader)) {
				// The body is read first so the remote error text is part of the message; toString
				// on the buffer decodes it with the platform charset.
				throw new IOException("REMOTE:" + ackHttpProtocolHeader + " " + databuffer);
			}
			return new MimeMessage(null, new ByteArrayInputStream(databuffer.toByteArray()));
		} catch (OutOfMemoryError e) {
			throw new MessagingException("OutOfMemoryError");
		}
	}

	@Nonnull
	private String getHttpProtocolHeader() throws IOException {
		String line = h.readString();
		logger.debug("[[{}]]", line);
		if (!line.startsWith(HTTP_PROTOCOL)) {
			throw new IOException("LOCAL: unexpected response {" + line + "}");
		}
		return line.substring(HTTP_PROTOCOL_LENGTH);
	}

	/**
	 * Compares only the status code: " 200 OK" and " 200 Document follows" share the prefix "
	 * 200", so any 200, 100, 201, 202 or 204 counts as success whatever its reason phrase.
	 */
	private static boolean getAckOK(String response) {
		return response.startsWith(HTTP_RESP_OK.substring(0, 4)) || response.startsWith(HTTP_RESP_CONTINUE.substring(0, 4))
				|| response.startsWith(HTTP_RESP_DOCUMENT_FOLLOWS.substring(0, 4))
				|| response.startsWith(HTTP_RESP_CREATED.substring(0, 4))
				|| response.startsWith(HTTP_RESP_ACCEPTED.substring(0, 4))
				|| response.startsWith(HTTP_RESP_NOCONTENT.substring(0, 4));
	}

	/**
	 * Flags and length are derived from the map, so the header lines must be read before any of
	 * the checks.
	 */
	private Optional<Integer> readHeader() throws IOException {
		readUntilFirstEmptyLine();
		checkOfChunkedTransferEncoding();
		checkFor100Continue();
		checkForSquidXtfBug();
		return getContentLength();
	}

	/**
	 * The empty terminating line is also written to the buffer, which closes the header block for
	 * the MIME parser. A line starting with a space or tab is folded onto the previous one and
	 * stored again: "Subject: a" then " b" stores "a b" under "subject".
	 */
	private void readUntilFirstEmptyLine() throws IOException {
		String currLine = "";
		String line = "";
		while (true) {
			line = h.readString();
			databuffer.write((line + "\r\n").getBytes());
			if (line.isEmpty()) {
				break;
			}
			logger.debug("[[{}]]", line);
			if (line.startsWith(" ") || line.startsWith("\t")) {
				currLine += line;
			} else {
				currLine = line;
			}
			storeHeader(currLine);
		}
	}

	private void storeHeader(String currLine) {
		// Splits at the first colon only; lines without a colon are ignored and a repeated name
		// keeps the last value. "Content-Length: 42" becomes "content-length" mapped to "42".
		String[] parts = currLine.toLowerCase().split(":", 2);
		if (parts.length == 2) {
			header.put(parts[0], currLine.split(":\\s*", 2)[1]);
		}
	}

	

	private void checkOfChunkedTransferEncoding() {
		String te = header.get("transfer-encoding");
		if (te != null) {
			if (te.equalsIgnoreCase("chunked")) {
				isChunked = true;
			}
		}
	}

	private void checkFor100Continue() {
		String expect = header.get("expect");
		if (expect != null) {
			if (expect.equalsIgnoreCase("100-continue")) {
				is100continue = true;
			}
		}
	}

	private void checkForSquidXtfBug() {
		String xtf = header.get("x-transformed-from");
		if (xtf != null) {
			if (xtf.equalsIgnoreCase("http/0.9")) {
				isSquidXtfBug = true;
			}

		}
	}

	@Nonnull
	private Optional<Integer> getContentLength() {
		Optional<Integer> doclen = Optional.empty();
		String cl = header.get("content-length");
		if (cl != null) {
			// A non-numeric value throws NumberFormatException; with no header the empty result
			// makes readContent read until end of stream.
			doclen = Optional.of(Integer.valueOf(cl));
			logger.debug("doclen: {}", doclen.get());
		}
		return doclen;
	}

	private void checkIfHttpCommandAndUriAreValid() throws IOException, NoSuchMethodException {
		String line = h.readString();
		checkIfHttpCommandIsValid(line);
		// For "POST /as2 HTTP/1.1" the second space-separated token, "/as2", is the URI.
		String uri = line.split(" ")[1];
		header.put("url", uri);
		checkIfUriIsValid(uri);
		if (httpUpload) {
			fillHeaderFromHttpUploadUri(uri);
		}
	}

	private void checkIfHttpCommandIsValid(String line) throws NoSuchMethodException, IOException {

		// GET fails either way: with NoSuchMethodException when no healthcheck port is configured,
		// otherwise with the IOException below because it is not POST.
		if (line.startsWith(HTTP_GET) && StringUtils.isEmpty(PropertyReader.getHealthcheckPort())) {
			throw new NoSuchMethodException("Http : Get is not supported.");
		}

		logger.debug("[[{}]]", line);
		if (!line.startsWith(HTTP_POST)) {
			throw new IOException("unknown protocol {" + line + "}");
		}
	}

	private void checkIfUriIsValid(String uri) throws IOException {
		// An exact match of the configured AS2 URI is accepted as is; any other URI must begin
		// with the upload base and pass both the upload and the SSL settings.
		if (!uri.equals(PropertyReader.getConnHttpUri())) {
			if (uri.startsWith(PropertyReader.getHttpUploadUriBase())) {
				if (!PropertyReader.isHttpUploadAllowed()) {
					throw new IOException("HTTP upload is NOT allowed");
				} else if (!h.isSsl() && PropertyReader.isHttpUploadSslOnly()) {
					throw new IOException("HTTP upload only allowed for secure connections");
				} else {
					httpUpload = true;
				}
			} else {
				throw new IOException("wrong post request uri {" + uri + "}");
			}
		}
	}

	/**
	 * "/upload/A/B/file.txt/Hello" splits into "", "upload", "A", "B", "file.txt", "Hello", so
	 * index 2 is the sender, 3 the recipient, 4 the file name and 5 the subject.
	 */
	private void fillHeaderFromHttpUploadUri(String uri) {
		String uriParts[] = uri.split("/");
		if (uriParts.length > 2) {
			header.put("as2-from", uriParts[2]);
		}
		if (uriParts.length > 3) {
			header.put("as2-to", uriParts[3]);
		}
		if (uriParts.length > 4) {
			header.put("content-disposition", "attachment; filename=\"" + uriParts[4] + "\"");
		}
		if (uriParts.length > 5) {
			header.put("subject", uriParts[5]);
		}
	}

	private void readContent(Optional<Integer> doclen) throws IOException {
		// Chunked transfer takes precedence over Content-Length.
		if (!isChunked) {
			if (doclen.isPresent()) {
				try {
					databuffer.write(h.readFile(doclen.get()));
				} catch (IOHandler.ReadOverflowException e) {
					// Headers plus both partial buffers from the exception are joined and
					// rethrown, so the caller gets every byte received so far.
					databuffer.write(e.getBuffer1());
					databuffer.write(e.getBuffer2());

					throw new IOHandler.ReadOverflowException(databuffer.toByteArray());
				}
			} else {
				databuffer.write(h.readFileUntilEOF());
			}
		} else {
			databuffer.write(h.readFileChunked());
		}
	}
	
	
	/**
	 * reads a complete SMTP-request and returns a parsed message body with all it's header lines
	 * @throws IOException
	 * @throws MessagingException
	 */
	public MimeMessage readSmtpMessage() throws IOException, MessagingException {
		header = new HashMap<String, String>();
		databuffer = new ByteArrayOutputStream();

		// A pending line means the client already began another transaction on this connection, so
		// the 220 greeting and HELO are skipped and that line is checked against MAIL FROM.
		if (smtpBufferForLastReadLine == null) {
			smtpHandshake(smtpRespReady, smtpHelo1, smtpHelo2);
		}
		// Each step writes the reply to the previous command and then reads the next one: 250 for
		// HELO gets MAIL FROM, 250 gets RCPT TO, 250 gets DATA.
		smtpHandshake(smtpRespOK, smtpMailFrom);
		smtpHandshake(smtpRespOK, smtpRcptTo);
		smtpHandshake(smtpRespOK, smtpData);

		h.writeString(smtpRespData);
		// Headers are parsed as for HTTP, but the returned length is ignored; the body ends at a
		// line holding only ".".
		readHeader();

		while (true) {
			String line = h.readString();
			if (line.equals(".")) {
				break;
			}
			int offset = 0;
			// Undoes SMTP dot-stuffing: "..text" is stored as ".text", and every line gets CRLF
			// again.
			if (line.startsWith(".")) {
				offset = 1;
			}
			String buf = line.substring(offset) + "\r\n";
			databuffer.write(buf.getBytes());
		}
		h.writeString(smtpRespOK);

		try {
			// QUIT gets 221; any other line is kept for the next call and isMessagePending turns
			// true. A read failure here is ignored and the message is still returned.
			String line = h.readString(); // optional, if client supports this
											// command
			logger.debug("[[{}]]", line);
			if (line.toUpperCase().startsWith(smtpQuit)) {
				h.writeString(smtpRespClose);
			} else {
				smtpBufferForLastReadLine = line; // has already been read and
													// will be returned then by
													// the next call
			}
		} catch (IOException e) {
		}
		return new MimeMessage(null, new ByteArrayInputStream(databuffer.toByteArray()));

	}

	
	/**
	 * the SMTP-protocol needs some keep-alive logic, therefore a SMTP command can be read before
	 * it can be interpreted */
	private void smtpHandshake(String sndResponse, String expected1, String expected2) throws IOException {
		// The pending line is used once and cleared; no reply is written for it, because the reply
		// before it was already sent.
		String line = smtpBufferForLastReadLine;
		smtpBufferForLastReadLine = null;
		if (line == null) {
			h.writeString(sndResponse);
			line = h.readString();
			logger.debug("[[{}]]", line);
		}

		if (line.toUpperCase().startsWith(expected1)) {
			return;
		}
		if ((expected2 != null) && (line.toUpperCase().startsWith(expected2))) {
			return;
		}

		if (line.toUpperCase().startsWith(smtpRset)) {
			// RSET is acknowledged before the exception, as the client expects.
			h.writeString(smtpRespOK);
			throw new SmtpResetException("received SMTP RSET command but expected " + expected1);
		}

		// Every other command gets 502 and ends the exchange with an IOException.
		h.writeString(smtpRespError);
		throw new IOException("unknown or unexpected SMTP command {" + line + "}");
	}

	/**
	 * the SMTP-protocol needs some keep-alive logic, therefore a SMTP command can be read before
	 * it can be interpreted */
	private void smtpHandshake(String sndResponse, String expected) throws IOException {
		smtpHandshake(sndResponse, expected, null);
	}

	public boolean isMessagePending() {
		return (smtpBufferForLastReadLine != null);
	}
	
	
	
	/**
	 * populates the header data structure of the  
	 * Message Delivery Notification MDN 
	 * which is usually wrapped into an CMS-Container
	 * @param bb the raw MDN content
	 */
	public void scanMdn(byte[] bb) {
		// Folds continuation lines like readUntilFirstEmptyLine but prefixes each key with mdn_
		// and adds to the current map without clearing it, so call it after a read. "Disposition:
		// automatic-action/MDN-sent-automatically; processed" is stored under mdn_disposition;
		// read errors are ignored.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bb)));
			String currLine = "";
			while (in.ready()) {
				String line = in.readLine();
				logger.debug("[[mdn_{}]]", line);
				if (line.startsWith(" ") || line.startsWith("\t")) {
					currLine += line;
				} else {
					currLine = line;
				}
				String[] parts = currLine.toLowerCase().split(":\\s*", 2);
				if (parts.length == 2) {
					header.put("mdn_" + parts[0], currLine.split(":\\s*", 2)[1]);
				}
			}
		} catch (IOException e) {
		}

	}

	
	
	/**
	 *  classes Enums etc. for the   
	 * Message Delivery Notification MDN  
	 *	
	 */
	public static class MdnDisposition {
		public enum DispositionType {processedOK, processedWarning, failed};
		public DispositionType type = null;
		public String text = null;

	}

	/**
	 * The part after the first ";" is split at "/": "x; processed/Warning: low" gives type
	 * processed and text "warning: low", so the result is processedWarning. A null input or one
	 * without ";" leaves both fields null, and so does an unknown type.
	 */
	public static MdnDisposition parseDisposition(String disp) {
		MdnDisposition disposition = new MdnDisposition();
		if (disp == null || !disp.contains(";")) {
			return disposition;
		}
		String typestring = disp.split(";", 2)[1].trim();
		String[] typeparts = typestring.split("/");
		if (typeparts.length > 1) {
			disposition.text = typeparts[1].toLowerCase();
		}
		switch (typeparts[0].toLowerCase()) {
		case "processed":
			disposition.type = MdnDisposition.DispositionType.processedOK;

			if (disposition.text != null) {
				if (disposition.text.startsWith("warning:")) {
					disposition.type = MdnDisposition.DispositionType.processedWarning;
				}
				if (disposition.text.startsWith("error:")) {
					disposition.type = MdnDisposition.DispositionType.failed;
				}
				if (disposition.text.startsWith("failure:")) {
					disposition.type = MdnDisposition.DispositionType.failed;
				}
			}
			break;
		case "failed":
			disposition.type = MdnDisposition.DispositionType.failed;
			break;
		default:
			break;
		}
		return disposition;
	}

	
	/**
	 * additional helper class for storing URL-Attributes
	 */
	public class UrlSpec {

		private String server = null;
		private int portno = 0;
		private String uri = null;
		private String email = null;
		private boolean ssl = false;

		public String getServer() {
			return server;
		}

		public void setServer(String host) {
			this.server = host;
		}

		public int getPortno() {
			return portno;
		}

		public void setPortno(int port) {
			this.portno = port;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public boolean isSsl() {
			return ssl;
		}

		public void setSsl(boolean ssl) {
			this.ssl = ssl;
		}

	}

	
	/**
	 * parser for url-strings
	 * @param rdo : a receptors delivery option, e.g. https://as2.example:443/as2    
	 * @return the parsed URL attributes, or null for an unsupported scheme
	 */
	public UrlSpec getUrlFromRDO(String rdo) {
		if (rdo.startsWith("mailto:")) {
			String email = rdo.substring(7);
			UrlSpec u = new UrlSpec();
			u.setEmail(email);
			return u;
		}
		boolean http = false;
		boolean https = false;
		String rdostring = "";
		if (rdo.startsWith("http://")) {
			rdostring = rdo.substring(7);
			http = true;
		}
		if (rdo.startsWith("https://")) {
			rdostring = rdo.substring(8);
			https = true;
		}

		if (!http && !https) {
			return null;
		}

		String[] rdoparts = rdostring.split("/", 2);
		String[] tcpip = rdoparts[0].split(":");

		UrlSpec u = new UrlSpec();
		u.setServer(tcpip[0]);
		u.setPortno(http ? 80 : 443);

		if (tcpip.length > 1) {
			try {
				u.setPortno(Integer.parseInt(tcpip[1]));
			} catch (NumberFormatException e) {
			}
		}
		if (rdoparts.length > 1) {
			u.setUri("/" + rdoparts[1]);
		} else {
			u.setUri("/");
		}

		u.setSsl(https);
		return u;
	}
	
	
	/**
	 * additional helper class for storing MIC-Attributes
	 *
	 */
	public static class MICSpec {
		/**
		 * Array positions match the ALG_ constants, 0 = SHA1 up to 5 = sha-512, and the names
		 * equal those returned by getMicAlgFromSpec.
		 */
		private static String supportedDigests[] = { "SHA1", "MD5", "sha-224", "sha-256", "sha-384", "sha-512" };
		public static final int ALG_SHA1 = 0;
		public static final int ALG_MD5 = 1;
		public static final int ALG_SHA224 = 2;
		public static final int ALG_SHA256 = 3;
		public static final int ALG_SHA384 = 4;
		public static final int ALG_SHA512 = 5;

		private String mic = "";

		private int alg = ALG_SHA1;

		public int getAlg() {
			return alg;
		}

		public void setAlg(int alg) {
			this.alg = alg;
		}

		public String getMic() {
			return this.mic;
		}

		public void setMic(String mic) {
			this.mic = mic;
		}

		public static String[] getDigestAlgorithms() {
			return supportedDigests;
		}

		public static String getDefaultDigestAlgorithm() {
			return "SHA1";
		}

		@Override
		public String toString() {
			return alg + ": " + mic;
		}

	}
	
	/**
	 * parser for message integrity check string
	 * @param rcm
	 * @return a parsed MIC-Specification-Object containing the MIC-raw string plus an algoritm-id
	 */
	public static MICSpec getMicFromRCM(String rcm) {
		// "abc==, sha-256" gives mic "abc==" and SHA-256; the leading space is harmless because
		// matching looks at the suffix. Without a comma the algorithm stays SHA1.
		String[] micparts = rcm.split(",");
		MICSpec m = new MICSpec();
		m.setMic(micparts[0]);
		if (micparts.length > 1) {
			m.setAlg(getMicAlgFromString(micparts[1]));
		}
		return m;
	}

	/**
	 * Lower-cases, then matches by suffix, so "SHA-256" and "sha256" both give SHA-256; a null or
	 * unrecognised name falls back to SHA1.
	 */
	public static int getMicAlgFromString(String alg) {
		if (alg != null) {
			String micalg = alg.toLowerCase();
			if (micalg.endsWith("sha-1") || micalg.endsWith("sha1")) {
				return MICSpec.ALG_SHA1;
			}
			if (micalg.endsWith("md5")) {
				return MICSpec.ALG_MD5;
			}
			if (micalg.endsWith("sha-224") || micalg.endsWith("sha224")) {
				return MICSpec.ALG_SHA224;
			}
			if (micalg.endsWith("sha-256") || micalg.endsWith("sha256")) {
				return MICSpec.ALG_SHA256;
			}
			if (micalg.endsWith("sha-384") || micalg.endsWith("sha384")) {
				return MICSpec.ALG_SHA384;
			}
			if (micalg.endsWith("sha-512") || micalg.endsWith("sha512")) {
				return MICSpec.ALG_SHA512;
			}
		}
		return MICSpec.ALG_SHA1;
	}
	
	

	/**
	 * parser for message integrity check string header data line
	 * @param dno
	 * @return a parsed MIC-Specification-Object containing the MIC-raw string plus an algoritm-id
	 */
	public static MICSpec getMicFromDNO(String dno) {
		// For "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional,
		// sha-256" the value "optional, sha-256" goes to getMicFromRCM, so mic holds "optional"
		// and alg SHA-256. Without that option the result is null.
		String[] dnoparts = dno.split(";\\s*");
		for (String singleOption : dnoparts) {
			String[] optparts = singleOption.split("=");
			if (optparts[0].equalsIgnoreCase("signed-receipt-micalg")) {
				return getMicFromRCM(optparts[1]);
			}
		}
		return null;
	}

	/**
	 * Reverses getMicAlgFromString; a null spec or an alg outside 0 to 5 yields "unknown".
	 */
	public static String getMicAlgFromSpec(MICSpec spec) {
		if (spec != null) {
			if (spec.getAlg() == MICSpec.ALG_SHA1) {
				return "SHA1";
			}
			if (spec.getAlg() == MICSpec.ALG_MD5) {
				return "MD5";
			}
			if (spec.getAlg() == MICSpec.ALG_SHA224) {
				return "sha-224";
			}
			if (spec.getAlg() == MICSpec.ALG_SHA256) {
				return "sha-256";
			}
			if (spec.getAlg() == MICSpec.ALG_SHA384) {
				return "sha-384";
			}
			if (spec.getAlg() == MICSpec.ALG_SHA512) {
				return "sha-512";
			}
		}
		return "unknown";
	}

}
