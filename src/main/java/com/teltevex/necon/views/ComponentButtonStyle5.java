/*
 * Composite button with a background panel, a title, a text line and a tintable image box, filled
 * from XML attributes or setters. setText also forces bold and colours the text by its value. The
 * privately stored listener fires on any touch release, or on release of a D-pad centre or Enter
 * key, with no enabled gate. The setters depend on the views that initView finds, so initView must
 * run first.
 */
package com.teltevex.necon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevex.necon.R;

public class ComponentButtonStyle5 extends RelativeLayout {
	
	private RelativeLayout mBG;
	private ImageView mImageView;
	private TextView mTitle;
	private TextView mText;
	 
	// View.OnClickListener Class
    private View.OnClickListener mListener;
    
	public ComponentButtonStyle5(Context context) {
		super(context);
		this.initView();
	}

	public ComponentButtonStyle5(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public ComponentButtonStyle5(Context context, AttributeSet attrs) {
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
	        }else if(attr == R.styleable.ComponentButtonStyle_cbscolorbox){
	            this.setImage(a.getDrawable(attr));
	        }else if(attr == R.styleable.ComponentButtonStyle_cbschangecolor){
	            // Black is only the fallback; under MULTIPLY it would darken every visible pixel
	            // to black.
	            this.setChangeImageColor(a.getInt(attr,Color.BLACK));
	        }
	    }
	    
	    a.recycle();
	}

	private void initView()
	{
        inflate(this.getContext(), R.layout.component_button_style5, this);       
        this.mTitle = this.findViewById(R.id.component_button_text1);
        this.mText = this.findViewById(R.id.component_button_text2);
        this.mBG = this.findViewById(R.id.component_button_bg);
        this.mImageView=this.findViewById(R.id.component_colorbox);
        
	}
	
	public void setTitle(String pTitle){
		this.mTitle.setText(pTitle);
		this.invalidate();
	}
	
	public String getTitle()
	{
		// Assumes the title holds a plain String, as setTitle supplies.
		return (String) this.mTitle.getText();
	}
	
	/**
	 * Sets the text in bold; "OFF" is shown in blue, anything else in red.
	 * @param pText
	 */
	public void setText(String pText){
		this.mText.setText(pText);
		// Bold is applied on top of the current typeface, so its family is kept.
		this.mText.setTypeface(this.mText.getTypeface(), Typeface.BOLD);
		// The comparison is case-sensitive and is called on pText, so "off" shows red and a null
		// argument throws.
		if(pText.equals("OFF"))
			this.mText.setTextColor(Color.parseColor("#2480cd"));
		else
			this.mText.setTextColor(Color.RED);
		this.invalidate();
	}
	
	public void setTextColor(int Color){
		// The next setText call overwrites this colour, so a custom colour must be set after
		// setText.
		this.mText.setTextColor(Color);
		this.invalidate();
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
	
	public void setImage(Drawable pDrawable){
		this.mImageView.setImageDrawable(pDrawable);
		this.invalidate();
	}
	
	public void setChangeImageColor(int Color){
		// MULTIPLY multiplies each channel of the image by the colour. A white pixel times
		// 0xFFFF0000 becomes pure red, while black stays black.
		this.mImageView.setColorFilter(Color,PorterDuff.Mode.MULTIPLY);
		this.invalidate();
	}


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	if ( ev.getAction() == MotionEvent.ACTION_UP ) {
    		if ( mListener != null ){
                // There is no enabled check; every touch release fires the listener.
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
    			if ( mListener != null){
    				mListener.onClick(this);
    			}
    		}
    	}
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void setOnClickListener( View.OnClickListener l ) {
        // Not passed to super, so performClick does not reach it.
        mListener = l;
    }
}
