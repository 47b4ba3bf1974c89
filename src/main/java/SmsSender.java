import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase SMS through the Wireless Messaging API on its own thread. paint polls sent
 * and failed for the result and clears the flag it has shown.
 */
public final class SmsSender implements Runnable {

	public static boolean sent;
	public static boolean failed;
	private static SmsSender instance;
	private String number;
	private String text;

	public static final SmsSender getInstance() {
		if (instance == null) {
			instance = new SmsSender();
		}
		return instance;
	}

	public final void send(String number, String text) {
		this.number = number;
		this.text = text;
		new Thread(this).start();
	}

	public final void run() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			sent = true;
		} catch (Throwable e) {
			// a phone without messaging, or a refused message: nothing is granted
			failed = true;
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}
}
