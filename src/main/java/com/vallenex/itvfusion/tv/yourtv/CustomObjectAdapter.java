package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ObjectAdapter whose whole content is replaced at once.
 */
public class CustomObjectAdapter extends ObjectAdapter {
    private final List<Object> items = new ArrayList<>();

    public CustomObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public void replaceAll(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyChanged();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    /** Like replaceAll(newItems), but without rebindAll an equal list is kept and nothing is rebound. */
    public void replaceAll(List<?> newItems, boolean rebindAll) {
        if (rebindAll || !items.equals(newItems)) {
            replaceAll(newItems);
        }
    }
}
