/*
 * A plain EditText subclass that adds nothing beyond the single-argument constructor.
 */
package com.gardetec.render;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field that MainActivity lays out under the Viewer.
 */
public class TextEditer extends EditText {
	public TextEditer(Context context) {
		super(context);
	}
}
