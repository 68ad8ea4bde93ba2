// Stand-in for the WMA (JSR 120) Message: the game only passes it on.
package javax.wireless.messaging;

public interface Message {
}
