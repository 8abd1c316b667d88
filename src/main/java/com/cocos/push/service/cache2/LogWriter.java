/*
 * Appends timestamped lines to one log file per calendar day (GMT+8) under a fixed
 * external-storage folder, and does all file writes on one background thread. getInstance must be
 * called before writeLog. It creates the folder, moves the shared static writer to the current
 * day's file and sometimes prunes old logs. writeLog queues a write to whichever writer was
 * current when it was called. The single-thread executor runs tasks in order, so a replaced writer
 * is closed only after the lines already queued for it.
 */
package com.cocos.push.service.cache2;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p/>
 * 要使用本类，需要权限"android.permission.WRITE_EXTERNAL_STORAGE"
 */
public final class LogWriter {
    /**
     * Day files are named with eight digits for year, month and day plus ".log", giving 12
     * characters, which is the length cleanOldLogs filters on.
     */
    private static final String logDir = Environment.getExternalStorageDirectory().getPath() + "/tellerioCache/push/log/";
    private static LogWriter instance = null;
    /**
     * Shared by all callers: getInstance replaces it when the day changes, and writeLog reads it
     * at the moment a line is queued.
     */
    private static Writer writer;

    private static SimpleDateFormat dateFormat;

    /**
     * One worker thread, so log lines keep their call order and a close always runs after the
     * writes queued before it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private LogWriter() {
    }

    private static void cleanOldLogs() {
        Random random = new Random();
        // The prune runs on about one call in ten: nextInt(10) yields 0 to 9 and only 0 gets past
        // the check.
        int value = random.nextInt(10);
        if (value > 0) {
            return;
        }

        File file = new File(logDir);
        if (file.isDirectory()) {
            File[] files = file.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    // Keeps only names shaped like the day files: 8 digits plus ".log" is 12
                    // characters.
                    return (filename.length() == 12 && filename.endsWith(".log"));
                }
            });
            int count = files.length;
            if (count > 10) { // 只保留10个日志文件
                List<File> fileList = Arrays.asList(files);
                // Sorted by ascending modification time, so the oldest files come first.
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        if (file1.lastModified() > file2.lastModified()) {
                            return 1;
                        } else if (file1.lastModified() == file2.lastModified()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                // Deletes the oldest count - 10 files; with 13 files, indexes 0 to 2 are deleted
                // and 10 remain.
                for (int i = 0; i < count - 10; i++) {
                    File temp = fileList.get(i);
                    if (temp != null) {
                        temp.delete();
                    }
                }
            }
        }
    }

    /**
     * Opening the day's file can throw IOException, in which case the writer stays null.
     */
    public static LogWriter getInstance() throws IOException {
        if (instance == null) {
            File file = new File(logDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            instance = new LogWriter();
        }

        // 每天写一个日志文件
        Calendar calendar = Calendar.getInstance();
        // The day boundary is fixed at GMT+8 whatever the device zone, the same zone the line
        // timestamps use.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // 0-11
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        File f = new File(logDir + String.format(Locale.US, "%d%02d%02d", year, month, day) + ".log");
        String p = f.getAbsolutePath();
        File f2 = new File(p);
        // A missing file for today means the day has changed since the current writer was opened,
        // or this is the first file of the day.
        boolean isExists = f2.exists();

        if (!isExists && writer != null) {
            final Writer oldWriter = writer; // closed after the lines already queued for it
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        oldWriter.close();
                    } catch (IOException e) {
                    }
                }
            });
            // Cleared so the next step opens today's file.
            writer = null;
        }
        if (writer == null) {
            // Append mode keeps earlier lines when the same day's file is reopened; the
            // 2048-character buffer is flushed after every line by writeLog.
            FileWriter fileWriter = new FileWriter(p, true);
            writer = new BufferedWriter(fileWriter, 2048);
        }
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("[yy-MM-dd HH:mm:ss.SSS]: ");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }

        cleanOldLogs();
        return LogWriter.instance;
    }

    public final void writeLog(final String line) {
        // Captured now, so the line goes to the file that was current at call time even if
        // getInstance swaps the writer before this task runs.
        final Writer out = writer;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    out.write(dateFormat.format(new Date()));
                    out.write(line);
                    out.write("\n");
                    // Flushing each line gets it into the file without waiting for the buffer to
                    // fill; an IOException here drops the line silently.
                    out.flush();
                } catch (IOException e) {
                }
            }
        };

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(runnable);
    }
}
