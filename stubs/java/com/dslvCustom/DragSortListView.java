// Stand-in for DragSortListView (the com.dslvCustom fork of DSLV, not served from Maven Central): a
// ListView whose drag ends in the DropListener and whose removeItem ends in the RemoveListener the
// code registers. No touch dragging: a test performs a drag with drag(from, to).
package com.dslvCustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    /** Test hook: the item at from is dragged and dropped at to. */
    public void drag(int from, int to) {
        if (dropListener != null) {
            dropListener.drop(from, to);
        }
    }
}
