package de.ei.eas2.tcpip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * reads and writes lines and bytes of one TCP connection, plain or TLS;
 * lines and bytes come through one buffered input, so that nothing read ahead is lost
 */
public class IOHandler {

	/**
	 * the peer has sent more bytes than expected:
	 * buffer 1 holds the expected bytes, buffer 2 the surplus
	 */
	public static class ReadOverflowException extends IOException {
		private final byte[] buffer1;
		private final byte[] buffer2;

		public ReadOverflowException(byte[] buffer1, byte[] buffer2) {
			super("read overflow: " + buffer2.length + " bytes more than the " + buffer1.length + " expected");
			this.buffer1 = buffer1;
			this.buffer2 = buffer2;
		}

		public ReadOverflowException(byte[] buffer) {
			this(buffer, new byte[0]);
		}

		public byte[] getBuffer1() {
			return buffer1;
		}

		public byte[] getBuffer2() {
			return buffer2;
		}
	}

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public IOHandler(Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	public boolean isSsl() {
		return socket instanceof SSLSocket;
	}

	/**
	 * reads one line
	 * @return the line without its CR LF
	 * @throws EOFException when the peer has closed the connection
	 */
	public String readString() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Only LF ends a line, so a bare LF is accepted as well as CR LF. The bytes are decoded
		// with the platform charset.
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				throw new EOFException("connection closed by peer");
			}
			line.write(b);
		}
		String s = line.toString();
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * writes the line and CR LF
	 */
	public void writeString(String line) throws IOException {
		// The line is encoded with the platform charset, as readString decodes it.
		writeFile((line + "\r\n").getBytes());
	}

	public void writeFile(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	/**
	 * reads exactly length bytes
	 * @throws ReadOverflowException when the peer has already sent more
	 */
	public byte[] readFile(int length) throws IOException {
		byte[] buffer = readBytes(length);
		// available() counts only bytes that have already arrived. Surplus that arrives later is
		// not detected here but left for the next read.
		if (in.available() > 0) {
			// Example: with length 2 and "hello" already received, buffer1 is "he" and buffer2 is
			// "llo".
			throw new ReadOverflowException(buffer, in.readNBytes(in.available()));
		}
		return buffer;
	}

	/**
	 * reads all bytes up to the peer's close
	 */
	public byte[] readFileUntilEOF() throws IOException {
		return in.readAllBytes();
	}

	/**
	 * reads a body sent with Transfer-Encoding: chunked
	 * @return the decoded body, without chunk sizes and trailer
	 */
	public byte[] readFileChunked() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int size;
		// Anything after ';' is a chunk extension and is dropped, and the size is hex. For
		// example, "2;x=y" reads 2 bytes and "a" reads 10. A size that is not hex throws
		// NumberFormatException.
		while ((size = Integer.parseInt(readString().split(";", 2)[0].trim(), 16)) > 0) {
			body.write(readBytes(size));
			// Skips the CR LF that closes each chunk's data.
			readString();
		}
		// Trailer lines end at the first empty line, which is consumed so the stream is left past
		// the body.
		while (!readString().isEmpty()) {
			// trailer lines are passed over
		}
		return body.toByteArray();
	}

	private byte[] readBytes(int length) throws IOException {
		// readNBytes returns fewer bytes only when the stream ends first.
		byte[] buffer = in.readNBytes(length);
		if (buffer.length < length) {
			throw new EOFException("connection closed after " + buffer.length + " of " + length + " bytes");
		}
		return buffer;
	}

}
