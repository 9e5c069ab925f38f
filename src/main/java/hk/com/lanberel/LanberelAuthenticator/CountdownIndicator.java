package hk.com.lanberel.LanberelAuthenticator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.auth.CountdownStyleable;

import hk.com.lanberel.pchk.token.R;

/**
 * Round countdown indicator. A phase of 1 draws a full disc and 0 draws only the outline.
 */
public class CountdownIndicator
  extends View
{
  public int color = -13606720;
  public final Paint fillPaint;
  public double phase;
  public final Paint strokePaint;
  
  public CountdownIndicator(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    int i = getResources().getColor(R.color.pin_rotate_bg);
    this.color = i;
    TypedArray localTypedArray = paramContext.getTheme().obtainStyledAttributes(paramAttributeSet, CountdownStyleable.indicatorAttrs, 0, 0);
    if (localTypedArray != null)
    {
      int k = localTypedArray.getIndexCount();
      for (int index = 0; index < k; index++) {
        // Only the last styled attribute read decides the paint colour. The color field keeps the
        // resource colour.
        i = localTypedArray.getColor(localTypedArray.getIndex(index), this.color);
      }
    }
    // Flag 1 is Paint.ANTI_ALIAS_FLAG, and a stroke width of 0 draws a hairline.
    this.strokePaint = new Paint(1);
    this.strokePaint.setStrokeWidth(0.0F);
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setColor(i);
    this.fillPaint = new Paint(1);
    this.fillPaint.setColor(this.strokePaint.getColor());
  }
  
  @Override
  public final void onDraw(Canvas paramCanvas)
  {
    // The wedge always ends at the top, at 270 degrees. A phase of 0.25 starts at 180 and sweeps
    // 90.
    float f1 = (float)(this.phase * 360.0D);
    float f2 = 270.0F - f1;
    // The bounds are inset by 1 pixel so the outline is not clipped at the view edges.
    RectF localRectF = new RectF(1.0F, 1.0F, getWidth() - 1, getHeight() - 1);
    Paint localPaint = this.fillPaint;
    if (f2 < 360.0F) {
      paramCanvas.drawArc(localRectF, f2, f1, true, localPaint);
    } else {
      paramCanvas.drawOval(localRectF, localPaint);
    }
    paramCanvas.drawOval(localRectF, this.strokePaint);
  }
  
  public void setPhase(double paramDouble)
  {
    // Values outside the inclusive range 0 to 1 are rejected before anything is redrawn.
    if ((paramDouble < 0.0D) || (paramDouble > 1.0D)) {
      throw new IllegalArgumentException("phase: " + paramDouble);
    }
    this.phase = paramDouble;
    invalidate();
  }
}
