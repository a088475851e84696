package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.IOException;
import java.net.ConnectException;

import org.mortbay.log.Frame;
import org.mortbay.log.OutputStreamLogSink;
import org.mortbay.util.DateCache;
import org.mortbay.util.StringUtil;

/*
 * Encapsulates the Jetty's logSink mechanism.
 * This implementation of Jetty logSink implementation wires together 
 * some primary logging capabilities from the logging library.
 */
public class JettyStreamLogSink extends OutputStreamLogSink {
	protected DateCache           _dateFormat = null;
	private Logger logger = LoggerManager.getLogger("jetty");
	
	public JettyStreamLogSink() throws IOException {
		super();
		this._logTimeStamps=false;
		this._logOneLine = true;
	}

	/**
	 * @return null since there is no LogDateFormat suported
	 */
	public String getLogDateFormat()
	{
		return null;
	}

	/* ------------------------------------------------------------ */
	/** Ignored, as no log date format is supported.
	 * @param format ignored
	 */
	public void setLogDateFormat(String format)
	{
		// Intentionally do nothing as there is no log date format
		// supported for this logSink implementation
	}
	
	/* ------------------------------------------------------------ */
	/** log.
	 * @param tag Title for log
	 * @param msg Message to log
	 * @param frame Stack frame info
	 */
	public synchronized void log(String tag,
			Object msg,
			Frame frame,
			long time)
	{
		// log levels: 2 = warning, 3 = info, 5 = debug
		int level = 3;
		
		// Tags not starting with DEBUG, EVENT or WARN keep the default level 3 and are logged as
		// info.
		if(tag.startsWith("DEBUG")){
			level = 5;
		} else if(tag.startsWith("EVENT")){
			level = 3;
		} else if(tag.startsWith("WARN")) {
			level = 2;
		} 
		
		Throwable t = null;
		//Try to extract out the throwable from the message
		if(msg instanceof Object[]){
			for(Object item : (Object[])msg){
				if(item instanceof Throwable) t = (Throwable)item;
			}
		}
		
		//Do not log connection failures.
		if(level == 2 && t instanceof ConnectException){			
			return;
		}
		
		StringBuffer buf = new StringBuffer(160);
		if (_logTimeStamps)
		{
			// The constructor turns timestamps off, so this branch runs only if a subclass or
			// caller sets _logTimeStamps again.
			TimeFormat fmt = new TimeFormat();
			buf.append(fmt.format(time));
			buf.append(' ');
		}

		if (_logTags)
			buf.append(tag);

		if (_logLabels && frame!=null)
			buf.append(frame.toString());

		// Add Stack depth
		if (_logStackSize && frame!=null)
		{
			// Pads the depth to two digits, so depth 7 is written as "07> ".
			if (frame.getDepth()<10)
				buf.append('0');
			buf.append(Integer.toString(frame.getDepth()));
			buf.append("> ");
		}

		String nl = System.getProperty("line.separator");

		if (_logLabels && !_logOneLine && _buffer.size() > 0)
			buf.append(nl);

		// Extract the message.
		String smsg;
		if (msg==null)
			smsg = "???";
		else if (msg instanceof String)
			smsg = (String)msg;
		else
			smsg = toString(msg);

		// In one-line mode the breaks become markers, so "a\r\nb\rc\nd" becomes "a<|b<c|d".
		if (_logOneLine)
		{
			smsg=StringUtil.replace(smsg,"\r\n","<|");
			smsg=StringUtil.replace(smsg,"\r","<");
			smsg=StringUtil.replace(smsg,"\n","|");
		}
		else
		{
			// In multi-line mode every kind of break is first unified to "<|" and then rewritten
			// to the platform separator; a literal "<|" already in the message becomes a line
			// break too.
			smsg=StringUtil.replace(smsg,"\r\n","<|");
			smsg=StringUtil.replace(smsg,"\r","<|");
			smsg=StringUtil.replace(smsg,"\n","<|");
			smsg=StringUtil.replace(smsg,"<|",nl);
		}

		buf.append(smsg);

		if (_logStackTrace && frame!=null)
		{
			buf.append(nl);
			buf.append(frame.getStack());
		}

		if(logger == null){
			// Without a logger the text goes to the inherited stream sink and any throwable is not
			// passed on.
			log(buf.toString());
		} else{
			switch(level){
				case 2:
					logger.warning(buf.toString(),t);
					break;
				case 3:
					// Info messages are logged without the throwable, so a stack trace on an EVENT
					// or untagged message is lost.
					logger.info(buf.toString());
					break;					
				case 5:
					logger.debug(buf.toString(),t);
					break;
			}
		}
	}
	
	/*
	 * A jetty LogMessage now includes both the message
	 * composite pieces and a Throwable object which 
	 * should be logged associated with the message.
	 */
	private String toString(Object msg){
		// Throwable items are skipped because the throwable is handed to the logger separately;
		// without a logger the message's own toString is used instead.
		if((msg instanceof Object[]) && (logger!=null)){
			StringBuffer buf = new StringBuffer(160);
			Object[]  logMsg = (Object[])msg;
			for(int idx=0;idx<logMsg.length;idx++){
				Object obj = logMsg[idx];
				if(!(obj instanceof Throwable)){
					buf.append(obj);
				}
			}
			return buf.toString();
		} else{
			return msg.toString();
		}
	}
}
