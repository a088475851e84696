package com.melsaro.diagnostics.common.net.httpProxy.rserver;

public class SleepResponseObject {
	
	private String errorMessage;
	private long timeToSleep;
	
	public SleepResponseObject(){}
	public SleepResponseObject(String message, long time){
		this.errorMessage = message;
		this.timeToSleep = time;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErroMessage(String message) {
		this.errorMessage = message;
	}
	public long getTimeToSleep() {
		return timeToSleep;
	}
	public void setTimeToSleep(long time) {
		this.timeToSleep = time;
	}
	
	public String toString(){
		return "{ errorMessage=\"" + this.errorMessage + "\", timeToSleep=" + this.timeToSleep + '}';
	}

}
