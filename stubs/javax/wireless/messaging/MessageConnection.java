// Stand-in for the phone's Wireless Messaging API (JSR 120), which no served package holds:
// only the members the game calls. The emulator has no sms connection, so nothing implements it.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
