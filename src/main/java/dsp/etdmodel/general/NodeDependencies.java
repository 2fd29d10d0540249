package dsp.etdmodel.general;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tags of the boxes that a waiting box depends on (the give tags), in the order they were
 * added, each once.
 */
public class NodeDependencies {
    public List<String> dependencies = new ArrayList<>();

    public NodeDependencies() {
    }

    public NodeDependencies(List<String> dependencies) {
        addDependency(dependencies);
    }

    public NodeDependencies(NodeDependencies other) {
        this(other.dependencies);
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public boolean containsDependency(String giveTag) {
        return dependencies.contains(giveTag);
    }

    public void addDependency(String giveTag) {
        if (!dependencies.contains(giveTag)) {
            dependencies.add(giveTag);
        }
    }

    public void addDependency(List<String> giveTags) {
        for (String giveTag : giveTags) {
            addDependency(giveTag);
        }
    }

    /**
     * A new map with the entries of both maps; the dependencies of a wait tag found in both are
     * merged. Neither input map nor its values are changed.
     */
    public static Map<String, NodeDependencies> combine(Map<String, NodeDependencies> first, Map<String, NodeDependencies> second) {
        Map<String, NodeDependencies> combined = new LinkedHashMap<>();
        for (Map<String, NodeDependencies> map : List.of(first, second)) {
            for (Map.Entry<String, NodeDependencies> entry : map.entrySet()) {
                NodeDependencies merged = combined.computeIfAbsent(entry.getKey(), tag -> new NodeDependencies());
                merged.addDependency(entry.getValue().getDependencies());
            }
        }
        return combined;
    }

    @Override
    public String toString() {
        return dependencies.toString();
    }
}
