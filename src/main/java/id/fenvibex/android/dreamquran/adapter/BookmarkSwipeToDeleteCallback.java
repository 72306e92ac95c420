/*
 * Lets ItemTouchHelper swipe rows only to the left, with dragging disabled, and paints the
 * uncovered strip red while the row slides.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Left swipe on a bookmark row, drawn over a red background; the caller implements onSwiped.
 */
public abstract class BookmarkSwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final Paint background = new Paint();

    public BookmarkSwipeToDeleteCallback(Context context) {
        // Sets no drag directions and only LEFT for swipes; the context argument is not used.
        super(0, ItemTouchHelper.LEFT);
        background.setColor(Color.RED);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View item = viewHolder.itemView;
        if (dX < 0) {
            // Spans from the row's right edge back by the swipe distance: with dX = -120 on a row
            // ending at 1080, it covers x 960 to 1080.
            c.drawRect(item.getRight() + dX, item.getTop(), item.getRight(), item.getBottom(), background);
        }
        // The default call moves the row by dX; without it the row would not follow the finger.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
