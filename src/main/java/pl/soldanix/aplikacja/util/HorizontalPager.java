/*
 * Lays out its children side by side, each exactly the pager's size, and shows one of them by
 * scrolling to currentScreen times the width. A touch first passes through onInterceptTouchEvent,
 * which records where the finger went down and takes the gesture once it has moved sideways past
 * the touch slop. From then on onTouchEvent drags the row with the finger and, on release, either
 * moves one screen in the drag's direction or snaps back. setCurrentScreen is the one place that
 * changes currentScreen, and it reports to the listener only when animate is true. While scrolling
 * is disabled, both touch methods return false and the children get every event.
 */
package pl.soldanix.aplikacja.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A row of full-width screens, one shown at a time. A horizontal swipe moves one screen unless
 * scrolling is disabled; every switch ends on its screen at once.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	/**
	 * Index of the shown child; when no drag is under way the scroll offset is this times the
	 * width, and onLayout and each snap restore that offset from it.
	 */
	private int currentScreen = 0;
	private boolean scrollDisabled = false;
	private OnScreenSwitchListener onScreenSwitchListener;
	/**
	 * Set on ACTION_DOWN by whichever touch method sees it; when the pager takes over mid-gesture,
	 * onTouchEvent never gets the down, so dx is measured from the value onInterceptTouchEvent
	 * stored.
	 */
	private float downX;
	private boolean dragging = false;
	/**
	 * Scaled pixels a finger must travel sideways before the touch counts as a drag; the same
	 * distance is the minimum release offset that switches screens.
	 */
	private final int touchSlop;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	public void setScrollDisabled(boolean disabled) {
		scrollDisabled = disabled;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Moves to the screen (kept within the children) without waiting for a frame. Only a move the
	 * user makes (animate, as the buttons and swipes ask) tells the listener; a jump is silent.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		// Clamps to the valid range: with 5 children, 7 becomes 4 and -1 becomes 0; with no
		// children min gives -1 and max lifts it to 0.
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		// Before the first layout the width is 0 and this scrolls to 0, but onLayout scrolls again
		// from currentScreen once the width is known.
		scrollTo(currentScreen * getWidth(), 0);
		if (animate && onScreenSwitchListener != null) {
			onScreenSwitchListener.onScreenSwitched(currentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is forced to exactly the pager's measured size, so each page fills one whole
		// screen of the row.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i*width to (i+1)*width; with a width of 480, child 2 sits at
			// 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// The width may have changed with this layout, so the offset is recomputed to keep the
		// current screen in view.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollDisabled) {
			return false;
		}
		// Returns true only after the finger has moved farther than the slop; the child keeps taps
		// and short moves until then.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrollDisabled) {
			return false;
		}
		// Computed before the switch; the ACTION_DOWN case does not use it and resets downX
		// instead.
		float dx = ev.getX() - downX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The offset follows the finger: with width 480 on screen 1, dx of -100 (a drag to the
			// left) scrolls to 580.
			scrollTo(Math.round(currentScreen * getWidth() - dx), 0);
			return true;
		case MotionEvent.ACTION_UP:
			dragging = false;
			// A drag to the left (dx < 0) aims at the next screen and one to the right at the
			// previous screen; dx of 0 aims back but then fails the slop check.
			int target = currentScreen + (dx < 0 ? 1 : -1);
			// Switches only when the drag was longer than the slop and the target exists, so a
			// right swipe on the first screen or a left swipe on the last snaps back.
			if (Math.abs(dx) > touchSlop && target >= 0 && target < getChildCount()) {
				setCurrentScreen(target, true);
			} else {
				scrollTo(currentScreen * getWidth(), 0);
			}
			return true;
		// Any other action, such as ACTION_CANCEL, ends the drag and snaps back to the current
		// screen.
		default:
			dragging = false;
			scrollTo(currentScreen * getWidth(), 0);
			return true;
		}
	}
}
