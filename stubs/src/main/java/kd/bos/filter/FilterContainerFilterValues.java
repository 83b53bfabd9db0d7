/* Stand-in for the host platform: the values a user chose in a list's filter panel. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerFilterValues {

    private final Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();

    /** Stand-in: adds a condition of a category (common filter, scheme, ...). */
    public void addCondition(String category, String fieldName, Object... conditionValues) {
        Map<String, List<Object>> condition = new HashMap<>();
        condition.put("FieldName", new ArrayList<>(Arrays.asList((Object) fieldName)));
        condition.put("Value", new ArrayList<>(Arrays.asList(conditionValues)));
        values.computeIfAbsent(category, k -> new ArrayList<>()).add(condition);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        return values;
    }
}
