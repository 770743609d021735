/*
 * Records microphone audio into an AAC file with MediaRecorder. startRecord builds and prepares a
 * recorder through initRecord when none exists. stopRecord stops and releases it and clears the
 * field, so a start after a stop uses a fresh recorder. isRecording reflects whether the last
 * start succeeded.
 */
package com.teltevex.necon.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceRecordManager {
	
	private final String DEFAULT_FORMAT = "yyyy_MM_dd_HH_mm_ss";
	private MediaRecorder mediaRecorder = null;
	
	private String recordPath;
	private boolean isRecording = false;
	
	public VoiceRecordManager(){}
	
	public VoiceRecordManager(String filePath)
	{
		this.recordPath = filePath;
	}
	
	public void initRecord()
	{
		try
		{
			// The setters run in the order MediaRecorder requires: source, format, encoder, output
			// file, then prepare; any exception is only logged, which can leave the recorder
			// unprepared or null.
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			
			//Without a given path, name the recorded file with the recording start time
			if(TextUtils.isEmpty(recordPath))
			{
				long now = System.currentTimeMillis();
				Date date = new Date(now);
				SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_FORMAT);
				// The pattern gives year_month_day_hour_minute_second, so two recordings started
				// in the same second get the same file name.
				String fileName = sdf.format(date).toString();
				
				mediaRecorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".aac");
			}
			else{
				mediaRecorder.setOutputFile(recordPath);
			}
			
			mediaRecorder.prepare();
		}
		catch(Exception e)
		{
			MLog.d("HONG " + e.toString());
		}
	}
	
	public void startRecord()
	{
		if(mediaRecorder == null)
			initRecord();
		
		try
		{
			// If initRecord failed, start throws or the field is null; the catch clears the flag,
			// and stopRecord discards any recorder.
			mediaRecorder.start();
			isRecording = true;
		}
		catch(Exception e)
		{
			isRecording = false;
			this.stopRecord();
		}
	}
	
	public void stopRecord()
	{
		if(mediaRecorder != null)
		{
			try
			{
				// stop throws a RuntimeException when no valid audio was recorded; catching it
				// lets release still run.
				mediaRecorder.stop();
			}
			catch(RuntimeException e)
			{
				MLog.d("HONG " + e.toString());
			}
			mediaRecorder.release();
			mediaRecorder = null;
			isRecording = false;
		}
	}
	
	public boolean getIsRecording()
	{
		return this.isRecording;
	}
}
