/*
 * Composite button with three text lines (title, text and description) over a background panel.
 * They are filled from XML attributes or setters once initView has looked up the child views. An
 * enabled flag set through setEnabled gates the private click listener. The listener fires with a
 * click sound when a touch is released, and silently when a D-pad centre or Enter key is released.
 */
package com.teltevex.necon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevex.necon.R;

public class ComponentButtonStyle4 extends RelativeLayout {
	
	private RelativeLayout mBG;
	/**
	 * Tracks setEnabled and starts true; both dispatch overrides read it.
	 */
	private boolean mEnabled=true;
	
	private TextView mTitle;
	private TextView mText;
	private TextView mDesc;
	 
	// View.OnClickListener Class
    private View.OnClickListener mListener;
    
	public ComponentButtonStyle4(Context context) {
		super(context);
		this.initView();
	}

	public ComponentButtonStyle4(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not used; the two-argument constructor does all setup.
		this(context, attrs);
	}

	public ComponentButtonStyle4(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	    this.setAttrs(context,attrs);
	    
	}
	
	private void setAttrs(Context context, AttributeSet attrs) {
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComponentButtonStyle);
	    final int N = a.getIndexCount();
	    
	    for (int i = 0; i < N; ++i){
	        int attr = a.getIndex(i);
	           
	        if (attr == R.styleable.ComponentButtonStyle_cbsbg){
	            this.setBG(a.getDrawable(attr));
	        }else if(attr == R.styleable.ComponentButtonStyle_cbstitle){
	        	this.setTitle(a.getString(attr));
	        }else if(attr == R.styleable.ComponentButtonStyle_cbstext){
	            this.setText(a.getString(attr));
	        }else if(attr == R.styleable.ComponentButtonStyle_cbsdesc){
	            // The description attribute goes to the third text line.
	            this.setDesc(a.getString(attr));
	        }
	    }
	    
	    a.recycle();
	}

	private void initView()
	{
        inflate(this.getContext(), R.layout.component_button_style4, this);       
        this.mTitle = this.findViewById(R.id.component_button_text1);
        this.mText = this.findViewById(R.id.component_button_text2);
        // component_button_text3 must exist in this layout, or setDesc works on a null field.
        this.mDesc = this.findViewById(R.id.component_button_text3);
        this.mBG = this.findViewById(R.id.component_button_bg);
        
	}
	
	public void setTitle(String pTitle){
		this.mTitle.setText(pTitle);
		this.invalidate();
	}
	
	
	public void setText(String pText){
		this.mText.setText(pText);
		this.invalidate();
	}
	
	public void setDesc(String pDesc){
		this.mDesc.setText(pDesc);
		this.invalidate();
	}
	
	
	public void setTitleColor(int Color){
		// There is no explicit invalidate here, unlike the other setters; the TextView repaints on
		// a colour change.
		this.mTitle.setTextColor(Color);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBG(Drawable pDrawable){
		
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        this.mBG.setBackgroundDrawable (pDrawable);
	    } else {
	        this.mBG.setBackground(pDrawable);
	    }
	    
		this.invalidate();
	}


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	if ( ev.getAction() == MotionEvent.ACTION_UP ) {
    		// Fires on each release whether or not the pointer stayed inside, and before the
    		// children get the event.
    		if ( mListener != null && this.mEnabled){
                playSoundEffect(SoundEffectConstants.CLICK);
                mListener.onClick(this);
    		}
    	}
        return super.dispatchTouchEvent( ev );
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    { 	
    	if ( event.getAction() == KeyEvent.ACTION_UP) {
    		if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER ){
    			// A disabled button ignores keys as well, and this path plays no sound.
    			if ( mListener != null && this.mEnabled ){
    				mListener.onClick(this);
    			}
    		}
    	}
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void setOnClickListener( View.OnClickListener l ) {
        // Kept out of super, so the framework's click handling never calls it.
        mListener = l;
    }
    
    @Override
    public void setEnabled(boolean Enable) {
    	 super.setEnabled(Enable);
    	 this.mEnabled=Enable;
    	 if (!Enable) {
    	      // Only title and text change alpha: 0.5 when disabled and 1.0 when enabled. The
    	      // description line keeps its alpha.
    	      this.mTitle.setAlpha(0.5f);
    	      this.mText.setAlpha(0.5f);   
    	 }else{
    		  this.mTitle.setAlpha(1.0f); 
    	      this.mText.setAlpha(1.0f);    
    	 }
    }
}
