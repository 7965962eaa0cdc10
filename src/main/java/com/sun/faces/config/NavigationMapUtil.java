package com.sun.faces.config;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Navigation maps by from-view-id. Cases are compared with equals, so a case loaded again from the
 * same XML matches the one loaded before.
 */
public class NavigationMapUtil {

    /**
     * A copy whose sets are copies too, so later changes to the original do not show in it.
     */
    public static Map<String, Set<Object>> deepCopy(Map<String, Set<Object>> map) {
        Map<String, Set<Object>> copy = new HashMap<String, Set<Object>>();
        for (Map.Entry<String, Set<Object>> e : map.entrySet()) {
            copy.put(e.getKey(), new LinkedHashSet<Object>(e.getValue()));
        }
        return copy;
    }

    /**
     * The cases of {@code map} that {@code toRemove} lacks; keys left without cases are dropped.
     */
    public static Map<String, Set<Object>> substractMaps(Map<String, Set<Object>> map, Map<String, Set<Object>> toRemove) {
        Map<String, Set<Object>> result = new HashMap<String, Set<Object>>();
        for (Map.Entry<String, Set<Object>> e : map.entrySet()) {
            Set<Object> cases = new LinkedHashSet<Object>(e.getValue());
            Set<Object> removed = toRemove.get(e.getKey());
            if (removed != null) {
                cases.removeAll(removed);
            }
            if (!cases.isEmpty()) {
                result.put(e.getKey(), cases);
            }
        }
        return result;
    }

    /**
     * The cases of {@code other} that are missing from {@code base}, the cases loaded from XML;
     * taken before a reload, they are put back afterwards.
     */
    public static class NavigationMapDiff {

        private final Map<String, Set<Object>> diff;

        public NavigationMapDiff(Map<String, Set<Object>> base, Map<String, Set<Object>> other) {
            diff = substractMaps(other, base);
        }

        /**
         * For each from-view-id of the diff, the current cases followed by the diff's cases; the
         * caller puts the result into the current map.
         */
        public Map<String, Set<Object>> applyDiff(Map<String, Set<Object>> current) {
            Map<String, Set<Object>> result = new HashMap<String, Set<Object>>();
            for (Map.Entry<String, Set<Object>> e : diff.entrySet()) {
                Set<Object> cases = new LinkedHashSet<Object>();
                Set<Object> currentCases = current.get(e.getKey());
                if (currentCases != null) {
                    cases.addAll(currentCases);
                }
                cases.addAll(e.getValue());
                result.put(e.getKey(), cases);
            }
            return result;
        }

        @Override
        public String toString() {
            return "NavigationMapDiff" + diff;
        }
    }
}
