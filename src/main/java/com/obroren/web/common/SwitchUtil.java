package com.obroren.web.common;

import com.obroren.web.net.Debug;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * 
 * The switch data parser, which helps in retrieving data from switch,
 * together with validation helpers.
 *
 */
public class SwitchUtil implements SwitchConstantsIf {

	/**
	 * Delimiters are static, so the setters change parsing for every caller.
	 */
	private static String beginDelim = "--BEGIN";
	
	private static String endDelim = "--END";
	
	private static String keyValueDelim = "=";

	private static String blockId = "BLOCK_ID";
	
	private static int blockCount = 0;
	
	/**
	 * Shared by all parse and raw-read calls. Each call replaces it, so getResponse returns only
	 * the last input.
	 */
	private static StringBuffer swResponse;
	
	/**
	 * Validates a string to a password.
	 * 
	 * Checks for the length and trims it to ensure the length.
	 * 
	 * @param p
	 * @return
	 */
	public static boolean isValidPassword(String p) {
		// At least 8 characters after trimming; "  abc  " fails.
		return ( p != null &&  p.trim().length() >= 8 );
	}

	/**
	 * Validates a string to integer range.
	 *  
	 * @param s
	 * @param min
	 * @param max
	 * @return
	 */
	public static boolean isValidRange(String s, int min, int max ) {
		// getInt returns 0 for non-numeric input, so isNumber decides validity. Only digits pass,
		// so "-1" fails, while "0255" passes as 255. An empty string counts as 0.
		int v = getInt(s);
		return ( isNumber(s) && v >= min && v <= max );
	}

	/**
	 * Validates a IpAddress
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean isValidIpAddress (String ip) {
		if ( ip == null || ip.trim().length() > 15 ) return false;
		// StringTokenizer does not return empty tokens between delimiters,
		// so such strings are rejected here.
		if ( ip.startsWith(".") || ip.endsWith(".") ) return false;
		if ( ip.indexOf("..") != -1 ) return false;

		StringTokenizer st = new StringTokenizer(ip,".");
		
		if ( st.countTokens() != 4 ) return false;
	
		while ( st.hasMoreTokens() ) {
			String s = st.nextToken();
			if ( ! isValidRange(s,0,255) )
				return false;
		}
		return true;
	}

	/**
	 * Removes the special characters from the id / name
	 * 
	 * @param s
	 * @return 
	 */
	public static String getValidChars(String s) {
		// Keeps Unicode letters and digits only. Null input gives "".
		StringBuffer sb = null;
		try {
			if ( s != null ) {
				sb = new StringBuffer();
				for ( int i=0; i< s.length() ; i++ )  {
					if ( Character.isLetterOrDigit(s.charAt(i)) ) {
						sb.append(s.charAt(i));			
					}
				}
			}
		} catch (Exception e) {
			// Nothing to do here.
		}
		return ( sb != null ? sb.toString(): "" );
	}
	
	/**
	 * Validates string against switch names.
	 * 
	 * @param s
	 * @param switchType
	 * @return
	 */
	public static boolean isValidSwitchName(String s,int switchType) {	
		// Both branches set 30, so any switchType gets a limit of 30 characters.
		int MAX_LENGTH=0;
		
		if (switchType == 66 ||
			switchType == 64 ||
			switchType == 71 ||
			switchType == 70 ||
			switchType == 73 ||
			switchType == 72 ||
			switchType == 75 ||
			switchType == 86 ||
			switchType == 87) 	
			MAX_LENGTH = 30;
		
		else
			MAX_LENGTH = 30;
		
		
		if ( s == null || s.length() == 0 || s.length() > MAX_LENGTH ) return false;

		// The first character must be an ASCII letter; the rest may be ASCII letters, digits, '_'
		// or '-'. "sw_1-a" passes; "1sw" fails.
		for ( int i = 0 ; i < s.length() ; i++ ) {
			if ( i == 0 ) {
				if (!((s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') ||
						(s.charAt(i) >= 'a' && s.charAt(i) <= 'z'))) {
					return false;
				}
			}
			else {
				if (!((s.charAt(i) >= '0' && s.charAt(i) <= '9') ||
						(s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') ||
						(s.charAt(i) >= 'a' && s.charAt(i) <= 'z') ||
						(s.charAt(i) == '_') || (s.charAt(i) == '-'))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check if block or string is made up of digits.
	 * 
	 * @param s
	 * @return
	 */
	public static boolean isNumber ( String s ) {
		// An empty string returns true; null throws NullPointerException at the length check.
		int i = 0;
		while ( s != null && i < s.length() && Character.isDigit(s.charAt(i)) ) i++;
		return ( i == s.length() );
	}
	
	/**
	 * Returns empty string if null was not checked earlier
	 * 
	 * @param o
	 * @return
	 */
	
 	public static String ifNull ( Object o) {
		// A non-String argument throws ClassCastException.
		return ( o == null ) ? "" : (String) o;
	}

	/**
	 * Parse the Integer.
	 * 
	 * @param s
	 * @return
	 */
	public static int getInt(String s) {
		// Returns 0 on null or unparsable input, the same result as "0".
		int rc = 0;
		try {
			rc = Integer.valueOf(s).intValue();
		} catch ( NumberFormatException e ) {
			// Do nothing
		}
		return rc;
	}

	/**
	 * Simple string tokenize functionality currently doesn't support 
	 * returning null string tokens. 
	 * 
	 * @param s
	 * @param delim
	 * @return
	 */
	public static ArrayList toArrayList(String s, String delim) {
		// Empty tokens are dropped: "a,,b" gives [a, b].
		ArrayList al = new ArrayList();
		try {
			if ( s != null ) {
				StringTokenizer st = new StringTokenizer(s,delim);
				while ( st.hasMoreTokens() ) { al.add(st.nextToken()); } 
			}
		} catch ( Exception e ) {
			Debug.print("Exception in tokenize of [" + s + "] :" + e.getMessage());
		}
		return al;
	}
	
	/**
	 * Set the begin Delimeter
	 * 
	 * @param s
	 */
	public static void setBeginDelim ( String s ) { beginDelim = s; }

	/**
	 * Set the End Delimeter.
	 * 
	 * @param s
	 */
	public static void setEndDelim ( String s ) { endDelim = s; }

	/**
	 * Set the key value delimeter.
	 * 
	 * @param s
	 */
	public static void setKeyValueDelim ( String s ) { keyValueDelim = s; }
	
	/**
	 * @return
	 */
	public static String getResponse() { return (swResponse==null?"":swResponse.toString()) ; }
	
	/**
	 * Helper method to be used by the BEGIN command type.
	 * 
	 * @param m
	 * @param s
	 */
	public static void parseHeader ( Map m, String s) {
		// The first token (the delimiter word) is skipped. "--BEGIN PORT INFO" stores argc 2, argv
		// [PORT, INFO] and BLOCK_ID "PORT_INFO". A header with no further words stores nothing, so
		// a bare END line keeps the BEGIN values.
		int argc = 0;
		ArrayList argv = null;
		StringTokenizer st = new StringTokenizer(s);
		if ( st.hasMoreTokens() ) st.nextToken();
		argc  = st.countTokens();
		if ( argc > 0 ) {
			argv = new ArrayList();
			while ( st.hasMoreTokens() ) { argv.add(st.nextToken()); } 
			m.put("argc",new Integer(argc));
			m.put("argv",argv);
			StringBuffer sb = new StringBuffer();
			int sz = argv.size();
			for ( int i = 0 ; i < sz ; i++ ) {
				sb.append(argv.get(i));
				if ( i != sz -1 ) sb.append("_");			
			}
			m.put(blockId,sb.toString());
		}
	}
	
	/**
	 * Parses the line with key value pairs.
	 * 
	 * @param m
	 * @param s
	 * @param delim
	 */
	public static void parseKeyValue (Map m, String s, String delim) {
		// Every delimiter-separated token becomes a key, and each gets the text after the first
		// delimiter. "a=b=c" maps "a", "b" and "c" to "b=c". A line without the delimiter maps
		// itself to itself.
		StringTokenizer st = new StringTokenizer(s,delim);
		String key = "";
		String value = "";
		while ( st.hasMoreTokens() ) {
			key = st.nextToken();
			value = s.substring(s.indexOf(delim)+1,s.length()); 
			m.put(key,value);
		}
		
	}
	
	/**
	 * Parse the buffer for key value pairs.
	 * 
	 * @param m
	 * @param sb
	 */
	public static void parseBuffer ( Map m, String sb ) {
		// Each block gets its own map. The outer key comes from m's BLOCK_ID entry; otherwise
		// "BLOCK_ID_" plus a static counter that is never reset is used, e.g. "BLOCK_ID_3".
		HashMap map = new HashMap();
		StringTokenizer st = new StringTokenizer(sb,"\n");
		while ( st.hasMoreTokens() ) {
			String s = st.nextToken();
			if ( s.startsWith(beginDelim ) || s.startsWith(endDelim) ) {
				parseHeader(map,s);
			} else { 
				parseKeyValue(map,s,keyValueDelim); 
			}
		}
		if ( m != null ) {
			String id = (String) m.get(blockId);
			if ( id != null ) {
				m.put(id,map);
			} else {
				id = blockId + "_" + String.valueOf(++blockCount);
				m.put(id,map);
			}
		}
	}
	
	/**
	 * Main Parser that handles the input data stream.
	 * 
	 * @param is
	 * @return a simple iterator that contains the collection.
	 */
	public static Iterator parseInputStream ( InputStream is ) {
		return parseInputStream(new InputStreamReader(is));
	}

	/**
	 * Main Parser that handles the input data stream.
	 * 
	 * @param is
	 * @return a simple iterator that contains the collection.
	 */
	public static Iterator parseInputStream ( Reader is ) {
		// Only lines from a BEGIN line through the next END line are parsed; every line still goes
		// to swResponse. An exception stops reading, and the blocks parsed so far are returned.
		// Each element is one block's map.
		String line = null;
		boolean _begin = false;
		boolean _end = false;
		HashMap map = new HashMap();
		StringBuffer sb = new StringBuffer();
		swResponse = new StringBuffer();

		try {
			if ( is != null ) {
				BufferedReader br = new BufferedReader(is);
				while ( (line=br.readLine()) != null ) {
					swResponse.append(line + "\n");
					if ( line.trim().startsWith(beginDelim) ) {
						_begin = true;
						sb.append(line+"\n");
					} else if ( line.trim().startsWith(endDelim) ) {
						_end	= true;
						sb.append(line+"\n");
						if ( _begin && _end ) {
							Debug.print("Html Input: \n" + sb.toString());
							parseBuffer(map,sb.toString());
							_begin = false;
							_end	= false;
							// Keeps the last character, a newline. The next block's buffer
							// therefore starts with an empty line, which parseBuffer's tokenizer
							// skips.
							sb.delete(0,sb.length()-1);
						}
					} else {
						if ( _begin ) sb.append(line + "\n");
					}
				}
			} else {
				Debug.print("Null Inputstream handle to parse.");
			}
		} catch ( Exception e ) {
			Debug.print("Exception in parseBuffer: " + e.getMessage());
		}
		
		Debug.print("parser Returns: " + map);
		
		return map.values().iterator();
	}
	
	/**
	 * Same block rules as parseInputStream, but splitting on "\r\n" drops blank lines. Returns the
	 * map keyed by block id.
	 */
	public static Map  parseStream ( String data) {
		
		String line = null;
		boolean _begin = false;
		boolean _end = false;
		HashMap map = new HashMap();
		StringBuffer sb = new StringBuffer();
		swResponse = new StringBuffer();


		try {
			if ( data != null ) {

				StringTokenizer tok = new StringTokenizer(data,"\r\n");			
           	 	while (tok.hasMoreTokens()) {
				
					line = tok.nextToken();
					swResponse.append(line + "\n");
					if ( line.trim().startsWith(beginDelim) ) {
						_begin = true;
						sb.append(line+"\n");
					} else if ( line.trim().startsWith(endDelim) ) {
						_end	= true;
						sb.append(line+"\n");
						if ( _begin && _end ) {
							Debug.print("Html Input: \n" + sb.toString());
							parseBuffer(map,sb.toString());
							_begin = false;
							_end	= false;
							sb.delete(0,sb.length()-1);
						}
					} else {
						if ( _begin ) sb.append(line + "\n");
					}
				}
			} else {
				Debug.print("Null Inputstream handle to parse.");
			}
			
		} catch ( Exception e ) {
			Debug.print("Exception in parseBuffer: " + e.getMessage());
		}
		
		Debug.print("parser Returns: " + map);
		
		return (map);
		

	}
	
	/**
	 * Main Parser that handles the input data string.
	 * 
	 * @param data
	 * @return a simple iterator that contains the collection.
	 */
	public static Iterator parseInputStream ( String data) {
		
		String line = null;
		boolean _begin = false;
		boolean _end = false;
		HashMap map = new HashMap();
		StringBuffer sb = new StringBuffer();
		swResponse = new StringBuffer();


		try {
			if ( data != null ) {

				StringTokenizer tok = new StringTokenizer(data,"\r\n");			
           	 	while (tok.hasMoreTokens()) {
				
					line = tok.nextToken();
					swResponse.append(line + "\n");
					if ( line.trim().startsWith(beginDelim) ) {
						_begin = true;
						sb.append(line+"\n");
					} else if ( line.trim().startsWith(endDelim) ) {
						_end	= true;
						sb.append(line+"\n");
						if ( _begin && _end ) {
							Debug.print("Html Input: \n" + sb.toString());
							parseBuffer(map,sb.toString());
							_begin = false;
							_end	= false;
							sb.delete(0,sb.length()-1);
						}
					} else {
						if ( _begin ) sb.append(line + "\n");
					}
				}
			} else {
				Debug.print("Null Inputstream handle to parse.");
			}
			
		} catch ( Exception e ) {
			Debug.print("Exception in parseBuffer: " + e.getMessage());
		}
		
		Debug.print("parser Returns: " + map);
		
		return map.values().iterator();

	}

	/**
	 * Reads the whole input stream as raw text.
	 * 
	 * @param is
	 * @return the data read, one line per "\n".
	 */
	public static String doRawGet( InputStream is ) {
		return doRawGet(new InputStreamReader(is));
	}
	
	/**
	 * Reads the whole input as raw text.
	 * 
	 * @param is
	 * @return the data read, one line per "\n".
	 */
	public static String doRawGet ( Reader is ) {
		// Line endings become "\n". A null reader or a read error returns what was read, or "".
		String line = null;
		StringBuffer sb = new StringBuffer();
		swResponse = new StringBuffer();
		
		try {
			if ( is != null ) {
				BufferedReader br = new BufferedReader(is);
				while ( (line=br.readLine()) != null ) {
					sb.append(line + "\n");
					swResponse.append(line + "\n");
				}
			} else {
				Debug.print("Null Inputstream handle to read data.");
			}
		} catch ( Exception e ) {
			Debug.print("Exception in parseBuffer: " + e.getMessage());
		}
		return sb.toString();
	}
	
	/**
	 * Shows a message dialog.
	 * @param parentComponent
	 * @param message
	 * @param title
	 * @param messageType
	 */
	public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
		JOptionPane.showMessageDialog(parentComponent,message,title,messageType);
	}

	/**
	 * method is used to get the string value associated to the map (name value pairs)
	 * @param map HashMap map containing elements.
	 * @param key String key that specifies which entry to return
	 * @return if the entry exists for give key then corresponding value is returned.
	 *		  if the key or map is null, an empty string
	 *		  Note: Returned string is trimmed
	 */
	
	public static String getSafeStringValue (HashMap map, String key) {
		
		// Null key or null map gives "". A key missing from the map gives null, not "".
		String value = "";
		
		if ( key != null ) {
			try {
					
				value = (String) map.get(key);
				if ( value != null ) value = value.trim();
				
				} catch ( NullPointerException npe ) {
				}
		} 
		return value;
	}
	
	/**
	 * method is used to get the integer value associated to the map (name value pairs)
	 * @param map HashMap map containing elements.
	 * @param key String key that specifies which entry to return
	 * @return if the entry exists for give key then corresponding integer value is returned.
	 *		  if any error occured, -1 is returned.
	 *		  Note: The value is trimmed before parsing
	 */
	
	public static int getSafeIntValue (HashMap map, String key) {
		
		// -1 on any failure, the same as a stored "-1".
		int k = -1;
		String intValue;

		try {
			if ( key != null ) {
				intValue = (String) map.get(key);
				if ( intValue != null )
					k = Integer.parseInt(intValue.trim());
			
			} 	
		} catch ( NullPointerException npe ) {
		} catch ( NumberFormatException nfe){
		}

		return k;
	}
	
	/**
	 * method is used to parse for Integer value the given string
	 * @param intValue string value that needs to be converted to 
	 * 			integer
	 * @return the parsed integer value.
	 *		  if any error occured, -1 is returned.
	 *		  Note: The value is trimmed before parsing
	 */
	
	public static int getIntegerParsedValue (String intValue) {
		
		int k = -1;
		try {
				if ( intValue != null ){
					k = Integer.parseInt(intValue.trim());
				}
			
			} 	
		 catch ( NumberFormatException nfe){
		} 

		return k;
	}

	
	/**
	 * method is used to get the Boolean value associated to the map (name value pairs)
	 * @param map HashMap map containing elements.
	 * @param key String key that specifies which entry to return
	 * @return true if the trimmed value is "1", "yes" or "true", otherwise false
	 */
	
	public static boolean getSafeBooleanValue (HashMap map, String key) {
		
		// A missing key throws on trim and is caught. The null value then matches none of "1",
		// "yes" or "true".
		boolean value = false;
		String tempValue = "";
		
		if ( key != null ) {
			try {
					
				tempValue = (String) map.get(key);
				tempValue = tempValue.trim();
				
				} catch ( NullPointerException npe ) {
				}
		} 
		
		if("1".equals(tempValue) || "yes".equalsIgnoreCase(tempValue)
				|| "true".equalsIgnoreCase(tempValue))
			value = true;
		
		return value;
	}
	
	/**
	 * method is used to compare the current switch date 
	 * with expiry date
	 * @param expiryDate String "MM/DD/YYYY" format, to be compared with 
	 * 		  switch date
	 * @return 1, if Switch date is before passed date condition satisfies
	 * 		  0 if dates are same or on error
	 * 		  -1 if dates are not satisfied
	 */
	
	public static int getSwitchDateComparisonValue (String expiryDate) {
		
		// Expects the switch time in the default "EEE MMM dd yyyy ..." pattern, where characters 4
		// to 14 hold "MMM dd yyyy". Before init the null instance throws, is caught, and 0 is
		// returned, as for parse errors.
		int returnValue = 0;
		DateFormat dateFormater = new SimpleDateFormat("MM/dd/yyyy");
    	try {
    			
    			String switchDateTime = SwitchTimeInfoHandler.getInstance().getSwitchTime();
    			switchDateTime = switchDateTime.substring(4, 15);
    			switchDateTime = switchDateTime.trim().replace(" ", "-");

    			DateFormat formatter = null;
    			Date dateObj;
    			formatter = new SimpleDateFormat ("MMM-dd-yyyy");
				// Month abbreviations are parsed in the default locale.
				dateObj = formatter.parse(switchDateTime);
    
				Calendar calObj = Calendar.getInstance();
				calObj.setTime(dateObj);
				
				// Calendar.MONTH is zero-based, hence +1. Re-parsing with the same "MM/dd/yyyy"
				// formatter puts both dates at midnight in one zone so equals compares days.
				String formattedSwitchDate = (calObj.get(Calendar.MONTH)+1) + "/" +  calObj.get(Calendar.DAY_OF_MONTH) + "/" + calObj.get(Calendar.YEAR);

				Date switchDateObject = dateFormater.parse(formattedSwitchDate);
			    Date expiryDateObject = dateFormater.parse(expiryDate);

			    if(switchDateObject.equals(expiryDateObject)) {
			    	returnValue = 0 ; // Dates are equal
			    } else if(switchDateObject.before(expiryDateObject)){
			    	returnValue = 1 ; // switch Date is before expiry date
			    } else {
			    	returnValue = -1; //Dates are not satisfied
			    }

			} catch(ParseException pe) {
				pe.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		return returnValue;
	}
}
