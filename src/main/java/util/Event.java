/*
 * Holds a message string; the no-argument constructor makes it empty.
 */
package util;

public class Event {
  private String message;
  public Event(){
    message = "";
  }
  public Event(String message){
    this.message = message;
  }
  public String getMessage(){
    return message;
  }
}
