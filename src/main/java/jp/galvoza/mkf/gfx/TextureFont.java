/*
 * Measures a string with one shared white anti-aliased Paint and renders it into ARGB pixels. Size
 * goes to sizes[0] and sizes[1] and the pixel count is returned, but pixels are filled only when
 * the buffer holds that many, so a call with null pixels can size a buffer for a second call.
 */
package jp.galvoza.mkf.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextureFont
{
	private static Paint mPaint = null;
	//--------------------------------------------------
	public static int stringToBitmap(String s,float textSize,boolean isBold,int[] pixels,int pixelCount,int[] sizes)
	{
		int sLen = s.length();
		if(sLen==0)
		{
			return 0;
		}
		if(mPaint==null)
		{
			mPaint = new Paint();
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(true);
		}
		mPaint.setTextSize(textSize);
		mPaint.setFakeBoldText(isBold);
		Paint.FontMetricsInt fontMetricsInt = mPaint.getFontMetricsInt();
		Rect bounds = new Rect();
		mPaint.getTextBounds(s,0,sLen,bounds);
		int width = (int)Math.ceil(mPaint.measureText(s));
		int height = Math.abs(fontMetricsInt.top) + fontMetricsInt.bottom;
		// Odd widths are rounded up to even, e.g. 37 becomes 38.
		if((width & 1)!=0)
		{
			width += 1;
		}
		sizes[0] = width;
		sizes[1] = height;
		int maxPixels = width * height;
		if(pixels!=null && maxPixels>0 && maxPixels<=pixelCount)
		{
			Bitmap bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT);
			// Offsetting by -bounds.left puts the leftmost ink at x=0, and y at the ascent sets
			// the baseline below the tallest glyphs.
			float startX = -bounds.left;
			float startY = Math.abs(fontMetricsInt.ascent);
			canvas.drawText(s,startX,startY,mPaint);
			bitmap.getPixels(pixels,0,width,0,0,width,height);
			bitmap.recycle();
		}
		return maxPixels;
	}
}
