// Stand-in for the premium-SMS billing: MicroEmulator's Connector opens this class for "sms://".
// Every send is refused, so every purchase is unpaid. Only a test may install a paying gateway.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** Null by default and never set here; a test may set it to answer paid. */
    public static MessageConnection gateway;

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (gateway != null) {
            return gateway;
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("billing stand-in answers unpaid: " + address);
    }

    public void close() {
        address = null;
    }
}
