package network.parser;

import static network.parser.ConvertTestSupport.assertAllocated;
import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.node;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Converts the Resize, IspFormat, BoxDecoding, NMS and NMSOBB FLNs (CARACAL) and checks the boxes
 * that their converters write.
 */
class DetectionConvertTest {

    @Test
    void resize() throws Exception {
        // [1,4,4,32] -> [1,8,8,32], bilinear with half pixel centers
        JsonObject fln = readFln(convert("detection/resize"), 0, 1);
        JsonObject crop = firstNode(fln, "CropResizeTdb");
        assertEquals(8, crop.get("nItemsOutX").getAsInt());
        assertEquals(8, crop.get("nItemsOutY").getAsInt());
        // 4 rows mirror padded by one on each side
        assertEquals(6, crop.get("nItemsInX").getAsInt());
        // 4/8 and (0.5 * 4/8 - 0.5 + 1) in Q16
        assertEquals(32768, crop.get("rateX").getAsInt());
        assertEquals(49152, crop.get("startX").getAsInt());
        JsonObject vquant = firstNode(fln, "Vquant2to1Tdb");
        assertEquals(16, mant(vquant, "inPortsMap", "in").get("bits").getAsInt());
        assertEquals(8, mant(vquant, "outPortsMap", "out").get("bits").getAsInt());
        JsonObject split = firstNode(fln, "SplitDimTdb");
        assertEquals("[1,8,8,1]", dims(split, "outPortsMap", "output"));
    }

    @Test
    void resizeSlicesAMirrorPadWhosePaddedStepPassesTheCopyLimit() throws Exception {
        // [1,163,200,64] -> [1,164,200,64]: 163 * 200 rows fit the copy step limit of 32767, the
        // mirror padded 165 * 200 do not, so the pad is cut into its two 32-lane channel vectors
        JsonObject fln = readFln(convert("detection/resizeTall"), 0, 1);
        assertEquals("[165,200,1]", dims(node(fln, "concatMirror.process0"), "outPortsMap", "output"));
        assertEquals("[165,200,1]", dims(node(fln, "concatMirror_1.process0"), "outPortsMap", "output"));
    }

    @Test
    void ispFormat() throws Exception {
        // a const [2,8,1] of 12-bit pixels to the stream of 2-bit elements
        JsonObject fln = readFln(convert("detection/ispformat"), 0, 0);
        assertEquals(1, Collections.frequency(nodeTypes(fln), "IspFormatBox"));
        JsonObject isp = firstNode(fln, "IspFormatBox");
        assertEquals("IRGBproprietaryRAW12R", isp.getAsJsonObject("params").getAsJsonObject("ispMode").get("val").getAsString());
        // 8 * 1 * 6 two-bit elements per row: one 128-lane vector for each of the 2 rows
        JsonObject out = mant(isp, "outPortsMap", "output");
        assertEquals(2, out.get("bits").getAsInt());
        assertEquals("[1,2]", dims(isp, "outPortsMap", "output"));
        assertEquals("[1,2,1]", dims(isp, "inPortsMap", "input"));
        assertAllocated(fln);
    }

    @Test
    void boxDecoding() throws Exception {
        JsonObject fln = readFln(convert("detection/boxdecoding"), 0, 1);
        // thresholds in Q15 of the anchors' ml 16: +-2 gives +-4096; 20 is clamped to the output
        // ml 16 and saturates
        JsonObject x = node(fln, "boxdecodeX.process0");
        assertEquals(3, x.get("factorX").getAsInt());
        assertEquals(5, x.get("factorWX").getAsInt());
        assertEquals(-4096, x.get("thrXlow").getAsInt());
        assertEquals(4096, x.get("thrXhigh").getAsInt());
        JsonObject y = node(fln, "boxdecodeY.process0");
        assertEquals(7, y.get("factorX").getAsInt());
        assertEquals(-2048, y.get("thrXlow").getAsInt());
        assertEquals(32767, y.get("thrXhigh").getAsInt());
        // 32 boxes of 4 coordinates at 16 bits: 2 vectors by 4
        assertEquals("[2,4]", dims(firstNode(fln, "MixerTdb"), "outPortsMap", "output"));
        // the FLN reserves no L2 scratch: the decode reads its copied inputs from L1_SDSPA
        assertEquals("L1_SDSPA", mant(x, "inPortsMap", "ifmap").get("memBankName").getAsString());
        assertAllocated(fln);
    }

    @Test
    void nms() throws Exception {
        JsonObject fln = readFln(convert("detection/nms"), 0, 2);
        // one unit per box of maxTotalBoxes 2
        assertEquals(2, Collections.frequency(nodeTypes(fln), "FindMaxVectorTdb"));
        // iouThd 0.5: round(0.5 / 1.5 * 512); scoreThd 0.3: floor(0.3 * 256)
        assertEquals(171, firstNode(fln, "ThrIOUValueTdb").get("thrIOU").getAsInt());
        assertEquals(76, firstNode(fln, "NumOfScoresAboveThrTdb").get("inScoreThr").getAsInt());
        assertEquals("L1_SDSPA", mant(node(fln, "NmsFinit.copyBoxesOut.process0"), "inPortsMap", "input")
                .get("memBankName").getAsString());
        assertAllocated(fln);
    }

    @Test
    void nmsObb() throws Exception {
        JsonObject fln = readFln(convert("detection/nmsobb"), 0, 3);
        assertEquals(2, Collections.frequency(nodeTypes(fln), "FindMaxVectorTdb"));
        // iouThd 0.5 in Q14, and the boxes' and angles' ml
        JsonObject thr = firstNode(fln, "ThrIOUValueObbTdb");
        assertEquals(8192, thr.get("thrIOU").getAsInt());
        assertEquals(8.0, thr.get("mlBoxes").getAsDouble());
        assertEquals(4.0, firstNode(fln, "CalcCMatrixTdb").get("mlAngles").getAsDouble());
        assertTrue(nodeTypes(fln).contains("MaxVecPrepObbTdb"));
        assertAllocated(fln);
    }
}
