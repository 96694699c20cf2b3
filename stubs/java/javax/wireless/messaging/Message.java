/*
 * Stub of the Wireless Messaging API (JSR 120), which no registry serves: only what util.SMS
 * calls. The phone's side of it is the stand-in org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
}
