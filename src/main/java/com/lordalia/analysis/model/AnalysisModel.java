package com.lordalia.analysis.model;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One day's usage log, kept as JSON in a file named after the date: the device (with its GPU
 * strings) and the events of the day.
 */
public class AnalysisModel {
    public DeviceInfo device_info;
    public EventModel event_model;

    public static class DeviceInfo {
        public String model;
        public String os_version;
        public GpuInfo gpu_info = new GpuInfo();
    }

    public static class GpuInfo {
        public String gl_renderer;
        public String gl_vendor;
        public String gl_version;
        public String gl_extensions;
    }

    public AnalysisModel() {
    }

    public AnalysisModel(Context context) {
        device_info = new DeviceInfo();
        device_info.model = Build.MODEL;
        device_info.os_version = Build.VERSION.RELEASE;
    }

    public static String getAnalysisLogDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "analysis";
    }

    /** The current log's name, e.g. analysis_20261224.log. */
    public static String getAnalysisLogName() {
        return "analysis_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
    }

    /** null for null or empty text. */
    public static AnalysisModel getInstanceFromJson(String json) {
        return JSON.parseObject(json, AnalysisModel.class);
    }

    public EventModel getEventModel(Context context) {
        if (event_model == null) event_model = new EventModel();
        return event_model;
    }

    /** Writes the model to fileName in the log directory, or to the current log when it is null. */
    public void saveToFile(Context context, String fileName) {
        write(new File(getAnalysisLogDir(context), fileName == null ? getAnalysisLogName() : fileName), JSON.toJSONString(this));
    }

    static void write(File file, String text) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
