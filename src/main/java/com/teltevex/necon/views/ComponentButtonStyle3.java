/*
 * Composite button with a background panel, a title, a text line and an image box that can be
 * tinted. XML attributes or setters fill each part, and the tint multiplies the image by a colour.
 * Clicks come from the dispatch overrides, which call the privately stored listener on a touch
 * release or a D-pad centre or Enter key release, with no enabled gate. initView must run before
 * any setter, because every setter uses the views it finds.
 */
package com.teltevex.necon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public class ComponentButtonStyle3 extends RelativeLayout {
	
	private RelativeLayout mBG;
	private ImageView mImageView;
	private TextView mTitle;
	private TextView mText;
	 
	// View.OnClickListener Class
    private View.OnClickListener mListener;
    
	public ComponentButtonStyle3(Context context) {
		super(context);
		this.initView();
	}

	public ComponentButtonStyle3(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public ComponentButtonStyle3(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	    this.setAttrs(context,attrs);
	    
	}
	
	private void setAttrs(Context context, AttributeSet attrs) {
	    // Attributes not given in the XML are skipped, leaving the layout's own values in place.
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
	            // Color.BLACK is only the fallback; black under MULTIPLY would turn every visible
	            // pixel of the image black.
	            this.setChangeImageColor(a.getInt(attr,Color.BLACK));
	        }
	    }
	    
	    a.recycle();
	}

	private void initView()
	{
        inflate(this.getContext(), R.layout.component_button_style3, this);       
        this.mTitle = this.findViewById(R.id.component_button_text1);
        this.mText = this.findViewById(R.id.component_button_text2);
        this.mBG = this.findViewById(R.id.component_button_bg);
        // This id must exist in the inflated layout, or setImage and setChangeImageColor will work
        // on a null field.
        this.mImageView=this.findViewById(R.id.component_colorbox);
        
	}
	
	public void setTitle(String pTitle){
		this.mTitle.setText(pTitle);
		this.invalidate();
	}
	
	
	public void setText(String pText){
		this.mText.setText(pText);
		this.invalidate();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBG(Drawable pDrawable){
		
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        // The deprecated call is for releases before Jelly Bean; either way the inner panel
	        // gets the drawable.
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
		// MULTIPLY scales each channel of the image by the given colour. A white pixel times
		// 0xFF00FF00 becomes pure green, and black pixels stay black.
		this.mImageView.setColorFilter(Color,PorterDuff.Mode.MULTIPLY);
		this.invalidate();
	}


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	if ( ev.getAction() == MotionEvent.ACTION_UP ) {
    		// Triggers on every touch release, before the event goes on to the children.
    		if ( mListener != null ){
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
