/*
 * Draws a white stroked rectangle as a camera overlay. Every constructor calls init, which loads
 * the stroke width, maximum size and padding from dimension resources. onDraw recomputes the
 * insets from the canvas size on each draw.
 */
package it.galtelio.mobile.android.riqrcode.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import it.galtelio.mobile.android.riqrcode.R;

public class SquareView extends View
{
	Paint mPaint = new Paint();

	/**
	 * Pixel sizes read in init, zero until then.
	 */
	int maxSize = 0;
	int padding = 0;

	public SquareView(Context context)
	{
		super(context);
		init();
	}

	public SquareView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SquareView(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SquareView(Context context, AttributeSet attrs, int style, int res)
	{
		super(context, attrs, style, res);
		init();
	}

	private void init()
	{
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth( getResources().getDimensionPixelSize(R.dimen.stroke_width) );

		maxSize = getResources().getDimensionPixelSize(R.dimen.camera_overlay_size);
		padding = getResources().getDimensionPixelSize(R.dimen.camera_overlay_padding);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Example: a 1080x1920 canvas, padding 40 and maxSize 600 give sizeX=1000, so pX=240, and
		// sizeY=1840, so pY=660. The result is a 600x600 square at 240,660. If the padded area is
		// below maxSize on an axis, the inset there stays at padding.
		int sizeX = (canvas.getWidth() - padding * 2);
		int sizeY = (canvas.getHeight() - padding * 2);
		int pX = padding;
		int pY = padding;

		// Center a square of at most maxSize inside the padded area
		if (sizeX > maxSize){
			pX += (sizeX - maxSize) / 2;
		}
		if (sizeY > maxSize){
			pY += (sizeY - maxSize) / 2;
		}

		// Right and bottom mirror the left and top insets, so the shape stays centered.
		canvas.drawRect(pX, pY, canvas.getWidth() - pX, canvas.getHeight() - pY, mPaint);
	}

}
