/*
 * Frame layout that caps its measured width at the maxWidth attribute and can force a fixed width
 * to height ratio. The attributes are read once in the constructor, and onMeasure rewrites the
 * incoming specs before handing them to FrameLayout.
 */
package com.sollenia.android.utils.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sollenia.quotes.R;

public class MaxWidthFrameLayout extends FrameLayout {
	
    private final int maxWidth;
    private final int ratioWidth, ratioHeight;

	public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthFrameLayout);
        // Defaults to Integer.MAX_VALUE, so without the attribute no cap applies.
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthFrameLayout_maxWidth, Integer.MAX_VALUE);
        // A zero in either ratio attribute turns the fixed ratio off.
        ratioWidth = a.getInt(R.styleable.MaxWidthFrameLayout_ratioWidth, 0);
        ratioHeight = a.getInt(R.styleable.MaxWidthFrameLayout_ratioHeight, 0);
        a.recycle();		
	}

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The cap keeps the incoming mode: EXACTLY 1080 with maxWidth 600 becomes EXACTLY 600.
        if (maxWidth < width)
        {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }

        if (ratioWidth != 0 && ratioHeight != 0) {
      	  	int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
      	  	// Integer math, for example ratio 16:9 at width 600 gives 9 * 600 / 16 = 337; both
      	  	// specs become EXACTLY so children see a fixed box.
      	  	int reqHeight = ratioHeight * reqWidth / ratioWidth;
	        widthMeasureSpec = MeasureSpec.makeMeasureSpec(reqWidth, MeasureSpec.EXACTLY);
	        heightMeasureSpec = MeasureSpec.makeMeasureSpec(reqHeight, MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
