// Stand-in for the Zebra scanner SDK's BarCodeView (the SDK is not served): a view of the SDK's
// pairing barcode with the members the app calls; it draws a plain placeholder of bars.
package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class BarCodeView extends View {
    private final Paint paint = new Paint();

    public BarCodeView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    /** The laid-out width, 0 until the view is laid out. */
    public int getXSize() {
        return getWidth();
    }

    public int getYSize() {
        return getHeight();
    }

    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bar = Math.max(1, getWidth() / 40);
        for (int x = 0; x < getWidth(); x += bar * 3) {
            canvas.drawRect(x, 0, x + bar, getHeight(), paint);
        }
    }
}
