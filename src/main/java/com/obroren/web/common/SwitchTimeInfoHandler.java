/*
 * Keeps one process-wide poller thread that refreshes the switch time through a SwitchTimeInfo and
 * passes each result to registered listeners. init creates the singleton once, sets the poll
 * interval and starts the thread. The poller's constructor already fetches once, so the getters
 * have values before the first loop runs. Time, seconds and zone live in volatile poller fields
 * that the getters read without locking, while adding, removing and notifying listeners
 * synchronize on the handler. stopService clears the singleton and stops and joins the thread,
 * after which the getters on that handler can no longer be used.
 */
package com.obroren.web.common;

import java.net.URL;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.Timer;

public class SwitchTimeInfoHandler{

	private Vector listeners = null;

	private static SwitchTimeInfoHandler instance = null;
	private SwitchTimeInfoPoller switchTimePoller = null;
	/**
	 * Default poll period in milliseconds, one refresh per minute.
	 */
	private static final int SWITCH_POLL_INTERVAL = 60000;

	class SwitchTimeInfoPoller extends Thread{

		private volatile String switchTime;

		private volatile long switchTimeInSeconds;

		private volatile TimeZone timeZone;

		private SwitchTimeInfo aSwitchTimeInfo;

		private int switchPollInterval = SWITCH_POLL_INTERVAL;

		private Timer switchPollTimer = null;

		private Object[] timedetails = null;

		private boolean stopThread = false;

		public void stopRunning(){
			this.stopThread = true;
		}

		public SwitchTimeInfoPoller(URL codeBase, String dateFormat) {
			this.aSwitchTimeInfo = new SwitchTimeInfo(codeBase, dateFormat);

			updateTimeDetailsFromSwitch();

		}

		public synchronized void setSwitchPollInterval(int switchPollInterval) {
			this.switchPollInterval = switchPollInterval;
		}

		/**
		 * Synchronized because the poll loop and getLatestSwitchTime both run this against the
		 * same SwitchTimeInfo, whose fields it overwrites.
		 */
		public synchronized void updateTimeDetailsFromSwitch() {

			timedetails = aSwitchTimeInfo.getCurrentTimeInfo();

			if (timedetails != null && timedetails.length == 3) {
				this.switchTime = (String) timedetails[0];
				if(timedetails[1] != null)
				{
				this.switchTimeInSeconds = ((Long) timedetails[1]).longValue();
				}
				this.timeZone = (TimeZone) timedetails[2];
			}

			// Slot 1 is null only while SwitchTimeInfo has never read a swTime value, so listeners
			// then receive 0 seconds.
			if (timedetails[1] != null) {
				this.switchTimeInSeconds = ((Long) timedetails[1]).longValue();
			}

			else {
				this.switchTimeInSeconds = 0;
			}

		}

		public String getLatestTime() {
			return switchTime;
		}

		public void run(){
			while(! stopThread){
				
				this.updateTimeDetailsFromSwitch();

				// Listeners are called on this poller thread once per cycle, even when the values
				// did not change.
				notifyListeners(switchTime, switchTimeInSeconds, timeZone);
				
				try{
					// stopService interrupts this sleep so the loop re-checks stopThread without
					// waiting out the full interval.
					Thread.sleep(switchPollInterval);
				} catch(InterruptedException ie){
					/** Do nothing and go around! **/
				}
			}
		}
	}

	private SwitchTimeInfoHandler(URL codeBase, String dateFormat){
		this.switchTimePoller = new SwitchTimeInfoPoller(codeBase, dateFormat);
	}

	public static synchronized void init(URL codeBase){
		SwitchTimeInfoHandler.init(codeBase,SWITCH_POLL_INTERVAL,null);
	}

	public static synchronized void init(URL codeBase, String dateFormat){
		SwitchTimeInfoHandler.init(codeBase,SWITCH_POLL_INTERVAL,dateFormat);
	}

	public static synchronized void init(URL codeBase, int switchPollInterval, String dateFormat){
		// Later init calls made while an instance exists are ignored, along with their interval
		// and format.
		if(instance == null){
			instance = new SwitchTimeInfoHandler(codeBase,dateFormat);
			try{
				instance.switchTimePoller.setSwitchPollInterval(switchPollInterval);
				instance.switchTimePoller.start();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static SwitchTimeInfoHandler getInstance(){
		return instance;
	}

	public synchronized void addSwitchTimeInfoListener(SwitchTimeInfoListener stl){
		if(listeners == null){
			listeners = new Vector();
		}
		listeners.addElement(stl);
	}

	public void removeSwitchTimeListener(SwitchTimeInfoListener stl){
		synchronized(this){
			if(listeners == null || listeners.isEmpty()) return;
			listeners.removeElement(stl);
		}
	}

	public void stopService(){
		// Cleared first so getInstance returns null and a later init can build a new handler.
		instance = null;
		
		if(this.switchTimePoller != null){
			this.switchTimePoller.stopRunning();
			try{
				this.switchTimePoller.interrupt();
				this.switchTimePoller.join();
			}catch(InterruptedException ie){
				// Do nothing.
			}
			// drop this instance.
			this.switchTimePoller = null;
		}
	}

	/**
	 * Holds the handler lock, so listeners cannot be added or removed during the loop. An
	 * exception from one listener ends this round for the listeners after it.
	 */
	private synchronized void notifyListeners(String switchTime, long switchTimeInSeconds, TimeZone timeZone){
		if(listeners != null){
			try{
				for(int i=0; i<listeners.size(); i++){
					SwitchTimeInfoListener targetListener = (SwitchTimeInfoListener)listeners.elementAt(i);
					targetListener.switchTimeInfoChanged(switchTime,switchTimeInSeconds,timeZone);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	public String getFormatedTime(Object time, TimeZone lswTimeZone, String inputDateFormat){

		return this.switchTimePoller.aSwitchTimeInfo.getFormatedTime(time,lswTimeZone, inputDateFormat);
	}

	public String getFormatedTime(Object time, TimeZone lswTimeZone){

		return this.switchTimePoller.aSwitchTimeInfo.getFormatedTime(time,lswTimeZone);
	}

	public String getSwitchTime(){
		return this.switchTimePoller.switchTime;
	}

	public long getSwitchTimeInSeconds(){
		return this.switchTimePoller.switchTimeInSeconds;
	}

	public TimeZone getTimeZone(){
		return this.switchTimePoller.timeZone;
	}

	/**
	 * Fetches synchronously on the caller's thread instead of returning the cached value.
	 */
	public String getLatestSwitchTime(){
		this.switchTimePoller.updateTimeDetailsFromSwitch();
		return this.switchTimePoller.switchTime;

	}

}
