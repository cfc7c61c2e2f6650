package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Lists {
    @SafeVarargs
    public static <T> List<T> of(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
