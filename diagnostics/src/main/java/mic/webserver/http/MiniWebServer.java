/*
 * Serves HTTP requests by extending HttpServer: the base constructor calls init, which loads
 * webserver.properties, resolves the port, codebase and logging switches, binds the first free
 * port in a range and opens the rotating log before the listener starts. For each connection, the
 * base worker calls processHttpRequest to parse a Request and then constructHttpResponse. That
 * method either answers a ping with an empty 200, or asks the NetDataHandler for a body and puts
 * generated headers in front of it: GET goes to retrieveResponseData and POST to postRequestData.
 * Any failure reaches the worker as an exception, and the worker answers it with a 400 status line
 * carrying the exception message.
 */
package mic.webserver.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Properties;

import talvinex.ClassPathProperties;

/*
A basic web server.
*/

public class MiniWebServer extends HttpServer{
    /**
     * Values of the GET query parameter 'type': TEXT yields Content-Type text/html, and any other
     * number yields application/java.
     */
    public static final int TEXT = 0;
    public static final int BINARY = 1;
    /**
     * When the query parameter 'id' parses to this value, constructHttpResponse skips the handler
     * and sends only a 200 status line with an empty body.
     */
    public static final int PING = 201;
    /**
     * Supplies every GET and POST body; constructors that take no handler leave it null, so GET
     * and POST then fail with a NullPointerException that is logged and answered with 400.
     */
    private NetDataHandler handler=null;
    /**
     * Set by loadProps and read by initializeLog as the fallback log directory; both run during
     * init inside the base constructor, and this explicit null initializer runs only after that
     * constructor returns.
     */
    private String propsPath=null; 

    /**
     * With -1 ports and a null codebase, init takes the port, port range and codebase from
     * webserver.properties or the defaults.
     */
    public MiniWebServer() throws IOException{
        this(-1,-1,null,null, POOL_SIZE_DEFAULT,false);
    }   
    
    public MiniWebServer(int port,String codebase,int poolSize,boolean startAsDeamon) throws IOException{
        this(port,-1,codebase,null,poolSize,startAsDeamon);
    }    

    public MiniWebServer(int port,String codebase,int poolSize) throws IOException{
        this(port,-1,codebase,null,poolSize,false);
    }
    
    public MiniWebServer(int port,String codebase) throws IOException{
        this(port,-1,codebase,null,POOL_SIZE_DEFAULT,false);
    }

    public MiniWebServer(int port,String codebase,NetDataHandler handler) throws IOException{
        this(port,-1,codebase,handler,POOL_SIZE_DEFAULT,false);
    } 

    public MiniWebServer(int port,String codebase,NetDataHandler handler, int poolSize) throws IOException{
        this(port,-1,codebase,handler,poolSize,false);
    }

    public MiniWebServer(int port,String codebase,NetDataHandler handler, int poolSize, boolean startAsDeamon) throws IOException{
        this(port,-1,codebase,handler,poolSize,startAsDeamon);
    }
    
    public MiniWebServer(int port, int maxPort, String codebase, NetDataHandler handler, int poolSize, boolean startAsDeamon) throws IOException{
        // Passes null props, so init loads webserver.properties itself through loadProps.
        this(null, port, maxPort, codebase, handler, poolSize, startAsDeamon);
    }
 
    public MiniWebServer(Properties props, int port, int maxPort, String codebase, NetDataHandler handler, int poolSize, boolean startAsDeamon) throws IOException{
        // The base constructor runs init and starts the listener thread before the rest of this
        // body runs, so this.port already holds the bound port when it is printed.
        super(props,port,maxPort,codebase,poolSize,startAsDeamon);
        this.handler = handler;
        System.out.println("\nWeb Server started...");
        System.out.println("Listening on port: "+this.port);
    }
    
    /*
    Initializes the server.
    @param port is the port on which to listen for client connections.
    @param maxPort is the highest port tried if the ports before are in use.
    @param codebase is the root of the document tree. if null, the one from webserver.properties or "/" is used.
    @throws IOException
    @throw BindException;
    */
    public void init(int port,int maxPort, String codebase) throws IOException{
        System.out.println("Starting http server...");
        //load webserver.properties:   
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                loadProps();
                return null;            // nothing to return
            }
        });        
        
        // -1 means that no usable port has been chosen yet.
        int listenPort=-1;
        // Ports of 1024 and below are not used as given. For example, port 80 falls through to
        // webserver.listenPort, which defaults to the field's current value; with no props,
        // listenPort stays -1.
        if(port>1024){
            listenPort = port;
        }else{
            if (port>0){
                System.out.println("The port specified[port: "+port+"] might be invalid or reserved for other services"+
                "\nUsing port defined in webserver.properties file or default...");
            }
            if (props != null) {
                listenPort = Integer.parseInt(props.getProperty("webserver.listenPort",Integer.toString(this.port)));
            }
        }
        
        // A null codebase keeps the base default "/" unless props supplies webserver.codebase.
        if(codebase!=null){
            super.codebase = codebase;
        }else{
            System.out.println("The codebase is not specified or null"+
                "\nUsing codebase defined in webserver.properties file or default...");
            if (props != null) {
                super.codebase = props.getProperty("webserver.codebase","/");
            }
        }
        // webserver.maxPort is read only when maxPort is negative; an unparsable value counts as
        // -1.
        if(maxPort<0 && props!=null){
            String str = props.getProperty("webserver.maxPort","-1");
            try{
                maxPort = Integer.parseInt(str);
            }catch(NumberFormatException e){
                maxPort=-1;
            }
        }
        // Clamping makes sure the listen port itself is tried: with listenPort 2001 and maxPort
        // -1, the range becomes 2001..2001.
        if(maxPort<listenPort){
            maxPort = listenPort;
        }
        if (props != null) {
            // Only a case-insensitive "true" switches these on; any other text, such as "yes",
            // turns them off.
            enableLog = props.getProperty("webserver.enableLog","true").equalsIgnoreCase("true") ? true : false;
            console = props.getProperty("webserver.console","true").equalsIgnoreCase("true") ? true : false;
        }  
        this.port = listenPort;
        // Example: with listenPort 2001 and maxPort 2003, and 2001 and 2002 already taken, the
        // server binds 2003. Only BindException moves on to the next port, so any other
        // IOException from ServerSocket propagates out of init and the constructor.
        while(this.port<=maxPort){//try ports up to maxPort.
            try{
                server = new ServerSocket(this.port);
                break;        
            }catch(BindException e){//port already in use:
                this.port++; //try next port!; 
                continue;
            }
        }
        // server is still null only when every port in the range failed; the message names either
        // the single port or the whole range.
        if(server==null){
            if(maxPort==listenPort){//no of ports tried =1
                throw new BindException("Port "+listenPort+" may be in use");
            }else{
                throw new BindException("Ports "+listenPort+"-"+maxPort+" may be in use");
            } 
        }
        
        //get host name:
        AccessController.doPrivileged(new PrivilegedAction() {
            // Runs after binding because the host name comes from the bound socket's address;
            // processHttpRequest passes host and port to each Request.
            public Object run() {
                host=server.getInetAddress().getHostName();
                return null;            // nothing to return
            }
        });        
        
        //create log file in the specified path:
        AccessController.doPrivileged(new PrivilegedAction() {
            // Done last so that the log header records the final bound port, the codebase and the
            // logging switches.
            public Object run() {
                initializeLog();
                return null;            // nothing to return
            }
        });        
          
        
    }
	
    
    public Request processHttpRequest(BufferedInputStream in){
        // Returns null instead of throwing when building the Request fails; the failure is only
        // logged, and constructHttpResponse turns the null into a MalformedRequestException.
        Request request=null;            
        try {
            request = new Request(in,host,port);
            log(request.toString());
        }catch (IOException e) {
            log("Exception occured while parsing the http request: ",e);
        }catch(Exception e){
            log("Exception occured while parsing the http request: ",e);
        }
        return request;
    }     
    
	
    /*
    @param request: constructed after processing http request.
    @return - byte array with the data supplied by the handler for a GET or POST request, otherwise null.
    */
    public byte[] constructHttpResponseBody(Request request)throws Throwable{
        byte[] data=null;
        String method = request.getMethod();
        // Method names match case-insensitively; any method other than POST and GET yields a null
        // body.
        if(method.equalsIgnoreCase("POST")){
            data = doPost(request);
        }else if(method.equalsIgnoreCase("GET")){
            data = doGet(request);
        }
        return data;
    } 	
   
    public byte[] doPost(Request request) throws Throwable{
        // The query parameters and the raw request body go to the handler, and its return value
        // becomes the response body unchanged.
        Properties props = request.getRequestQueryList();
        return handler.postRequestData(props, request.getData());
    }
    
    public byte[] doGet(Request request) throws Throwable{
        // GET passes only the query parameters; the handler's bytes are the body.
        Properties props = request.getRequestQueryList();
        return handler.retrieveResponseData(props);
    }    	
	
    /*
    @param filesize: size of the response body
    @return - byte array with response line(s)+headers for the message 
    */
    public byte[] constructHttpResponseHeaders(Request request, int filesize)throws Throwable{
        String str="";
        String method = request.getMethod();
        String version = request.getHttpVersion();
        // POST gets only a status line, with no Content-Length or Content-Type; the CRLF pair
        // appended below ends the line and adds the blank line.
        if(method.equalsIgnoreCase("POST")){
            //response line:            
            str+=version;
            str+=" 200 OK";          
        }else if(method.equalsIgnoreCase("GET")){
            // Example: a GET with type=1 and a 512-byte body gives "<version> 200 OK",
            // "Content-Length: 512" and "Content-Type: application/java", each ended by CRLF, then
            // a blank line. A non-numeric type throws NumberFormatException.
            int type = TEXT;
            Properties props = request.getRequestQueryList();
            if(props!=null){
                //resolve mime type from the 'type' query parameter:
                String typeValue = props.getProperty("type");
                if(typeValue!=null){
                    type = Integer.parseInt(typeValue);//TEXT/BINARY
                }
            }
            
            //response lines+headers:
            str+=(version+" 200 OK\r\n");
            str+=("Content-Length: "+filesize+"\r\n"); //Content length
            str+=("Content-Type: ");
            str+=((type==TEXT) ? "text/html" : "application/java");
        }

        //concate carriage return + linefeed: 
        str+="\r\n\r\n";

        // Encoded with the platform default charset; for methods other than GET and POST, the
        // result is just two CRLF pairs.
        return str.getBytes();	
    }	

    /*
    Constructs the http response for client connection.
    @param request: constructed after processing http request.
    @return byte array with response headers and body
    @throws HttpServerException: if processing faild
    */
    public byte[] constructHttpResponse(Request request)throws HttpServerException{
        byte[] response=new byte[0];
        byte[] data=null;  
        byte[] headers=null;
        int dataSize=0;
        int headerSize=0;
        
        // A null here means processHttpRequest failed to parse the request; the exception message
        // becomes the 400 status text that the base worker sends.
        if(request==null){            
            throw new MalformedRequestException("Http request could not be processed"+
            "[possible reason: invalid http request]");
        }
        try{            
            //construct data:
            String id = null;
            data = null;
            headers = null;
            // If getRequestQueryList returns null or id is not a number, control ends in the catch
            // clauses below and the caller gets an HttpServerException.
            id = request.getRequestQueryList().getProperty("id");
            if(id!=null && Integer.parseInt(id)==PING){
                data = new byte[0];
                // A ping answer is just the status line and a blank line, for example 19 bytes for
                // version "HTTP/1.1", with an empty body.
                headers = (request.getHttpVersion()+" 200 OK\r\n\r\n").getBytes();
                dataSize = data.length;
                headerSize = headers.length;
            }else{
                data = constructHttpResponseBody(request);
                // A null body from the handler counts as size 0 when Content-Length is computed.
                if(data!=null){
                    dataSize=data.length;        
                }
                //construct headers:
                headers = constructHttpResponseHeaders(request,dataSize);
                if(headers!=null){
                    headerSize = headers.length;
                }            
            }
            //coalesce headers into data:
            response = new byte[headerSize+dataSize];        
            System.arraycopy(headers,0,response,0,headerSize);
            //coalesce data:        
            System.arraycopy(data,0,response,headerSize,dataSize);
            return response;     
        }catch(NullPointerException e){
            // NullPointerException and every other Throwable, handler failures included, are
            // logged here and wrapped so the worker can answer 400 with the message.
            log("Query list, response headers or entity body array has 'null' value: ",e);
            throw new HttpServerException(e.getMessage());
        }catch(Throwable e){
             log("Exception while constructing http response: ",e);
             throw new HttpServerException(e.getMessage());
        }
    }
    
    /*
    Creates the log writer for 'webserver.log' & logs server and system properties.    
    The log directory is taken from the system property 'mercury.log.dir' or else from webserver.properties.
    */
    protected void initializeLog(){
        // The default is webserver.log relative to the working directory.
        String logpath = "webserver.log";
        try{
            //get property in command line arg is leading: e.g mercury -Dmercury.log.dir
            String logDir = System.getProperty("mercury.log.dir");
            if(logDir!=null){
                logpath = logDir+File.separator+logpath;
            }
            // Rotation size defaults to 1 MiB. An unparsable webserver.log.maxSize throws
            // NumberFormatException, which the generic catch below turns into disabled logging.
            long maxSize = 1024*1024;
            if(props!=null){
                //take log path from webserver properties:
                if(logDir==null){
                    logpath = props.getProperty("webserver.log.path",logpath);
                }    
                maxSize=Long.parseLong(props.getProperty("webserver.log.maxSize", Long.toString(maxSize)));            
            }
            logWriter = new HttpServer.LogWriter(logpath,maxSize);
            
            if(logWriter!=null){
                //write header:
                logWriter.println("");
                logWriter.println("<<<<<<<<<<<<<<<<<<<<MiniWebServer started>>>>>>>>>>>>>>>>>>>");
                logWriter.println("Date: "+ new Date());
                //log webserver props:
                logWriter.println("<WebServer Props:");
                logWriter.println("webserver.listenPort = "+port);
                logWriter.println("webserver.codebase = "+codebase);
                logWriter.println("webserver.enableLog = "+enableLog);
                logWriter.println("webserver.console = "+console);
                logWriter.println(">");
                                
                //log system props:
                logWriter.println("<General Props:");
                logWriter.println("os.name = "+ System.getProperty("os.name"));
                logWriter.println("os.version = "+ System.getProperty("os.version"));
                logWriter.println("user.dir = "+ System.getProperty("user.dir"));
                logWriter.println(">");                
                
                logWriter.println("<Java Props:");
                logWriter.println("java.class.path = "+ System.getProperty("java.class.path"));
                logWriter.println("java.compiler = "+ System.getProperty("java.compiler"));
                logWriter.println("java.ext.dirs = "+ System.getProperty("java.ext.dirs"));
                logWriter.println("java.home = "+ System.getProperty("java.home"));
                logWriter.println("java.library.path = "+ System.getProperty("java.library.path"));
                logWriter.println("java.security.manager = "+ System.getProperty("java.security.manager"));
                logWriter.println("java.security.policy = "+ System.getProperty("java.security.policy"));
                logWriter.println("java.vendor = "+ System.getProperty("java.vendor"));
                logWriter.println("java.version = "+ System.getProperty("java.version"));
                logWriter.println("java.vm.info = "+ System.getProperty("java.vm.info"));
                logWriter.println("java.vm.name = "+ System.getProperty("java.vm.name"));
                logWriter.println("sun.boot.class.path = "+ System.getProperty("sun.boot.class.path"));
                logWriter.println("sun.boot.library.path = "+ System.getProperty("sun.boot.library.path"));
                logWriter.println(">");
            }
        } catch(FileNotFoundException e){
            //what if provided log file path is not available; try to use available info:     
            try{
                // FileNotFoundException comes from opening the chosen path. The fallback puts
                // webserver.log in the properties directory with the default 1 MiB limit and
                // ignores webserver.log.maxSize.
                if(propsPath!=null){
                    logpath = propsPath+File.separator+"webserver.log";
                    logWriter = new HttpServer.LogWriter(logpath);
                    System.out.println("Using webserver properties directory to store the 'webserver.log' file..."); 
                }else{
                    System.out.println("Logging disabled: [unable to resolve path to webserver.log file]"); 
                    // Disabling only stops log() from writing to the file; console output still
                    // follows the console switch.
                    enableLog=false;
                }
            }catch(Exception e1){
                System.out.println("Logging disabled: ["+e1+"]");   
                enableLog=false;
            }
        } catch(Exception e){
        	System.out.println("Logging disabled: ["+e+"]"); 
                enableLog=false;
        }finally{
            if(logWriter!=null){
                // Flushing pushes the header lines to the file before the listener starts serving
                // requests.
                logWriter.flush();
            }
        }           
    }
    
    private void loadProps(){
        // Supplied props are used as they are; only the root path is resolved, and the
        // webserver.root.path system property takes precedence over the same key in props.
        if(props!=null){
            propsPath=System.getProperty("webserver.root.path");
            if(propsPath==null){
                propsPath=props.getProperty("webserver.root.path");
            }              
        } else{
            //load webserver.properties:
            //possible reason for fail: webserver.properties:(not in classpath or not in working dir)              
            try{
                ClassPathProperties p = new ClassPathProperties();
                // Once the constructor succeeds, props is non-null even if a load below fails, so
                // later lookups fall back to their defaults.
                props=p;
                propsPath=System.getProperty("webserver.root.path");
                String f;
                // Search order: first the file in the webserver.root.path directory; otherwise the
                // classpath lookup, and when that returns null, webserver.properties in the
                // working directory.
                if(propsPath!=null){
                    f = propsPath+File.separator+"webserver.properties";
                    FileInputStream in = new FileInputStream(f);
                    p.load(in);
                    System.out.println("Loaded webserver.properties["+f+"]...");
                }else{
                    f = p.load("webserver.properties");//check in classpath 
                    if(f==null){
                        FileInputStream in = new FileInputStream("webserver.properties");//check in working dir
                        p.load(in);
                    }else{
                        System.out.println("Loading webserver.properties["+f+"...");
                    }    
                    // Without the system property, the properties directory comes from the loader,
                    // and initializeLog uses it as its fallback log location.
                    propsPath=p.getPropsHomeDir();
                }
            }catch(FileNotFoundException e){
                System.out.println("Properties file not found: "+e.getMessage());
            }catch(Exception e){
                System.out.println("Unable to load server properties...");
            }
        }
    }
    
    /*
    @param argv: optional port (default 2001) and codebase (default "/")
    */	
    public static void main(String argv[]){
        // Port 2001 exceeds 1024, so init uses it directly. A first argument of 1024 or below
        // defers to webserver.properties, and a non-numeric one throws NumberFormatException out
        // of main, since parsing happens before the try.
        int port = 2001;
        String codebase = "/";
        if(argv.length>=1){
            port = Integer.parseInt(argv[0]);
        }
        if(argv.length>=2){
            codebase = argv[1];
        }
        try {
            // The instance need not be kept: the listener thread is not a daemon here, so it keeps
            // the JVM running after main returns.
            new MiniWebServer(port,codebase);
        } catch(Exception e){
           System.out.println("Unable to start MiniWebServer: "+e.getMessage());
           e.printStackTrace();
        }        
    }
	
}
