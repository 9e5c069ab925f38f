/*
 * Draws a pie-style countdown: a filled wedge sized by phase, ringed by a hairline outline. The
 * color comes from the pin_rotate_bg resource unless a styled attribute overrides it. setPhase is
 * the only path here that changes phase and requests a redraw.
 */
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

public class CountdownIndicator
  extends View
{
  /**
   * Overwritten in the constructor by the pin_rotate_bg color before either paint is built.
   */
  public int color = -13606720;
  public final Paint fillPaint;
  public double phase;
  public final Paint strokePaint;
  
  public CountdownIndicator(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    int paintColor = getResources().getColor(R.color.pin_rotate_bg);
    this.color = paintColor;
    TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, CountdownStyleable.indicatorAttrs, 0, 0);
    if (attributes != null)
    {
      int count = attributes.getIndexCount();
      // Every attribute found is read as a color, with the resource color as default, so the last
      // one read wins.
      for (int index = 0; index < count; index++) {
        paintColor = attributes.getColor(attributes.getIndex(index), this.color);
      }
    }
    // A stroke width of 0 draws a hairline.
    this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.strokePaint.setStrokeWidth(0.0F);
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setColor(paintColor);
    this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.fillPaint.setColor(this.strokePaint.getColor());
  }
  
  @Override
  public final void onDraw(Canvas canvas)
  {
    // Angles run clockwise from three o'clock, so the wedge always ends at twelve o'clock. For
    // example, phase 0.25 gives sweep 90 and start 180.
    float sweep = (float)(this.phase * 360.0D);
    float start = 270.0F - sweep;
    // Inset by one pixel on every side of the view.
    RectF bounds = new RectF(1.0F, 1.0F, getWidth() - 1, getHeight() - 1);
    Paint paint = this.fillPaint;
    if (start < 360.0F) {
      canvas.drawArc(bounds, start, sweep, true, paint);
    } else {
      canvas.drawOval(bounds, paint);
    }
    canvas.drawOval(bounds, this.strokePaint);
  }
  
  public void setPhase(double phase)
  {
    // Both ends are allowed: 0 gives a zero-sweep wedge and 1 a full circle.
    if ((phase < 0.0D) || (phase > 1.0D)) {
      throw new IllegalArgumentException("phase: " + phase);
    }
    this.phase = phase;
    invalidate();
  }
}
