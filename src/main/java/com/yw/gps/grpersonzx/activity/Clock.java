/*
 * Edits one string handed over by intent and hands it back. The constructor fixes which extra is
 * read and which is written. onCreate builds the field and a confirm button in code, and only the
 * button's click sets a result before finishing.
 */
package com.yw.gps.grpersonzx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yw.gps.grpersonzx.R;

/**
 * Edits the device's clock: shows the value given in the extra "clock" and, on confirm, returns
 * the edited text in the extra "data" with RESULT_OK. Back returns nothing.
 */
public class Clock extends Activity {
	private final String inExtra;
	private final String outExtra;

	public Clock() {
		this("clock", "data");
	}

	/**
	 * Lets a subclass reuse the whole screen under other extra names, as PhoneBook does.
	 */
	protected Clock(String inExtra, String outExtra) {
		this.inExtra = inExtra;
		this.outExtra = outExtra;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		// A missing extra gives null, which the field shows as empty text.
		input.setText(getIntent().getStringExtra(inExtra));
		linearLayout.addView(input);
		Button confirm = new Button(this);
		confirm.setText(R.string.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(outExtra, input.getText().toString());
				// The result is set before finish so the caller receives it; back skips this and
				// leaves RESULT_CANCELED.
				setResult(RESULT_OK, data);
				finish();
			}
		});
		linearLayout.addView(confirm);
		setContentView(linearLayout);
	}
}
