/*
 * Walks the user through picking an IR remote code set for one device type: brand, then optionally
 * model, then up to three rounds of test buttons. The chosen button tags and IR codes go back to
 * the target fragment through onActivityResult. Every server request goes through RemoconSearcher,
 * whose replies arrive on RemoconCallBackHandler and are dispatched in handleMessage by request
 * code. Each reply refills the parallel lists (mBrandName/mBID, mRID/mIRCode, mTag/mIRCode), which
 * the popup opened next then reads. Picking a sensor-pairing entry ends the flow early with a
 * pairing result instead.
 */
package com.teltevex.necon.remocon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogListYESNO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RemoconSearchDialog extends DialogFragment {
	/**
	 * Set in onCreate so the anonymous listeners below can dismiss this fragment.
	 */
	private RemoconSearchDialog self;
	private CommonDialogListAdapter mBrandAdapter;
	private RemoconSearcher mIRCodeDownloader;

	private int mSelectedRemoconID;

	private String mSelectedRemoconName;

	/**
	 * Labels shown by mBrandAdapter: first the brand names, then the chosen brand's model names.
	 */
	public ArrayList<String> mBrandName;
	/**
	 * Parallel to mBrandName: a brand ID, a brandId+"+"+modelRID pair, or PAIRING_YES for a sensor
	 * model.
	 */
	public ArrayList<String> mBID;
	/**
	 * mRID and mIRCode are filled by remocon replies (candidate RID and its test IR code) and
	 * again by button replies, where mIRCode holds one code per tag in mTag and mRID holds only
	 * the first row's RID.
	 */
	public ArrayList<String> mRID;
	public ArrayList<String> mTag;
	public ArrayList<String> mIRCode;

	private String mSelectedBrandID;

	/**
	 * Search round passed to the step dialog; starts at 1 and is raised each time a candidate is
	 * confirmed.
	 */
	private int mRemoconStep;

	/**
	 * Empty unless a model entry carrying its own RID was picked; that RID is then the button
	 * request key and is returned in the result.
	 */
	private String mModelRID; // 모델 정보가 있는 부분...

	public static final String PAIRING_YES = "sensor_pairing_yes";
	public static final String PAIRING_NO = "sensor_pairing_no";
	public static final String BUTTON_TAG = "tag";
	public static final String BUTTON_IRCODE = "data";
	public static final String BUTTON_RID = "rid";
	public static final String REMOCON_PAIRING = "pairing";
	public static final String REMOCON_BRAND = "rbrand";
	public static final String REMOCON_DID = "rdid";
	public static final String REMOCON_NAME = "rname";
	public static final String ORIGINAL_RID = "original";
	public static final String MODEL_RID = "model_rid";
	public static final String REMOCON_STEP = "rstep";
	static String fragmentTag = "FRAGMENTB_TAG";
	
	public static final String MODEL_IR = "0";
	public static final String MODEL_SENSOR = "1";

	public RemoconSearchDialog() {
	}

	/**
	 * onCreate reads both values back from these arguments, so the dialog has to be created
	 * through this method.
	 */
	public static RemoconSearchDialog newInstance(int remoconId, String remoconName) {
		RemoconSearchDialog dlg = new RemoconSearchDialog();
		Bundle args = new Bundle();
		args.putInt(REMOCON_DID, remoconId);
		args.putString(REMOCON_NAME, remoconName);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;
		this.mSelectedRemoconID = getArguments().getInt(REMOCON_DID);
		this.mSelectedRemoconName = getArguments().getString(REMOCON_NAME);
		MLog.i("remoconID:", this.mSelectedRemoconID);
		this.mBrandName = new ArrayList<String>();
		this.mBID = new ArrayList<String>();
		this.mRID = new ArrayList<String>();
		this.mTag = new ArrayList<String>();
		this.mIRCode = new ArrayList<String>();
		this.mRemoconStep = 1;
		this.mBrandAdapter = new CommonDialogListAdapter();
		this.mIRCodeDownloader = new RemoconSearcher(getActivity().getApplicationContext(), new RemoconCallBackHandler(self));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.empty_container, container, false);

		// The window is titleless, undimmed and transparent, so only the popup dialogs opened
		// later are visible.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Starts the chain: the brand reply opens the first popup, and each later choice issues
		// the next request.
		this.mIRCodeDownloader.getBrand(String.valueOf(mSelectedRemoconID));
	}

	public void handleMessage(Message msg) {
		// A null payload is handled as an error; the alert's button closes it and sends the
		// activity back.
		if(msg.obj == null){
			// 에러 발생..
			// 다이얼로그를 닫고.. 에러메시지 출력..
			AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getActivity().onBackPressed();
				}
			});
			builder.setMessage(getString(R.string.error_has_occurred_desc));
			builder.show();
			return;
		}
		
		// Each reply row is a list of strings whose layout depends on msg.what.
		ArrayList<ArrayList<String>> response = (ArrayList<ArrayList<String>>)msg.obj;
		int size = response.size();
		
		MLog.i("request call back ok requestCode=" + msg.what);
		switch (msg.what) {
		case RemoconSearcher.REQUEST_BRAND:
			mBrandName.clear();
			mBID.clear();
			
			HashMap<String, ArrayList<String>> modelInfo = new HashMap<String, ArrayList<String>>();

			// Brand rows are [brandId, brandName, then model triples name, pairing, rid]. Example:
			// a row of 8 strings gives len 6 and count 2, reading indexes 2-4 then 5-7, because
			// the loop's k++ steps past the last ++k. Rows of two or fewer entries get no
			// modelInfo entry, and entries beyond whole triples are ignored.
			for (int i = 0; i < size; i++) {				
				String brandId = response.get(i).get(0);
				
				mBID.add(brandId);
				mBrandName.add(response.get(i).get(1));
				
				ArrayList<String> list = new ArrayList<String>();
				int len = response.get(i).size();
				
				if(len <= 2){
					continue;
				}
				
				len = len - 2;
				int count = len / 3;
				
				for (int j = 0, k = 2; j < count; j++, k++) {
					list.add(response.get(i).get(k));
					list.add(response.get(i).get(++k));
					list.add(response.get(i).get(++k));
				}

				modelInfo.put(brandId, list);
			}
			mBrandAdapter.notifyDataSetChanged();
			openBrandSelectPopup(modelInfo, getString(R.string.select_brand));
			break;
		case RemoconSearcher.REQUEST_REMOCON:
			mRID.clear();
			mIRCode.clear();
			for (int i = 0; i < size; i++) {
				mRID.add(response.get(i).get(0));
				mIRCode.add(response.get(i).get(1));
				MLog.i("mRID==>" + response.get(i).get(0));
			}
			openRemoconSelectPopup();
			break;
		case RemoconSearcher.REQUEST_BUTTON:
			mTag.clear();
			mIRCode.clear();
			mRID.clear();
			// Button rows are [tag, irCode, rid]; only the first row's RID is kept, and it becomes
			// ORIGINAL_RID in the result.
			for (int i = 0; i < size; i++) {
				mTag.add(response.get(i).get(0));
				mIRCode.add(response.get(i).get(1));
				if (i == 0) {
					MLog.i("mRID==>" + response.get(i).get(2));
					mRID.add(response.get(0).get(2));
				}
			}

			// An empty button reply leaves mRID empty, so openRemoconSelectPopup shows its failure
			// dialog.
			if (mRID.isEmpty()) {
				openRemoconSelectPopup();
				break;
			}
			onGetButtonData();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One popup serves both passes: on the brand pass modelInfo holds the per-brand triples, and
	 * on the model pass it is null, which is how onClickOk tells the two apart.
	 */
	private void openBrandSelectPopup(final HashMap<String, ArrayList<String>> modelInfo, String title) {
		MDialogListYESNO makerList = new MDialogListYESNO(getActivity());
		makerList.setTitle(title).setAdapter(mBrandAdapter).setOnClickOK(new MDialogListYESNO.IMDialogListYESNOListener() {
			@Override
			public void onClickOk(int groupPosition) {
				MLog.i("브랜드선택 클릭=" + groupPosition);
				mSelectedBrandID = mBID.get(groupPosition);
				mModelRID = "";

				if (mSelectedBrandID.equals(PAIRING_YES)) {
					onSnsorPairing();
				} else {
					
					int modelSize;
					
					// -2: a model was picked from the model list, so request its buttons directly
					if(modelInfo == null){
						modelSize = -2;
						
						// Model entries are encoded as brandId+"+"+rid, so "12+345" splits at the
						// last + into brand "12" and model RID "345". An entry without a + falls
						// back to the brand search.
						int pos = mSelectedBrandID.lastIndexOf("+");
						if(pos != -1){
							mModelRID = mSelectedBrandID.substring(pos + 1, mSelectedBrandID.length());
							mSelectedBrandID = mSelectedBrandID.substring(0, pos);
						}else{
							modelSize = 0;
						}
					}else{
						// Only presence matters: a brand with a model list gets the map's size,
						// which is nonzero and selects the model-list branch.
						modelSize = modelInfo.containsKey(mSelectedBrandID) ? modelInfo.size() : 0;
					}

					// 0 means no model list or model rid applies, so the brand search runs.
					if (modelSize == 0) {
						MLog.w("info ==> mSelectedBrandID : "+mSelectedBrandID, "mModelRID : "+mModelRID);
						mIRCodeDownloader.getRemocon(String.valueOf(mSelectedRemoconID), mSelectedBrandID, mModelRID, "1");
					} else if (modelSize == -2) {
						mIRCodeDownloader.getButton(mModelRID);
					} else {
						// The brand lists are overwritten in place, so the shared adapter now
						// shows the models.
						mBrandName.clear();
						mBID.clear();
						int size = modelInfo.get(mSelectedBrandID).size() / 3;

						for (int i = 0, j = 0 ; i < size; i++) {
							String name = modelInfo.get(mSelectedBrandID).get(j++);
							String pairing = modelInfo.get(mSelectedBrandID).get(j++);
							String rid = modelInfo.get(mSelectedBrandID).get(j++);

							mBrandName.add(name);

							// Sensor models map to PAIRING_YES and so end in onSnsorPairing; an IR
							// model whose rid is MODEL_IR carries the bare brand ID.
							if (pairing.equals(MODEL_SENSOR)) {
								mBID.add(PAIRING_YES);
							} else {
								if(!rid.equals(MODEL_IR)){
									mBID.add(mSelectedBrandID+"+"+rid);
								}else{
									mBID.add(mSelectedBrandID);
								}
							}
						}
						mBrandAdapter.notifyDataSetChanged();
						openBrandSelectPopup(null, getString(R.string.select_model));
					}
				}
			}

			@Override
			public void onClickCancel() {
				self.dismiss();
			}

			@Override
			public void onClickItem(int groupPosition) {
			}

			@Override
			public void onClickOk(ArrayList<Integer> selItems) {
			}
		}).show();
	}

	/**
	 * Chooses by candidate count. None shows a failure message; exactly one skips testing and
	 * requests its buttons; more opens the step dialog over mRID/mIRCode.
	 */
	public void openRemoconSelectPopup() {
		
		
		MLog.i("mSelectedRemoconID : "+mSelectedRemoconID +" mSelectedBrandID : "+mSelectedBrandID  +" mRID : "+mRID);
		if (mRID.size() == 0) {
			
			String title = getString(R.string.alert);
			String desc = getString(R.string.the_task_failed_desc);
			
			new MDialog(getActivity()).setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener(){

				@Override
				public void onClickOk() {
					
					RemoconSearchDialog.this.dismiss();
					
					self.dismiss();
				}
				
			}).show();
			
		} else if (mRID.size() == 1) {
			mIRCodeDownloader.getButton(mRID.get(0));
		} else {
			new RemoconSearchStepDialog(getActivity(), mSelectedRemoconID, mRID, mIRCode, mRemoconStep).setOnClickOk(
					new RemoconSearchStepDialog.ICDSearchListener() {
				@Override
				public void onClickOk(int step, String rid) {
					// In rounds 1 and 2 a confirmed RID narrows the search by requesting the next
					// round's candidates; confirming in round 3 requests that RID's buttons.
					if (step < 3) {
						mRemoconStep = step + 1;

						MLog.w("","");
						mIRCodeDownloader.getRemocon(String.valueOf(mSelectedRemoconID), mSelectedBrandID, rid, String.valueOf(mRemoconStep));

					} else {
						mRemoconStep = step + 1;
						mIRCodeDownloader.getButton(rid);
					}
				}

				@Override
				public void onClickCancel() {
					self.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Relies on a target fragment set by the caller; the result carries only the pairing flag.
	 */
	private void onSnsorPairing() {
		Intent intent = new Intent();
		intent.putExtra(REMOCON_PAIRING, PAIRING_YES);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		this.dismiss();
	}

	/**
	 * Result extras: pairing flag, model RID (empty unless a model was chosen), brand, device name
	 * and ID, the first button row's RID, and the parallel tag and IR code lists.
	 */
	public void onGetButtonData() {
		Intent intent = new Intent();
		intent.putExtra(REMOCON_PAIRING, PAIRING_NO);
		intent.putExtra(MODEL_RID, mModelRID);
		intent.putExtra(REMOCON_BRAND, mSelectedBrandID);
		intent.putExtra(REMOCON_NAME, mSelectedRemoconName);
		intent.putExtra(REMOCON_DID, mSelectedRemoconID);
		intent.putExtra(ORIGINAL_RID, mRID.get(0));
		intent.putStringArrayListExtra(BUTTON_TAG, mTag);
		intent.putStringArrayListExtra(BUTTON_IRCODE, mIRCode);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

		this.dismiss();
	}

	/**
	 * Inner rather than static because it reads mBrandName and getActivity() of the enclosing
	 * fragment; it is built in onCreate, once the fragment is attached.
	 */
	public class CommonDialogListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public CommonDialogListAdapter() {
			super();
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mBrandName.size();
		}

		@Override
		public Object getItem(int position) {
			return mBrandName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder = null;

			// Rows are recycled, with the TextView cached in a ViewHolder stored as the view's
			// tag, so findViewById runs once per inflated row.
			if (view == null) {
				view = mInflater.inflate(R.layout.dialog_common_list_item, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.dialog_common_list_item_text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.title.setText(mBrandName.get(position));

			return view;
		}

		private class ViewHolder {
			TextView title;
		}
	}

	/**
	 * Static with a WeakReference, so pending messages do not keep the fragment reachable;
	 * messages for a collected fragment are dropped.
	 */
	public static class RemoconCallBackHandler extends Handler {
		private final WeakReference<RemoconSearchDialog> mWeakReference;

		public RemoconCallBackHandler(RemoconSearchDialog dialog) {
			mWeakReference = new WeakReference<RemoconSearchDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			RemoconSearchDialog dialog = mWeakReference.get();
			if (dialog != null) {
				dialog.handleMessage(msg);
			}
		}
	}
}
