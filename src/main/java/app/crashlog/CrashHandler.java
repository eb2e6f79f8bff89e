/*
 * Records uncaught exceptions. init installs this object as the process-wide default handler and
 * keeps the previous one. On a crash, the stack trace goes to logcat, to the LogHelper buffer and
 * to a timestamped text file under the public Downloads folder, and then the crash is passed to
 * the previous handler. The context stored by init is used only for the failure toast, so init
 * should run before any crash can happen.
 */
package app.crashlog;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public Thread.UncaughtExceptionHandler defaultHandler;
    public static CrashHandler instance;
    public Context context;

    public static CrashHandler getInstance() {
        if(instance==null){
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The previous default handler is captured before being replaced so that uncaughtException
        // can pass the crash on to it afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    /** Exception发生时，uncaughtException方法会被回调 */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A failure while saving the report is caught here so that the previous handler below
        // still receives the crash.
        try {
            handleException(throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
    /**
     * 处理异常
     */
    public final boolean handleException(Throwable throwable) {
        // Returns true in every case; a null throwable is skipped because saveCrashReport would
        // dereference it.
        if (throwable == null) {
            return true;
        }
        saveCrashReport(throwable);
        return true;
    }

    /**
     * Returns the report's file name on success, and null if the file could not be created or
     * written.
     */
    public final String saveCrashReport(Throwable e){

        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);

        // printStackTrace writes the whole cause chain. e must not be null on entry, which
        // handleException checks.
        e.printStackTrace(printWriter);

        String crashReport = result.toString();
        printWriter.close();

        Log.e("CrashHandler", crashReport);

        try {
            LogHelper.getInstance().addLogLine("\ncash:"+crashReport,true);
            // The name has one-second resolution, so two reports in the same second share one file
            // and the later write replaces the earlier one.
            String nowTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            String fileName = "crash-" + nowTime + ".txt";


            String Path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File outfile = new File(Path,"Xpxt_video_player_log");
            if(!outfile.exists()){
                outfile.mkdirs();
            }

            File file = new File(outfile,fileName);
            if (!file.exists()) {
                boolean newfile = file.createNewFile();
                if(!newfile){
                    return null;
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(crashReport.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }

            return fileName;

        } catch (Exception ex) {
            Log.e("CrashHandler", "an error occured while writing report file...", ex);
            Toast.makeText(context,"异常统计失败",Toast.LENGTH_SHORT).show();
        }
        return null;
    }
}
