/*
 * Checked exception that MiniWebServer throws when it cannot build a response.
 */
package mic.webserver.http;

public class HttpServerException extends Exception { 
    public HttpServerException() { 
        super(); 
    } 
    public HttpServerException(String message) { 
        super(message); 
    }     
}
