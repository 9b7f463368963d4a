/*
 * Writes debug output to standard out under two separate switches: a per-module map read by
 * print(module, string), and a global debug flag that gates the plain print, buffer dump and trace
 * methods. Module entries are set and read while holding the class lock. Buffer dumps show 16
 * bytes per line as an offset, hex bytes and their printable characters in brackets.
 */
package com.obroren.web.net;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Debugging class for the library
 */
public class Debug implements Serializable{
	/* Global Debug flag */
	public static boolean debug = false;
	/**
	 * A module that was never registered counts as disabled, the same as one mapped to false.
	 */
	public static Map<String, Boolean> modules = new HashMap<String, Boolean>();

	public static final String HTTP_TRANSPORT_MODULE = "HTTP";
	public static final String COMMUNICATION = "Communication";
	
	private static boolean logTimeStamp = true;
	/**
	 * Used only inside the synchronized print(module, string), so calls never format with it at
	 * the same time.
	 */
	private static final SimpleDateFormat TIMESTAMP = new SimpleDateFormat("[HH:mm:ss dd-MM-yyyy]");

	/**
	 * Print the debug information with the module name if debugging for 
	 * that module is enabled.
	 * @param module Module
	 * @param string String
	 */
	public synchronized static void print(String module, String string) {
		
		if(module == null || string == null)
			throw new IllegalArgumentException("module=" + module + "message=" + string);
		
		Boolean enabled = modules.get(module);
		
		// Unregistered modules return silently; only null arguments throw.
		if(enabled == null)
			return;
		
		if(enabled) {
			StringBuilder out = new StringBuilder();
			out.append("[").append(module).append("]");
			if (logTimeStamp) {
				long ct = System.currentTimeMillis();
				Date dt = new Date(ct);
				out.append(TIMESTAMP.format(dt));
			}
			out.append(" ").append(string);
			System.out.println(out);
			out = null;
		}
		
	}
	
	public synchronized static void setDebug(String module, boolean enable) {
		if(module == null)
			throw new IllegalArgumentException("Null Module");
		
		modules.put(module, new Boolean(enable));
	}
	
	public synchronized static boolean isModuleEnabled(String module) {
		Boolean enable = modules.get(module);
		if(enable == null)
			return false;
		return enable;
	}

	public static void hexPrint(int number, int size) {
		int i = size;
		String hexString = "0123456789ABCDEF";

		for (i--; i >= 0; i--) {
			// The shift always works out to 4*i, so digit i is nibble i, printed most significant
			// first: number 0x1A with size 2 prints "1A".
			int offset = (number >> (16 * (i / 4) + 4 * (i % 4))) & 15;
			char numberChar = hexString.charAt(offset);
			System.out.print(numberChar);
		}
	}

	public static void print(byte[] buffer) {
		printBuffer(buffer, buffer.length);
	}

	public static void print(Object obj) {
		print(obj.toString());
	}

	public static void print(String string) {

		if (debug == false)
			return;

		if (string != null) {
			System.out.println("[Net] " + string);
		}
	}

	public static void print(String message, byte[] buffer) {
		print(message);
		printBuffer(buffer);
	}

	public static void printBuffer(byte[] buffer) {
		printBuffer(buffer, buffer.length);
	}

	public static void printBuffer(byte[] byteArray, int length) {
		if (debug == false)
			return;

		char tmpByte;
		int i, j;
		StringBuffer textLine = new StringBuffer("                ");
		System.out.print("; 00000000: ");

		for (i = 0; i < length; i++) {
			if ((((i % 16) == 0) && (i != 0))) {
				System.out.println("[" + textLine + "]");
				System.out.print("; ");
				hexPrint(i, 8);
				System.out.print(": ");

				for (j = 0; j < 16; j++)
					textLine.setCharAt(j, ' ');
			}
			// A negative byte sign-extends, so -1 becomes 0xFFFF; hexPrint with size 2 still
			// prints "FF", and the value above 127 shows as '.'.
			tmpByte = (char) byteArray[i];
			hexPrint(tmpByte, 2);
			System.out.print(" ");
			if (tmpByte >= 32 && tmpByte <= 127) {
				textLine.setCharAt((i % 16), tmpByte);
			} else
				textLine.setCharAt((i % 16), '.');
		}

		// Pads a short last line so its bracket lines up: length 20 leaves 4 bytes, so 12
		// three-space gaps are printed; length 0 prints all 16.
		if (((length % 16) != 0) || (length == 0))
			for (i = 0; i < (16 - (length % 16)); i++) {
				System.out.print("   ");
			}

		System.out.println("[" + textLine + "]");
	}

	/**
	 * Print an exception
	 * 
	 * @param o
	 *            exception
	 */
	public static void printTrace(Throwable o) {

		if (debug == false)
			return;

		// Non-Exception throwables such as Errors print only their toString, and only while debug
		// is set.
		if (o instanceof Exception) {
			o.printStackTrace();
		} else {
			print(o.toString());
		}
	}

	public static void setDebug(boolean val) {
		debug = val;
	}
	
	public boolean isLogTimeStamp() {
		return logTimeStamp;
	}

	/**
	 * An instance method, yet it changes the static flag shared by every caller.
	 */
	public void setLogTimeStamp(boolean log) {
		logTimeStamp = log;
	}
}
