package mic.webserver.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * Base for a small HTTP server: subclasses bind the socket in init() and build responses, while
 * one listener thread accepts connections and hands each one to a pool of worker threads.
 */
public abstract class HttpServer{
    public static final int POOL_SIZE_DEFAULT = 4;
    public static final boolean DAEMON_DEFAULT = false;
    protected boolean enableLog=true;
    protected boolean console=true;
    protected ServerSocket server = null;
    protected String host;
    protected int port = 2001;
    protected String codebase = "/";
    protected LogWriter logWriter = null;
    private ThreadPool pool;
    private boolean detectedErrorInLog=false;
    protected Properties props;
    
    /**
     * Appends to a single log file and rotates it to "<name>.old" once the tracked size would pass
     * maxSize, so at most two files exist.
     */
    class LogWriter{
        private long maxSize=1024*1024;
        private long size;
        private File file;
        private PrintWriter writer;
        
        LogWriter(String filename) throws Exception{
            file = new File(filename);
            writer = new PrintWriter(new FileOutputStream(file.getPath(),true));
            // Size starts from the existing file length, so appending to an already large log
            // rotates it right away.
            size = file.length();
            checkSize(0);           
        }
        
        LogWriter(String filename, long maxSize) throws Exception{
            this.maxSize=maxSize;
            file = new File(filename);
            writer = new PrintWriter(new FileOutputStream(file.getPath(),true));
            size = file.length();
            checkSize(0);
        }
        
        /*
        Checks the file size; log rotation.
        */
        private void checkSize(long add) throws Exception{
            // With the default 1 MiB limit, a 1,048,000 byte file plus a 600 character line is
            // over the limit, so it rotates before that line is written.
            if((size+add)>maxSize){                 //rename & append
                
                //rotate log files: close current, rename to .old and open new
                File oldFile = new File(file.getPath()+".old");
                // Only one old generation is kept; the previous .old file is deleted first so the
                // rename can succeed on platforms that will not overwrite.
                if(oldFile.exists()){               //delete old file
                    oldFile.delete();
                }               
                if(writer!=null){
                    // The writer is closed before the rename because some platforms refuse to
                    // rename a file that is open.
                    writer.close();                
                }     
                file.renameTo(oldFile);
                writer = new PrintWriter(new FileOutputStream(file.getPath(),true));
                size = 0;
            }
        }
        
        void setMaxSize(long size){
            maxSize=size;
        }
        
        synchronized void flush(){
            if(writer!=null){
                writer.flush();
            }
        }
        synchronized void println(String str){
            try{
                // Size is counted in characters plus two for the line end, not in encoded bytes,
                // so the limit is approximate.
                checkSize(str.length()+2);       //+2 for char.crlf
            }catch(Exception e){
            }
            // Size grows even when the rotation check failed, so later lines keep trying to
            // rotate.
            size+=(str.length()+2);
            if(writer!=null){
                writer.println(str);
            }
        }
        
        synchronized boolean checkError(){
            // PrintWriter swallows IOExceptions; this is the only way callers learn that a write
            // failed.
            return writer.checkError();
        }
        
        PrintWriter getWriter(){
            return writer;
        }
    }  
    
    /*
    Creates a HttpServer with the port and codebase resolved by init() and default pool size <==> default maximum simultaneous requests allowed
    @throws IOException        
    */
    protected HttpServer() throws IOException{
        // Negative port and maxPort plus a null codebase make init() fall back to the properties
        // file or the defaults.
        this(-1,-1,null,POOL_SIZE_DEFAULT,false);
    }    
    
    /*
    Starts thread pool and listening thread.
    */
    private void startListening(int nThreads, boolean isDeamon){
        // The pool must exist before the listener starts, because the listener enqueues tasks into
        // it for every accepted socket.
        pool = new ThreadPool(nThreads);
        Thread t = new HttpServerListenerThread(this);
        if(isDeamon){
            t.setDaemon(true);
        }
        t.start();        
    }
    
    public void stop(){
        if (server != null) {
            try {
                // Closing the socket makes the blocked accept() throw a SocketException, and the
                // listener then exits because isClosed() is true.
                server.close();
            } catch (IOException ioe) {
                System.out.println("error closing server "+ioe);
            }
        }
    }
    
    /*
    Creats server on a port which is free and not lower than the given port.
    @param port: first port tried
    @param codebase: codebase of the server
    @throws IOException
    */
    protected HttpServer(int port, String codebase) throws IOException{
        this(port,-1,codebase,POOL_SIZE_DEFAULT,false);
    }  
    
    /*
    Creats server on a port which is free and not lower than the given port.
    @param port: first port tried
    @param codebase: codebase of the server
    @param poolSize: number of worker threads
    @throws IOException
    */
    protected HttpServer(int port, String codebase, int poolSize) throws IOException{
        this(port,-1,codebase,poolSize,false);
    }  
    
    protected HttpServer(int port, String codebase, int poolSize, boolean startAsDeamon) throws IOException{
        this(port,-1,codebase,poolSize,startAsDeamon);
    }      
    
    /**
     * Order matters: init() must bind the server socket before startListening() starts a thread
     * that calls accept() on it.
     */
    protected HttpServer(Properties props,int port, int maxPort, String codebase, int poolSize, boolean startAsDeamon) throws IOException {
        this.props = props;
        init(port, maxPort, codebase);
        startListening(poolSize, startAsDeamon);
    }
    
    protected HttpServer(int port, int maxPort, String codebase, int poolSize, boolean startAsDeamon) throws IOException {
        this(null, port, maxPort, codebase, poolSize, startAsDeamon);
    }
    
    protected abstract void init(int port, int maxPort, String codebase) throws IOException;
    
    private static class HttpServerListenerThread extends Thread {
        private final HttpServer httpServer;

        public void run() {
            // Accept errors other than a closed socket are logged and the loop continues, so one
            // failed accept does not stop the server.
            while (true) {
                try {
                    Socket socket = httpServer.server.accept();
                    // WebServerRunnable is an inner class, so it is created through the server
                    // instance it belongs to.
                    ThreadPool.Task t = httpServer.new WebServerRunnable(socket);
                    httpServer.pool.enqueueTask(t);
                } catch (SocketException se) {
                    if (httpServer.server.isClosed()) {
                        System.out.println("Server shutting down");
                        return;
                    } else {
                        System.out.println("Server could not accept connection: " + se.getMessage());
                        se.printStackTrace();
                    }
                } catch (IOException e) {
                    System.out.println("Server could not accept connection: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        HttpServerListenerThread(HttpServer httpServer){
            super("Mercury Http Server Listener Thread");
            this.httpServer = httpServer;
        }
    }    
    
      
    //thread task which is handled by worker threads of ThreadPool.
    private class WebServerRunnable implements ThreadPool.Task {
        private Socket socket;
        
        WebServerRunnable(Socket socket){
            this.socket = socket;
        }
        
	/**
	 * Handles one connection: reads one request, writes one response and then always closes the
	 * socket, so there is no keep-alive.
	 */
	public void execute(){
            BufferedOutputStream out=null;
            BufferedInputStream in=null;               
            try{
                out = new BufferedOutputStream(socket.getOutputStream());
                in = new BufferedInputStream(socket.getInputStream());
                //construct response
                try{
                    log("Processing http request...");
                    Request req = processHttpRequest(in);
                    log("Construct http response...");
                    // A null request from a parse failure makes constructHttpResponse throw, and
                    // that leads to the 400 branch below.
                    byte[] response = constructHttpResponse(req);
                    log("Transmitting data...");
                    try{
                        out.write(response);
                        out.flush();
                    }catch(IOException ie){
                        log("Exception writing response to stream: ",ie);
                    }
                    if(logWriter!=null){
                        logWriter.flush();
                    }
                }catch(Exception e){
                    //exception could have occurred while processing request from the client.
                    log("Responding with 400 status code...",e);
                    // The exception message is used as the status reason phrase, and it may be the
                    // text "null".
                    String erresponse="HTTP/1.0 400 "+e.getMessage()+"\r\n";
                    out.write(erresponse.getBytes());
                    erresponse="Content-Type: text/html\r\n\r\n";
                    out.write(erresponse.getBytes());
                    out.flush();
                }
            }catch(IOException ex){
                log("Error writing response: ",ex);
            }finally{
                try{
                    // in and out are null if getting the streams threw; the NullPointerException
                    // that follows is not caught here.
                    in.close();
                    out.close();
                    socket.close();	                    
                }catch(IOException e){}
            }					
									
        }
    }    
    
    public abstract Request processHttpRequest(BufferedInputStream in); 
    
    public abstract byte[] constructHttpResponse(Request req)throws HttpServerException;   
   
    public void setLogMaxSize(long size){
        logWriter.setMaxSize(size);
    }

    /*
    Logs the 'info' into the log file.
    Note: checks whether logging is enabled first.
    @param info: information to be logged.
    */
    public void log(String info){
        // A write error switches off both this method and the exception variant, but console
        // output goes on.
        if(enableLog && logWriter!=null){
            logWriter.println(info);
            //log exceptions to disable further logging: 
            if(logWriter.checkError()){
                System.out.println("*********Error occured while writing to log file; Disabling logging...***********");
                enableLog = false;
                detectedErrorInLog=true;
            }
        }
        if(console){
            System.out.println(info);
        }
    }
    
    /*
    Logs the 'info' and info of exception 'err' into the log file.
    Note: skipped once an error was detected while writing to the log file. 
    @param info: information to be logged.
    @param err: exception that occured;
    */
    public void log(String info,Throwable err){       
        // This variant checks detectedErrorInLog rather than enableLog, so exceptions are still
        // logged to the file when logging was switched off by configuration.
        if(!detectedErrorInLog && logWriter!=null){
            synchronized(logWriter){
                logWriter.println(info+err.getMessage());        
                err.printStackTrace(logWriter.getWriter()); 
            }
            //log exceptions to disable further logging:
            if(logWriter.checkError()){
                System.out.println("*********Error occured while writing to log file; Disabling logging...***********");
                enableLog = false;
                detectedErrorInLog=true;
            }
        }
        if(console){
            System.out.println(info+err.getMessage());
            err.printStackTrace();
        }        
    }   

    public int getPort(){
        return port;
    }
}
