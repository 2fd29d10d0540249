package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A named parameter's value, held as its string form (an int, boolean, double, String or a list of
 * them; a Shape as its list of dim sizes) and parsed by the typed getters, so
 * {@code new Param("3").getInt()} is 3 and {@code new Param("[1, 2]").getIntList()} is [1, 2].
 */
public class Param {
    public String val;

    public Param(int val) {
        this.val = String.valueOf(val);
    }

    public Param(Integer val) {
        this.val = String.valueOf(val);
    }

    public Param(boolean val) {
        this.val = String.valueOf(val);
    }

    public Param(Boolean val) {
        this.val = String.valueOf(val);
    }

    public Param(double val) {
        this.val = String.valueOf(val);
    }

    public Param(Double val) {
        this.val = String.valueOf(val);
    }

    public Param(String val) {
        this.val = val;
    }

    public Param(List<?> val) {
        this.val = String.valueOf(val);
    }

    public Param(Shape shape) {
        this.val = String.valueOf(shape.getDimSizes());
    }

    public static Param setBoolList(List<Boolean> list) {
        return new Param(list);
    }

    public int getInt() {
        return toInt(val);
    }

    public double getDouble() {
        return Double.parseDouble(val.trim());
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(val.trim());
    }

    public String getString() {
        return val;
    }

    public List<Integer> getIntList() {
        List<Integer> ints = new ArrayList<>();
        for (String item : asList()) {
            ints.add(toInt(item));
        }
        return ints;
    }

    public List<Boolean> getBooleanList() {
        List<Boolean> bools = new ArrayList<>();
        for (String item : asList()) {
            bools.add(Boolean.parseBoolean(item));
        }
        return bools;
    }

    private List<String> asList() {
        String text = val.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        List<String> items = new ArrayList<>();
        if (!text.isEmpty()) {
            for (String item : text.split(",")) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static int toInt(String text) {
        text = text.trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(text);
        }
    }

    @Override
    public String toString() {
        return val;
    }

    /**
     * Params are equal when their string forms are, as the graph code compares them.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Param && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
