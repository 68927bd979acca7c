/*
 * Builds MessageDialog fragments whose whole setup travels in the arguments bundle, so a recreated
 * dialog rebuilds itself from it. The bundle holds the title, message, an optional check box or
 * text field, the cancel button flag and the outside-touch flag. createDialog and
 * createInputDialog both go through createOptionsDialog. On OK or cancel the dialog looks up its
 * target each time: its parent fragment if that implements Callback, otherwise its activity. It
 * passes back the request id and extras so the receiver can tell its dialogs apart.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Builds the app's dialogs. A dialog reports to the fragment that showed it (through its child
 * fragment manager), otherwise to its activity.
 */
public class DialogFactory {

    /**
     * okSelected is true for OK, or the option's checked state when the dialog has one.
     */
    public interface Callback {
        void onDialogResult(int requestId, boolean okSelected, Bundle args);

        void onDialogCancelled(int requestId, boolean okSelected, Bundle args);
    }

    public static DialogFragment createDialog(int requestId, String title, String message,
                                              boolean cancelable, boolean showCancel,
                                              boolean cancelEnabled, boolean outsideCancelEnabled,
                                              Bundle extras) {
        return createOptionsDialog(requestId, title, message, 0, showCancel, cancelable,
            cancelEnabled, outsideCancelEnabled, extras);
    }

    /**
     * optionLabel, when not 0, adds a check box with that text; its state is the result's flag.
     */
    public static DialogFragment createOptionsDialog(int requestId, String title, String message,
                                                     int optionLabel, boolean showCancel,
                                                     boolean cancelable, boolean cancelEnabled,
                                                     boolean outsideCancelEnabled, Bundle extras) {
        Bundle args = new Bundle();
        args.putInt("request_id", requestId);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("option_label", optionLabel);
        // A cancel button shows when either showCancel or cancelEnabled is set.
        args.putBoolean("show_cancel", showCancel || cancelEnabled);
        args.putBoolean("outside_cancel", outsideCancelEnabled);
        args.putBundle("extras", extras);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        // showCancel also makes the dialog cancelable by back, even when cancelable is false.
        dialog.setCancelable(cancelable || showCancel);
        return dialog;
    }

    /**
     * A dialog with a text field; the text goes to BaseAdActivity.onInputDialogResult.
     */
    public static DialogFragment createInputDialog(int requestId, String title, String message,
                                                   String text) {
        // Input dialogs get OK and Cancel and are cancelable, but outside touches do not cancel
        // them. The text is stored under "input" afterwards, and onCreateDialog checks it only
        // when option_label is 0, as it is here.
        DialogFragment dialog = createOptionsDialog(requestId, title, message, 0, true, true,
            true, false, null);
        dialog.getArguments().putString("input", text);
        return dialog;
    }

    public static class MessageDialog extends DialogFragment {

        /**
         * Looked up on each click rather than cached, so after recreation the result reaches the
         * current parent or activity.
         */
        private Object target() {
            Fragment parent = getParentFragment();
            return parent instanceof Callback ? parent : getActivity();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            int requestId = args.getInt("request_id");
            Bundle extras = args.getBundle("extras");
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));
            CheckBox option = null;
            EditText input = null;
            // Only one of the check box and the text field is shown: the check box wins when both
            // are set.
            if (args.getInt("option_label") != 0) {
                option = new CheckBox(requireContext());
                option.setText(args.getInt("option_label"));
                builder.setView(option);
            } else if (args.containsKey("input")) {
                input = new EditText(requireContext());
                input.setText(args.getString("input"));
                builder.setView(input);
            }
            final CheckBox checkBox = option;
            final EditText editText = input;
            builder.setPositiveButton(android.R.string.ok, (d, which) -> {
                Object target = target();
                // Text results go only to a BaseAdActivity target. A parent fragment that
                // implements Callback gets onDialogResult instead, with the flag true because
                // there is no check box.
                if (editText != null && target instanceof BaseAdActivity) {
                    ((BaseAdActivity) target).onInputDialogResult(requestId,
                        editText.getText().toString(), extras);
                } else if (target instanceof Callback) {
                    ((Callback) target).onDialogResult(requestId,
                        checkBox == null || checkBox.isChecked(), extras);
                }
            });
            if (args.getBoolean("show_cancel")) {
                builder.setNegativeButton(android.R.string.cancel, (d, which) -> cancelled());
            }
            Dialog dialog = builder.create();
            // The outside-touch setting comes from the bundle and only takes effect when the
            // dialog is cancelable.
            dialog.setCanceledOnTouchOutside(args.getBoolean("outside_cancel"));
            return dialog;
        }

        @Override
        public void onCancel(@NonNull android.content.DialogInterface dialog) {
            super.onCancel(dialog);
            // Back and outside touches end up here, on the same path as the cancel button, with
            // okSelected always false.
            cancelled();
        }

        private void cancelled() {
            Object target = target();
            if (target instanceof Callback) {
                ((Callback) target).onDialogCancelled(requireArguments().getInt("request_id"),
                    false, requireArguments().getBundle("extras"));
            }
        }
    }
}
