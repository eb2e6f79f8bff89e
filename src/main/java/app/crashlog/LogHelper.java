/*
 * Keeps an in-memory text log where each entry is prefixed with the current time and a double
 * dash. writeToFile dumps the log to a timestamped file in the same Downloads subfolder the crash
 * handler uses and then empties it.
 */
package app.crashlog;

import android.os.Environment;
import android.util.Log;

import app.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogHelper {
    public static LogHelper instance;
    public String buffer = "";

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static LogHelper getInstance() {
        if (instance == null) {
            synchronized (LogHelper.class){
                if (instance == null) {
                    instance = new LogHelper();
                }
            }
        }

        return instance;
    }

    public void addLog(String log) {
        buffer += DateUtils.getCurrentTime() + "--";
        buffer += log;
        buffer += "\n";
    }

    public void addLogLine(String log, boolean isNew) {
        buffer += DateUtils.getCurrentTime() + "--";
        buffer += log;
        buffer += "\n";
        // isNew appends an extra blank line after the entry, which separates it from the next one.
        if (isNew) {
            buffer += "\n";
        }
    }

    public void clear(){
        buffer="";
    }

    public void writeToFile(){
        try {
            String nowTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            String fileName = nowTime + ".txt";

            String Path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File outfile = new File(Path,"Xpxt_video_player_log");
            if(!outfile.exists()){
                outfile.mkdirs();
            }


            File file = new File(outfile,fileName);
            if (!file.exists()) {
                file.createNewFile();

            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(buffer.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }


            // The buffer is emptied only after a successful write; if anything above throws, the
            // catch below skips this step and the text is kept for a later write.
            clear();


        } catch (Exception ex) {
            Log.e("VideoPlayLogHelper", "an error occured while writing report file...", ex);
        }
    }
}
