package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform's ORM query filter: one compare, plus the filters joined to it by
 * and/or, readable through toString.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> logics = new ArrayList<>();
    private final List<QFilter> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join(" AND ", filter);
    }

    public QFilter or(QFilter filter) {
        return join(" OR ", filter);
    }

    private QFilter join(String logic, QFilter filter) {
        logics.add(logic);
        joined.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ');
        text.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        for (int i = 0; i < joined.size(); i++) {
            text.append(logics.get(i)).append('(').append(joined.get(i)).append(')');
        }
        return text.toString();
    }
}
