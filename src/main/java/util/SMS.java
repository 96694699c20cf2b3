/*
 * Sends a text message to an address through the Wireless Messaging API; the connection is closed
 * even when sending fails, and failures propagate.
 */
package util;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMS{

	public static void sendSMS(String text, String addr) throws Exception{

	    MessageConnection conn= (MessageConnection)Connector.open("sms://"+addr);
	    try{
	    TextMessage msg=(TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
	    msg.setPayloadText(text);
	    conn.send(msg);
	    }finally{
	    conn.close();
	    }

	}

}
