import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.tcpip.IOHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.mail.internet.MimeMessage;

/**
 * example, not part of the library: accepts one connection on a loopback port and prints the AS2 messages read off it
 * <br>
 * usage: java -cp CLASSPATH examples/ReceiveOne.java PORT [smtp]
 */
public class ReceiveOne {

	public static void main(String[] args) throws Exception {
		boolean smtp = args.length > 1 && args[1].equalsIgnoreCase("smtp");
		// Backlog 1 and the loopback address only, so a single local peer can connect. Both
		// sockets close after that one connection.
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
				Socket socket = server.accept()) {
			IOHandler h = new IOHandler(socket);
			DeEnveloper de = new DeEnveloper(h);
			if (smtp) {
				// Each SMTP message is read before isMessagePending is checked, so a session with
				// one message prints it once and stops.
				do {
					print(de, de.readSmtpMessage());
				} while (de.isMessagePending());
			} else {
				print(de, de.readMessage());
				// The empty 200 goes out only after the whole message is read. Content-Length 0
				// tells the peer the answer has ended.
				h.writeFile("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
		}
	}

	private static void print(DeEnveloper de, MimeMessage message) throws Exception {
		for (String key : new String[] { "as2-from", "as2-to", "message-id", "subject", "content-type", "content-disposition" }) {
			System.out.println(key + ": " + de.getHeaderValue(key));
		}
		System.out.println("http upload: " + de.isHttpUpload());
		System.out.println("remote: " + de.getRemoteServerIdentification());
		System.out.println("content: " + new String(message.getInputStream().readAllBytes()));
	}

}
