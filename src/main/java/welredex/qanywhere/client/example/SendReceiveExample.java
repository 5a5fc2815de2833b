/*
 * Runs one round trip through a single manager. It opens the store id "example" with implicit
 * acknowledgement, puts a text message with a string property on the "greetings" queue, and takes
 * it straight back without waiting. It then prints the text, the property and the message ID that
 * was assigned when the message was put.
 */
package welredex.qanywhere.client.example;

import welredex.qanywhere.client.AcknowledgementMode;
import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QAManager;
import welredex.qanywhere.client.QAManagerFactory;
import welredex.qanywhere.client.QATextMessage;

/**
 * Sends a text message with a property to a queue, receives it and prints it.
 */
public class SendReceiveExample {
    public static void main(String[] args) throws QAException {
	QAManager mgr = QAManagerFactory.getInstance().createQAManager("example");
	mgr.open(AcknowledgementMode.IMPLICIT_ACKNOWLEDGEMENT);

	QATextMessage msg = mgr.createTextMessage();
	msg.setText("Hello from the example");
	msg.setStringProperty("sender", "SendReceiveExample");
	mgr.putMessage("greetings", msg);

	QATextMessage got = (QATextMessage)mgr.getMessageNoWait("greetings");
	System.out.println("text:     " + got.getText());
	System.out.println("sender:   " + got.getStringProperty("sender"));
	System.out.println("id:       " + got.getMessageID());
	mgr.close();
    }
}
