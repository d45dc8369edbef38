/*
 * Draws the adapter's items stacked around a fractional _position, all through one reused item
 * view, and turns touch input into changes of that position. A drag moves _position by the
 * finger's travel counted in item heights. On release a Scroller animates the wheel to a whole
 * item chosen from the fling speed, and computeScroll copies the scroller back into _position each
 * frame. _currentItem is set at release, before the settle ends, while setCurrentItem stops any
 * settle and jumps without animation.
 */
package com.minebex.component.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.minebex.utils.MyUtils;

/**
 * A vertical picker wheel: shows five items of its adapter, the chosen one between two lines in
 * the middle; a drag or fling turns it and it stops on the nearest item.
 */
public class WheelView extends View {
	/**
	 * Sets both the measured height, five item heights, and the number of rows that onDraw covers
	 * around the middle.
	 */
	private static final int VISIBLE_ITEMS = 5;
	// How long a fling would keep its speed, in seconds, to tell how far it turns the wheel.
	private static final float FLING_TIME = 0.3f;
	/**
	 * Length of the settle animation, in milliseconds.
	 */
	private static final int SETTLE_DURATION = 400;

	private ArrayWheelAdapter<?> _adapter = null;
	private boolean _cyclic = false;
	private int _currentItem = 0;
	// The item shown in the middle, fractional while the wheel turns.
	private float _position = 0;
	private int _itemHeight = 0;
	/**
	 * One view is refilled and re-measured for each item drawn, so no per-item views are created.
	 */
	private View _itemView = null;
	private float _lastY;
	private VelocityTracker _velocityTracker = null;
	private Scroller _scroller;
	private Paint _linePaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new Scroller(context);
		_linePaint.setColor(0xff999999);
		_linePaint.setStrokeWidth(MyUtils.dip2px(context, 1));
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		_adapter = adapter;
		// The cached view came from the old adapter's layout, so it must not be handed to the new
		// adapter as convertView.
		_itemView = null;
		setCurrentItem(_currentItem);
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		_cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return _currentItem;
	}

	public void setCurrentItem(int index) {
		_scroller.forceFinished(true);
		// Clamps the index into [0, count - 1]; with no items min gives -1 and max lifts it to 0.
		_currentItem = Math.max(0, Math.min(index, getCount() - 1));
		_position = _currentItem;
		invalidate();
	}

	private int getCount() {
		return (_adapter == null) ? 0 : _adapter.getItemsCount();
	}

	private View getItemView(int index, int width) {
		_itemView = _adapter.getItemView(index, _itemView);
		_itemView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		_itemView.layout(0, 0, _itemView.getMeasuredWidth(), _itemView.getMeasuredHeight());
		return _itemView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The row height is taken from item 0 alone, and every row is drawn at that height; with
		// no items it is 0, and drawing and touch are then skipped.
		_itemHeight = (getCount() > 0) ? getItemView(0, width).getMeasuredHeight() : 0;
		setMeasuredDimension(width, resolveSize(_itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0 || _itemHeight == 0) {
			return;
		}
		float centerY = getHeight() / 2f;
		// One extra row past the two on each side covers rows partly in view while the wheel
		// turns: at _position 3.4, first is 3 - 2 - 1 = 0 and last is 4 + 2 + 1 = 7.
		int first = (int) Math.floor(_position) - VISIBLE_ITEMS / 2 - 1;
		int last = (int) Math.ceil(_position) + VISIBLE_ITEMS / 2 + 1;
		for (int i = first; i <= last; i++) {
			if (!_cyclic && (i < 0 || i >= count)) {
				continue;
			}
			// The double modulo wraps negative indices for the cyclic wheel: i = -1 with 5 items
			// gives ((-1 % 5) + 5) % 5 = 4.
			View view = getItemView(((i % count) + count) % count, getWidth());
			canvas.save();
			// Row i's top sits (i - _position - 0.5) rows from the middle, so when i equals
			// _position the row spans from centerY - half to centerY + half, between the two
			// lines.
			canvas.translate(0, centerY + (i - _position - 0.5f) * _itemHeight);
			view.draw(canvas);
			canvas.restore();
		}
		float half = _itemHeight / 2f;
		canvas.drawLine(0, centerY - half, getWidth(), centerY - half, _linePaint);
		canvas.drawLine(0, centerY + half, getWidth(), centerY + half, _linePaint);
	}

	private void setPosition(float position) {
		// Only a non-cyclic wheel is clamped; a cyclic position may leave the item range, and
		// onDraw wraps it.
		if (!_cyclic) {
			position = Math.max(0, Math.min(position, getCount() - 1));
		}
		_position = position;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCount() == 0 || _itemHeight == 0) {
			return super.onTouchEvent(event);
		}
		if (_velocityTracker == null) {
			_velocityTracker = VelocityTracker.obtain();
		}
		// Every event is recorded so that the velocity covers the whole gesture.
		_velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_scroller.forceFinished(true);
			_lastY = event.getY();
			if (getParent() != null) {
				// This keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// A finger moving down lowers the position, so the items follow the finger: with 40 px
			// rows, a 20 px drag down from 0 gives -0.5.
			setPosition(_position - (event.getY() - _lastY) / _itemHeight);
			_lastY = event.getY();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_velocityTracker.computeCurrentVelocity(1000);
			float velocity = _velocityTracker.getYVelocity();
			_velocityTracker.recycle();
			_velocityTracker = null;

			int count = getCount();
			// The fling speed in px/s, times 0.3 s and counted in rows, adds to the position like
			// a drag: at position 2.2, velocity -400 and 40 px rows, this gives round(2.2 + 3) =
			// 5.
			int target = Math.round(_position - velocity * FLING_TIME / _itemHeight);
			if (!_cyclic) {
				target = Math.max(0, Math.min(target, count - 1));
			}
			// When cyclic, the target may lie outside the range; _currentItem takes its wrapped
			// index (7 with 5 items gives 2), while the scroller runs to the unwrapped target so
			// that the wheel doesn't jump.
			_currentItem = ((target % count) + count) % count;
			// Scroller works in whole pixels, so the position is converted into pixels, and back
			// again in computeScroll.
			int start = Math.round(_position * _itemHeight);
			_scroller.startScroll(0, start, 0, target * _itemHeight - start, SETTLE_DURATION);
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (_scroller.computeScrollOffset()) {
			_position = (float) _scroller.getCurrY() / _itemHeight;
			invalidate();
		}
	}
}
