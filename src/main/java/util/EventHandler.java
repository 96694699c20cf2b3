/*
 * Callback taking an event and its sender; BACK is a shared empty event.
 */
package util;

public interface EventHandler {
  public static final Event BACK = new Event();
  public abstract void handle(Event e, Object from);
}
