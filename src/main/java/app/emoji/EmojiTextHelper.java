/*
 * Adds or removes emoji handling on a TextView by editing its input filter array and its
 * transformation method. The constructor picks one of two delegates, and every public method
 * forwards to it. The delegate's enabled flag decides the direction: when on, it adds the filter
 * and wraps the method; when off, it removes all emoji filters and unwraps. The delegate built for
 * a false argument holds such a helper. While EmojiCompat is not configured it returns filters and
 * methods unchanged and only records enable requests.
 */
package app.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextHelper {
    private final EmojiHelperBase delegate;

    public EmojiTextHelper(TextView textView, boolean enabled) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        // A false argument does not turn emoji handling off. It only makes each call depend on
        // EmojiCompat.isConfigured() at call time.
        this.delegate = !enabled ? new DisabledEmojiHelper(textView) : new EnabledEmojiHelper(textView);
    }

    public InputFilter[] filter(InputFilter[] filters) {
        return this.delegate.filter(filters);
    }

    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.delegate.setEnabled(enabled);
    }

    public void updateTransformation(boolean update) {
        this.delegate.updateTransformation(update);
    }

    public TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
        return this.delegate.wrapTransformation(transformationMethod);
    }

    private static class DisabledEmojiHelper
    extends EmojiHelperBase {
        /**
         * The inner helper starts enabled, so once EmojiCompat is configured, calls behave as they
         * do with the true argument.
         */
        private final EnabledEmojiHelper helper;

        DisabledEmojiHelper(TextView textView) {
            this.helper = new EnabledEmojiHelper(textView);
        }

        /**
         * Checked on every call rather than cached, so the same instance starts forwarding as soon
         * as EmojiCompat becomes configured.
         */
        private boolean isEmojiUnavailable() {
            return !EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] filter(InputFilter[] filters) {
            InputFilter[] result = this.isEmojiUnavailable() ? filters : this.helper.filter(filters);
            return result;
        }

        @Override
        public boolean isEnabled() {
            return this.helper.isEnabled();
        }

        @Override
        void setEnabled(boolean enabled) {
            if (this.isEmojiUnavailable()) {
                // Only the flag is stored, without touching the TextView, so the choice takes
                // effect on later filter and wrapTransformation calls once EmojiCompat is
                // configured.
                this.helper.setEnabledFlag(enabled);
            } else {
                this.helper.setEnabled(enabled);
            }
        }

        @Override
        void updateTransformation(boolean update) {
            if (this.isEmojiUnavailable()) {
                return;
            }
            this.helper.updateTransformation(update);
        }

        @Override
        TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
            TransformationMethod result = this.isEmojiUnavailable() ? transformationMethod : this.helper.wrapTransformation(transformationMethod);
            return result;
        }
    }

    private static class EnabledEmojiHelper
    extends EmojiHelperBase {
        /**
         * A single filter instance; addEmojiFilter recognises it by identity, so repeated calls
         * never append it twice.
         */
        private final EmojiInputFilter emojiFilter;
        private boolean enabled;
        private final TextView textView;

        EnabledEmojiHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        /**
         * Returns the same array when this exact filter is already present. Otherwise it copies
         * into an array one longer, e.g. [A, B] becomes [A, B, emojiFilter]. A different
         * EmojiInputFilter instance in the array does not count as present.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            int length = filters.length;
            for (int i = 0; i < length; ++i) {
                if (filters[i] != this.emojiFilter) continue;
                return filters;
            }
            InputFilter[] result = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, result, 0, length);
            result[length] = this.emojiFilter;
            return result;
        }

        /**
         * Keys are the array positions of every EmojiInputFilter, matched by type rather than by
         * identity.
         */
        private SparseArray extractEmojiFilters(InputFilter[] filters) {
            SparseArray<InputFilter> sparseArray = new SparseArray<InputFilter>(1);
            int i = 0;
            while (i < filters.length) {
                InputFilter inputFilter = filters[i];
                if (inputFilter instanceof EmojiInputFilter) {
                    sparseArray.put(i, inputFilter);
                }
                ++i;
            }
            return sparseArray;
        }

        /**
         * Returns the input array itself when no emoji filter is found. Otherwise it copies the
         * rest in order: e.g. [A, E1, B, E2] gives positions {1, 3} and a result [A, B] of length
         * 4 - 2.
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            SparseArray sparseArray = this.extractEmojiFilters(filters);
            if (sparseArray.size() == 0) {
                return filters;
            }
            int length = filters.length;
            InputFilter[] result = new InputFilter[filters.length - sparseArray.size()];
            int index = 0;
            for (int i = 0; i < length; ++i) {
                if (sparseArray.indexOfKey(i) >= 0) continue;
                result[index] = filters[i];
                ++index;
            }
            return result;
        }

        /**
         * Recovers the method an EmojiTransformationMethod was built around. Anything else,
         * including null, is returned as it is.
         */
        private TransformationMethod unwrapTransformation(TransformationMethod transformationMethod) {
            TransformationMethod result = transformationMethod instanceof EmojiTransformationMethod ? ((EmojiTransformationMethod)transformationMethod).getOriginalMethod() : transformationMethod;
            return result;
        }

        /**
         * Reads the current filters and writes back the result of filter, so the emoji filter is
         * added or removed according to the enabled flag.
         */
        private void applyFilters() {
            InputFilter[] filters = this.textView.getFilters();
            this.textView.setFilters(this.filter(filters));
        }

        // Password transformations are left unwrapped.
        private TransformationMethod wrapIfNeeded(TransformationMethod transformationMethod) {
            // A null method is also wrapped, since instanceof is false for null. An existing
            // wrapper is returned unchanged, so wrappers never nest.
            TransformationMethod result = !(transformationMethod instanceof EmojiTransformationMethod) ? (!(transformationMethod instanceof PasswordTransformationMethod) ? new EmojiTransformationMethod(transformationMethod) : transformationMethod) : transformationMethod;
            return result;
        }

        @Override
        InputFilter[] filter(InputFilter[] filters) {
            InputFilter[] result = !this.enabled ? this.removeEmojiFilters(filters) : this.addEmojiFilter(filters);
            return result;
        }

        @Override
        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        void setEnabled(boolean enabled) {
            // The flag must be set first, because updateTransformationMethod and applyFilters both
            // read it to choose between adding and removing.
            this.enabled = enabled;
            this.updateTransformationMethod();
            this.applyFilters();
        }

        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        void updateTransformation(boolean update) {
            // A false argument does nothing. True re-wraps or unwraps the TextView's current
            // method according to the flag.
            if (!update) {
                return;
            }
            this.updateTransformationMethod();
        }

        void updateTransformationMethod() {
            TransformationMethod transformationMethod = this.wrapTransformation(this.textView.getTransformationMethod());
            this.textView.setTransformationMethod(transformationMethod);
        }

        @Override
        TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
            TransformationMethod result = this.enabled ? this.wrapIfNeeded(transformationMethod) : this.unwrapTransformation(transformationMethod);
            return result;
        }
    }

    static abstract class EmojiHelperBase {
        EmojiHelperBase() {
        }

        abstract InputFilter[] filter(InputFilter[] filters);

        public abstract boolean isEnabled();

        abstract void setEnabled(boolean enabled);

        abstract void updateTransformation(boolean update);

        abstract TransformationMethod wrapTransformation(TransformationMethod transformationMethod);
    }

}
