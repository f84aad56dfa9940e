package com.lordalia.ysdk.business;

import android.content.Context;

import com.lordalia.analysis.handle.AnalysisHandler;

import java.util.HashMap;

/**
 * Records a usage event of the screen in the analysis log; a value goes with it as "value".
 */
public class UMEvent {
    public static void onEvent(Context context, String event) {
        AnalysisHandler.getInstance(context.getApplicationContext()).addEvent(event, context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event, String value) {
        HashMap<String, String> args = new HashMap<>();
        args.put("value", value);
        AnalysisHandler.getInstance(context.getApplicationContext()).addEvent(event, context.getClass().getSimpleName(), args);
    }
}
