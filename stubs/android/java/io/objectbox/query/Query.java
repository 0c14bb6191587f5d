// Stands in for ObjectBox's io.objectbox.query.Query: ObjectBox's JVM native library is not served for Arm.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.BoxAccess;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Runs its conditions on the box's current objects each time: in id order unless ordered. */
public class Query<T> {
    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions;
    private final Comparator<Map<Integer, Object>> order;
    private final QueryFilter<T> filter;

    Query(Box<T> box, List<Predicate<Map<Integer, Object>>> conditions, Comparator<Map<Integer, Object>> order,
          QueryFilter<T> filter) {
        this.box = box;
        this.conditions = conditions;
        this.order = order;
        this.filter = filter;
    }

    public List<T> find() {
        return find(0, 0);
    }

    /** Skips offset objects and returns at most limit (0: no limit). */
    public List<T> find(long offset, long limit) {
        return BoxAccess.read(box, () -> {
            List<T> found = new ArrayList<>();
            for (Map<Integer, Object> values : matches(offset, limit)) {
                found.add(BoxAccess.entity(box, values));
            }
            return found;
        });
    }

    public T findFirst() {
        List<T> found = find(0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return BoxAccess.read(box, () -> (long) matches(0, 0).size());
    }

    /** Removes the matching objects and returns how many there were. */
    public long remove() {
        List<T> found = new ArrayList<>();
        BoxAccess.write(box, () -> {
            found.addAll(find());
            box.remove(found);
        });
        return found.size();
    }

    /** Gives the property's value of the first match. */
    public PropertyQuery property(Property<T> property) {
        return new PropertyQuery(() -> BoxAccess.read(box, () -> {
            List<Map<Integer, Object>> first = matches(0, 1);
            return first.isEmpty() ? null : first.get(0).get(property.id);
        }));
    }

    /** Runs with the store's lock held. */
    private List<Map<Integer, Object>> matches(long offset, long limit) {
        List<Map<Integer, Object>> matching = new ArrayList<>();
        for (Map<Integer, Object> values : BoxAccess.records(box)) {
            boolean match = true;
            for (Predicate<Map<Integer, Object>> condition : conditions) {
                match = match && condition.test(values);
            }
            if (match) {
                matching.add(values);
            }
        }
        if (order != null) {
            matching.sort(order);
        }
        List<Map<Integer, Object>> page = new ArrayList<>();
        long skipped = 0;
        for (Map<Integer, Object> values : matching) {
            if (filter != null && !filter.keep(BoxAccess.entity(box, values))) {
                continue;
            }
            if (skipped++ < offset) {
                continue;
            }
            if (limit != 0 && page.size() >= limit) {
                break;
            }
            page.add(values);
        }
        return page;
    }
}
