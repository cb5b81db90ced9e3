package com.calnozo.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.common.R;
import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;

/**
 * A CustomToast is a view containing quick little messages for the user. The class helps the user construct and then
 * display the toast.
 */
@SuppressLint({"ViewConstructor", "InflateParams"})
public final class CustomToast extends Toast {

    /** Whenever a message is shown through {@link #showToast} this variable will reference it. */
    protected static CustomToast currentToast;

    /**
     * Creates a toast showing the given text view.
     *
     * @param context The context to use. Usually your Application or Activity object.
     * @param textView the view associated with the message.
     */
    private CustomToast(final Context context, final TextView textView) {
        super(context);
        this.textView = textView;
        // The toast's view is the bare TextView. The setText overrides write to it directly
        // instead of going through Toast.
        setView(textView);
    }

    /** The view showing the text of the toast. */
    private TextView textView;

    /**
     * Creates a new CustomToast. You can use the return value to obtain access to the text view to perform any
     * additional customisations.
     *
     * @param context the context to use.
     * @return the newly created toast.
     */
    public static CustomToast createToast(Context context) {
        Resources resources = context.getResources();
        // Runs before inflating, so the layout and dimensions come from the updated resources.
        DeviceUtils.applyLocaleAndOrientation(resources, null);
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.ttp, null);
        textView.setShadowLayer(
                CompatUtils.getFloatValue(resources, R.dimen.ttShadRadius),
                CompatUtils.getFloatValue(resources, R.dimen.ttShadOffsetX),
                CompatUtils.getFloatValue(resources, R.dimen.ttShadOffsetY),
                CompatUtils.getColorCompat(resources, R.color.ttShadow)
        );
        return new CustomToast(context, textView);
    }

    /**
     * Makes a standard {@linkplain CustomToast} that contains a resource
     *
     * @param context The {@linkplain Context}used to build the text
     * @param resId The resource id of the string resource to use for the text
     * @return A new {@linkplain CustomToast} containing the message
     */
    public static CustomToast makeToast(final Context context, final int resId, final int duration) {
        final CustomToast result = createToast(context);
        result.setText(resId);
        result.setDuration(duration);
        return result;
    }

    /**
     * Makes a standard {@linkplain CustomToast} that contains a text string.
     *
     * @param context The {@linkplain Context} used to build the text.
     * @param text The text to show.
     * @return A new {@linkplain CustomToast} containing the message
     */
    public static CustomToast makeToast(final Context context, final CharSequence text, final int duration) {
        final CustomToast result = createToast(context);
        result.setText(text);
        result.setDuration(duration);
        return result;
    }

    /**
     * Shows a standard {@linkplain CustomToast} containing a text string and dismissing any outstanding CustomToast.
     *
     * @param context the {@linkplain Context} used to build the text.
     * @param text the text to show.
     */
    public static void showToast(final Context context, final CharSequence text, final int duration) {
        runOnMainThread(context, new Runnable() {
            public void run() {
                // Only one showToast message is visible at a time. Toasts from makeToast,
                // showMessage and showError are not tracked here and are never cancelled by this.
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = makeToast(context, text, duration);
                currentToast.show();
            }
        });
    }

    /**
     * Cancels any outstanding CustomToast.
     *
     * @param context the {@linkplain Context} used for the operation.
     */
    public static void cancelToast(final Context context) {
        // currentToast is not cleared after cancelling, so repeated calls cancel the same toast
        // again.
        if (currentToast != null) {
            runOnMainThread(context, new Runnable() {
                public void run() {
                    currentToast.cancel();
                }
            });
        }
    }

    private static void runOnMainThread(final Context context, final Runnable runnable) {
        Looper mainThread = null;
        // Below platform 5 no main looper is fetched. Only an Activity context can then run the
        // task, and any other context drops it without notice.
        if (DeviceUtils.PLATFORM >= 5) {
            mainThread = Looper.getMainLooper();
        }
        // On the main thread the task runs at once, so currentToast is updated before the method
        // returns.
        boolean running = (mainThread != null) && mainThread.equals(Looper.myLooper());
        if (running) {
            runnable.run();
        } else {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runnable);
            } else {
                if (mainThread != null) {
                    new Handler(mainThread).post(runnable);
                }
            }
        }
    }

    /**
     * Displays a message to the user. A common method of notifying users from a background thread.
     *
     * @param context the context to use for building the toast.
     * @param message the text to display.
     */
    public static void showMessage(final Context context, final int message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CustomToast.makeToast(context, message, Toast.LENGTH_SHORT).show();
            }
        };

        // Runs at once when already on the main thread, otherwise posts there. Any context works.
        Looper mainThread = Looper.getMainLooper();
        if (mainThread == Looper.myLooper()) {
            runnable.run();
        } else {
            new Handler(mainThread).post(runnable);
        }
    }

    /**
     * Displays an "error" toast.
     *
     * @param context the {@linkplain Context} used to build the text
     * @param ex the error that has occurred. The message of which will be a formatting argument.
     * @param messageResId the resource ID of the message be shown.
     * @param additionalArgs any additional arguments to append to the standard arguments in the message text.
     */
    public static void showError(
            final Context context,
            final Throwable ex,
            final int messageResId,
            final int additionalResId,
            final Object... additionalArgs
    ) {
        // Fallback order is localized message, then plain message, then class name, so the format
        // argument is never null.
        String errMsg = ex.getLocalizedMessage();
        if (errMsg == null) {
            errMsg = ex.getMessage();
        }
        if (errMsg == null) {
            errMsg = ex.getClass().getName();
        }
        // Arguments end up as [additional string if any, error text, additionalArgs...]. The error
        // text is therefore %1$s, or %2$s when additionalResId is set.
        showError(context, messageResId, additionalResId, prependArgs(errMsg, additionalArgs));
    }

    /**
     * Displays an "error" toast.
     *
     * @param context the {@linkplain Context} used to build the text.
     * @param messageResId the resource ID of the message be shown.
     * @param additionalArgs any additional arguments to append to the standard arguments in the message text.
     */
    public static void showError(
            final Context context,
            final int messageResId,
            final int additionalResId,
            final Object... additionalArgs
    ) {
        Resources resources = context.getResources();
        Object[] args;
        // 0 means no additional string, and additionalArgs are then used as they are.
        if (additionalResId != 0) {
            args = prependArgs(resources.getString(additionalResId), additionalArgs);
        } else {
            args = additionalArgs;
        }
        // Formatting happens on the calling thread. Only building and showing the toast moves to
        // the main thread.
        final CharSequence message = resources.getString(messageResId, args);
        final int textColor = CompatUtils.getColorCompat(resources, R.color.ttErrTxt);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CustomToast toast = CustomToast.createToast(context);
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_LONG);
                // Error toasts are long, centered and use the error text color. They never replace
                // currentToast.
                toast.setTextColor(textColor);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };

        Looper mainThread = Looper.getMainLooper();
        if (mainThread == Looper.myLooper()) {
            runnable.run();
        } else {
            new Handler(mainThread).post(runnable);
        }
    }

    private static Object[] prependArgs(final Object firstArg, final Object... otherArgs) {
        if (otherArgs == null) {
            // An explicit null array yields just the first argument.
            return new Object[] {firstArg};
        }
        int numArgs = otherArgs.length;
        // Two other arguments give a three-element array with firstArg at index 0.
        Object[] allArgs = new Object[numArgs + 1];
        allArgs[0] = firstArg;
        System.arraycopy(otherArgs, 0, allArgs, 1, numArgs);
        return allArgs;
    }

    /**
     * Sets the text for this CustomToast.
     *
     * @param text the text to display.
     */
    @Override
    public final void setText(final CharSequence text) {
        textView.setText(text);
    }

    /**
     * Sets the text for this CustomToast.
     *
     * @param resId the resources ID of the text to display.
     */
    @Override
    public final void setText(int resId) {
        textView.setText(resId);
    }

    /**
     * Sets the text color in the element.
     *
     * @param color the color to show the text in.
     */
    public final void setTextColor(final int color) {
        textView.setTextColor(color);
    }
}
