/*
 * Collects memory info for an fln's inputs and outputs, each keyed by name and kept in insertion
 * order, plus a scratch size and an extra static size that both start at 0.
 */
package network.parser.general;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlnMemInfo {
    /**
     * Setting an existing name again replaces its entry, and getting an unknown name returns null.
     */
    private Map<String, MemInfo> inputs;
    private Map<String, MemInfo> outputs;
    private Integer scratchSize;
    private Integer extraStatic;

    public FlnMemInfo()
    {
        inputs = new LinkedHashMap<>();
        outputs = new LinkedHashMap<>();
        scratchSize = 0;
        extraStatic = 0;
    }
    public void setInput(String name, MemInfo value)
    {
        inputs.put(name,value);
    }
    public MemInfo getInput(String name)
    {
        return inputs.get(name);
    }
    public void setOutput(String name, MemInfo value)
    {
        outputs.put(name,value);
    }
    public MemInfo getOutput(String name)
    {
        return outputs.get(name);
    }
    public void setScratchSize(Integer value)
    {
        scratchSize = value;
    }
    public Integer getScratchSize()
    {
        return scratchSize;
    }
    public Integer getExtraStatic() {
        return extraStatic;
    }

    public void setExtra(Integer extraStatic) {
        this.extraStatic = extraStatic;
    }
}
