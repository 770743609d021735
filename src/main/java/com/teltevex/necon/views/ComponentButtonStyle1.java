/*
 * Composite button that inflates a fixed layout into itself and drives a background panel, a title
 * and a text line from XML attributes or setters. Clicks do not go through the framework: the
 * listener is held privately and fired from the dispatch overrides when a touch is released or
 * when a D-pad centre or Enter key is released. Both paths are gated by an enabled flag kept
 * alongside the view's own. Every setter works on child views looked up once in initView, so
 * initView must run before any of them.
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

public class ComponentButtonStyle1 extends RelativeLayout {
	
	private RelativeLayout mBG;
	/**
	 * Holds the last value passed to setEnabled and starts true; both dispatch overrides read it
	 * to suppress clicks.
	 */
	private boolean mEnabled=true;
	
	private TextView mTitle;
	private TextView mText;
	 
	// View.OnClickListener Class
    private View.OnClickListener mListener;
    
	public ComponentButtonStyle1(Context context) {
		super(context);
		this.initView();
	}

	public ComponentButtonStyle1(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on; all setup happens in the two-argument constructor.
		this(context, attrs);
	}

	public ComponentButtonStyle1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	    this.setAttrs(context,attrs);
	    
	}
	
	private void setAttrs(Context context, AttributeSet attrs) {
	    // getIndexCount covers only the attributes actually set in the XML, so any unset one keeps
	    // the inflated layout's value.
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
	    
	    // Returns the array to the framework's pool; it must not be read after this.
	    a.recycle();
	}

	private void initView()
	{
        // Attaches the layout's children to this view so the lookups below can find them; an id
        // missing from the layout leaves its field null.
        inflate(this.getContext(), R.layout.component_button_style1, this);       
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
	
	public void setTextColor(int Color){
		this.mText.setTextColor(Color);
		this.invalidate();
	}
	
	public void setTitleColor(int Color){
		this.mTitle.setTextColor(Color);
	}
	
	public String getText(){
		return(this.mText.getText().toString());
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
    	// Fires on every release of the gesture, whether or not the finger is still over the view,
    	// and before the event is passed on to the children.
    	if ( ev.getAction() == MotionEvent.ACTION_UP ) {
    		if ( mListener != null && this.mEnabled ){
                // Only the touch path plays the click sound; the key path below is silent.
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
    			if ( mListener != null && this.mEnabled ){
    				mListener.onClick(this);
    			}
    		}
    	}
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void setOnClickListener( View.OnClickListener l ) {
        // The listener is not handed to super, so performClick on this view does not reach it.
        mListener = l;
    }
    
    @Override
    public void setEnabled(boolean Enable) {
    	 super.setEnabled(Enable);
    	 this.mEnabled=Enable;
    	 if (!Enable) {
    	      // Only the two text lines are dimmed; the background keeps its look.
    	      this.mTitle.setAlpha(0.5f);
    	      this.mText.setAlpha(0.5f);   
    	 }else{
    		  this.mTitle.setAlpha(1.0f); 
    	      this.mText.setAlpha(1.0f);    
    	 }
    }

    /**
     * setTextStyle
     * 1=bold
     * 2=italic
     * 3=bold and italic 
     * @param style
     */
    public void setTextStyle(int style) {
		// Keeps the current typeface family and changes only its style.
		this.mText.setTypeface(this.mText.getTypeface(), style);
    }
}
