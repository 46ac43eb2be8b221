/*
 * Writes log messages to logcat and, when debug mode is on, appends them to a per-day file on
 * external storage. The debug and error methods take the caller's class and line from the stack,
 * send the message to logcat, and pass it to writeToFile. The static level is shared by every
 * instance and gates file writes. The per-instance logLevel gates which calls log at all, and
 * setDebugMode sets both.
 */
package app.logging;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class FileLogger {

    private static FileLogger instance;
    private Class clazz;
    
    /**
     * Static fields are initialised before instance fields, so this starts at 4, the value of
     * level.
     */
    private int logLevel = level;

    private static String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "itron" + File.separator + "logs";
    private static String logFileName = "ashua.log";
    
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Value 4 turns off file writing in writeToFile; setDebugMode switches between 4 and 1.
     */
    private static int level = 4;

    private FileLogger(Class clazz){
        this.clazz = clazz;
    }

    /**
     * Creates each missing directory along the path one level at a time and returns the path, or
     * null if the final mkdir failed.
     */
    private String ensureDir(String logPath) {
        File obj = new File(logPath);
        boolean exists = obj.exists();
        if (!exists) {
            String[] subDirs = logPath.split("/");
            StringBuffer tmpDir = new StringBuffer();
            for (int i = 0; i < subDirs.length ; i++){
                tmpDir.append("/" + subDirs[i]);
                File dir = new File(tmpDir.toString());
                if (!dir.exists()) {
                    // the result of the last directory created decides the outcome
                    exists = dir.mkdir();
                }
            }
        }
        return exists ? logPath : null;
    }

    /**
     * Only the class passed on the first call is stored; later calls return the same instance and
     * ignore their argument.
     */
    public static FileLogger getInstance(Class clazz) {
        if (instance == null) {
            instance = new FileLogger(clazz);
        }
        return instance;
    }

    private void writeToFile(String value, StringBuffer callerInfo) {
        if(level == 4){
            return;
        }
        
        // The file name gets the current date in yyyy-MM-dd format as a suffix, so each day writes
        // to a new file.
        String fileName = new StringBuffer().append(logFileName).append(".").append(this.format(fileDateFormat)).toString();
        StringBuffer logBuff = new StringBuffer(this.format(timeFormat)).append("-").append(callerInfo).append("  ").append(value).append("\n");

        String tmpDir = ensureDir(logDir);
        if (tmpDir == null) {
            return;
        }

        try {
            File logFile = new File(logDir, fileName);
            if(!logFile.exists()) {
                logFile.createNewFile();
            }
            RandomAccessFile randFile = new RandomAccessFile(logDir + "/" + fileName, "rw");
            try {
                long fileLen = randFile.length();
                // Seeks to the current end so each entry is appended rather than overwriting
                // earlier lines.
                randFile.seek(fileLen);
                // Text is encoded as GBK, not the platform default.
                byte[] logBytes = EncodingUtils.getBytes(logBuff.toString(), "GBK");
                randFile.write(logBytes);
            } finally {
                randFile.close();
            }
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
    }

    public void debug(String value){
        if (logLevel < 2) {
            StringBuffer callerInfo = new StringBuffer();
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            // Index 0 is this method itself, so index 1 is the code that called debug.
            callerInfo.append(stacks[1].getClassName());
            callerInfo.append("("+stacks[1].getLineNumber()+")");
            Log.d(callerInfo.toString(),value);
            this.writeToFile(value, callerInfo);
        }
    }
    
    public void error(String value){
        if (logLevel <= 4) {
            StringBuffer callerInfo = new StringBuffer();
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            // Index 1 is the caller of error, as in debug.
            callerInfo.append(stacks[1].getClassName());
            callerInfo.append("("+stacks[1].getLineNumber()+")");
            Log.e(callerInfo.toString(),value);
            this.writeToFile(value, callerInfo);
        }
    }
    
    public String format(SimpleDateFormat sdf) {
        return sdf.format(new Date());     
    }
    
    public void setDebugMode(boolean enableDebug){
        if (enableDebug) {
            // Also changes the static level, so file writing is turned on or off for every
            // instance at once.
            level = 1;
            logLevel = level;
            
        }
        else {
            level = 4;
            logLevel = level;
        }
    }
    

}
