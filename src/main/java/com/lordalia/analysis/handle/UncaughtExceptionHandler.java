/*
 * Records crashes and other reported errors to files and uploads them to the server. init first
 * uploads files left from earlier runs, then installs a default uncaught-exception handler once. A
 * crash is saved and uploaded, and the process is ended from the upload callback (at once when
 * offline); other reported errors are only saved and uploaded; a timestamp file
 * in the same directory suppresses a second report that comes within 3 seconds of the last one.
 * Uploaded files are deleted only when the server answers with a success result.
 */
package com.lordalia.analysis.handle;

import android.content.Context;
import android.text.TextUtils;

import com.lordalia.analysis.model.ExceptionFileModel;
import com.lordalia.analysis.net.AnalysiNetworkUtils;
import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.lordalia.analysis.net.impl.AnalsiApi;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class UncaughtExceptionHandler {
	private static UncaughtExceptionHandler mInstance;
	private Context mAppContext;
	private Thread.UncaughtExceptionHandler handler;
	private UncaughtExceptionHandler(Context context){
		mAppContext = context;
	}
	public static UncaughtExceptionHandler getInstance(Context context){
		if(mInstance== null){
			mInstance = new UncaughtExceptionHandler(context);
		}
		return mInstance;
	}
	public void init(){
		if(ALOG.DEBUG) ALOG.CC("---UncaughtExceptionHandler.init "+Thread.getDefaultUncaughtExceptionHandler());
		// Leftover reports are sent with compKillApp false, so a successful or failed upload here
		// does not end the app.
		sendException(false);
		// The null check keeps repeated init calls from building and installing the handler again.
		if(handler==null){
			handler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if(ALOG.DEBUG) {
                        ALOG.CC(">>>>>>>>>>>>>uncaughtException<<<<<<<<<<<<<<<<");
                        ex.printStackTrace();
                    }
                    try {
                        // Reads the time of the last recorded crash; for example, saved 1000 and
                        // now 2500 is below 1000 + 3000, so this crash is ignored. A missing or
                        // unparsable time falls through to recording.
                        String time = getFileContent(getExctptionTime(mAppContext));
                        if(!TextUtils.isEmpty(time)){
                            long l_ex_time = Long.valueOf(time);
                            if(System.currentTimeMillis() <(l_ex_time+1000*3)) return;
                        }
                    } catch (Exception e) {
                    }
                    // The time is written before the report so that a crash raised while saving or
                    // sending is suppressed by the check above.
                    saveExctptionTime(mAppContext);
                    saveException(ex);
                    sendException(true);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		if(ALOG.DEBUG) ALOG.CC("---UncaughtExceptionHandler.init end "+Thread.getDefaultUncaughtExceptionHandler());
	}
	
	/**
	 * The JNI message is wrapped in an Exception so it takes the same save and upload path as a
	 * Java throwable.
	 */
	public void onJniException(String vlaue){
		Exception e = new Exception(vlaue);
		saveException(e);
		this.sendException(false);
	}
	public void onException(Throwable ex){
		saveException(ex);
		this.sendException(false);
	}
	private void saveException(Throwable ex) {
		ExceptionFileModel exceptionFileModel = new ExceptionFileModel(mAppContext);
		ExceptionFileModel.UncatchException uncatchException = new ExceptionFileModel.UncatchException(ex);
		exceptionFileModel.appendException(uncatchException);
		exceptionFileModel.saveToFile(mAppContext, null);
	}
    /**
     * When compKillApp is true the process ends from the first upload callback, success or error,
     * or at once when there is no network; only a crash passes true.
     */
    private void sendException(final boolean compKillApp) {
    	if(!AnalysiNetworkUtils.hasNetwork(mAppContext)){
			if(compKillApp) killApp();
			return;
		}
		final File logFileDir = new File(ExceptionFileModel.getExecptionLogDir(mAppContext));
		if(!logFileDir.exists()){// 第一次使用时文件夹未创建
			logFileDir.mkdirs();
		}
    	File[] exFileList = logFileDir.listFiles();
    	if(exFileList==null) return;
		if(ALOG.DEBUG) ALOG.CC("UncaughtExceptionHandler.sendException exFileSize:"+exFileList.length);
    	for (int i = 0; i < exFileList.length; i++) {
			final File file = exFileList[i];
			// The timestamp file lives in the same directory but is not a report, so it is never
			// uploaded or deleted here.
			if(file.getName().equals(getExcpTimeFileName())) continue;
			String json_str_info = getFileContent(file);
			byte[] zipData = null;
			try {
				// Unlike usage logs, exception text is zipped without URL-encoding.
				zipData = AnalysiUtils.zip(json_str_info);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			AnalsiApi.getInstance(mAppContext).postStackTrance(zipData, new AnalysiTaskCallback<String>() {
				
				@Override
				public void onSuccess(String t) {
					if(ALOG.DEBUG) ALOG.CC("UncaughtExceptionHandler.sendException onSuccess:"+t);
					try {
						JSONObject serviceResultObj = new JSONObject(t);
						String result = serviceResultObj.optString("return");
						boolean del = false;
						if("success".equals(result)){
							del = file.delete();
						}
						if(ALOG.DEBUG) ALOG.CC("UncaughtExceptionHandler.sendException onSuccess result:"+t+" del:"+del);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(compKillApp){
						killApp();
					}
				}
				@Override
				public void onError(int errorType) {
					if(ALOG.DEBUG) ALOG.CC("UncaughtExceptionHandler.sendException onError:"+errorType);
					if(compKillApp){
						killApp();
					}
				}
			});		
		}
    }

	private String getFileContent(File logTxt) {
		// A missing file yields null, which the timestamp check treats as no earlier crash.
		if(!logTxt.exists()) return null;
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


	private void killApp() {
		if(ALOG.DEBUG) ALOG.CC("UncaughtExceptionHandler kill_app");
		// killProcess only runs if System.exit returns.
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid()); 
	}
	
	private File getExctptionTime(Context context){
		return  new File(ExceptionFileModel.getExecptionLogDir(context) + "/" + getExcpTimeFileName());
	}
	private String getExcpTimeFileName(){
		return "exceptionTime";
	}
	/**
	 * Replaces the timestamp file with the current time in milliseconds as decimal text, creating
	 * the directory first if needed.
	 */
	public void saveExctptionTime(Context context) {
		File file = getExctptionTime(context);
		FileOutputStream out = null;
		if (file.exists()) {
			file.delete();
			System.gc();
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			out = new FileOutputStream(file);
			out.write(String.valueOf(System.currentTimeMillis()).getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
}
