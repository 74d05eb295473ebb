/*
 * Keeps one comic's reading position in memory and writes it as a JSON file named after the comic
 * ID under the app's private ls directory. start loads any saved record, then posts a main-thread
 * runnable that rewrites the file every second while running. updatePosition and
 * updateImagePosition only change fields and stamp the time, so the next tick or stop persists
 * them. stop ends the loop and writes a final save. The static methods read the same files to list
 * history newest first, check completion, or delete records.
 */
package com.obletia.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 阅读进度管理器
 * 使用内部存储目录 ls/ 管理阅读进度，每秒保存一次，读取时使用记录中的最后阅读时间
 */
public class ReadProgressManager {
    private static final String TAG = "ReadProgressManager";
    private static final String DIR_NAME = "ls";
    /**
     * Milliseconds between automatic saves, so at most about one second of movement is unsaved.
     */
    private static final long SAVE_INTERVAL = 1000L;

    private final Context context;
    private final Handler handler;
    /**
     * Gates the save loop: a tick that runs after stop neither saves nor reschedules.
     */
    private boolean isRunning = false;

    private String comicID;
    private String comicTitle;
    private String comicCover;
    private int chapterIndex;
    private String chapterID;
    private String chapterName;
    private int imagePosition;
    private long lastReadTime;
    private boolean completed;

    public ReadProgressManager(Context context) {
        this.context = context;
        // Using the main looper keeps the saves on the same thread as the UI calls that update the
        // fields.
        this.handler = new Handler(context.getMainLooper());
    }

    public void start(String comicID, String comicTitle, String comicCover) {
        this.comicID = comicID;
        this.comicTitle = comicTitle;
        this.comicCover = comicCover;
        // A comic with no record starts at its beginning, whatever the last one reached.
        this.chapterIndex = 0;
        this.chapterID = null;
        this.chapterName = null;
        this.imagePosition = 0;
        this.completed = false;
        this.lastReadTime = System.currentTimeMillis();
        this.isRunning = true;
        // Overwrites the defaults above with the stored values; when no file exists, the defaults
        // remain.
        loadProgress();
        // Opening a finished comic clears its completed flag and writes that back at once, keeping
        // the loaded position.
        if (completed) {
            completed = false;
            saveProgress();
        }
        // The first automatic save comes one second after start; after that the runnable
        // reschedules itself.
        handler.postDelayed(saveRunnable, SAVE_INTERVAL);
        Log.d(TAG, "开始记录阅读进度: " + comicID);
    }

    public void stop() {
        isRunning = false;
        // Removes the pending tick before the final save, so nothing writes after stop.
        handler.removeCallbacks(saveRunnable);
        saveProgress();
        Log.d(TAG, "停止记录阅读进度: " + comicID);
    }

    public void updatePosition(int chapterIndex, String chapterID, String chapterName, int imagePosition) {
        this.chapterIndex = chapterIndex;
        this.chapterID = chapterID;
        this.chapterName = chapterName;
        this.imagePosition = imagePosition;
        // Stamping the time on every update is what orders getAllHistory, newest first.
        this.lastReadTime = System.currentTimeMillis();
    }

    public void updateImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
        this.lastReadTime = System.currentTimeMillis();
    }

    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                saveProgress();
                // Reschedules itself only while running, which makes the save loop repeat about
                // once per interval.
                handler.postDelayed(this, SAVE_INTERVAL);
            }
        }
    };

    private void saveProgress() {
        // Without an ID there is no file name, so nothing is written; loadProgress and hasProgress
        // use the same guard.
        if (comicID == null || comicID.isEmpty()) return;
        try {
            File dir = new File(context.getFilesDir(), DIR_NAME);
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, comicID + ".json");
            JSONObject json = new JSONObject();
            json.put("comicID", comicID);
            // Nulls are written as empty strings, so a record read back always has these keys.
            json.put("comicTitle", comicTitle != null ? comicTitle : "");
            json.put("comicCover", comicCover != null ? comicCover : "");
            json.put("chapterIndex", chapterIndex);
            json.put("chapterID", chapterID != null ? chapterID : "");
            json.put("chapterName", chapterName != null ? chapterName : "");
            json.put("imagePosition", imagePosition);
            json.put("lastReadTime", lastReadTime);
            // Stores a formatted copy of the time next to the milliseconds so readers can show it
            // without formatting.
            json.put("lastReadTimeStr", formatTime(lastReadTime));
            json.put("completed", completed);
            // FileWriter replaces the whole file on each save, and try-with-resources closes it
            // even when writing fails.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(json.toString());
                writer.flush();
            }
            Log.d(TAG, "进度已保存: " + file.getAbsolutePath());
        } catch (Exception e) {
            // A failed save is only logged, and reading carries on; the next tick tries again.
            Log.e(TAG, "保存进度失败: " + e.getMessage());
        }
    }

    private void loadProgress() {
        if (comicID == null || comicID.isEmpty()) return;
        try {
            File dir = new File(context.getFilesDir(), DIR_NAME);
            File file = new File(dir, comicID + ".json");
            if (!file.exists()) return;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONObject json = new JSONObject(sb.toString());
            // Title and cover are not read back, so the values passed to start are kept.
            chapterIndex = json.optInt("chapterIndex", 0);
            chapterID = json.optString("chapterID", "");
            chapterName = json.optString("chapterName", "");
            imagePosition = json.optInt("imagePosition", 0);
            completed = json.optBoolean("completed", false);
            long fileTime = json.optLong("lastReadTime", 0);
            // The stored time replaces the time set in start only when it is positive, so a record
            // without a usable time keeps the opening time.
            if (fileTime > 0) lastReadTime = fileTime;
            Log.d(TAG, "已加载进度: 章节=" + chapterName + " 图片位置=" + imagePosition);
        } catch (Exception e) {
            Log.e(TAG, "加载进度失败: " + e.getMessage());
        }
    }

    /**
     * Checks only that the file exists, not that it parses.
     */
    public boolean hasProgress() {
        if (comicID == null || comicID.isEmpty()) return false;
        File file = new File(new File(context.getFilesDir(), DIR_NAME), comicID + ".json");
        return file.exists();
    }

    public void markCompleted() {
        this.completed = true;
        // Saves immediately instead of waiting for the next tick.
        saveProgress();
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterID() {
        return chapterID;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getImagePosition() {
        return imagePosition;
    }

    /**
     * Reads every .json file in the directory; a file that fails to read or parse is logged and
     * left out of the list.
     */
    public static List<JSONObject> getAllHistory(Context context) {
        List<JSONObject> list = new ArrayList<>();
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists() || !dir.isDirectory()) return list;
        File[] files = dir.listFiles();
        if (files == null) return list;
        for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                list.add(new JSONObject(sb.toString()));
            } catch (Exception e) {
                Log.e(TAG, "读取历史记录失败: " + file.getName() + " " + e.getMessage());
            }
        }
        // 按最后阅读时间倒序
        Collections.sort(list, (first, second) -> {
            long timeFirst = first.optLong("lastReadTime", 0);
            long timeSecond = second.optLong("lastReadTime", 0);
            // Reversing the arguments sorts newest first: times 200 and 100 put 200 first, and a
            // record without a time counts as 0 and lands last.
            return Long.compare(timeSecond, timeFirst);
        });
        return list;
    }

    public static boolean isCompleted(Context context, String comicID) {
        if (comicID == null || comicID.isEmpty()) return false;
        File file = new File(new File(context.getFilesDir(), DIR_NAME), comicID + ".json");
        if (!file.exists()) return false;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONObject json = new JSONObject(sb.toString());
            return json.optBoolean("completed", false);
        } catch (Exception e) {
            // Any read or parse failure is reported as not completed.
            return false;
        }
    }

    /**
     * Removes only this comic's file. A manager still running for the same comic would write it
     * again on its next tick.
     */
    public static void deleteHistory(Context context, String comicID) {
        File file = new File(new File(context.getFilesDir(), DIR_NAME), comicID + ".json");
        if (file.exists()) file.delete();
    }

    public static void clearAllHistory(Context context) {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Removes only the .json records; the directory and any other files stay.
            if (file.getName().endsWith(".json")) file.delete();
        }
    }

    public static String formatTime(long timestamp) {
        // A timestamp of zero or less gives an empty string. Otherwise the time is formatted to
        // the minute in the device's locale and time zone.
        if (timestamp <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(timestamp));
    }
}
