/*
 * A horizontal row holding a read-only text field and a button, split three to one in width.
 * Button clicks are forwarded to a ButtonEvent set through setButtonEvent. Callers can set the
 * field's text, read it back and make it editable.
 */
package com.lo.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EditTextButton extends LinearLayout{
	private EditText editText;
	private Button button;
	public ButtonEvent event;
	public EditTextButton(Context context) {
		super(context);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 5, 10, 5);
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(params);
		
		editText = new EditText(context);
		// Starts disabled, so the user cannot type until setEditTextEnable(true) is called.
		editText.setEnabled(false);
		editText.setTextSize(18);
		// Width 0 with weight 3, against the button's weight 1, splits the row 3:1. For example, a
		// 400px row gives about 300px and 100px, less the margins.
		LinearLayout.LayoutParams editTextParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT,3);
		editText.setLayoutParams(editTextParams);
		addView(editText);
		
		button = new Button(context);
		button.setText("测试");
		LinearLayout.LayoutParams buttonParams = new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
		button.setLayoutParams(buttonParams);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event must be set through setButtonEvent before the first click arrives,
				// because it is dereferenced here directly.
				event.onClick(v);
			}
		});
		addView(button);
	}
	public void setEditText(String text){
		editText.setText(text);
	}
	public void setEditTextEnable(boolean enable){
		editText.setEnabled(enable);
	}
	public String getEditText(){
		return editText.getText().toString();
	}
	public void setButtonEvent(ButtonEvent event){
		this.event = event;
	}
	public interface ButtonEvent{
		public void onClick(View v);
	}

}
