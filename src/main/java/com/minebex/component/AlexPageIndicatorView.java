/*
 * Draws a row of filled dots, one per item, with the dot at the current index in its own colour,
 * as a reusable page indicator. Its size depends only on the radius and item count, so changing
 * either requests a new layout, while index and colour changes only redraw.
 */
package com.minebex.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面指示View。 通过自定义View，进行快速复用
 */

public class AlexPageIndicatorView extends View {
    public static final int DOT_ALIGNMENT_CENTER = 0;
    public static final int DOT_ALIGNMENT_RIGHT = 1;
    public static final int DOT_ALIGNMENT_LEFT = 2;

    private Context _context = null;
    private int _dotAlignment = DOT_ALIGNMENT_CENTER;
    private int _radius; // 半径
    private int _itemCount; // 个数
    private int _currentIndex; // 当前的
    private int _currentDotColor = 0xffff0000; // 当前选中的圆点的颜色
    private int _normalDotColor = 0xffffffff; // 非选中圆点颜色
    private Paint _paint;

    public AlexPageIndicatorView(Context context) {
        super(context);
        _context = context;
        _radius = dip2px(context, 3);
        _itemCount = 0;
        _currentIndex = 0;
        _paint = new Paint();
    }

    /**
     * Uses the same defaults as the one-argument constructor; XML attributes reach only the
     * superclass.
     */
    public AlexPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        _radius = dip2px(context, 3);
        _itemCount = 0;
        _currentIndex = 0;
        _paint = new Paint();
    }


    public void setDotAlignment(int alignment){
        _dotAlignment = alignment;
        requestLayout();
        invalidate();
    }


    public void setItemCount(int count) {
        _itemCount = count;
        requestLayout();
        invalidate();
    }

    public void setCurrentItemIndex(int index) {
        _currentIndex = index;
        invalidate();
    }

    public void setItemRadius(int radius){
        _radius = radius;
        requestLayout();
    }

    /**
     * The normal colour comes first and the selected colour second.
     */
    public void setColor(int normal,int focused){
        _currentDotColor = focused;
        _normalDotColor = normal;
        invalidate();
    }

    public int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private int getItemSpace() {
        return (int)(_radius * 0.9);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredHeight = _radius * 3;

        int space = getItemSpace(); // 间距
        // With radius 5, gap 4 and 3 dots: 10 * 3 + 4 * 4 = 46 pixels wide and 15 tall.
        int measuredWidth = (2*_radius) * _itemCount + (_itemCount+1)*space;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawCycle(canvas);
    }

    private void drawCycle(Canvas canvas) {
        canvas.save();
        // Cancels the scroll offset so the dots do not move when the view is scrolled.
        canvas.translate(getScrollX(), getScrollY());


        int x = getItemSpace();
        int y = (getHeight() - 2 * _radius) / 2;
        _paint.setAntiAlias(true);
        _paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < _itemCount; i++) {
            if (i == _currentIndex) {
                _paint.setColor(_currentDotColor);
            } else {
                _paint.setColor(_normalDotColor);
            }

            canvas.drawCircle(_radius + x, _radius + y, _radius, _paint);

            // Each step is one diameter plus one gap, the same spacing onMeasure allows for.
            x += _radius * 2 + getItemSpace();
        }


        canvas.restore();
    }
}
