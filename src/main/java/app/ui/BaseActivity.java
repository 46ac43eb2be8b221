/*
 * Abstract activity adding nothing to BaseBluetoothActivity; subclasses inherit its behaviour.
 */
package app.ui;

import com.dallario.activity.BaseBluetoothActivity;

public abstract class BaseActivity extends BaseBluetoothActivity {
}
