package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (JSR 120, which no registry serves): a message with an
 * address.
 */
public interface Message {
    /**
     * Unlike JSR 120, there is no getTimestamp here.
     */
    void setAddress(String address);

    String getAddress();
}
