/*
 * Plain checked exception with an optional detail message, outside the HttpServerException
 * hierarchy.
 */
package mic.webserver.http;

public class ParseException extends Exception { 
  public ParseException() { 
    super(); 
  } 
  public ParseException(String message) { 
    super(message); 
  }
}
