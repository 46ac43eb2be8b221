/*
 * TextWatcher that runs EmojiCompat processing over text just inserted into an EditText. When
 * EmojiCompat.get().d() returns 1, it processes the changed range directly. For 0 or 3 it passes a
 * lazily created callback to s, and that callback later reprocesses the whole text through
 * updateSpans with the value 1. Toggling enabled hands any existing callback to t and, on enable,
 * reruns updateSpans.
 */
package app.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher
implements TextWatcher {
    private final boolean allowDeferredInit;
    private final EditText editText;
    private boolean enabled;
    private EmojiCompat.InitCallback helper;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int maxEmojiPerSpan = 0;

    EmojiTextWatcher(EditText editText, boolean allowDeferredInit) {
        this.editText = editText;
        this.allowDeferredInit = allowDeferredInit;
        this.enabled = true;
    }

    private EmojiCompat.InitCallback getOrCreateHelper() {
        if (this.helper == null) {
            this.helper = new WeakEditTextCallback(this.editText);
        }
        return this.helper;
    }

    static void updateSpans(EditText editText, int loadState) {
        // Requires the value 1, a live EditText and attachment to a window. The null check covers
        // a callback whose weak reference has been cleared.
        if (loadState == 1 && editText != null && editText.isAttachedToWindow()) {
            Editable editable = editText.getEditableText();
            // The selection is saved before o(editable) and handed to
            // EmojiInputFilter.updateSelection afterwards.
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            EmojiCompat.get().o(editable);
            EmojiInputFilter.updateSelection(editable, selectionStart, selectionEnd);
        }
    }

    private boolean shouldSkipProcessing() {
        // Skips when disabled, or when deferred initialisation is not allowed and EmojiCompat is
        // not yet configured.
        boolean skip = !this.enabled || !this.allowDeferredInit && !EmojiCompat.isConfigured();
        return skip;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            if (this.helper != null) {
                EmojiCompat.get().t(this.helper);
            }
            this.enabled = enabled;
            if (enabled) {
                EmojiTextWatcher.updateSpans(this.editText, EmojiCompat.get().d());
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (this.editText.isInEditMode()) {
            return;
        }
        if (this.shouldSkipProcessing()) {
            return;
        }
        // Only insertions or same-length replacements of spannable text are processed. Deletions,
        // where before > count, are ignored.
        if (before <= count && charSequence instanceof Spannable) {
            int loadState = EmojiCompat.get().d();
            if (loadState != 0) {
                if (loadState == 1) {
                    Spannable spannable = (Spannable)charSequence;
                    // Processes just the changed range, e.g. typing 2 characters at offset 10
                    // covers 10 to 12.
                    EmojiCompat.get().process(spannable, start, start + count, this.maxEmojiCount, this.maxEmojiPerSpan);
                    return;
                }
                if (loadState != 3) {
                    return;
                }
            }
            EmojiCompat.get().s(this.getOrCreateHelper());
        }
    }

    private static class WeakEditTextCallback
    extends EmojiCompat.InitCallback {
        private final Reference reference;

        WeakEditTextCallback(EditText editText) {
            // Holds the EditText weakly, so the pending callback does not keep it from being
            // garbage collected.
            this.reference = new WeakReference<EditText>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            EmojiTextWatcher.updateSpans((EditText)this.reference.get(), 1);
        }
    }

}
