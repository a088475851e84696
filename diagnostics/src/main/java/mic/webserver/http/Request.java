/*
 * Parses one HTTP request from a buffered stream while the constructor runs: first the request
 * line, then header lines up to a blank line, then, for POST only, a body of exactly
 * Content-Length bytes. Method, path and version keep their defaults (GET, /, HTTP/1.0) when the
 * request line lacks those tokens. Header names are stored lower-cased, so every lookup must use a
 * lower-case key. The URI joins the host and port given to the constructor with the request path,
 * and toString rebuilds request text from the parsed fields.
 */
package mic.webserver.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class Request
  {
    protected URI uri;
    protected String serverHost;
    protected int serverPort;
    protected String method =  "GET";
    protected String path = "/";
    protected String http_version = "HTTP/1.0";
    protected byte[] body = null;
    protected Hashtable headers = new Hashtable();

    protected BufferedInputStream bufinp;
    private DataInputStream dataInput;

    public Request()  {}

    /**
     * The three reads must run in this order: the request line sets method, which readEntityBody
     * checks, and the headers supply the Content-Length that the body read needs.
     */
    public Request(BufferedInputStream bufferedInput, String host, int port)
    throws IOException    
    {
        this.bufinp = bufferedInput;
        dataInput = new DataInputStream(bufferedInput);
        serverHost = host;
        serverPort = port;
        if(this.bufinp != null)
        {
            readRequestLine();
            readRequestHeaders();
            readEntityBody();
        }
        else
        {
         throw new IOException("The input stream passed to the Request constructor is null.");
        }
    }

    public void readRequestLine() throws IOException
    {   
        // readLine strips the line terminator, and it returns null only when the stream ends.
        String requestLine = dataInput.readLine();
        if (requestLine == null)
            throw new IOException("Connection closed before the request line was received.");
        StringTokenizer tokenizer = new StringTokenizer(requestLine);    
        if (tokenizer.hasMoreTokens())
            method = tokenizer.nextToken();
        if (tokenizer.hasMoreTokens())
            path = tokenizer.nextToken();          
        if (tokenizer.hasMoreTokens())
            http_version = tokenizer.nextToken();
        try{
            // If URI construction throws ParseException, the message is printed and uri stays as
            // it was, null for a new instance.
            uri = new URI("http://" + serverHost + ":" + serverPort + path );
        }
        catch(ParseException exc){
            System.out.println("Exception occured while constructing URI instance: " + exc);}
    }

    public void readRequestHeaders() throws IOException
    {
        String currentLine;
        int index;
        String key, value;

        // The loop stops at the first empty line. Lines without a colon are skipped, and a
        // repeated header name replaces the earlier value.
        do{
            currentLine = dataInput.readLine();
            if (currentLine == null)
                throw new IOException("Connection closed before the end of the request headers.");
            index = currentLine.indexOf(":");
            if (index != -1)
            {
                key = currentLine.substring(0, index).trim();
                value = currentLine.substring(index + 1).trim();
                headers.put(key.toLowerCase(), value);
            }
        } while (currentLine.length() != 0 && currentLine.charAt(0) != '\r' && currentLine.charAt(0) != '\n');

    }

    public void readEntityBody() throws IOException
    {
        if (!method.equalsIgnoreCase("POST"))
            return;    // No need in loading the associated POST data because of other request method

        // The key is lower-cased to match how readRequestHeaders stored it, so "content-length" is
        // looked up.
        String contentLength = (String)headers.get("Content-Length".toLowerCase());
        if (contentLength == null)
        {
            System.out.println("Content-Length header field is not found within POST request\nSkipping the enclosed entity body...");
            return;
        }

        // A value that is not numeric makes parseInt throw NumberFormatException.
        int length = Integer.parseInt(contentLength);
        if (length < 0)
            throw new IOException("Invalid Content-Length value: " + length);
        // The initial capacity is capped at 8192 bytes, so a large declared length does not
        // allocate its full size in advance.
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];

        //Read entity body only for "Content-Length" bytes:
        int nRead = 0;
        long startTime = System.currentTimeMillis();
        long timeout = 60000L;

        // Reading stops once length bytes arrive, the stream ends, or 60 seconds pass. The time
        // limit is checked only between reads, so a read that blocks is not cut short. For
        // example, a length of 20000 is read in chunks of 8192, 8192 and 3616 bytes.
        while (nRead < length && System.currentTimeMillis() - startTime < timeout)
            {
                int rc = bufinp.read(buffer, 0, Math.min(buffer.length, length - nRead));
                if (rc == -1)
                    break;
                received.write(buffer, 0, rc);
                nRead += rc;
            }
        // The body is stored before the length check, so a partial body stays available even when
        // the exception below is thrown.
        body = received.toByteArray();
        if (nRead != length)
				throw new IOException("Expected " + length + " bytes, recieved " + nRead);
    }

    public byte[] getData()
    {
        return body;
    }

    public Hashtable getHeaders()
    {
        return headers;
    }

    public String getMethod()
    {
        return method;
    }

    public String getHttpVersion()
    {
        return http_version;
    }

    public URI getRequestURI()
    {
        return uri;
    }

    public Properties getRequestQueryList()
    {
        return uri.getQueryList();
    }

    public void setData(byte[] data)
    {
        body = data;
    }

    public void setHeaders(Hashtable headers)
    {
        this.headers = headers;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public void setHttpVersion(String ver)
    {
        http_version = ver;
    }

    public void setRequestURI(URI uri)
    {
        this.uri = uri;
    }

    public String toString()
    {
        String request = "";
        String key = null;
        String value = null;

        // This uses the raw path from the request line, not the URI built from host and port.
        request += method + " " + path + " " + http_version + "\r\n";
        // Hashtable enumeration order is unspecified, so header order can differ from the received
        // request.
        Enumeration enumeration = headers.keys();

        while (enumeration.hasMoreElements())
        {
            key = (String)enumeration.nextElement();
            value = (String)headers.get(key);
            if (value == null) 
                break;         
            request += key + ": " + value + "\r\n";
        }
        request += "\r\n" + "\r\n";

        //Append entity body to the request, if any:
        if (body != null)
        {
          // The body bytes are decoded with the platform default charset.
          request += new String(body);
        }
    return request;
    }
}
