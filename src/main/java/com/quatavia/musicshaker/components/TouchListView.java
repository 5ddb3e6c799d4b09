package com.quatavia.musicshaker.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged: a row pressed and then moved sideways is picked up, moves
 * with the finger and is dropped on the row under it (DropListener), or removed when it is let
 * go in the delete zone, the right fifth of the list (RemoveListener). A drag picked up in
 * another list can be dropped here too: that list's activity hands its touch events on through
 * onHackedInterceptTouchEvent() and onHackedTouchEvent(), in screen coordinates.
 */
public class TouchListView extends ListView {

	/** Row position given for a drop below the last row. */
	public static final int DROP_PAST_THE_END = -2;

	/**
	 * from is the dragged row, or INVALID_POSITION for an item coming from another list. to is a
	 * row, DROP_PAST_THE_END, or the first visible row for a release above the list.
	 */
	public interface DropListener {
		void drop(int from, int to, boolean fromAnotherList);
	}

	/**
	 * startDrag gets the same position twice. item is the row view and is null when that row has
	 * no child view.
	 */
	public interface DragListener {
		void startDrag(int from, int to, View item);

		/**
		 * Called only when the hovered row changes, not on every move.
		 */
		void drag(int from, int to, View item);
	}

	/**
	 * which is the position the drag started from.
	 */
	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private DragListener dragListener;
	private RemoveListener removeListener;

	/**
	 * A drag needs twice this distance sideways, so a short wobble stays a click.
	 */
	private final int touchSlop;
	private int downX, downY;
	private int downPosition = INVALID_POSITION;
	/**
	 * INVALID_POSITION whenever no drag runs; isDragging() relies on it.
	 */
	private int dragPosition = INVALID_POSITION;
	private int hoverPosition = INVALID_POSITION;
	private View dragView;

	private boolean dragStartedInAnotherList = false;
	/**
	 * Set once a foreign gesture ends, on up or cancel. Only setDragStartedInAnotherList() or the
	 * setter clears it.
	 */
	private boolean noInterceptAnymore = false;

	public TouchListView(Context context) {
		this(context, null);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	public void setDragStartedInAnotherList(boolean value) {
		dragStartedInAnotherList = value;
		noInterceptAnymore = false;
	}

	public boolean isNoInterceptAnymore() {
		return noInterceptAnymore;
	}

	public void setNoInterceptAnymore(boolean value) {
		noInterceptAnymore = value;
	}

	public boolean isDragging() {
		return dragPosition != INVALID_POSITION;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The press is recorded here as well, since this sees ACTION_DOWN before any row does.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			downPosition = pointToPosition(downX, downY);
		}
		// While dragging, every event is taken from the rows, so the moves reach onTouchEvent().
		return isDragging() || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			downPosition = pointToPosition(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// With a touch slop of 8 px, the finger must move more than 16 px sideways and further
			// sideways than down. A mostly vertical move stays a scroll.
			if (!isDragging() && downPosition != INVALID_POSITION
					&& Math.abs(x - downX) > 2 * touchSlop && Math.abs(x - downX) > Math.abs(y - downY)) {
				startDragging(downPosition);
				// the press turned into a drag: no click and no long click on the row
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (isDragging()) {
				moveDrag(x, y);
				// Consumed, so the list does not scroll under the dragged row.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging()) {
				endDrag(x, y);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isDragging()) {
				stopDragging();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Asked for each event of the gesture while a drag from another list is under way.
	 * @return false once this list has nothing more to take from the gesture
	 */
	public boolean onHackedInterceptTouchEvent(MotionEvent ev) {
		// Only a drag from another list is taken; the gesture itself is not looked at.
		return dragStartedInAnotherList;
	}

	/**
	 * Follows a drag begun in another list; its release over this list drops the item here.
	 */
	public void onHackedTouchEvent(MotionEvent ev) {
		if (!dragStartedInAnotherList || noInterceptAnymore) {
			return;
		}
		// The events belong to another view, so raw screen points are shifted into this list. A
		// list at screen y 200 and a raw y of 350 give y 150.
		int[] origin = new int[2];
		getLocationOnScreen(origin);
		int x = (int) ev.getRawX() - origin[0];
		int y = (int) ev.getRawY() - origin[1];
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Only recorded; nothing is drawn for the hovered row.
			hoverPosition = targetPosition(y);
			break;
		case MotionEvent.ACTION_UP:
			// A release outside this list's bounds drops nothing, but it still ends the gesture
			// below.
			if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight() && dropListener != null) {
				dropListener.drop(INVALID_POSITION, targetPosition(y), true);
			}
			// Later events of this gesture are ignored until setDragStartedInAnotherList() is
			// called again.
			noInterceptAnymore = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			noInterceptAnymore = true;
			break;
		}
	}

	private void startDragging(int position) {
		dragPosition = position;
		hoverPosition = position;
		// Child views only exist for visible rows. Position 12 with first visible 10 is child 2.
		dragView = getChildAt(position - getFirstVisiblePosition());
		if (dragView != null) {
			dragView.setAlpha(0.5f);
		}
		if (dragListener != null) {
			dragListener.startDrag(position, position, dragView);
		}
	}

	private void moveDrag(int x, int y) {
		if (dragView != null) {
			// Offset from the press point, so the row keeps where it was grabbed.
			dragView.setTranslationY(y - downY);
			dragView.setTranslationX(x - downX);
		}
		int target = targetPosition(y);
		if (target != hoverPosition) {
			hoverPosition = target;
			if (dragListener != null) {
				dragListener.drag(dragPosition, target, dragView);
			}
		}
	}

	private void endDrag(int x, int y) {
		int from = dragPosition;
		// The row is reset before any listener runs, so listeners see no drag under way.
		stopDragging();
		// let go outside the list (over another list), a row is dropped there, not removed
		if (x > getWidth() * 4 / 5 && x < getWidth()) {
			if (removeListener != null) {
				removeListener.remove(from);
			}
		} else if (dropListener != null) {
			dropListener.drop(from, targetPosition(y), false);
		}
	}

	private void stopDragging() {
		if (dragView != null) {
			dragView.setAlpha(1f);
			dragView.setTranslationX(0);
			dragView.setTranslationY(0);
		}
		dragView = null;
		dragPosition = INVALID_POSITION;
	}

	/**
	 * @return the row under y, or DROP_PAST_THE_END below the last row
	 */
	private int targetPosition(int y) {
		// Probed at mid-width, so a finger in the delete zone or beside the list still finds the
		// row at that height.
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			// Above the list gives the first visible row. Below the last row, or an empty list,
			// gives DROP_PAST_THE_END.
			position = (y < 0 && getCount() > 0) ? getFirstVisiblePosition() : DROP_PAST_THE_END;
		}
		return position;
	}
}
