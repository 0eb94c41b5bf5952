/*
 * Stand-in, not library code: no real support library holds a class named
 * android.support.v7.app.c. Written from the callers in Audio576426; its builder hands on to the
 * platform AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    // what the builder has been given so far: a is the context, f the title
    public static class Params {

        public final Context a;
        public CharSequence f;

        Params(Context context) {
            a = context;
        }
    }

    // dialog builder
    public static class a {

        public final Params a;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.a = new Params(context);
        }

        // message
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        // custom content view
        public a a(View view) {
            this.view = view;
            return this;
        }

        // OK button
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        // Cancel button
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        // creates the dialog; buttons show only for the listeners given
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (view != null) {
                builder.setView(view);
            }
            if (positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, positiveListener);
            }
            if (negativeListener != null) {
                builder.setNegativeButton(android.R.string.cancel, negativeListener);
            }
            if (cancelListener != null) {
                builder.setOnCancelListener(cancelListener);
            }
            return builder.create();
        }
    }
}
