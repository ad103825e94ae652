/*
 * Modal password prompt for a chosen Wi-Fi network. The caller sets the network, title and
 * message, then shows the dialog. Pressing OK passes the typed password and that network to
 * DialogCallback, and cancel sends a plain notification.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.utils.LogManager;

public class WifiConnectDialog extends Dialog {

    private static final String TAG = WifiConnectDialog.class.getSimpleName();

    private DialogCallback mCallBack;
    private WifiNetwork mWifiNetwork;

    private TextView mTitleView;
    private TextView mMessageView;
    private EditText mEditText;

    public WifiConnectDialog(@NonNull Context context, DialogCallback listener) {
        super(context);
        setContentView(R.layout.dialog_wifi_connect);
        LogManager.print(TAG, "init");

        // Both flags are off, so the only way out is one of the two buttons, and the callback
        // always fires before the dialog closes.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mCallBack = listener;

        mTitleView = findViewById(R.id.title);
        mMessageView = findViewById(R.id.message);
        mEditText = findViewById(R.id.password);

        findViewById(R.id.okBtn).setOnClickListener(v -> {
            if (mCallBack != null) {
                mCallBack.onPositiveButtonClick(mEditText.getText().toString(), mWifiNetwork);
            }
            dismiss();
            // Clearing after dismiss means a reused instance opens with an empty password field.
            // mWifiNetwork is not cleared, so the callback gets whatever network was last passed
            // to setDevice, or null if none was.
            mEditText.setText("");
        });

        findViewById(R.id.cancelBtn).setOnClickListener(v -> {
            if (mCallBack != null) {
                mCallBack.onNegativeButtonClick();
            }
            dismiss();
            mEditText.setText("");
        });
    }

    public void setDevice(WifiNetwork network) {
        mWifiNetwork = network;
    }

    /**
     * Writes into the layout's own title view, not the window title that Dialog's CharSequence
     * overload sets.
     */
    public void setTitle(@NonNull String title) {
        mTitleView.setText(title);
    }

    public void setMessage(@NonNull String message) {
        mMessageView.setText(message);
    }

    public interface DialogCallback {
        void onPositiveButtonClick(String password, WifiNetwork network);

        void onNegativeButtonClick();
    }

}
