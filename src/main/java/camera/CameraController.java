package camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.device.DeviceConfig;

/**
 * The PIN prompt of the guard screens. A PIN equal to the configured one runs the success action
 * and closes; a wrong one clears the field and keeps the prompt open; cancelling runs the cancel
 * action.
 */
public class CameraController extends DialogFragment {

    private Runnable onPinSuccess;
    private Runnable onPinCancel;
    private volatile long pinPromptTime = System.currentTimeMillis();
    private boolean succeeded = false;

    public CameraController setOnPinSuccess(Runnable action) {
        this.onPinSuccess = action;
        return this;
    }

    public CameraController setOnPinCancel(Runnable action) {
        this.onPinCancel = action;
        return this;
    }

    /** Time the prompt was opened or last typed in. */
    public long getPinPromptTime() {
        return pinPromptTime;
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pinPromptTime = System.currentTimeMillis();
        final EditText pinField = new EditText(requireContext());
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setGravity(Gravity.CENTER);
        pinField.setHint("PIN");
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pinPromptTime = System.currentTimeMillis();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Enter PIN")
                .setView(pinField)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .create();
        // The OK button is wired after show so a wrong PIN does not close the prompt.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (pinMatches(pinField.getText().toString())) {
                succeeded = true;
                dismiss();
                if (onPinSuccess != null) {
                    onPinSuccess.run();
                }
            } else {
                pinField.setText("");
                pinField.setError("Wrong PIN");
            }
        }));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!succeeded && onPinCancel != null) {
            onPinCancel.run();
        }
    }

    private static boolean pinMatches(String entered) {
        String pin = DeviceConfig.getPin();
        if (pin == null || pin.isEmpty() || entered == null) {
            return false;
        }
        return MessageDigest.isEqual(pin.getBytes(StandardCharsets.UTF_8), entered.getBytes(StandardCharsets.UTF_8));
    }
}
