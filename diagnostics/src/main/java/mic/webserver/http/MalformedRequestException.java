/*
 * Checked HttpServerException that MiniWebServer throws when a request could not be parsed into a
 * Request.
 */
package mic.webserver.http;

public class MalformedRequestException extends HttpServerException {
    public MalformedRequestException() { 
        super(); 
    } 
    public MalformedRequestException(String message) { 
        super(message); 
    }          
}
