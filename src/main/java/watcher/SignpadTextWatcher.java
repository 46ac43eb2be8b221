package watcher;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kis.app.PrefsUtils;

/**
 * Keeps a custom message field and its preference in step: every edit of the field is stored
 * under the given key, where the sign pad and card-reader screens read it (signpad_msg1..4,
 * iccard_msg, fallback_msg).
 */
public class SignpadTextWatcher implements TextWatcher {

    private final Context context;
    private final String prefKey;
    private final EditText field;

    public SignpadTextWatcher(Context context, String prefKey, EditText field) {
        this.context = context;
        this.prefKey = prefKey;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        PrefsUtils.putString2(context, prefKey, field.getText().toString());
    }
}
