/*
 * Predicate over frames that composes into AND and OR chains. Each composite tests its filters in
 * insertion order and stops at the first result that decides. Applying the same operator again to
 * a composite appends to it in place instead of nesting, so a.and(b).and(c) is one composite [a,
 * b, c]. Mixing operators nests a new composite.
 */
package com.rallero.ble.frame;

import java.util.Iterator;
import java.util.LinkedList;

@FunctionalInterface
public interface FrameFilter<T> {

    boolean accept(T t);

    default FrameFilter<T> and(FrameFilter<T> other) {
        // A null argument returns this filter unchanged.
        if (other == null) {
            return this;
        }
        return new FrameFilterAnd<>(this, other);

    }

    default FrameFilter<T> or(FrameFilter<T> other) {
        if (other == null) {
            return this;
        }
        return new FrameFilterOr<>(this, other);
    }

    class FrameFilterAnd<T> implements FrameFilter<T> {

        private final LinkedList<FrameFilter<T>> mFilters = new LinkedList<>();

        FrameFilterAnd(FrameFilter<T> filter, FrameFilter<T> other) {
            mFilters.add(filter);
            mFilters.add(other);
        }

        @Override
        public boolean accept(T t) {
            Iterator<FrameFilter<T>> iterator = mFilters.iterator();
            while (iterator.hasNext()) {
                FrameFilter<T> f = iterator.next();
                // The first rejection ends the check, and later filters are not called.
                if (!f.accept(t)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public FrameFilter<T> and(FrameFilter<T> other) {
            if (other != null) {
                mFilters.add(other);
            }
            return this;
        }
    }

    class FrameFilterOr<T> implements FrameFilter<T> {

        private final LinkedList<FrameFilter<T>> mFilters = new LinkedList<>();

        FrameFilterOr(FrameFilter<T> filter, FrameFilter<T> other) {
            mFilters.add(filter);
            mFilters.add(other);
        }

        @Override
        public boolean accept(T t) {
            Iterator<FrameFilter<T>> iterator = mFilters.iterator();
            while (iterator.hasNext()) {
                FrameFilter<T> f = iterator.next();
                // The first acceptance ends the check. The list always holds at least two filters,
                // so it is never empty.
                if (f.accept(t)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public FrameFilter<T> or(FrameFilter<T> other) {
            if (other != null) {
                mFilters.add(other);
            }
            return this;
        }
    }

}
