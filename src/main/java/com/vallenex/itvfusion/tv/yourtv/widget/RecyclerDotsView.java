package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vallenex.itvfusion.tv.yourtv.R;

/** A row of dots, one per item of its pager; the dots of the visible items are highlighted. */
public class RecyclerDotsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize = getResources().getDimension(R.dimen.recycler_dot_size);
    private Pager pager;

    /** Where the dots come from: the item count and the visible positions. */
    public interface Pager {
        int getItemCount();

        int findFirstVisibleItemPosition();

        int findLastVisibleItemPosition();
    }

    public RecyclerDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(Pager pager) {
        this.pager = pager;
        invalidate();
    }

    public int getDotCount() {
        return pager != null ? pager.getItemCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getDotCount(); i++) {
            boolean visible = i >= pager.findFirstVisibleItemPosition() && i <= pager.findLastVisibleItemPosition();
            paint.setColor(getContext().getColor(visible ? R.color.recycler_dot_selected : R.color.recycler_dot));
            canvas.drawCircle(dotSize * (2 * i + 1), getHeight() / 2f, dotSize / 2, paint);
        }
    }
}
