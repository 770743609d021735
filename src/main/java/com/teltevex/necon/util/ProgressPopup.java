/*
 * Shows a non-cancelable horizontal progress dialog that fills over a fixed number of
 * milliseconds. It calls the listener's onComplete when the time runs out or when stop() ends it
 * early. onPreExecute builds the dialog, doInBackground measures elapsed time and publishes
 * progress, and onPostExecute dismisses the dialog; removeListener suppresses the callback.
 */
package com.teltevex.necon.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class ProgressPopup extends AsyncTask<Void, Integer, Integer> {

	private ProgressDialog m_dialog;
	private Context m_context;
	private String m_title;
	private int m_millisecond;
	private IProgressPopup m_listener;
	private boolean m_isRunning;

	public ProgressPopup(Context context, String title, int millisecond, IProgressPopup listener) {
		m_context = context;
		m_title = title;
		m_millisecond = millisecond;
		m_isRunning = true;
		m_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage(m_title);
		m_dialog.setProgressNumberFormat(null);
		m_dialog.setIndeterminate(false);
		m_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_dialog.setCancelable(false);
		m_dialog.setMax(1000);

		try {
			m_dialog.show();
		}catch (Exception e) {
			// The task keeps running; the listener is cleared so onPostExecute does not call
			// onComplete again.
			m_listener.onComplete();
			m_listener = null;
		}		 
	}

	@Override
	protected Integer doInBackground(Void... params) {
		long start = System.currentTimeMillis();
		int current = 0;
		// Polls every 30 ms. A duration of 0 or less skips the loop, so no division by zero occurs
		// and completion follows at once.
		while(current < m_millisecond && m_isRunning) {
			try {Thread.sleep(30);} catch (Exception e) {}
			// Elapsed time is scaled to the dialog's 0..1000 range: with 3000 ms and 1500 ms
			// elapsed, 1500*1000/3000 = 500.
			int p = current * 1000 / m_millisecond;
			publishProgress(p);
			current = (int)(System.currentTimeMillis() - start);
		}
		return 0;
	}

	public void stop() {
		m_isRunning = false;
	}
	
	public void removeListener() {
		m_listener = null;
	}

	@Override
	protected void onProgressUpdate(Integer...values) {		 
		m_dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		try{
			m_dialog.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(m_listener != null)
			m_listener.onComplete();
	}

	public interface IProgressPopup {
		public void onComplete();
	}
}
