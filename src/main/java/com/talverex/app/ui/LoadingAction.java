/*
 * Puts an action button into a busy state: the button is disabled, shows a spinning arc before its
 * label and keeps its width. stop restores the label, widths and enabled state that start saved.
 * State is kept per button in a weakly keyed map, so an entry does not keep its button alive. run
 * wraps a task between start and stop.
 */
package com.talverex.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

import java.util.Map;
import java.util.WeakHashMap;

/** In-place loading state for an action button that is disabled while busy. */
final class LoadingAction {
  private LoadingAction(){}

  static final class State {
    boolean busy;
    CharSequence label;
    int width,minWidth,maxWidth;
  }

  private static final Map<Button,State> STATES=new WeakHashMap<>();

  /**
   * Returns false and changes nothing for a null button, a disabled button or one already busy, so
   * a second tap cannot start it twice.
   */
  static boolean start(Button b){
    if(b==null||!b.isEnabled()){return false;}
    State s=STATES.computeIfAbsent(b,k->new State());
    if(s.busy){return false;}
    s.busy=true;s.label=b.getText();s.width=b.getMeasuredWidth();
    s.minWidth=b.getMinWidth();s.maxWidth=b.getMaxWidth();
    Context c=b.getContext();SpinnerDrawable spinner=new SpinnerDrawable(c);
    b.setCompoundDrawablesRelativeWithIntrinsicBounds(spinner,null,null,null);
    b.setCompoundDrawablePadding(dp(c,8));
    // Pins the minimum width to the width measured before the spinner was added. A button not yet
    // measured has width 0 and is left as it was.
    if(s.width>0){b.setMinWidth(Math.max(s.width,s.minWidth));}
    b.setEnabled(false);b.setClickable(false);
    b.setStateDescription(UiText.choose("进行中","In progress"));
    spinner.start();
    return true;
  }

  static void stop(Button b){
    if(b==null){return;}
    State s=STATES.get(b);
    if(s==null||!s.busy){return;}
    s.busy=false;Drawable[] d=b.getCompoundDrawablesRelative();
    if(d[0] instanceof SpinnerDrawable){((SpinnerDrawable)d[0]).stop();}
    // Clears every compound drawable, not only the spinner, then restores the saved widths and
    // label.
    b.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);
    b.setMinWidth(s.minWidth);b.setMaxWidth(s.maxWidth);
    if(s.label!=null){b.setText(s.label);}
    b.setEnabled(true);b.setClickable(true);b.setStateDescription(null);
  }

  static boolean run(Button b,Runnable r){
    // r runs synchronously on the caller's thread. stop runs even if r throws, and the exception
    // still reaches the caller.
    if(r==null||!start(b)){return false;}
    try{r.run();}finally{stop(b);}
    return true;
  }

  static boolean busy(Button b){State s=b==null?null:STATES.get(b);return s!=null&&s.busy;}

  private static int dp(Context c,int v){
    return Math.round(v*c.getResources().getDisplayMetrics().density);
  }

  static final class SpinnerDrawable extends Drawable {
    private static final long PERIOD_MS=900L;
    private final Context context;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc=new RectF();
    private final int size;
    private ValueAnimator animator;
    private float angle;

    SpinnerDrawable(Context c){
      context=c;size=dp(c,16);
      paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(Math.max(1,dp(c,2)));paint.setColor(c.getColor(R.color.shell_accent));
    }

    void start(){
      stop();
      // Any running animator is cancelled first. With animations off, the arc is drawn once
      // without rotation.
      if(!UiMotion.animationsEnabled(context)){angle=0f;invalidateSelf();return;}
      // One full turn every 900 ms, repeating until stop.
      animator=ValueAnimator.ofFloat(0f,360f);animator.setDuration(PERIOD_MS);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.addUpdateListener(a->{angle=(Float)a.getAnimatedValue();invalidateSelf();});
      animator.start();
    }

    void stop(){if(animator!=null){animator.cancel();animator=null;}angle=0f;invalidateSelf();}

    @Override public void draw(Canvas canvas){
      // The arc is inset by the stroke width so the stroke is not clipped at the bounds. It spans
      // 270 degrees from the top, leaving a quarter gap, and is rotated about the center by angle.
      float pad=paint.getStrokeWidth();arc.set(pad,pad,getBounds().width()-pad,getBounds().height()-pad);
      canvas.save();canvas.rotate(angle,getBounds().width()/2f,getBounds().height()/2f);
      canvas.drawArc(arc,-90f,270f,false,paint);canvas.restore();
    }
    @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}
    @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);}
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    @Override public int getIntrinsicWidth(){return size;}
    @Override public int getIntrinsicHeight(){return size;}
  }
}
