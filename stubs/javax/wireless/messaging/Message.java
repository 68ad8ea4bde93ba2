// Stand-in for the WMA (JSR 120) Message: only the members the game calls.
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
