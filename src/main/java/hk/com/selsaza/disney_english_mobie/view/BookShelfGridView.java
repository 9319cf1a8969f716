/*
 * Draws a wood shelf across the grid's full width under each row of books, beneath the book views,
 * once a row height has been given.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridView;

import hk.com.selsaza.disney_english_mobie.R;

/**
 * A grid of books with a wooden shelf drawn under each row.
 */
public class BookShelfGridView extends GridView {

    private final Drawable mShelf;
    /**
     * Height of one row of books in pixels; zero or less draws no shelves.
     */
    private int mDefaultColumnHeight;

    public BookShelfGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShelf = context.getDrawable(R.drawable.bg_bookrack_wood);
    }

    public void setDefaultColumnHeight(int height) {
        mDefaultColumnHeight = height;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mDefaultColumnHeight > 0) {
            // Shelves start from the first visible child's top, so they scroll with the rows; with
            // no children the top padding is used.
            int top = getChildCount() > 0 ? getChildAt(0).getTop() : getPaddingTop();
            int rowHeight = mDefaultColumnHeight + getVerticalSpacing();
            // Example: top 0, row height 200 and vertical spacing 20 place shelves at y 200, 420,
            // 640 and onwards while y stays above the view's height.
            for (int y = top + mDefaultColumnHeight; y < getHeight(); y += rowHeight) {
                mShelf.setBounds(0, y, getWidth(), y + mShelf.getIntrinsicHeight());
                mShelf.draw(canvas);
            }
        }
        // Runs after the shelves, so the books draw on top of them.
        super.dispatchDraw(canvas);
    }
}
