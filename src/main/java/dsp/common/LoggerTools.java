/*
 * Renders a map as one string, entry after entry in the map's own iteration order.
 */
package dsp.common;

import java.util.Map;

public class LoggerTools {

    /**
     * One "key: value" entry per item, joined by the separator.
     */
    public static <K, V> String mapToString(Map<K, V> map, String separator) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // The separator goes only between entries, so an empty map gives an empty string.
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return text.toString();
    }
}
