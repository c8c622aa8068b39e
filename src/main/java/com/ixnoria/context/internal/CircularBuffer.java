/*
 * Keeps the most recent items in a fixed-size array, writing each new item at head and wrapping so
 * the oldest slot is overwritten once full. Reads take positions modulo capacity, so callers can
 * index relative to getHead() without bounds checks.
 */
package com.ixnoria.context.internal;

import java.util.ArrayList;
import java.util.List;

public class CircularBuffer<T> {
    private T[] buffer;
    private int head;
    
    public CircularBuffer(int size) {
        buffer = (T[]) new Object[size];
        head = 0;
    }
    
    public boolean isEmpty() {
        return capacity() <= 0;
    }

    public int capacity() {
        return buffer.length;
    }

    public void add(T item) {
        buffer[head] = item;
        head = (head + 1) % buffer.length;
    }

    /**
     * Positions wrap both ways: with capacity 4, get(5) reads slot 1, and get(-1) gives -1 % 4 =
     * -1, then 3.
     */
    public T get(int position) {
        position = position % buffer.length;
        if (position < 0) {
            position += buffer.length;
        }
        return (T) buffer[position];
    }

    public int getHead() {
        return head;
    }
    
    public List<T> subList(int start, int end) {
        List<T> content = new ArrayList<T>();

        // A wrapping range such as start 3, end 1 with capacity 4 becomes 3 to 5 and yields slots
        // 3 and 0.
        if (end < start) {
            end += buffer.length;
        }
        for (int i = start; i < end; i ++) {
            content.add(get(i));
        }

        return content;
    }
      
    public void clear() {
    	int size = capacity();
        buffer = (T[]) new Object[size];
        head = 0;
    }
      
    public String toString() {
        return "CircularBuffer(size=" + buffer.length + ", head=" + head + ")";
    }
}
