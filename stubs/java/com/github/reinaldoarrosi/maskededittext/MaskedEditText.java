package com.github.reinaldoarrosi.maskededittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for reinaldoarrosi's MaskedEditText (not served by any registry): an EditText without
 * a mask.
 */
public class MaskedEditText extends EditText {
    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
