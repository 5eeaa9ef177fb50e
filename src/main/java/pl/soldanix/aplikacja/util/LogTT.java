/*
 * Wraps the five Android log levels so that each message goes both to logcat and to a text file,
 * but only while SettingsApp reports debug mode. The overload of e that takes a Throwable turns
 * the stack trace into a message for the plain e. It also passes the throwable to ACRA as a silent
 * report whatever the debug setting, with the tag attached as custom data. appendLog opens the
 * file, writes one line and closes it again on each call.
 */
package pl.soldanix.aplikacja.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.acra.ACRA;

public class LogTT {
	public static void e(String tag, String msg){
		if(SettingsApp.isDebugerOn()){
			Log.e(tag, msg);
			// The file line starts with a level letter, for example "E - tag: message".
			appendLog("E - "+tag+": "+msg);
		}
	}
	
	public static void i(String tag, String msg){
		if(SettingsApp.isDebugerOn()){
			Log.i(tag, msg);
			appendLog("I - "+tag+": "+msg);
		}
	}
	
	public static void w(String tag, String msg){
		if(SettingsApp.isDebugerOn()){
			Log.w(tag, msg);
			appendLog("W - "+tag+": "+msg);
		}
	}
	
	public static void e(String tag, Throwable tr){
		// The stack trace text goes through the plain e, so it is logged and written to the file
		// only in debug mode.
		e(tag, Log.getStackTraceString(tr));
		try{
			// The tag is added just before the report and removed just after it, so it is attached
			// only to this report. Any exception thrown by the reporter is ignored.
			ACRA.getErrorReporter().putCustomData("LogTT.e", tag);
			ACRA.getErrorReporter().handleSilentException(tr);
			ACRA.getErrorReporter().removeCustomData("LogTT.e");
		}catch(Exception e){
	  	}
	}
	
	public static void d(String TAG, String msg) {
		if(SettingsApp.isDebugerOn()){
			Log.d(TAG, msg);
			appendLog("D - "+TAG+": "+msg);
		}
	}
	
	public static void v(String tag, String msg){
		if(SettingsApp.isDebugerOn()){
			Log.v(tag, msg);
			appendLog("V - "+tag+": "+msg);
		}
	}
	
	public static void appendLog(String text) {
		// The path is relative, so it is resolved against the process's working directory.
		File logFile = new File("sdcard/TT.log");
		if (!logFile.exists()) {
			try {
				// A failure here does not stop the write below; FileWriter in append mode still
				// tries to open or create the file.
				logFile.createNewFile();
			} catch (IOException e) {
				if(SettingsApp.isDebugerOn()){
					e.printStackTrace();
				}
			}
		}
		try {
			BufferedWriter buf;
			// Only on FROYO and older is the buffer size set explicitly to 8192 chars; newer
			// releases use the default size.
			if(Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.FROYO){
				buf = new BufferedWriter(new FileWriter(logFile, true), 8192);
			}else{
				buf = new BufferedWriter(new FileWriter(logFile, true));
			}
			buf.append(text);
			buf.newLine();
			// Closing flushes the buffer, so each line reaches the file before the call returns.
			// If append throws, close is skipped.
			buf.close();
		} catch (IOException e) {
			if(SettingsApp.isDebugerOn()){
				e.printStackTrace();
			}
		}
	}
}
