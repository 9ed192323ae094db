/*
 * Combines field values into hash codes with the usual multiply-by-31 scheme, and builds
 * record-style strings such as Point[x=1, y=2]; null values hash as 0.
 */
package io.galmerix.browser;

import java.util.Objects;

/**
 * Value-equality helpers for hashCode and toString implementations.
 */
public final class ValueHelpers {
    private ValueHelpers() {
    }

    public static int hash(int offset, Object first, Object second) {
        // Seeds the chain with offset, so offset 2 with two null values gives (2*31+0)*31+0 =
        // 1922.
        return (offset * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second);
    }

    public static int hash(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hash(Object first, Object second, Object third) {
        return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hash(boolean flag, Object value) {
        return Boolean.hashCode(flag) * 31 + Objects.hashCode(value);
    }

    public static String describe(Object[] values, Class<?> owner, String names) {
        // Names are split on semicolons and matched to values by index, so values needs at least
        // as many entries; an empty names string yields just Owner[].
        String[] split = names.isEmpty() ? new String[]{} : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(owner.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            builder.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
