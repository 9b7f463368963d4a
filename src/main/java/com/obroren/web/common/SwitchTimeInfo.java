/*
 * Fetches the switch's current time and time zone from DynamicData.html under the codebase URL and
 * formats dates in that zone. getCurrentTimeInfo calls setSwitchDataTokens, which sends the
 * request, cuts out the block between the SWITCH INFO markers and reads its swTime and timeZone
 * lines into instance fields. getCurrentTimeInfo then packs those fields into a three-slot array.
 * getFormatedTime reformats a Date or a date string with the instance's output pattern. The parsed
 * fields persist across calls and are overwritten only when a matching line is read, so a failed
 * fetch leaves the previous values in place.
 */
package com.obroren.web.common;

import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class SwitchTimeInfo {

	/**
	 * Output pattern used whenever the constructor receives a null format.
	 */
	private String dateFormat = "EEE MMM dd yyyy HH:mm:ss zzz";

	private static SwitchTimeInfo anInstance = null;

	private URL codebase = null;

	private TimeZone swTimeZone = null;

	/**
	 * Switch clock in epoch milliseconds, derived from the seconds in the swTime line; zero means
	 * no swTime has been read yet.
	 */
	private long swTimeinMilliSeconds = 0;
	
	private long swTimeinSeconds = 0;


	

	public SwitchTimeInfo(URL codebase, String aDateFormat) {
		this.codebase = codebase;

		if (aDateFormat != null)
			this.dateFormat = aDateFormat;

	}

	/**
	 * Returns [formatted time string, Long seconds, TimeZone]; slots 0 and 2 stay null while no
	 * time zone is known, slot 1 stays null while no swTime has been read, and any exception sets
	 * slot 0 to an empty string.
	 */
	public Object[] getCurrentTimeInfo() {
		Object[] currentTime = new Object[3];

		try {
			setSwitchDataTokens();
			
			if(swTimeZone != null)
			{
				SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat(
						dateFormat);
				aSimpleDateFormat.setTimeZone(swTimeZone);
				currentTime[0] = aSimpleDateFormat.format(new Date(swTimeinMilliSeconds));
				currentTime[2]=swTimeZone;
				
			}
			
			if (swTimeinMilliSeconds != 0){
			        currentTime[1]= new Long(swTimeinSeconds);
			}
		} catch (Exception e) {

			currentTime[0] = "";
								
		}

		return currentTime;
		

	}

	public String getFormatedTime(Object time, TimeZone lswTimeZone) {

		return getFormatedTime(time, lswTimeZone, null);
	}

	/**
	 * A String is parsed with the input pattern in lswTimeZone and then formatted with this
	 * instance's pattern in the same zone, while a Date skips the parse. A parse failure, a null
	 * time, or any type other than Date or String yields an empty string.
	 */
	public String getFormatedTime(Object time, TimeZone lswTimeZone,
			String inputDateFormat) {

		String formatedDate = null;

		try {

			SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat(
					dateFormat);

			
			if(lswTimeZone != null)
			        aSimpleDateFormat.setTimeZone(lswTimeZone);
						
		
		        if (time instanceof Date){
		                formatedDate = aSimpleDateFormat.format((Date)time);
		        } else {
		                // Without an explicit input format the default SimpleDateFormat pattern is used
		                SimpleDateFormat inputFormat = null;
		                if (inputDateFormat != null)
		                        inputFormat = new SimpleDateFormat(inputDateFormat);
		                else
		                        inputFormat = new SimpleDateFormat();
		                if(lswTimeZone != null)
		                        inputFormat.setTimeZone(lswTimeZone);
		                formatedDate = aSimpleDateFormat.format(inputFormat.parse((String) time));
		        }
		} catch (Exception e) {
			formatedDate = "";
		}

		return formatedDate;

	}

	private void setSwitchDataTokens() {
		String lswTimeZone = null;
		String dataFile = "DynamicData.html";
		URL urlObj = null;

		try {
			urlObj = new URL(this.codebase, dataFile);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		 Request req = new Request(dataFile,null);
		 // Only the two fatal codes and the timeout code below skip parsing; every other status is
		 // read as data.
		 Response resp = req.sendWithRetry(urlObj);
		 
        int status = resp.getStatus();
        StringTokenizer dataTokens = null;
       
        if(status != Response.FATAL_COMM_ERROR &&
        		 status != Response.FATAL_SECURITY_ERROR &&
        		 status != Response.HTTP_TIMEOUT_ERROR)  {
      
                    String retData = resp.getData();
                    retData = getTextBetween(retData,
                    				"--BEGIN SWITCH INFO",
                    				"--END SWITCH INFO");
                 
             
                    // Splitting on both CR and LF gives one token per name=value line whatever the
                    // line ending, and blank lines produce no token.
                    dataTokens = new StringTokenizer(retData,"\r\n");
                

                    if(dataTokens != null)
                    {
                            
                    	while (dataTokens.hasMoreTokens()) {
                    			String nvPair = dataTokens.nextToken();
                                if(nvPair.indexOf("swTime=") != -1)
                                {
                                	// swTime carries seconds: swTime=120 gives 120000 ms and 120
                                	// s. A non-numeric value throws NumberFormatException, which
                                	// getCurrentTimeInfo catches.
                                	swTimeinMilliSeconds = 1000 * new Long(getTextAfter(nvPair,"swTime="));
                                	swTimeinSeconds = swTimeinMilliSeconds/1000;
                                }
                                else if (nvPair.indexOf("timeZone=") != -1)
                                {
                                        lswTimeZone = getTextAfter(nvPair,"timeZone=");
                                        String lswTimeZoneOffsets = getTextAfter(lswTimeZone, "Localtime");

                                        // A "Localtime" offset is mapped to a GMT id with the sign inverted
                                        if (lswTimeZoneOffsets != null) {
                                                if (lswTimeZoneOffsets.indexOf("+") > -1) {
                                                        // E.g. timeZone=Localtime+5 gives the offset "+5",
                                                        // then "5", and the id GMT-5.
                                                        lswTimeZoneOffsets = getTextAfter(lswTimeZoneOffsets, "+");
                                                        lswTimeZone = "GMT-" + lswTimeZoneOffsets;
                                                } else if (lswTimeZoneOffsets.indexOf("-") > -1) {
                                                        lswTimeZoneOffsets = getTextAfter(lswTimeZoneOffsets, "-");
                                                        lswTimeZone = "GMT+" + lswTimeZoneOffsets;
                                                }
                                        }
                                        
                                        // TimeZone.getTimeZone falls back to GMT for an id it does
                                        // not recognise, and a value without Localtime is passed
                                        // through unchanged as the id.
                                        swTimeZone = TimeZone.getTimeZone(lswTimeZone);
                                }
                                }
                    }
          }
      
		
	}

	/**
	 * Returns the text after the first delim1 up to the first delim2, e.g. "--BEGIN SWITCH
	 * INFO\nswTime=5\n--END SWITCH INFO" yields "\nswTime=5\n". Null data, or an end that lies
	 * before the start, throws and yields null.
	 */
	private static String getTextBetween(String data, String delim1,
			String delim2) {
		String textBetween = null;
		try {
			int start = data.indexOf(delim1);
			int end = data.indexOf(delim2);

			textBetween = data.substring((start + delim1.length()), end);
		} catch (IllegalArgumentException ia) {
			textBetween = null;
		} catch (Exception e) {
			textBetween = null;
		}
		return textBetween;
	}

	/**
	 * An absent delim or null data yields null.
	 */
	private static String getTextAfter(String data, String delim) {
		String textAfter = null;
		try {
			// Only the first occurrence counts and the remainder is trimmed, e.g. "timeZone= EST "
			// with "timeZone=" gives "EST".
			int pos = data.indexOf(delim);

			if (pos != -1)
				textAfter = data.substring(pos + delim.length()).trim();

		} catch (IllegalArgumentException ia) {
			textAfter = null;
		} catch (Exception e) {
			textAfter = null;
		}
		return textAfter;
	}

}
