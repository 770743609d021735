/*
 * Builds an editable remote pad: each stored button row becomes an ImageView in a draggable grid,
 * labelled by drawing its name onto a shared background bitmap. A tap passes the view's tag to
 * onClickRemoconButton unless the view is dimmed for lacking an IR code. A long press stores the
 * view in mSelectedBtn, which the hidden panel's rename, delete and study actions then act on. A
 * drag either saves the new order or, when dropped in place, opens that panel, and every data
 * change reloads the grid from the manager's cursor.
 */
package com.teltevex.necon.remocon;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.DraggableGridView;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogEditText;

public class RemoconPad0Custom extends RemoconPad {
	
	private DraggableGridView mGridView;
	private Animation mBtnAnimation;
	/**
	 * Background for every thumbnail; its size sets each thumbnail's size, and it is recycled in
	 * onDestroyView.
	 */
	private Bitmap mButtonBitmap;
	/**
	 * Label text size in pixels, from 14sp through the display metrics; the two fields below hold
	 * the background bitmap's width and height.
	 */
	private int mButtonTextSize;
	private int mButtonTextHeight;
	private int mButtonTextWidth;
	
	
	public RemoconPad0Custom() {
		super();
	}
	
	/**
	 * Puts the remote id, name and device id into the arguments under RID, NAME and RDID; the
	 * overload below also adds the serial under SID.
	 */
	public static RemoconPad0Custom newInstance(int rid, String rname, int did) {
		RemoconPad0Custom remoconPad = new RemoconPad0Custom();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		remoconPad.setArguments(args);
		return remoconPad;
	}
	public static RemoconPad0Custom newInstance(int rid, String rname, int did,
			String serial) {
		RemoconPad0Custom remoconPad = new RemoconPad0Custom();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		args.putString("SID", serial);
		remoconPad.setArguments(args);
		return remoconPad;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.remocon_0_custom, container, false);
		mGridView = ((DraggableGridView)mRootView.findViewById(R.id.remocon_custom_gridview));
		mGridView.setSoundEffectsEnabled(false);
		
		// The background must be decoded before refereshButtons, because getThumb reads its size
		// and draws it for every button.
		mButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.re_tv_no_off);
		mButtonTextWidth = mButtonBitmap.getWidth();
		mButtonTextHeight = mButtonBitmap.getHeight();
		mButtonTextSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		
		refereshButtons();
		
		RelativeLayout rootLayout = (RelativeLayout)mRootView;
		mMenuPanel = inflater.inflate(R.layout.remocon_hidden_panel_custom, rootLayout, false);
		addHiddenPanelAction();
		rootLayout.addView(mMenuPanel);
		// The panel stays hidden until a drag ends in place and calls showMenuPanel(true).
		mMenuPanel.setVisibility(View.GONE);
		
		mBtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.remocon_custom_button_animation);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MLog.i("position="+position+"   tag:"+view.getTag()+" enable:"+(view.getAlpha()==BUTTON_ENABLE_ALPHA));
				
				// Dimmed buttons send nothing but still play the press animation, so the user sees
				// the tap was registered.
				if(view.getAlpha()!=BUTTON_DISABLE_ALPHA) {
					onClickRemoconButton((String)view.getTag());
				}
				view.startAnimation(mBtnAnimation);
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A position of -1 means no button was hit; this listener never consumes the long
				// click in either case.
				if(position==-1) {
					return false;
				}
				MLog.i(view.getTag(), position, id);
				// Remembered so the later rename, delete and study actions know which button they
				// apply to.
				mSelectedBtn = view;
				return false;
			}
		});
		mGridView.setOnRearrangeListener(new DraggableGridView.OnRearrangeListener() {
			@Override
			public void onRearrange(int oldIndex, int newIndex) {
				MLog.i("new arrange old="+oldIndex, "new="+newIndex);
				// A drop at -1 or back at the start index counts as a long press without a move,
				// so it opens the edit panel.
				if(newIndex==-1 || oldIndex==newIndex) {
					showMenuPanel(true);
				} else {
					// Stores the move under this user, serial and remote name so the order
					// survives a reload.
					app().remoconManager().updateButtonOrder(mUID, mSID, mRname, oldIndex, newIndex);
				}
			}
		});
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Thumbnails are separate bitmaps drawn from this one, so recycling it leaves the shown
		// buttons intact.
		mButtonBitmap.recycle();
	}
	
	/**
	 * Clears and rebuilds the grid from the cursor for mRID, in cursor order. A null or empty
	 * ircode leaves the button at BUTTON_DISABLE_ALPHA, which the click listener reads to block
	 * sending.
	 */
	private void refereshButtons() {
		mGridView.removeAllViews();
		Cursor buttonCur = app().remoconManager().getButtonCursor(mRID);
		buttonCur.moveToFirst();
		do {
			String name = buttonCur.getString( buttonCur.getColumnIndex("bname") );
			String tag = buttonCur.getString( buttonCur.getColumnIndex("tag") );
			String ircode = buttonCur.getString(buttonCur.getColumnIndex("ircode"));
			
			ImageView buttonView = new ImageView(getActivity());
			buttonView.setImageBitmap(getThumb(name));
			buttonView.setTag(tag); // tag꼭 필요함.
			MLog.i("name:"+name, "tag:"+tag, "ir:"+ircode);
			if(ircode==null || ircode.isEmpty()) {
				buttonView.setAlpha(BUTTON_DISABLE_ALPHA);
			}
			mGridView.addView(buttonView);
		} while(buttonCur.moveToNext());
		buttonCur.close();
	}
	
	private void addHiddenPanelAction() {
		((Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_exit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuPanel(false);
			}
		});
		((Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is "R" plus the current millisecond count, and it is the key the later
				// ...ByTag calls use.
				String tag = "R"+String.valueOf(System.currentTimeMillis());
				// Appends at index childCount with label "+" and an empty IR code, so the new
				// button shows dimmed until studied. A result of -1 leaves the grid unchanged.
				long result = app().remoconManager().addNewButton(mRID, "+", tag, mGridView.getChildCount(), "");
				if(result!=-1) {
					refereshButtons();
				}
			}
		});
		((Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_study)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startStudy();
			}
		});
		((Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_rename)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateButtonName();
				// The panel closes at once; the dialog handles the input on its own.
				showMenuPanel(false);
			}
		});
		((Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_del)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomButton();
				showMenuPanel(false);
			}
		});
	}
	
	private void updateButtonName() {
		String title = getString(R.string.rename);
		String desc = getString(R.string.input_button_name);
		MDialogEditText dialog = new MDialogEditText(getActivity());
		dialog.setTitle(title).setDescription(desc).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
			@Override
			public void onClickOk(String input) {
				// Reads mSelectedBtn when OK is pressed, not when the dialog opened; a nonzero
				// result triggers a reload.
				String tag = (String)mSelectedBtn.getTag();
				int r = app().remoconManager().updateButtonNameByTag(tag, input);
				if(r!=0) {
					refereshButtons();
				}
			}
		}).show();
	}
	
	private void removeCustomButton() {
		String title = getString(R.string.delete_button);
		String desc = getString(R.string.delete_button_desc);
		
		MDialog dialog = new MDialog(getActivity());
		dialog.setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener() {
			@Override
			public void onClickOk() {
				// Once the last button is removed, the whole remote is removed and the host screen
				// redrawn. The host is cast first to MainActivity, then to IPCamActivity, and a
				// failed cast falls through to the next.
				app().remoconManager().removeButtonByTag(mUID, mSID, mRname, (String)mSelectedBtn.getTag());
				// 0개되면 리모콘도 삭제하도록 함.
				if(app().remoconManager().getRemoconButtonCount(mRID)==0) {
					app().remoconManager().removeRemoconByID(mRID);
					try {
						MainActivity activity = (MainActivity)getActivity();
						activity.refereshView();
					} catch(Exception e) {
						MLog.d("Cam에서 Referesh");
						try {
							IPCamActivity activity = (IPCamActivity)getActivity();
							activity.refereshView();
						} catch(Exception e1) {
							MLog.i("또 실패 ㅠㅠ");
						}
					}
				} else { // 아니라면 다시 그려줌
					// 리모콘 버튼들에 대한 커서를 가져와서 받아온다.
					refereshButtons();
				}
			}
		}).show();
	}
	
	/**
	 * Returns a new ARGB_4444 bitmap with the background and a black label centred on it, cut to 7
	 * characters, so "Volume Up" becomes "Volume ". The baseline is (height - ascent) / 2; ascent
	 * is negative, so a height of 100 and an ascent of -20 give 60.
	 */
	private Bitmap getThumb(String hint) {
		Bitmap bitmap = Bitmap.createBitmap(mButtonTextWidth, mButtonTextHeight, Bitmap.Config.ARGB_4444);
		
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(mButtonBitmap, 0, 0, null);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(mButtonTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		if(hint==null) {
			hint="";
		}
		// 최대길이를 제한함.
		hint = (hint.length()>7) ? hint.substring(0, 7) : hint;
		canvas.drawText(hint,mButtonTextWidth/2, (mButtonTextHeight-paint.ascent())/2, paint);
		return bitmap;
	}
	
	/**
	 * Ends a study: unregisters the receiver, cancels the pending study runnable and hides the
	 * progress dialog. On the UI thread a success saves the data as the IR code of the button
	 * whose remote name and tag were stored in prefs, and undims mSelectedBtn.
	 */
	@Override
	public void onStudyDataReceived(final boolean result, final String data) {
		if(getActivity().getIntent()!=null) {
			getActivity().unregisterReceiver(mReceiver);
		}
		mStudyHandler.removeCallbacks(mStudyRunnable);
		app().dismissDialog();
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(result) {
					String remoconName = app().prefs().get(getString(R.string.pref_remocon_studied_remocon_name), null);
					String tag = app().prefs().get(getString(R.string.pref_remocon_studied_button_tag), null);
					int r = app().remoconManager().updateIRCodeByTag(mUID, mSID, remoconName, mDID, "", tag, 0, data);
					MLog.d("커스텀 학습 성공 : 장치="+mRname+" tag="+tag+" 결과="+r);
					mSelectedBtn.setAlpha(BUTTON_ENABLE_ALPHA);
					Toast.makeText(getActivity(), getString(R.string.code_learning_success), Toast.LENGTH_SHORT).show();
				} else {
					MLog.i("커스텀 학습 실패");
					Toast.makeText(getActivity(), getString(R.string.code_learning_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
