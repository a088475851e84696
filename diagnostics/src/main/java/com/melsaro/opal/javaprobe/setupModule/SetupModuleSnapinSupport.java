/*
 * Connects setup code to either a console or a Swing wizard, then sends prompts, messages and
 * confirmations to the matching implementation. initSnapin must run first. It stores the mode, the
 * command-line arguments and the resource manager in static fields that every static helper reads,
 * and with -Output it redirects standard output and error to a file. Input prompts fill their
 * defaults from "-name value" pairs in those arguments, so console runs take every answer from the
 * command line. The class also parses XML strings, serves a jar's directory over embedded Jetty
 * HTTP, and holds a nested JMS client for sending, receiving and browsing queue messages.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.UIUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardUI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SetupModuleSnapinSupport {
	/**
	 * Set once by initSnapin; confirmMessage, showMessage and getInput use it to choose between
	 * the console path and the dialog path.
	 */
	public static boolean isConsole = false;
	public static boolean isRedirect = false;
	/**
	 * This field is static, so the assignment through this in initSnapin replaces it for all
	 * instances.
	 */
	public static IResourceManager resourceManager = null;
	/**
	 * getCommandLineDefaults reads its length, so any getInput call before initSnapin throws
	 * NullPointerException.
	 */
	public static String[] commandArgs=null;
	/**
	 * Bit flags for the attributes arrays passed to getInput, combined with OR, e.g.
	 * PASSWORD_INPUT | NOT_REQUIRED_INPUT = 3; of these, only NOT_REQUIRED_INPUT is tested in this
	 * class, by getCommandLineDefaults.
	 */
	public static final int NOT_REQUIRED_INPUT = 2;
    public static final int BROWSE_INPUT = 4;
    public static final int PASSWORD_INPUT = 1;
    public static final int WIDE_INPUT = 8;
    public static final int DISABLED = 16;
    
 
	public void initSnapin(boolean inIsConsole, String [] inCommandArgs, com.melsaro.opal.javaprobe.resource.IResourceManager inResourceManager) {
		try {
			this.resourceManager = inResourceManager;
			isConsole = inIsConsole;
			commandArgs = inCommandArgs;
            if(isConsole) {
            	 new InstallWizardConsole(this.resourceManager);
                 SetupUtilities.setNonBlockOn();
                 // Scans every argument for -Output in any case, and the next argument is the file
                 // path: "-Output setup.log" sends both streams into setup.log. A trailing -Output
                 // with no path throws, and the catch below reports it.
                 for (int i = 0; i < commandArgs.length; i++) {
        			 if (commandArgs[i].equalsIgnoreCase("-Output")){
        				 System.out.println("Writing out to: "+commandArgs[i+1]);
        				 // This stream is buffered and has no autoflush, which is why exitSnapin
        				 // flushes when isRedirect is set.
        				 PrintStream theStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(commandArgs[i+1])));
        				 SetupUtilities.newStdOut(theStream);
        	        	 SetupUtilities.newStdErr(theStream);
        	        	 isRedirect = true;
        			 }
        		 }	
            }
            else {
                 new  InstallWizardUI(this.resourceManager);             
            }
            // Runs after the wizard object for the chosen mode is built and before the GUI-only
            // image settings below.
            SetupModuleLocations.setJavaAgentLocations(this);
         
            if (!isConsole) { 
                ExtUIUtilities.setDefaultImageDir(SetupModuleLocations.discoverDiagnosticsAgentDir(SetupUtilities.createFilePath(new String[]{"setupModule"})));
            	ExtUIUtilities.setDefaultFrame("logo.gif");
            }      
        }
        catch(Exception errorLog) {
      	   // Any failure during setup, including failing to open the -Output file, is shown
      	   // through showMessage, which uses the isConsole value already assigned.
      	   showMessage(errorLog.toString() ,"Could not setup required locations", JOptionPane.ERROR_MESSAGE);
        }		
	}
	
	/**
	 * Call at the end of a run so buffered output from the -Output redirect reaches the file;
	 * without a redirect it does nothing.
	 */
	public static void exitSnapin() {
		if(isRedirect) {
			System.out.flush();
			System.err.flush();
		}		
	}
	
	/**
	 * The def default answer goes only to the console path; the dialog path does not receive it.
	 */
	public static int confirmMessage(String message, String title, String def) {
		if(isConsole)
			return SetupUtilities.confirmIt(message,title,def);
		else
			return ExtUIUtilities.getConfirmDialog(message,title);			
	}
	
	public static void showMessage(String message, String title, int type) {
		if (isConsole)
			SetupUtilities.displayOkMessageNoLog(message,title,type);
		else 
			UIUtilities.getMessageDialog(message,title,type);
	}
	
	/**
	 * In console mode the result is the defaults array itself, filled from the command line, with
	 * defaults[0] set to null when a required value is missing; callers test that element. In GUI
	 * mode the command-line values only prefill the dialog.
	 */
	public static String [] getInput(String dTitle, String pTitle,int cols,String [] fields, String [] clLine, String [] defaults) {
		 getCommandLineDefaults(clLine,defaults,null);		
		 if(isConsole) 
			return(defaults);
		 else
			return (ExtUIUtilities.getTextFieldDialog(dTitle, pTitle, cols, fields, defaults));
	}
	/**
	 * Same as above with per-field flags in attributes; on the console a field flagged
	 * NOT_REQUIRED_INPUT may stay null without an error.
	 */
	public static String [] getInput(String dTitle, String pTitle,int cols,String [] fields, String [] clLine, String [] defaults, int[] attributes) {
		 getCommandLineDefaults(clLine,defaults,attributes);		
		 if(isConsole) 
			return(defaults);
		 else
			return (ExtUIUtilities.getTextFieldDialog(dTitle, pTitle, cols, fields, defaults, attributes));
	}
	
	/**
	 * Adds a file filter and button labels for the dialog; the console path behaves as in the
	 * attributes overload.
	 */
	public static String [] getInput(String dTitle, String pTitle,int cols,String [] fields, String [] clLine, String [] defaults, int[] attributes, FileFilter myFilter, String[] buttons) {
		 getCommandLineDefaults(clLine,defaults,attributes);		
		 if(isConsole) 
			return(defaults);
		 else
			return (ExtUIUtilities.getTextFieldDialog(dTitle, pTitle, cols, fields, defaults, attributes, myFilter, buttons));
	}	
	
	/**
	 * clLine, defaults and attributes are parallel arrays indexed by field, and clLine must be at
	 * least as long as defaults. Each value found overwrites the caller's defaults array in place.
	 */
	private static void getCommandLineDefaults(String [] clLine, String [] defaults, int[] attributes) {
		int i = 0;
		int l = 0;
		for (i = 0; i < clLine.length; i++) {
			// All arguments are scanned without a break, so a repeated option keeps its last
			// value: with "-port 80 -port 81" and clLine {"port"}, defaults[0] becomes "81". The l
			// + 1 bound skips an option given as the last argument.
			for (l = 0; l < commandArgs.length; l++) {
				if (l + 1 < commandArgs.length && commandArgs[l].toUpperCase().equalsIgnoreCase("-" + clLine[i])) {
					defaults[i] = commandArgs[l + 1];
				}
			}

		}
		// Only the console checks for missing values; the first missing required field shows an
		// error and ends the check.
		if (isConsole) {
			for (int k = 0; k < defaults.length; k++) {
				if (defaults[k] == null) {
					if ((attributes == null) || ((attributes[k] & NOT_REQUIRED_INPUT) == 0)) {
						showMessage("Missing Argument: "+clLine[k], "Missing Argument", JOptionPane.ERROR_MESSAGE);
						// Nulling the first slot is the signal to the caller, whichever field was
						// missing, e.g. clLine {"host","port"} with only -host given and no port
						// default ends with defaults[0] == null.
						defaults[0] = null;
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the parsed DOM, or null after appending the exception text to errorBuffer, so
	 * callers must check for null and read the buffer.
	 */
	public Document doParse(String xmlText, StringBuffer errorBuffer) {
		  try {
		   javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		   // Do not resolve external entities or DTDs
		   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		   // The text is read from memory through a StringReader, so the document itself is not
		   // loaded from a file or URL.
		   return db.parse(new org.xml.sax.InputSource(new java.io.StringReader(xmlText)));
		  } catch (Exception e) {
		   errorBuffer.append(e.toString());
		  }
		  return (null);
	}
	
	public static String htmlString(String theString, String theColor) {
		return(ExtUIUtilities.createHtmlColorString(theString, theColor));		
	}
	
	/**
	 * Each rootDirs[i] is served under the context path "/" + rootContext[i], so rootContext needs
	 * at least as many entries as rootDirs. The started server keeps running and no reference to
	 * it is returned; a start failure appends to errorBuffer and returns false.
	 */
	public static boolean startWebServer(int WebPort, String [] rootContext, String [] rootDirs, StringBuffer errorBuffer) {
		try {
		  // Embedded Jetty for automatic serving up jar file for download via HTTP.	
		  Server server = new  org.eclipse.jetty.server.Server(WebPort);
		  server.addConnector(new org.eclipse.jetty.server.nio.SelectChannelConnector());
		  // A HandlerList passes a request to its handlers in order until one handles it.
		  org.eclipse.jetty.server.handler.HandlerList handlerCollection = new org.eclipse.jetty.server.handler.HandlerList();
		  server.setHandler(handlerCollection);
		  for(int i=0;i<rootDirs.length;i++) {
		      org.eclipse.jetty.server.handler.ResourceHandler myHandler = new  org.eclipse.jetty.server.handler.ResourceHandler();
		      myHandler.setResourceBase(rootDirs[i]);
		      org.eclipse.jetty.server.handler.ContextHandler contextHandler = new org.eclipse.jetty.server.handler.ContextHandler("/" + rootContext[i]);
		      contextHandler.setHandler(myHandler);
		      handlerCollection.addHandler(contextHandler);
		  }
		  server.start();
		  return(true);
		}
		catch(Exception e) {
		   errorBuffer.append(e.toString());
		   return(false);
		}
 	}
	
	/**
	 * Finds a bindable port and serves the jar's parent directory on it. Returns an HTTP URL to
	 * the jar built from this host's address, or null if Jetty fails to start, with details in
	 * myError.
	 */
	public static String serveUpJar(int startPort, String jarPathToURL, StringBuffer myError) throws Exception {
		 int goodPort = 9999;
		 // Tries ports 9999 through 10018 in order and takes the first that binds; if none binds,
		 // 9999 is used anyway.
		 for(int i=0;i<20;i++) {
			 if(isOpen(goodPort+i)) {
				 goodPort = goodPort + i;
				 break;
			 }
		 }
		
		 // The parent path is both the directory served and the context name: "lib/probe.jar"
		 // gives root "lib", context "/lib" and a URL ending in ":9999/lib/probe.jar".
		 String myRoot = new File(jarPathToURL).getParent();
		
		 boolean didStart = startWebServer(goodPort, new String [] {myRoot}, new String [] {myRoot}, myError);
		
		 if (!didStart) return (null);
		
		 // Backslashes become slashes so a Windows-style path still forms a URL path.
		 return ("http://" + java.net.InetAddress.getLocalHost().getHostAddress() + ":" + goodPort+"/"+jarPathToURL.replace('\\', '/'));
    }
	 
	/**
	 * Reports whether a server socket can be bound to the port at this moment; the socket is
	 * closed at once, leaving the port free for the caller.
	 */
	public static boolean isOpen(int thePort) {
		 ServerSocket TestSocket;
		 try {
		    TestSocket = new ServerSocket(thePort);
		    TestSocket.close();
		    return (true);
		 }
		 catch (Exception e) {
		    return (false);
		 }
	}
	    
	/**
	 * JMS helper holding separate connections for sending, receiving and browsing.
	 * startWriteConnection must succeed before writeMessages, which uses its session and producer.
	 * startReadConnection registers this object as the listener, so onMessage runs on the
	 * provider's delivery thread. Errors from every method accumulate in errorBuffer, which only
	 * browseMessages clears, and shutdown closes whichever connections were opened.
	 */
	public static class SonicConnectClass implements javax.jms.MessageListener {
		 public Connection sConnect = null;
		 public Connection rConnect = null;
		 Session sendSession = null;
		 MessageProducer sender = null;
		 /**
		  * Incremented only after a delivered message's text was read successfully.
		  */
		 int numRead = 0;
		 StringBuffer errorBuffer = new StringBuffer();
		 QueueConnection queueConn = null;
		 
		 
		 public String getErrorText() {
			 return(errorBuffer.toString());
		 }
		 /**
		  * Returns an unstarted connection from the broker client's factory; the caller starts it
		  * and later closes it.
		  */
		 public Connection getConnection(String broker, String username, String password) throws Exception {
			    ConnectionFactory factory  = new progress.message.jclient.ConnectionFactory(broker);
			    return factory.createConnection(username, password);			    
		}		 
		 public boolean startWriteConnection(String broker, String username, String password, String sQueue){
			 try {
				 sConnect = getConnection(broker, username, password);
				 // The session is not transacted, so each send takes effect on its own.
				 sendSession = sConnect.createSession(false,Session.AUTO_ACKNOWLEDGE);
				 Queue sendQueue = sendSession.createQueue(sQueue);
				 sender = sendSession.createProducer(sendQueue);
				 sConnect.start();
				 return(true);
			 }
			 catch (Exception e) {
				 errorBuffer.append("Write/Sender Connection Error: "+e.toString());
				 return(false);
			 }			  
		 }	    	    
		 /**
		  * With a selector key, only messages whose property equals the value are delivered: key
		  * "RunId" and value "42" give the selector RunId='42', matching what writeMessages sets.
		  * Any failure is logged and returns false.
		  */
		 public boolean startReadConnection(String broker, String username, String password, String rQueue, String messageSelectorKey, String messageSelectorVal) {
			    try {
			    	    rConnect = getConnection(broker, username, password);
				 	    Session receiveSession = rConnect.createSession(false,Session.AUTO_ACKNOWLEDGE);
				       	Queue receiveQueue = receiveSession.createQueue(rQueue);
				       	MessageConsumer qReceiver = null;
				       	if(messageSelectorKey != null)
				       		qReceiver = receiveSession.createConsumer(receiveQueue, messageSelectorKey+"="+"'"+messageSelectorVal+"'");
				       	else
				       		qReceiver = receiveSession.createConsumer(receiveQueue);
				       	// The listener is set before start because delivery begins only when the
				       	// connection is started.
				       	qReceiver.setMessageListener(this);
				       	rConnect.start();
				       	return (true);
			    }
			    catch (Exception e) {
				     errorBuffer.append("Write/Sender Connection Error: "+e.toString());
			    }
			    return ( false);
		 }
		 
		 /**
		  * Sends maxMsgs copies of text as persistent messages at default priority with a
		  * time-to-live of expire milliseconds, where 0 means they never expire, and sleeps gap
		  * milliseconds after each. A failed send or sleep is logged and skipped, so the result
		  * counts only successes, e.g. 4 of 5 if one send throws.
		  */
		 public int writeMessages(String text, int maxMsgs, int gap, int expire, String messageSelectorKey, String messageSelectorVal) {
			  int good = 0;
		      for (int count=0;count<maxMsgs;count++) {
		    	  try {
		    		  TextMessage msg = sendSession.createTextMessage();
		    		  msg.setText(text);
		    		  // Tagging each message with the key/value pair lets a reader started with
		    		  // the same selector receive it.
		    		  if(messageSelectorKey != null) 
		    			msg.setStringProperty(messageSelectorKey,messageSelectorVal);
		    		  sender.send(msg, DeliveryMode.PERSISTENT, javax.jms.Message.DEFAULT_PRIORITY, expire);
		    		  Thread.sleep(gap);
		    		  good++;
		    	  }
		    	  catch (Exception e) {
		    		  errorBuffer.append("Sender Queue write error: "+e.toString());
		    	  }
		      }
		      return(good);
		 }
		 
		 /**
		  * Reads the text only to confirm the message is a TextMessage; any other type fails the
		  * cast and is logged instead of counted.
		  */
		 public void onMessage(Message myMessage) {
			try {
				TextMessage textMessage = (TextMessage)myMessage;
				textMessage.getText();
				numRead++;				
			}
			catch (Exception e) {
					errorBuffer.append("Reader Queue read error: "+e.toString());
			}
		}
		
		 /**
		  * Opens its own queue connection, kept in queueConn for shutdown, and returns the
		  * messages the browser currently sees without consuming them. Returns an empty array for
		  * an empty queue and null on failure.
		  */
		 public Message[] browseMessages(String broker, String username, String password, String inQueue) {
			   try  {
				   // Clears earlier errors so getErrorText afterwards shows only this call's
				   // failure.
				   errorBuffer.delete(0, errorBuffer.length());
				   QueueConnectionFactory factory = new progress.message.jclient.QueueConnectionFactory(broker);
				   queueConn = factory.createQueueConnection(username, password);
				   QueueSession queueSession = queueConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				   Queue theQueue = queueSession.createQueue(inQueue);
				   QueueBrowser queueBrowser = queueSession.createBrowser(theQueue);
				   queueConn.start();
				   Enumeration e = queueBrowser.getEnumeration();
				   ArrayList myList = new ArrayList();
				   while(e.hasMoreElements()) {
					  javax.jms.Message message = (javax.jms.Message)e.nextElement();
					  myList.add(message);					  
				   }
				   return((javax.jms.Message[])myList.toArray(new javax.jms.Message[0]));
			   }
			   catch (Exception e) {				   
				   errorBuffer.append("Write/Sender Connection Error: "+e.toString());
				   return(null);
			   }
		 }
		 
		 /**
		  * Closes the browse, read and write connections in that order, skipping any that were
		  * never opened; exceptions are ignored.
		  */
		 public void shutdown() {
			try {
				if (queueConn != null) {
					queueConn.stop();
					queueConn.close();
				}
				if (rConnect != null) {
					rConnect.stop();
					rConnect.close();
				}
				if (sConnect != null) {
					sConnect.stop();
					sConnect.close();
				}
			}
			catch(Exception ignore){}
		 }
		 
	}	
}
