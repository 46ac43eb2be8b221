package kis.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates the content views of the dialogs in DialogUtils.
 */
public abstract class PacketCodec {

  /** The layout is inflated without a parent; the dialog adds it to its own container. */
  public static View inflate(int layoutId, Context context) {
    return LayoutInflater.from(context).inflate(layoutId, null, false);
  }
}
