// Stands in for ObjectBox's io.objectbox.query.QueryBuilder: ObjectBox's JVM native library is not served for Arm.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions on stored values (a map of property id to value; numbers and booleans are Longs).
 * Conditions are ANDed; or()/and() join the last condition with the next one into one condition.
 * String conditions are case sensitive.
 */
public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions = new ArrayList<>();
    private Comparator<Map<Integer, Object>> order;
    private QueryFilter<T> filter;
    /** Set by or() (true) or and() (false) until the next condition. */
    private Boolean combineWithOr;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public QueryBuilder<T> equal(Property<T> property, String value) {
        return add(property, value::equals);
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return add(property, v -> v != null && ((Number) v).longValue() == value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return equal(property, value ? 1 : 0);
    }

    public QueryBuilder<T> notEqual(Property<T> property, long value) {
        return add(property, v -> v != null && ((Number) v).longValue() != value);
    }

    public QueryBuilder<T> less(Property<T> property, long value) {
        return add(property, v -> v != null && ((Number) v).longValue() < value);
    }

    public QueryBuilder<T> greater(Property<T> property, long value) {
        return add(property, v -> v != null && ((Number) v).longValue() > value);
    }

    public QueryBuilder<T> contains(Property<T> property, String value) {
        return add(property, v -> v != null && ((String) v).contains(value));
    }

    public QueryBuilder<T> in(Property<T> property, String[] values) {
        return add(property, Arrays.asList(values)::contains);
    }

    public QueryBuilder<T> notNull(Property<T> property) {
        return add(property, Objects::nonNull);
    }

    public QueryBuilder<T> or() {
        return combine(true);
    }

    public QueryBuilder<T> and() {
        return combine(false);
    }

    public QueryBuilder<T> order(Property<T> property) {
        return addOrder((a, b) -> compare(a.get(property.id), b.get(property.id)));
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        return addOrder((a, b) -> compare(b.get(property.id), a.get(property.id)));
    }

    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        this.filter = filter;
        return this;
    }

    public Query<T> build() {
        if (combineWithOr != null) {
            throw new IllegalStateException("or()/and() must be followed by a condition");
        }
        return new Query<>(box, new ArrayList<>(conditions), order, filter);
    }

    private QueryBuilder<T> add(Property<T> property, Predicate<Object> test) {
        Predicate<Map<Integer, Object>> condition = values -> test.test(values.get(property.id));
        if (combineWithOr != null) {
            Predicate<Map<Integer, Object>> last = conditions.remove(conditions.size() - 1);
            condition = combineWithOr ? last.or(condition) : last.and(condition);
            combineWithOr = null;
        }
        conditions.add(condition);
        return this;
    }

    private QueryBuilder<T> combine(boolean or) {
        if (conditions.isEmpty() || combineWithOr != null) {
            throw new IllegalStateException("or()/and() must follow a condition");
        }
        combineWithOr = or;
        return this;
    }

    private QueryBuilder<T> addOrder(Comparator<Map<Integer, Object>> next) {
        order = order == null ? next : order.thenComparing(next);
        return this;
    }

    /** Nulls sort first. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
