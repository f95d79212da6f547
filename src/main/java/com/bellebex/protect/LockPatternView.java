/*
 * Draws a 3 by 3 grid of dots and turns a finger drag across it into an ordered list of cells,
 * reporting when a drawing starts, ends or is reset to an OnPatternListener. onTouchEvent builds
 * the pattern: a press on a dot clears the old pattern and starts drawing, moves add each newly
 * crossed dot at most once, and a lift or cancel hands a copy of the list to the listener. onDraw
 * reads the same pattern, drawing flag and touch point, and colours the path by the display mode
 * the caller sets after checking the pattern. onMeasure keeps the view square.
 */
package com.bellebex.protect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A 3 x 3 grid of dots on which the user draws a pattern with a finger. */
public class LockPatternView extends View {

	/**
	 * One dot of the grid. equals compares row and column, so a fresh Cell for the same dot
	 * matches one already in a list, and hashCode gives each of the nine cells a distinct value
	 * from 0 to 8.
	 */
	public static class Cell {
		public final int row;
		public final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
		}

		@Override
		public int hashCode() {
			return row * 3 + column;
		}
	}

	public enum DisplayMode { Correct, Wrong }

	public interface OnPatternListener {
		void onPatternStart();
		void onPatternCleared();
		/**
		 * Receives a copy of the pattern, so the listener can keep it after the view starts a new
		 * drawing.
		 */
		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_DOT = Color.GRAY;
	private static final int COLOR_CORRECT = Color.rgb(0, 200, 0);
	private static final int COLOR_WRONG = Color.RED;

	private final List<Cell> pattern = new ArrayList<Cell>(9);
	/**
	 * Marks the cells already in pattern so that dragging over a dot twice adds it only once;
	 * clearPattern replaces the array rather than resetting it.
	 */
	private boolean[][] used = new boolean[3][3];
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private OnPatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	private boolean stealthMode = false;
	private boolean tactileFeedback = false;
	private boolean drawing = false;
	/**
	 * Last touch position, which onDraw uses for the line from the last cell to the finger while
	 * drawing.
	 */
	private float touchX, touchY;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setColor(COLOR_DOT);
		dotPaint.setStyle(Paint.Style.FILL);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedback = enabled;
	}

	public void setInStealthMode(boolean inStealthMode) {
		stealthMode = inStealthMode;
		invalidate();
	}

	public void setDisplayMode(DisplayMode mode) {
		// A null mode falls back to Correct.
		displayMode = mode == null ? DisplayMode.Correct : mode;
		invalidate();
	}

	/**
	 * Unlike a new press on a dot, this reset also tells the listener that the pattern was
	 * cleared.
	 */
	public void resetPatternPublic() {
		clearPattern();
		displayMode = DisplayMode.Correct;
		invalidate();
		if (listener != null) {
			listener.onPatternCleared();
		}
	}

	public void enableInput() {
		inputEnabled = true;
	}

	/**
	 * Dropping the drawing flag ends a drawing in progress without any onPatternDetected call; a
	 * later lift returns early because input is off.
	 */
	public void disableInput() {
		inputEnabled = false;
		drawing = false;
		invalidate();
	}

	private void clearPattern() {
		pattern.clear();
		used = new boolean[3][3];
		drawing = false;
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + cellWidth() * (column + 0.5f);
	}

	private float centerY(int row) {
		return getPaddingTop() + cellHeight() * (row + 0.5f);
	}

	/** The cell whose centre is within a third of a cell's size of (x, y), or null. */
	private Cell cellAt(float x, float y) {
		float radius = Math.min(cellWidth(), cellHeight()) / 3f;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				float dx = x - centerX(c), dy = y - centerY(r);
				if (dx * dx + dy * dy <= radius * radius) {
					return new Cell(r, c);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		used[cell.row][cell.column] = true;
		pattern.add(cell);
		if (tactileFeedback) {
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				v.vibrate(30);
			}
		}
	}

	private void addCellAt(float x, float y) {
		Cell cell = cellAt(x, y);
		// Dots that are already used are skipped, which keeps every cell in the pattern unique.
		if (cell != null && !used[cell.row][cell.column]) {
			addCell(cell);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEnabled || !isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		// Masking strips the pointer index bits; actions from secondary pointers match no case and
		// are ignored.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A press that misses every dot starts nothing and leaves the previous pattern and its
			// colour on screen.
			Cell cell = cellAt(touchX, touchY);
			if (cell != null) {
				clearPattern();
				displayMode = DisplayMode.Correct;
				addCell(cell);
				drawing = true;
				if (listener != null) {
					listener.onPatternStart();
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				// Batched samples between this event and the previous one are replayed first, so a
				// fast swipe still adds a dot it passed over.
				for (int i = 0; i < event.getHistorySize(); i++) {
					addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addCellAt(touchX, touchY);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel is reported like a lift, so the listener still receives whatever was drawn.
		case MotionEvent.ACTION_CANCEL:
			if (drawing) {
				drawing = false;
				invalidate();
				if (listener != null) {
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
			}
			break;
		}
		// Returns true even when no drawing started, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(cellWidth(), cellHeight());
		// Before layout the size is zero, and there is nothing to draw yet.
		if (size <= 0) {
			return;
		}
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				canvas.drawCircle(centerX(c), centerY(r), size * 0.08f, dotPaint);
			}
		}
		// Stealth mode hides a path while it is drawn or judged correct, but still shows one
		// marked Wrong.
		if (pattern.isEmpty() || (stealthMode && displayMode != DisplayMode.Wrong)) {
			return;
		}
		pathPaint.setColor(displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT);
		pathPaint.setStrokeWidth(size * 0.06f);
		pathPaint.setStyle(Paint.Style.STROKE);
		Cell prev = null;
		for (Cell cell : pattern) {
			float x = centerX(cell.column), y = centerY(cell.row);
			canvas.drawCircle(x, y, size * 0.3f, pathPaint);
			if (prev != null) {
				canvas.drawLine(centerX(prev.column), centerY(prev.row), x, y, pathPaint);
			}
			prev = cell;
		}
		if (drawing) {
			// prev is never null here, because an empty pattern returned above.
			canvas.drawLine(centerX(prev.column), centerY(prev.row), touchX, touchY, pathPaint);
		}
		pathPaint.setStyle(Paint.Style.FILL);
		for (Cell cell : pattern) {
			canvas.drawCircle(centerX(cell.column), centerY(cell.row), size * 0.1f, pathPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec), wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec), hSize = MeasureSpec.getSize(heightMeasureSpec);
		int side;
		// With no limit on either side the view is 300 pixels square; otherwise it uses the given
		// size or the smaller of the two. For example, a width of exactly 480 and a height of at
		// most 800 give a 480 x 480 view.
		if (wMode == MeasureSpec.UNSPECIFIED && hMode == MeasureSpec.UNSPECIFIED) {
			side = 300;
		} else if (wMode == MeasureSpec.UNSPECIFIED) {
			side = hSize;
		} else if (hMode == MeasureSpec.UNSPECIFIED) {
			side = wSize;
		} else {
			side = Math.min(wSize, hSize);
		}
		setMeasuredDimension(side, side);
	}
}
