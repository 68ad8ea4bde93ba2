import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Test-only: a billing gateway that takes the payment, installed in the SMS stand-in's hook.
 */
final class PaidBilling implements MessageConnection {
    String sent;

    static PaidBilling install() {
        PaidBilling paid = new PaidBilling();
        org.microemu.cldc.sms.Connection.gateway = paid;
        return paid;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
                sent = text;
            }
        };
    }

    public void send(Message message) {
    }

    public void close() {
    }
}
