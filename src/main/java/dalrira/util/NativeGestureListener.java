package dalrira.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import dalrira.IFunctorResettable;

/**
 * Routes GestureDetector and ScaleGestureDetector callbacks to optional listeners, one per event.
 * An event with no listener set is reported as not handled (false).
 */
public class NativeGestureListener implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, IFunctorResettable {

	/**
	 * Its return value is passed straight back from onDown. With no listener set, onDown returns
	 * false.
	 */
	public interface OnDownListener {

		public boolean onDown(MotionEvent e);

	}

	public interface OnSingleTapUpListener {

		/**
		 * Notified of a tap event.
		 *
		 * @param e The motion event that occurred.
		 *
		 * @return true if the event is consumed, else false
		 */
		public boolean onSingleTapUp(MotionEvent e);

	}

	public interface OnDoubleTapListener {

		/**
		 * Notified of a double tap event.
		 *
		 * @param e The motion event that occurred.
		 *
		 * @return true if the event is consumed, else false.
		 */
		public boolean onDoubleTap(MotionEvent e);

	}

	public interface OnLongPressListener {

		/**
		 * Notified when a long press occurs with the initial on down {@link MotionEvent} that trigged
		 * it.
		 *
		 * @param e The initial on down motion event that started the longpress.
		 */
		public void onLongPress(MotionEvent e);

	}

	public interface OnShowPressListener {

		/**
		 * The user has performed a down {@link MotionEvent} and not performed a move or up yet. This
		 * event is commonly used to provide visual feedback to the user to let them know that their
		 * action has been recognized i.e. highlight an element.
		 *
		 * @param e The motion event that occurred.
		 */
		public void onShowPress(MotionEvent e);

	}

	public interface OnScrollListener {

		/**
		 * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the current move
		 * {@link MotionEvent}. The distance in x and y is also supplied for convenience.
		 *
		 * @param e1        The first down motion event that started the scrolling.
		 * @param e2        The move motion event that triggered the current onScroll.
		 * @param distanceX The distance along the X axis that has been scrolled since the last call to
		 *                  onScroll. This is NOT the distance between {@code e1} and {@code e2}.
		 * @param distanceY The distance along the Y axis that has been scrolled since the last call to
		 *                  onScroll. This is NOT the distance between {@code e1} and {@code e2}.
		 *
		 * @return true if the event is consumed, else false
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

	}

	public interface OnFlingListener {

		/**
		 * Notified of a fling event when it occurs with the initial on down {@link MotionEvent} and the
		 * matching up {@link MotionEvent}. The calculated velocity is supplied along the x and y axis in
		 * pixels per second.
		 *
		 * @param e1        The first down motion event that started the fling.
		 * @param e2        The move motion event that triggered the current onFling.
		 * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
		 * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
		 *
		 * @return true if the event is consumed, else false
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	}

	public interface OnScaleListener {

		/**
		 * Responds to scaling events for a gesture in progress. Reported by pointer motion.
		 *
		 * @param detector The detector reporting the event - use this to retrieve extended info about
		 *                 event state.
		 * @return Whether or not the detector should consider this event as handled. If an event was not
		 * handled, the detector will continue to accumulate movement until an event is
		 * handled. This can be useful if an application, for example, only wants to update
		 * scaling factors if the change is greater than 0.01.
		 */
		public boolean onScale(ScaleGestureDetector detector);

	}

	public interface OnScaleBeginListener {

		/**
		 * Responds to the beginning of a scaling gesture. Reported by new pointers going down.
		 *
		 * @param detector The detector reporting the event - use this to retrieve extended info about
		 *                 event state.
		 * @return Whether or not the detector should continue recognizing this gesture. For example, if
		 * a gesture is beginning with a focal point outside of a region where it makes
		 * sense, onScaleBegin() may return false to ignore the rest of the gesture.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector);

	}

	/**
	 * Called only if onScaleBegin returned true for the gesture.
	 */
	public interface OnScaleEndListener {

		public void onScaleEnd(ScaleGestureDetector detector);

	}

	/**
	 * Must be non-null, because onSingleTapUp calls performClick on it for every tap.
	 */
	private final View mView;

	/**
	 * This class only stores this flag. Every callback below dispatches the same way whatever its
	 * value.
	 */
	private boolean mExclusiveMode = false;
	private OnDownListener mOnDownListener;
	private OnSingleTapUpListener mOnSingleTapUpListener;
	private OnDoubleTapListener mOnDoubleTapListener;
	private OnLongPressListener mOnLongPressListener;
	private OnShowPressListener mOnShowPressListener;
	private OnScrollListener mOnScrollListener;
	private OnFlingListener mOnFlingListener;
	private OnScaleListener mOnScaleListener;
	private OnScaleBeginListener mOnScaleBeginListener;
	private OnScaleEndListener mOnScaleEndListener;

	public NativeGestureListener(View view) {
		mView = view;
	}

	public void setOnDownListener(OnDownListener onDownListener) {
		// The outgoing listener goes through IFunctorResettable.resetFunctor before being
		// replaced. All other setters, and resetFunctor below, follow the same order.
		IFunctorResettable.resetFunctor(mOnDownListener);
		mOnDownListener = onDownListener;
	}

	public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener) {
		IFunctorResettable.resetFunctor(mOnSingleTapUpListener);
		mOnSingleTapUpListener = onSingleTapUpListener;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
		IFunctorResettable.resetFunctor(mOnDoubleTapListener);
		mOnDoubleTapListener = onDoubleTapListener;
	}

	public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
		IFunctorResettable.resetFunctor(mOnLongPressListener);
		mOnLongPressListener = onLongPressListener;
	}

	public void setOnShowPressListener(OnShowPressListener onShowPressListener) {
		IFunctorResettable.resetFunctor(mOnShowPressListener);
		mOnShowPressListener = onShowPressListener;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		IFunctorResettable.resetFunctor(mOnScrollListener);
		mOnScrollListener = onScrollListener;
	}

	public void setOnFlingListener(OnFlingListener onFlingListener) {
		IFunctorResettable.resetFunctor(mOnFlingListener);
		mOnFlingListener = onFlingListener;
	}

	public void setOnScaleListener(OnScaleListener onScaleListener) {
		IFunctorResettable.resetFunctor(mOnScaleListener);
		mOnScaleListener = onScaleListener;
	}

	public void setOnScaleBeginListener(OnScaleBeginListener onScaleBeginListener) {
		IFunctorResettable.resetFunctor(mOnScaleBeginListener);
		mOnScaleBeginListener = onScaleBeginListener;
	}

	public void setOnScaleEndListener(OnScaleEndListener onScaleEndListener) {
		IFunctorResettable.resetFunctor(mOnScaleEndListener);
		mOnScaleEndListener = onScaleEndListener;
	}

	public void setExclusiveMode(boolean exclusiveMode) {
		mExclusiveMode = exclusiveMode;
	}

	public boolean isExclusiveMode() {
		return mExclusiveMode;
	}

	/**
	 * Clears each listener through its setter, so every outgoing listener is also handed to
	 * IFunctorResettable.resetFunctor. mView and mExclusiveMode are left as they are.
	 */
	@Override
	public void resetFunctor() {
		setOnDownListener(null);
		setOnSingleTapUpListener(null);
		setOnDoubleTapListener(null);
		setOnLongPressListener(null);
		setOnShowPressListener(null);
		setOnScrollListener(null);
		setOnFlingListener(null);
		setOnScaleListener(null);
		setOnScaleBeginListener(null);
		setOnScaleEndListener(null);
	}

	// *********************************************************************************************
	// GestureDetector.OnGestureListener
	// *********************************************************************************************

	@Override

	public boolean onDown(MotionEvent e) {
		// The field is read once, so the null check and the call use the same listener even if a
		// setter replaces it during the callback. Every callback below does the same.
		OnDownListener onDownListener = mOnDownListener;
		if (onDownListener != null) {
			return onDownListener.onDown(e);
		} else {
			return false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		OnFlingListener onFlingListener = mOnFlingListener;
		if (onFlingListener != null) {
			return onFlingListener.onFling(e1, e2, velocityX, velocityY);
		} else {
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
		OnLongPressListener onLongPressListener = mOnLongPressListener;
		if (onLongPressListener != null) {
			onLongPressListener.onLongPress(e);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		OnScrollListener onScrollListener = mOnScrollListener;
		if (onScrollListener != null) {
			return onScrollListener.onScroll(e1, e2, distanceX, distanceY);
		} else {
			return false;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
		OnShowPressListener onShowPressListener = mOnShowPressListener;
		if (onShowPressListener != null) {
			onShowPressListener.onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Runs before the listener and whether or not one is set, so the view's click handling
		// fires on every single tap up. The method still returns false when no listener is set.
		mView.performClick();
		OnSingleTapUpListener onSingleTapUpListener = mOnSingleTapUpListener;
		if (onSingleTapUpListener != null) {
			return onSingleTapUpListener.onSingleTapUp(e);
		} else {
			return false;
		}
	}

	// *********************************************************************************************
	// GestureDetector.OnDoubleTapListener
	// *********************************************************************************************

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		OnDoubleTapListener onDoubleTapListener = mOnDoubleTapListener;
		if (onDoubleTapListener != null) {
			return onDoubleTapListener.onDoubleTap(e);
		} else {
			return false;
		}
	}

	/**
	 * No listener slot exists for this event, so it is always reported as not handled.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Always false; taps are delivered through onSingleTapUp and onDoubleTap instead.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	// *********************************************************************************************
	// ScaleGestureDetector.OnScaleGestureListener
	// *********************************************************************************************

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		OnScaleListener onScaleListener = mOnScaleListener;
		if (onScaleListener != null) {
			return onScaleListener.onScale(detector);
		} else {
			return false;
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Without a begin listener this returns false, and ScaleGestureDetector then ignores the
		// rest of the gesture. An OnScaleListener or OnScaleEndListener set on its own therefore
		// never gets called.
		OnScaleBeginListener onScaleBeginListener = mOnScaleBeginListener;
		if (onScaleBeginListener != null) {
			return onScaleBeginListener.onScaleBegin(detector);
		} else {
			return false;
		}
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		OnScaleEndListener onScaleEndListener = mOnScaleEndListener;
		if (onScaleEndListener != null) {
			onScaleEndListener.onScaleEnd(detector);
		}
	}

}
