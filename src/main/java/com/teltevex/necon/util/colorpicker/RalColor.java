/*
 * Matches a colour to the nearest entry of the RalSystem tables by straight-line RGB distance,
 * keeping the index of that entry and its distance; getCode maps the index to a code from the same
 * tables.
 */
package com.teltevex.necon.util.colorpicker;

import android.graphics.Color;

public class RalColor {
	
	private static final int DEFAULT_COLOR_INDEX = 0;
	/**
	 * Larger than the biggest possible RGB distance, about 441.7, so the first table entry
	 * compared always replaces it.
	 */
	private static final int MAX_COLOR_DIFFERENCE = 512;
	
	private int color;
	private int index;
	private double difference;
	
	public RalColor() {
		this.index = DEFAULT_COLOR_INDEX;
		this.color = Color.TRANSPARENT;
		this.difference = MAX_COLOR_DIFFERENCE;
	}
	
	public RalColor(int color) {
		this.index = DEFAULT_COLOR_INDEX;
		this.color = Color.TRANSPARENT;
		this.difference = MAX_COLOR_DIFFERENCE;
		setColor(color);
	}
	
	public int getCode() {
		// Index 0, the default, returns 0 without looking up the code table.
		if(index==0) return 0;
		else return RalSystem.code[index];
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setDifference(double difference) {
		this.difference = difference;
	}
	
	public double getDifference() {
		return this.difference;
	}	
	
	public int getColor() {
		return this.color;
	}
	
	/**
	 * Resets index and difference first so an earlier match cannot carry over. Alpha is ignored,
	 * and the strict < keeps the earlier entry on ties. For example, (255,0,0) against an entry
	 * (250,10,0) gives sqrt(25+100) ≈ 11.18.
	 */
	public void setColor(int color) {
		this.index = DEFAULT_COLOR_INDEX;
		this.color = color;
		this.difference = MAX_COLOR_DIFFERENCE;
		int r1,g1,b1,r2,g2,b2;
		double d;
		for(int i=0;i<RalSystem.code.length;i++) {
			r1 = RalSystem.red[i];
			g1 = RalSystem.green[i];
			b1 = RalSystem.blue[i];
			r2 = Color.red(color);
			g2 = Color.green(color);
			b2 = Color.blue(color);
			
			d = Math.sqrt(Math.pow( (r1 - r2), 2) + Math.pow( (g1 - g2), 2) + Math.pow( (b1 - b2), 2));
			if (d < this.difference) {
				this.difference = d;
			    this.index = i;
			}
		}
	}
	
	public String getHexColor()
	{
		int red = Color.red(color);
		int grenn = Color.green(color);
		int blue = Color.blue(color);
		String rgb = ColorPickerUtil.beautyHexString(Integer.toHexString(red)).concat(
				ColorPickerUtil.beautyHexString(Integer.toHexString(grenn))
        ).concat(ColorPickerUtil.beautyHexString(Integer.toHexString(blue)));
		
		return rgb;

	}

}
