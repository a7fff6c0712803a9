// Stand-in for the DynamicToast library (not served here): a plain android.widget.Toast.
package com.pranavpandey.android.dynamic.toasts;

import android.content.Context;
import android.widget.Toast;

public class DynamicToast {
    /** Returns the toast unshown; the caller calls show(). */
    public static Toast makeError(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
