package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the Bluetooth devices found by a discovery and lets the user pick one. The devices come as a
 * Bundle of name -> address; the filter "all" lists every device, any other filter lists only the
 * names that contain it (ignoring case, e.g. "c1it"). Picking a row reports (name, address) to the
 * listener; closing the dialog reports nothing.
 */
public class DeviceSearchDialog extends DialogFragment {
    private static final String ARG_DEVICES = "devices";
    private static final String ARG_FILTER = "filter";

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String name, String address);
    }

    private OnDeviceSelectedListener listener;

    public static DeviceSearchDialog newInstance(Bundle devices, String filter) {
        DeviceSearchDialog dialog = new DeviceSearchDialog();
        Bundle args = new Bundle();
        args.putBundle(ARG_DEVICES, devices == null ? new Bundle() : new Bundle(devices));
        args.putString(ARG_FILTER, filter);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /** Device names shown by the dialog, in name order, after the filter. */
    public List<String> getDeviceNames() {
        Bundle args = getArguments();
        List<String> names = new ArrayList<>();
        if (args == null) {
            return names;
        }
        Bundle devices = args.getBundle(ARG_DEVICES);
        String filter = args.getString(ARG_FILTER, "all");
        if (devices != null) {
            for (String name : devices.keySet()) {
                if (filter == null || "all".equalsIgnoreCase(filter)
                        || name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
                    names.add(name);
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Reports the device at the given row, as the dialog's list does on a tap. */
    public void selectDevice(int position) {
        List<String> names = getDeviceNames();
        if (position < 0 || position >= names.size()) {
            return;
        }
        String name = names.get(position);
        String address = getArguments().getBundle(ARG_DEVICES).getString(name);
        if (listener != null) {
            listener.onDeviceSelected(name, address);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> names = getDeviceNames();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle("리더기 선택")
                .setNegativeButton("취소", (d, which) -> d.dismiss());
        if (names.isEmpty()) {
            builder.setMessage("검색된 리더기가 없습니다.");
        } else {
            builder.setItems(names.toArray(new String[0]), (d, which) -> {
                d.dismiss();
                selectDevice(which);
            });
        }
        return builder.create();
    }
}
