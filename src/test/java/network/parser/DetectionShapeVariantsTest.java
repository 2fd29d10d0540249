package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.nodes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The variants of the detection and shape FLNs that their converters offer beside the ones of
 * DetectionConvertTest and ShapeConvertTest.
 */
class DetectionShapeVariantsTest {

    @Test
    void ispFormatRaw12() throws Exception {
        // the const [2,8,1] of 12-bit pixels 0..15 is given as 2-bit words in the stream format
        Path out = convert("variants/ispRaw12");
        JsonObject isp = firstNode(readFln(out, 0, 0), "IspFormatBox");
        JsonObject in = mant(isp, "inPortsMap", "input");
        assertEquals(2, in.get("bits").getAsInt());
        assertEquals("[1,2]", dims(isp, "inPortsMap", "input"));
        assertEquals("[2,8,1]", dims(isp, "outPortsMap", "output"));
        // per row a 128-lane vector: word k of each 8 pixels holds their bits 2k and 2k+1
        byte[] data = Files.readAllBytes(out.resolve("l2staticData.bin"));
        assertEquals(64, data.length);
        assertArrayEquals(new byte[]{(byte) 0xe4, (byte) 0xe4, 0x00, 0x55, 0}, Arrays.copyOfRange(data, 0, 5));
        assertArrayEquals(new byte[]{(byte) 0xe4, (byte) 0xe4, (byte) 0xaa, (byte) 0xff, 0}, Arrays.copyOfRange(data, 32, 37));
    }

    @Test
    void ispFormatRaw12PadsTheWidthToEightPixels() throws Exception {
        // [2,10,1]: row 0's pixels 8 and 9 and 6 padding pixels follow its first 8 in its vector
        byte[] data = Files.readAllBytes(convert("variants/ispRaw12PadW").resolve("l2staticData.bin"));
        assertArrayEquals(new byte[]{(byte) 0xe4, (byte) 0xe4, 0x00, 0x55}, Arrays.copyOfRange(data, 0, 4));
        assertArrayEquals(new byte[]{0x04, 0x00, 0x0a, 0x00}, Arrays.copyOfRange(data, 12, 16));
    }

    @Test
    void resizeNearestAlignCorners() throws Exception {
        // [1,4,4,32] -> [1,8,8,32]: one crop resize per promoted channel half, each on the whole
        // unpadded input
        JsonObject fln = readFln(convert("variants/resizeNearestAlign"), 0, 1);
        List<JsonObject> crops = nodes(fln, "CropResizeTdb");
        assertEquals(2, crops.size());
        JsonObject crop = crops.get(0);
        assertEquals(1, crop.getAsJsonObject("inPortsMap").size());
        assertEquals(4, crop.get("nItemsInX").getAsInt());
        assertEquals(0, crop.get("startX").getAsInt());
        // (4 - 1) / (8 - 1) in Q16
        assertEquals(28086, crop.get("rateX").getAsInt());
        assertEquals(1, Collections.frequency(nodeTypes(fln), "Vquant2to1Tdb"));
    }

    @Test
    void resizeBilinearAlignCornersReadsTheUnpaddedInput() throws Exception {
        // [1,4,4,32] -> [1,8,8,32] without half pixel centers: no mirror padding, the tile is the
        // whole 4x4 input
        JsonObject fln = readFln(convert("variants/resizeAlignBilinear"), 0, 1);
        assertEquals("[4,4,1]", dims(firstNode(fln, "SliceTdb"), "inPortsMap", "input"));
    }

    @Test
    void resizeTiles() throws Exception {
        // [1,16,16,32] -> [1,40,40,32] is resized in two tiles of 40x20, each written into its
        // half of the output
        JsonObject fln = readFln(convert("variants/resizeTiles"), 0, 1);
        List<JsonObject> vquants = nodes(fln, "Vquant2to1Tdb");
        assertEquals(2, vquants.size());
        JsonObject first = mant(vquants.get(0), "outPortsMap", "out");
        JsonObject second = mant(vquants.get(1), "outPortsMap", "out");
        assertEquals("[40,20,1]", dims(vquants.get(0), "outPortsMap", "out"));
        assertEquals("[1,40,1600]", first.getAsJsonArray("meminc").toString());
        assertEquals(first.get("base").getAsInt() + 800, second.get("base").getAsInt());
        JsonObject concat = nodes(fln, "AppendTdb").stream()
                .filter(node -> node.get("tag").getAsString().startsWith("ConcatYTiles")).findFirst().orElseThrow();
        assertEquals("[40,40,1]", dims(concat, "outPortsMap", "output"));
    }

    @Test
    void boxDecodingSwappedCoordinates() throws Exception {
        // coorOrintName 1: X in column 0, Y in column 1
        JsonObject fln = readFln(convert("variants/boxDecodingCoord1"), 0, 1);
        for (JsonObject slice : nodes(fln, "SliceTdb")) {
            String tag = slice.get("tag").getAsString();
            if (tag.startsWith("sliceInAxis")) {
                String offset = slice.getAsJsonObject("offset").getAsJsonArray("dimSizes").toString();
                assertEquals(tag.startsWith("sliceInAxisX") ? "[0,0]" : "[0,1]", offset, tag);
            }
        }
    }

    @Test
    void slice1dUnitStride() throws Exception {
        // 50 of 100 elements from 5: the two vectors that hold them are realigned by 27 lanes and
        // the 18 lanes of the last vector are kept
        JsonObject fln = readFln(convert("variants/slice1dUnitStride"), 0, 1);
        assertEquals(27, firstNode(fln, "DeAttachTdb").get("overlap").getAsInt());
        assertEquals("[2]", firstNode(fln, "SliceTdb").getAsJsonObject("length").getAsJsonArray("dimSizes").toString());
        JsonObject mask = nodes(fln, "CopyEngTdb").get(0);
        assertEquals((1 << 18) - 1, mask.get("mask").getAsInt());
        assertEquals("[2]", dims(firstNode(fln, "EndTdb"), "inPortsMap", "in"));
    }

    @Test
    void broadcastSimdAxis() throws Exception {
        // [1,4,8,1] -> [1,4,8,32]: the element is duplicated over the lanes in L1_SDSPA, where the
        // broadcast reads it
        JsonObject fln = readFln(convert("variants/broadcastSimdAxis"), 0, 1);
        JsonObject duplicate = firstNode(fln, "DuplicateElementTdb");
        assertEquals("L1_SDSPA", mant(duplicate, "outPortsMap", "out").get("memBankName").getAsString());
        JsonObject copy = firstNode(fln, "CopyEngTdb");
        assertEquals("L1_SDSPA", mant(copy, "inPortsMap", "input").get("memBankName").getAsString());
        assertEquals("L2", mant(copy, "outPortsMap", "output").get("memBankName").getAsString());
    }

    @Test
    void concatNonSimdAxis() throws Exception {
        // [1,4,4,32] and [1,2,4,32] along H: the second input's 2 rows are attached as whole
        // vectors, with no overlap and no mask
        JsonObject fln = readFln(convert("variants/concatNonSimdAxis"), 0, 2);
        JsonObject attach = firstNode(fln, "AttachTdb");
        assertEquals(64, attach.get("nofElementsSecond").getAsInt());
        assertEquals(0, attach.get("overlap").getAsInt());
        assertEquals("[4,6,1]", dims(attach, "outPortsMap", "output"));
        assertFalse(nodes(fln, "CopyEngTdb").stream().anyMatch(copy -> copy.has("mask")));
    }
}
