/*
 * Collects video playback log lines in memory and writes them to a text file on demand. addLog
 * appends a time-prefixed line to one shared string held by the lazily created singleton. saveLog
 * writes that whole string to a new file under the public Downloads directory and then empties it
 * through clearLog.
 */
package com.brinenix.hf.xpxt.helper.log;

import android.os.Environment;
import android.util.Log;

import com.brinenix.hf.xpxt.helper.date.DateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayLogHelper {

    private static VideoPlayLogHelper mHelper;

    /**
     * Creates the instance at most once, because construction happens only after a second check
     * inside the class lock.
     */
    public static VideoPlayLogHelper getInstance() {
        if (mHelper == null) {
            synchronized (VideoPlayLogHelper.class) {
                if (mHelper == null) {
                    mHelper = new VideoPlayLogHelper();
                }
            }
        }
        return mHelper;
    }

    private String mLogText = "";

    public void addLog(String log) {
        mLogText += DateHelper.getTime() + "--";
        mLogText += log;
        mLogText += "\n";
    }

    /**
     * Same as addLog(String), but when isSpace is true it adds an empty line after the entry to
     * separate groups.
     */
    public void addLog(String log,boolean isSpace){
        mLogText += DateHelper.getTime() + "--";
        mLogText += log;
        mLogText += "\n";
        if(isSpace){
            mLogText +=  "\n";
        }
    }


    /**
     * 保存日志
     */
    public void saveLog() {
        try {
            // File names come from the current time to the second, so two saves in the same second
            // target one file, and FileOutputStream truncates it, keeping only the later text.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String date = formatter.format(new Date());
            String fileName = date + ".txt";
            String path;
            // 先拿到根目录，再根目录的基础上拼出绝对路径
            File externalRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path = externalRoot.getAbsolutePath(); //先获取根目录
            File fileDir = new File(path, "Xpxt_video_player_log");
            if (!fileDir.exists()) {
                //递归创建目录
                fileDir.mkdirs();
            }
            File report = new File(fileDir, fileName);
            if (!report.exists()) {
                report.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(report);
            try {
                fos.write(mLogText.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
            // Reached only after a successful write, so a failed save keeps the text for a later
            // attempt.
            clearLog();
        } catch (Exception e) {
            Log.e("VideoPlayLogHelper", "an error occured while writing report file...", e);
        }
    }

    public void clearLog() {
        mLogText = "";
    }

}
