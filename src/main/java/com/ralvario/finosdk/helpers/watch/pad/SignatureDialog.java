/*
 * Shows a signature pad in a dialog and reports the outcome through a SignatureCallback. The
 * callback gets a cropped bitmap when the user confirms a non-empty drawing, or null when the
 * dialog is cancelled. onCreate inflates the write_pad layout and adds a PaintView sized to the
 * whole display into the pad container. It then wires the OK, Clear and Cancel buttons to that
 * view and to the dialog.
 */
package com.ralvario.finosdk.helpers.watch.pad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralvario.finosdk.R;

public class SignatureDialog extends Dialog {
    private Context context;
    private PaintView paintView;
    private SignatureCallback callback;
    private Button okButton;
    private Button clearButton;
    private Button cancelButton;
    private FrameLayout padContainer;

    public SignatureDialog(Context context, SignatureCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.write_pad);

        padContainer = (FrameLayout) findViewById(R.id.tablet_view);
        // The pad bitmap takes the full display size, for example 1080 by 2340 pixels, whatever
        // size the container has.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        paintView = new PaintView(context, width, height);
        padContainer.addView(paintView);
        paintView.requestFocus();

        okButton = (Button) findViewById(R.id.write_pad_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is empty only when nothing has been drawn since the view was created or
                // last cleared.
                if (paintView.getPath().isEmpty()) {
                    Toast.makeText(context, "Please Signature", Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap source = paintView.getPaintBitmap();
                    // The crop keeps the bitmap's full width and its top rows down to the
                    // container's laid-out height. Bitmap.createBitmap throws if that height
                    // exceeds the bitmap's height.
                    Bitmap dest = Bitmap.createBitmap(source, 0, 0, source.getWidth(), padContainer.getHeight());
                    callback.onSigned(dest);
                    // dismiss does not fire the cancel listener, so after a signature the callback
                    // is not called again with null.
                    dismiss();
                }
            }
        });

        clearButton = (Button) findViewById(R.id.write_pad_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintView.clear();
            }
        });

        cancelButton = (Button) findViewById(R.id.write_pad_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel fires the OnCancelListener set below, which reports null to the callback.
                cancel();
            }
        });
        // Cancel, Back and an outside touch all call the callback, with null, so callers must
        // handle a null bitmap.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onSigned(null);
            }
        });
    }

}
