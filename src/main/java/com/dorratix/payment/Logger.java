/*
 * Debug logger that writes to logcat and appends timestamped lines to a file in external storage.
 * Each entry point returns at once while _debug_ is false, which is its initial value, and nothing
 * here sets it true. out opens the file lazily on first use, and each line is written and flushed
 * at once.
 */
package com.dorratix.payment;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Logger {
	private static final String TAG = "DorraTixPaymentJava";
	private static boolean _debug_ = false;
	/**
	 * Chunk width used only by splitLog for logcat output.
	 */
	private static int maxLen = 200;
	private static OutputStream file;
	
	public static void out(String text) {
		if (!_debug_) return;
		Log.v(TAG,text); 
		if (file == null) {
			try {
				makeFile();
			} catch (Exception e) {
				// If makeFile throws, the message reaches logcat only, and the next call tries
				// again.
				return;
			}
		}
		toFile(text);
	}
	
	private static void toFile(String text) {
		if (!_debug_) return;
		Date date = new Date();
		SimpleDateFormat ft = new SimpleDateFormat("dd.MM hh:mm:ss ");
		byte[] toFile = (ft.format(date) + text + "\n").getBytes();
		try {
			// If the file stays null, the write throws and the catch-all silently drops the line.
			file.write(toFile);
			file.flush();
		} catch (Exception e) {}
	}

	/**
	 * Splits the message for logcat display but writes it unsplit to the file, and it never opens
	 * the file itself.
	 */
	public static void splitLog(String msg) {
		if (!_debug_) return;
		ArrayList<String> list = splitAll(msg, maxLen);
		String str = "";
		for (int i=0; i<list.size(); i++) {
			str += list.get(i);
			if(i < list.size() - 1) str += "\n";
		}
		Log.v(TAG, str);
		toFile(msg);
	}
	
	private static ArrayList<String> splitAll(String msg, int size) {
		ArrayList<String> ret = new ArrayList<String>();
		String[] listSplit = msg.split("\n");
		for (int i=0; i<listSplit.length; i++) {
			String[] sublist = splitInParts(listSplit[i], size);
			for (int j=0; j<sublist.length; j++) {
				ret.add(sublist[j]);
			}
		}
		return ret;
	}
	
	private static String[] splitInParts(String s, int partLength)
	{
	    int len = s.length();

	    // Number of parts
	    int nparts = (len + partLength - 1) / partLength;
	    String parts[] = new String[nparts];

	    // Break into parts
	    int offset= 0;
	    for (int i = 0; i < nparts; i++) {
	        int length = Math.min(partLength, len - offset);
	        parts[i] = s.substring(offset, offset+length);
	        offset += partLength;
	    }
	    return parts;
	}


	public static void makeFile() throws Exception {
		String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "AzurPaymentJavaLog.txt";
		try {
			// Opening with FileOutputStream(File) truncates any earlier log each time the process
			// first logs.
			file = new FileOutputStream(new File(path));
		} catch (Exception e) {
			out("Exception: " + e.getMessage());
		}
	}
}
