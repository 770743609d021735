/*
 * Composite button like the other styles but with no enabled state. It inflates its own layout and
 * applies background, title and text from XML attributes or setters. It fires its private click
 * listener on any touch release, or on release of a D-pad centre or Enter key. The setters rely on
 * the child views that initView looks up, so initView must run first.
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
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevex.necon.R;

public class ComponentButtonStyle2 extends RelativeLayout {
	
	private RelativeLayout mBG;
	private TextView mTitle;
	private TextView mText;
	 
	// View.OnClickListener Class
    private View.OnClickListener mListener;
    
	public ComponentButtonStyle2(Context context) {
		super(context);
		this.initView();
	}

	public ComponentButtonStyle2(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is dropped; setup happens in the two-argument constructor.
		this(context, attrs);
	}

	public ComponentButtonStyle2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	    this.setAttrs(context,attrs);
	    
	}
	
	private void setAttrs(Context context, AttributeSet attrs) {
	    // Only attributes present in the XML are visited, so the layout's own values remain for
	    // the rest.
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
	        }
	    }
	    
	    a.recycle();
	}

	private void initView()
	{
        // Inflating with this view as root makes the lookups below resolve among its new children.
        inflate(this.getContext(), R.layout.component_button_style2, this);       
        this.mTitle = this.findViewById(R.id.component_button_text1);
        this.mText = this.findViewById(R.id.component_button_text2);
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
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBG(Drawable pDrawable){
		
	    // setBackground exists only from Jelly Bean on, so older releases take the deprecated
	    // call; the drawable goes on the inner panel, not on this view.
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
    		// There is no enabled check, so setEnabled(false) does not stop clicks.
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
    				// Fires only on key release, and only when the key event is dispatched through
    				// this view, for example while it or a child has focus.
    				mListener.onClick(this);
    			}
    		}
    	}
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void setOnClickListener( View.OnClickListener l ) {
        // Stored here instead of passed to super, so the framework's own click handling never
        // calls it.
        mListener = l;
    }
}
