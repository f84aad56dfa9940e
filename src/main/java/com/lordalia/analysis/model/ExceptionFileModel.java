package com.lordalia.analysis.model;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A crash report: the device and the exceptions, saved as JSON in a file of its own in the
 * exception directory.
 */
public class ExceptionFileModel {
    public String device;
    public List<UncatchException> exceptions = new ArrayList<>();

    public static class UncatchException {
        public long time;
        public String name;
        public String message;
        public String stack_trace;

        public UncatchException(Throwable ex) {
            time = System.currentTimeMillis();
            name = ex.getClass().getName();
            message = ex.getMessage();
            stack_trace = Log.getStackTraceString(ex);
        }
    }

    public ExceptionFileModel(Context context) {
        device = Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    public static String getExecptionLogDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "exception";
    }

    public void appendException(UncatchException exception) {
        exceptions.add(exception);
    }

    /** Writes the report to fileName, or to a new file named after the time when it is null. */
    public void saveToFile(Context context, String fileName) {
        String name = fileName == null ? "exception_" + System.currentTimeMillis() + ".log" : fileName;
        AnalysisModel.write(new File(getExecptionLogDir(context), name), JSON.toJSONString(this));
    }
}
