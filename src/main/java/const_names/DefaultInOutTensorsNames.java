package const_names;

/**
 * The names of an FLN's input and output in the logic model, for the FLNs that have one of each.
 * The classes in {@code const_names.flns} extend it with the names of their own FLN.
 */
public class DefaultInOutTensorsNames {
    public static final DefaultInOutTensorsNames INSTANCE = new DefaultInOutTensorsNames();

    protected DefaultInOutTensorsNames() {
    }

    public String getInputName() {
        return "input";
    }

    public String getOutputName() {
        return "output";
    }
}
