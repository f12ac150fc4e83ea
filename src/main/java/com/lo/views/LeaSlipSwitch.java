/*
 * A two-state switch drawn from a background bitmap and a slider bitmap, with the on and off
 * labels placed at the quarter and three-quarter points. The view measures exactly to the
 * background bitmap. onDraw puts the slider at the right end when on and at the left edge when
 * off. A click flips the state, redraws and notifies the OnSwitchListener. setSwitchState changes
 * the state without a redraw or a notification, and updateSwitchState also redraws.
 */
package com.lo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lo.activity.R;

public class LeaSlipSwitch extends View implements View.OnClickListener {
    private Bitmap switch_on_Bkg;
    private Bitmap slip_Btn; 

    private String switchOnString = "开"; 
    private String switchOffString = "关";
    
    private boolean isSwitchOn = false;
    /**
     * Slider rectangles at the right end and at the left edge. Only their left values are read
     * when drawing.
     */
    private Rect on_Rect; 
    private Rect off_Rect; 
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    /**
     * Captured from the paint at its default text size, before init sets 22 or 25, and never
     * refreshed. The vertical label position therefore uses those default metrics.
     */
    private Paint.FontMetrics fontMetrics=  paint.getFontMetrics();
    private OnSwitchListener onSwitchListener = null;

    public interface OnSwitchListener {
    	public abstract void onSwitched(boolean isSwitchOn);
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setTextSize(22); 

        switch_on_Bkg = BitmapFactory.decodeResource(getResources(), R.drawable.bkg_switch);
        slip_Btn = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slip);
        

        on_Rect = new Rect(switch_on_Bkg.getWidth() - slip_Btn.getWidth(), 0, switch_on_Bkg.getWidth(), slip_Btn.getHeight());
        off_Rect = new Rect(0, 0, slip_Btn.getWidth(), slip_Btn.getHeight());
        
        // Ascent is negative, so the expression is the background height plus the font's
        // ascent-to-descent span. For example, a height of 40 with ascent -10 and descent 3 gives
        // 53, which selects size 25.
        if(switch_on_Bkg.getHeight()-(fontMetrics.ascent-fontMetrics.descent)>8)
        	paint.setTextSize(25);         
        
        setOnClickListener(this);
    }
    
    public LeaSlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public LeaSlipSwitch(Context context) {
        super(context);
        init();
    }
    
    public void setOnOffStrings(String onString,String offString ){
    	switchOnString = onString; 
        switchOffString = offString;
    }

    /**
     * Does not invalidate, so the new state appears only on the next draw. Use updateSwitchState
     * to redraw at once.
     */
    public void setSwitchState(boolean isSwitchOn) {
        this.isSwitchOn = isSwitchOn;
    }
    
    public boolean getSwitchState() {
        return isSwitchOn;
    }
    
    public boolean isSwtichOn() {
        return isSwitchOn;
    }

    public void updateSwitchState(boolean isSwitchOn) {
        this.isSwitchOn = isSwitchOn;
        invalidate();
    }    
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float left_SlipBtn;
        if (isSwitchOn)
        	left_SlipBtn = on_Rect.left; 
        else 
        	left_SlipBtn = off_Rect.left; 
        
        canvas.drawBitmap(switch_on_Bkg, matrix, paint); 
        
        // Clamps the slider's left edge to between 0 and the background width minus the slider
        // width.
        if (left_SlipBtn < 0) 
            left_SlipBtn = 0; 
        else if (left_SlipBtn > (switch_on_Bkg.getWidth() - slip_Btn.getWidth())) 
            left_SlipBtn = switch_on_Bkg.getWidth() - slip_Btn.getWidth();
        
        // Each label is centred by its own width.
        float width = paint.measureText(switchOnString);
        // The baseline y is (H - (ascent - descent)) / 2. For example, H 40 with ascent -10 and
        // descent 3 gives 26.5. The same y is used for both labels.
        canvas.drawText(switchOnString, 
        		switch_on_Bkg.getWidth()/4 - width/2,
        		(switch_on_Bkg.getHeight()
                        - (fontMetrics.ascent-fontMetrics.descent)
                          )/2,
                paint);                 

        canvas.drawText(switchOffString, // 绘制switchOffString文字
        		switch_on_Bkg.getWidth()*3/4 - paint.measureText(switchOffString)/2,
                (switch_on_Bkg.getHeight()
                       - (fontMetrics.ascent-fontMetrics.descent)
                        )/2, 
                paint);
        
        // The slider is drawn last, so it covers the label on its own side. When off it sits at
        // the left, over the on label.
        canvas.drawBitmap(slip_Btn, left_SlipBtn, 0, paint);
    }    

    /**
     * Ignores the parent's measure specs and always reports the background bitmap's size.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(switch_on_Bkg == null)
            switch_on_Bkg = BitmapFactory.decodeResource(getResources(),R.drawable.bkg_switch);

        setMeasuredDimension(switch_on_Bkg.getWidth(), switch_on_Bkg.getHeight());
    }
    
	public void onClick(View v) {
		isSwitchOn =!isSwitchOn;
        setSwitchState(isSwitchOn);
        invalidate(); 
        
        // The listener is called after the redraw is requested and receives the new state.
        if (onSwitchListener != null)
        	onSwitchListener.onSwitched(isSwitchOn);
	}

    public void setOnSwitchListener(OnSwitchListener listener) {
    	this.onSwitchListener = listener;
    }
}
