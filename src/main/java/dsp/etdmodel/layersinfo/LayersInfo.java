/*
 * Gathers an FLN's id, its type, its reference layers, its comparison details and whether
 * black-box testing is supported. The constructors chain into the five-argument one. The
 * four-argument constructor defaults blackBoxSupported to true, and the two-argument one passes a
 * null type and an empty layer list.
 */
package dsp.etdmodel.layersinfo;

import dsp.common.enums.FlnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reference layers of one FLN and how its output is compared.
 */
public class LayersInfo {
    private int flnId;
    private FlnType flnType;
    private List<LayerInfo> layerInfoList;
    private List<CompareDetails> compareDetailsList;
    private boolean blackBoxSupported;

    public LayersInfo(int flnId, FlnType flnType, List<LayerInfo> layerInfoList, List<CompareDetails> compareDetailsList, boolean blackBoxSupported) {
        this.flnId = flnId;
        this.flnType = flnType;
        // Copying lets callers pass immutable lists such as Collections.emptyList() while this
        // object keeps its own ArrayList. getLayerInfoList returns that list itself.
        this.layerInfoList = new ArrayList<>(layerInfoList);
        this.compareDetailsList = new ArrayList<>(compareDetailsList);
        this.blackBoxSupported = blackBoxSupported;
    }

    public LayersInfo(int flnId, FlnType flnType, List<LayerInfo> layerInfoList, List<CompareDetails> compareDetailsList) {
        this(flnId, flnType, layerInfoList, compareDetailsList, true);
    }

    /**
     * An FLN with no reference layers: only its id and its comparison.
     */
    public LayersInfo(int flnId, CompareDetails compareDetails) {
        // With this constructor, flnType stays null and blackBoxSupported is true.
        this(flnId, null, Collections.emptyList(), Collections.singletonList(compareDetails));
    }

    public List<LayerInfo> getLayerInfoList() {
        return layerInfoList;
    }
}
