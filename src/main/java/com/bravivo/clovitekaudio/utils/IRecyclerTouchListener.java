package com.bravivo.clovitekaudio.utils;

/**
 * Reports a tap on a list row with the row's item and position.
 */
public interface IRecyclerTouchListener<T> {
    void onTouch(T item, int position);
}
