package services.graph.basic;

import dsp.common.Param;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph node: a unique tag, a node type (the class's simple name unless set), named in and out
 * ports that carry data of type T, and named params.
 */
public class Node<T> {
    protected String tag;
    protected String nodeType;
    protected Map<String, T> inPortsMap = new LinkedHashMap<>();
    protected Map<String, T> outPortsMap = new LinkedHashMap<>();
    protected Map<String, Param> params = new LinkedHashMap<>();

    public Node(String tag) {
        this.tag = tag;
        this.nodeType = getClass().getSimpleName();
    }

    /**
     * Copies the tag, the type, the port maps and the params (the maps, not their values).
     */
    public Node(Node<T> source) {
        this.tag = source.tag;
        this.nodeType = source.nodeType;
        this.inPortsMap.putAll(source.inPortsMap);
        this.outPortsMap.putAll(source.outPortsMap);
        this.params.putAll(source.params);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Map<String, T> getInPortsMap() {
        return inPortsMap;
    }

    public Map<String, T> getOutPortsMap() {
        return outPortsMap;
    }

    public Map<String, T> getInPortsMapOrig() {
        return inPortsMap;
    }

    public Map<String, T> getOutPortsMapOrig() {
        return outPortsMap;
    }

    public void setInPortData(String name, T data) {
        inPortsMap.put(name, data);
    }

    public void setOutPortData(String name, T data) {
        outPortsMap.put(name, data);
    }

    public boolean containsPort(String name) {
        return inPortsMap.containsKey(name) || outPortsMap.containsKey(name);
    }

    /**
     * The data of the in port of that name, else of the out port, else null.
     */
    public T getPortData(String name) {
        if (inPortsMap.containsKey(name)) {
            return inPortsMap.get(name);
        }
        return outPortsMap.get(name);
    }

    public Map<String, Param> getParams() {
        return params;
    }

    public Param getParamData(String name) {
        return params.get(name);
    }

    public void setParamData(Map<String, Param> params) {
        this.params.putAll(params);
    }

    public void setParamData(String name, Param value) {
        params.put(name, value);
    }

    public void setParamData(String name, int value) {
        params.put(name, new Param(value));
    }

    public void setParamData(String name, Integer value) {
        params.put(name, new Param(value));
    }

    public void setParamData(String name, boolean value) {
        params.put(name, new Param(value));
    }

    public void setParamData(String name, double value) {
        params.put(name, new Param(value));
    }

    public void setParamData(String name, List<?> value) {
        params.put(name, new Param(value));
    }

    @Override
    public String toString() {
        return nodeType + "(" + tag + ")";
    }
}
