/*
 * Builds small output models in temporary directories and checks what they yield. addVectors
 * places constant 8-bit vectors as L2 static data, and the static data file is then read back byte
 * by byte. NwModelChecks.allChecks runs before and after a clashing tensor or a repeated FLN id is
 * added. An FLN's graph is checked with one in port free, then again once it is bound, and the
 * layers info of an empty network is read for its compare settings.
 */
package dsp.etdmodel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.FlnSingleDesc;
import dsp.etdmodel.general.NwModel;
import dsp.etdmodel.general.NwModelChecks;
import dsp.etdmodel.general.StaticData;
import dsp.logic.LogicModelPerNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import network.parser.layersinfogen.LayersInfoGenerator;

import org.junit.jupiter.api.Test;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * The output model's rules: how static data is packed and placed in L2, the network checks, the
 * FLN connectivity check and the network thresholds.
 */
class OutputModelTest {

    /**
     * Byte address where the static data file starts: a vector address times 32, minus this, is
     * the file offset, so vector address 32 is byte 0.
     */
    private static final int L2_START = 1024;

    /** nofVecs vectors of 32 8-bit lanes, vector k holding values[k], at vector base, meminc apart. */
    private static void addVectors(NwModel nwModel, String owner, int base, int meminc, int... values) {
        // Vector k's lanes are data[32k .. 32k+31], all set to values[k]; with values 1, 2 that is
        // 32 ones, then 32 twos.
        int[] data = new int[32 * values.length];
        for (int k = 0; k < values.length; k++) {
            Arrays.fill(data, 32 * k, 32 * (k + 1), values[k]);
        }
        TensorDescriptor desc = new TensorDescriptor(Shape.of(values.length), List.of(meminc), 8, 32, 0, MemBankNames.L2, List.of(), base);
        // Dim 0 of the tensor is the 32 lanes and runs fastest, so each vector's lanes are
        // contiguous in data, as the fill above lays them out.
        nwModel.getStaticData().addTensor(owner, new Tensor(Shape.of(32, values.length), data, 8), desc);
    }

    private static NwModel nwModel() throws Exception {
        return new NwModel(Files.createTempDirectory("nwModel").toString(), null, L2_START, 0);
    }

    private static FlnSingleDesc flnDesc(int flnId) {
        return new FlnSingleDesc(flnId, FlnType.Relu, flnId, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), true, true);
    }

    @Test
    void staticDataPacking() throws Exception {
        // vector address 33 is byte 33 * 32 - 1024 = 32 of the file; meminc 2 leaves a gap
        NwModel nwModel = nwModel();
        // Vector 0 goes to address 33 (bytes 32 to 63) and vector 1 to 33 + 2 = 35 (bytes 96 to
        // 127), so address 34 (bytes 64 to 95) stays zero.
        addVectors(nwModel, "c", 33, 2, 1, 2);
        byte[] file = Files.readAllBytes(Path.of(nwModel.dirPath, StaticData.FILE_NAME));
        // The file ends with the last vector written: 35 * 32 - 1024 + 32 = 128 bytes.
        assertEquals(128, file.length);
        assertEquals(0, file[31]);
        assertEquals(1, file[32]);
        assertEquals(1, file[63]);
        assertEquals(0, file[64]);
        assertEquals(2, file[96]);
        assertEquals(2, file[127]);
    }

    @Test
    void nwModelChecks() throws Exception {
        NwModel sharing = nwModel();
        addVectors(sharing, "a", 33, 1, 1, 2);
        // "a" covers vectors 33 and 34, and 34 holds 2; "b" puts the same value 2 at vector 34,
        // and the checks accept that shared content.
        addVectors(sharing, "b", 34, 1, 2);
        assertDoesNotThrow(() -> NwModelChecks.allChecks(sharing));
        // A different value, 3, at the same vector 34 is what the checks report as an overlap.
        addVectors(sharing, "c", 34, 1, 3);
        RuntimeException overlap = assertThrows(RuntimeException.class, () -> NwModelChecks.allChecks(sharing));
        assertTrue(overlap.getMessage().contains("overlap"), overlap.getMessage());

        NwModel repeated = nwModel();
        repeated.addFln(flnDesc(1));
        repeated.addFln(flnDesc(2));
        assertDoesNotThrow(() -> NwModelChecks.allChecks(repeated));
        // A second FLN with id 1 makes the ids repeat, which allChecks rejects.
        repeated.addFln(flnDesc(1));
        assertThrows(RuntimeException.class, () -> NwModelChecks.allChecks(repeated));
    }

    @Test
    void checkConnectivityFailsOnAFreeInPort() {
        NodeGraph graph = new NodeGraph();
        Node<String> ifmap = new Node<>("ifmap");
        Node<String> coeff = new Node<>("coeff");
        Node<String> conv = new Node<>("conv");
        ifmap.setOutPortData("out", "");
        coeff.setOutPortData("out", "");
        conv.setInPortData("in", "");
        conv.setInPortData("coeff", "");
        graph.addEdge(ifmap, conv, new EdgeInfo("out", "in"));
        // coeff is in the graph but has no edge to conv, so conv's coeff in port stays unbound.
        graph.addNode(coeff);
        FlnSingle fln = new FlnSingle(flnDesc(4), graph, null);
        RuntimeException e = assertThrows(RuntimeException.class, fln::checkConnectivity);
        assertTrue(e.getMessage().contains("in port coeff"), e.getMessage());
        graph.addEdge(coeff, conv, new EdgeInfo("out", "coeff"));
        assertDoesNotThrow(fln::checkConnectivity);
    }

    @Test
    void networkThresholdsFallBackToDefault() throws Exception {
        // The FLN list is empty, so no FLN supplies a threshold and only the default can appear.
        LogicModelPerNetwork nw = new Gson().fromJson("{\"nwInfo\":{\"networkName\":\"anyNet\"},\"flns\":[]}", LogicModelPerNetwork.class);
        String dir = Files.createTempDirectory("layersInfo").toString();
        JsonObject info = new Gson().toJsonTree(new LayersInfoGenerator(nw, 0, dir, L2_START).generate()).getAsJsonObject();
        JsonObject compare = info.getAsJsonArray("nwCompareDetailsList").get(0).getAsJsonObject();
        assertEquals("LSB_MAX", compare.get("compareType").getAsString());
        assertEquals(1.0, compare.get("threshold").getAsDouble());
    }
}
