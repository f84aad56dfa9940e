/*
 * Draws a spinner of ten rounded bars around the centre, each a little more opaque than the last,
 * and redraws it every 100 ms while running. Each onDraw turns the whole ring one step. start
 * begins the redraw chain, and stop ends it after the current frame.
 */
package com.lordalia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lordalia.utils.DisplayHelper;

/*
    圆圈加载动画
*/
public class CircleLoadingView extends View {

    /**
     * These pixel defaults are used only by the one-argument constructor; the XML constructor
     * replaces them with DisplayHelper-scaled values before init.
     */
    private int radius = 90;//大圆半径
    private int innerRadius = 16;
    private int count = 0;//旋转次数
    private int rectCount = 10; //小方块数量
    private RectF rectF;
    private int lineWidth = 4;  //线宽度
    private Paint paint;
    private boolean run = false;

    public CircleLoadingView(Context context) {
        super(context);

        init();
    }

    public CircleLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        radius = DisplayHelper.getInstance(context).getSizeByMinWidth(29);
        innerRadius = DisplayHelper.getInstance(context).getSizeByMinWidth(13);
        lineWidth = DisplayHelper.getInstance(context).getSizeByMinWidth(4);

        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is always a square of side 2 * radius, whatever the parent's constraints.
        setMeasuredDimension(radius*2, radius*2);
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#FFE600"));
        /*  RectF        构造器中的参数分别为左上角坐标和右下角坐标, 你可以通过这两个点来控制圆角矩形的形状  */
        rectF = new RectF(radius - lineWidth / 2, radius + innerRadius, lineWidth / 2 + radius, radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The start offset advances 36 degrees per frame, and ten bars at 36 degrees each cover
        // the full 360.
        canvas.rotate(count * 36, radius, radius);
        for (int j = 0; j < rectCount; j++) {
            // Alpha runs 0, 20, ... 180, so the first bar is invisible and the last is the most
            // opaque.
            paint.setAlpha(j * 20);
            canvas.drawRoundRect(rectF, lineWidth / 2, lineWidth / 2, paint);
            canvas.rotate(36, radius, radius);
        }
        count++;
        if (count > rectCount - 1) {
            count = 0;
        }
        if (run) {
            // Each frame schedules the next one; once run is false the chain stops.
            postInvalidateDelayed(100);
        }
    }


    public void start() {
        // The guard keeps a second start from launching a parallel redraw chain.
        if (!run) {
            postInvalidateDelayed(100);
            run = true;
        }
    }

    public void stop() {
        run = false;
    }
}
