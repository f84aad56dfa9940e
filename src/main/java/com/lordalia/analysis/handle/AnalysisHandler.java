/*
 * Collects usage data (page starts and ends, named events, GPU strings) into a log model kept on
 * disk, and uploads finished log files to the server. Every recording method reads the current log
 * from disk, changes it, writes it back and then calls onEvent, so the file, not a field, holds
 * the data between calls. Files other than the current log are URL-encoded, zipped and posted one
 * by one, and each is deleted only after the server answers with a success result. The last upload
 * time is the only state held in memory.
 */
package com.lordalia.analysis.handle;

import android.content.Context;

import com.lordalia.analysis.model.AnalysisModel;
import com.lordalia.analysis.model.EventModel;
import com.lordalia.analysis.net.AnalysiNetworkUtils;
import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.lordalia.analysis.net.impl.AnalsiApi;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalysisHandler {
	private Context mAppContext;
	private static AnalysisHandler mInstance;
	public static AnalysisHandler getInstance(Context appContext){
		if(mInstance ==null){
			mInstance = new AnalysisHandler(appContext);
		}
		return mInstance;
	}
	private AnalysisHandler(Context context){
		mAppContext = context;
	}
	/**
	 * Loading and saving right away creates the current log file if it is missing, before any
	 * upload is tried.
	 */
	public void init(){
		if(ALOG.DEBUG) ALOG.CC("---AnalysisHandler.init "  );
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();//cache init 
    	analysisModel.saveToFile(mAppContext,null);
		sendAnalysis();
	}
	public void onGetGpuInfo(String gl_renderer,String gl_vendor,String gl_version,String gl_extensions){
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();
		// If any step of this chain is null the GPU strings are dropped and no save or upload
		// happens.
		if(analysisModel==null||analysisModel.device_info==null||analysisModel.device_info.gpu_info==null) return;
		analysisModel.device_info.gpu_info.gl_renderer = gl_renderer;
		analysisModel.device_info.gpu_info.gl_vendor = gl_vendor;
		analysisModel.device_info.gpu_info.gl_version = gl_version;
		analysisModel.device_info.gpu_info.gl_extensions = gl_extensions;
		analysisModel.saveToFile(mAppContext,null);
		onEvent();
	}
	/**
	 * Each call parses the whole log file, records the page, and rewrites the file before checking
	 * whether an upload is due.
	 */
	public void pageStart(String page){
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();
		EventModel envent_model = analysisModel.getEventModel(mAppContext);
		envent_model.onPageStart(page);
		analysisModel.saveToFile(mAppContext,null);
        onEvent();
	}
	
	public void pageEnd(String page){
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();
		EventModel envent_model = analysisModel.getEventModel(mAppContext);
		envent_model.onPageEnd(page);
		analysisModel.saveToFile(mAppContext,null);
        onEvent();
	}
	public void addEvent(String env){
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();
		EventModel envent_model = analysisModel.getEventModel(mAppContext);
		envent_model.event(env);
		analysisModel.saveToFile(mAppContext, null);
        onEvent();
	}
	public void addEvent(String env,String page){
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();
		EventModel envent_model = analysisModel.getEventModel(mAppContext);
		envent_model.event(env,page);
		analysisModel.saveToFile(mAppContext, null);
        onEvent();
	}
	public void addEvent(String env,String page,HashMap<String,String> args){
		AnalysisModel analysisModel = getCurrentDateAnalysisModel();
		EventModel envent_model = analysisModel.getEventModel(mAppContext);
		envent_model.event(env,page,args);
		analysisModel.saveToFile(mAppContext, null);
        onEvent();
	}
	/**
	 * Sends once more than 86,400,000 ms (24 hours) have passed since the last upload;
	 * lastSendDataTime starts at 0 and only changes when a network is present, so after an offline
	 * init the next event tries again.
	 */
	private void onEvent() {
		if((System.currentTimeMillis()-lastSendDataTime)>24*60*60*1000) sendAnalysis();
	}
	/**
	 * Looks in the log directory for a file named after the current log; if none is found, it
	 * cannot be read, or parsing yields null, a fresh model is returned, which the caller then
	 * saves over any old content.
	 */
	private AnalysisModel getCurrentDateAnalysisModel() {
		File tem = null;
		File analysisDir = new File(AnalysisModel.getAnalysisLogDir(mAppContext));
		if(analysisDir.exists()){
			File[] anFileList = analysisDir.listFiles();
			for (int i = 0; i < anFileList.length; i++) {
				File file = anFileList[i];
				if(file.getName().equals(AnalysisModel.getAnalysisLogName())){
					tem = file;
					break;
				}
			}
		}
		if (tem!=null) {
			try {
				AnalysisModel analite_model = AnalysisModel.getInstanceFromJson(getFileContent(tem));
				if(analite_model!=null) return analite_model;
				else ALOG.CC("getCurrentDateAnalysisModel File info : "+tem.getName() );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new AnalysisModel(mAppContext);
	}
	private long lastSendDataTime;
	private void sendAnalysis(){
		if(!AnalysiNetworkUtils.hasNetwork(mAppContext))
			return;
		lastSendDataTime = System.currentTimeMillis();
		File logFileDir = new File(AnalysisModel.getAnalysisLogDir(mAppContext));
		if(!logFileDir.exists()){// 第一次使用时文件夹未创建
			logFileDir.mkdirs();
		}
		File[] anFileList = logFileDir.listFiles();
		if(anFileList==null) return;
		if(ALOG.DEBUG) ALOG.CC("AnalysisHandler.sendAnalysis anFileSize:"+anFileList.length);
		for (int i = 0; i < anFileList.length; i++) {
			final File file = anFileList[i];
			// The current log is still being written, so it is skipped and only older files are
			// uploaded.
			if(file.getName().equals(AnalysisModel.getAnalysisLogName())) continue;
			String json_str_info = getFileContent(file);
			byte[] zipData = null;
			try {
				// The log text is URL-encoded as UTF-8 before it is zipped.
				json_str_info = URLEncoder.encode(json_str_info,"UTF-8");
				zipData = AnalysiUtils.zip(json_str_info);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			AnalsiApi.getInstance(mAppContext).postAnalysisLog(zipData, new AnalysiTaskCallback<String>() {
				@Override
				public void onSuccess(String t) {
					if(ALOG.DEBUG) ALOG.CC("AnalysisHandler.sendAnalysis onSuccess:"+t);
					try {
						JSONObject serviceResultObj = new JSONObject(t);
						// optString returns an empty string when the key is missing, so any answer
						// without "return":"success" keeps the file for the next upload.
						String result = serviceResultObj.optString("return");
						boolean del = false;
						if(result.equals("success")){
							del = file.delete();
						}
						if(ALOG.DEBUG) ALOG.CC("AnalysisHandler.sendAnalysis del:"+del);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onError(int errorType) {
					if(ALOG.DEBUG) ALOG.CC("AnalysisHandler.sendAnalysis onError:"+errorType);
				}
			});		
		}
	}
	/**
	 * Joins the lines without line separators, which is harmless for JSON; returns null if reading
	 * fails.
	 */
	private String getFileContent(File logTxt) {
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileInputStream fis = null;
		String json_str_info = null;
		try {
			isr = new InputStreamReader(new FileInputStream(logTxt));
			br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String sTempOneLine;
			while ((sTempOneLine = br.readLine()) != null) {
				sb.append(sTempOneLine);
			}
			json_str_info = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != isr) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json_str_info;
	}
}
