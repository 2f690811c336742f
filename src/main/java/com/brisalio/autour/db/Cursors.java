/*
 * Filters a cursor by testing each row once with a predicate and keeping the accepted row
 * positions in a list. The wrapper then presents those positions as its own rows 0 to n-1 and
 * turns each move into a move of the wrapped cursor.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public class Cursors {
	/**
	 * A view of cursor holding only the rows that pred accepts. The rows are tested once, when the
	 * view is made; closing the view closes cursor.
	 */
	public static Cursor filter(final Cursor cursor, final Predicate<Cursor> pred) {
		final List<Integer> rows = new ArrayList<Integer>();
		while (cursor.moveToNext())
			if (pred.apply(cursor))
				rows.add(cursor.getPosition());
		return new FilteredCursor(cursor, rows);
	}

	/**
	 * Filtered position i stands for wrapped row rows.get(i): with rows [1, 4], moveToPosition(1)
	 * moves the wrapped cursor to row 4.
	 */
	private static class FilteredCursor extends CursorWrapper {
		private final List<Integer> rows;
		private int position = -1;

		FilteredCursor(Cursor cursor, List<Integer> rows) {
			super(cursor);
			this.rows = rows;
			// The scan in filter left the wrapped cursor after its last row; this puts it back
			// before the first, matching position -1.
			super.moveToPosition(-1);
		}

		@Override public int getCount() { return rows.size(); }
		@Override public int getPosition() { return position; }

		@Override public boolean moveToPosition(int target) {
			if (target < 0) {
				position = -1;
				super.moveToPosition(-1);
				return false;
			}
			if (target >= rows.size()) {
				position = rows.size();
				super.moveToPosition(super.getCount());
				return false;
			}
			position = target;
			return super.moveToPosition(rows.get(target));
		}

		/**
		 * Every relative move goes through moveToPosition, so position and the wrapped cursor stay
		 * in step.
		 */
		@Override public boolean move(int offset) { return moveToPosition(position + offset); }
		@Override public boolean moveToFirst() { return moveToPosition(0); }
		@Override public boolean moveToLast() { return moveToPosition(rows.size() - 1); }
		@Override public boolean moveToNext() { return moveToPosition(position + 1); }
		@Override public boolean moveToPrevious() { return moveToPosition(position - 1); }
		@Override public boolean isFirst() { return position == 0 && !rows.isEmpty(); }
		@Override public boolean isLast() { return position == rows.size() - 1 && !rows.isEmpty(); }
		@Override public boolean isBeforeFirst() { return rows.isEmpty() || position == -1; }
		@Override public boolean isAfterLast() { return rows.isEmpty() || position == rows.size(); }
	}
}
