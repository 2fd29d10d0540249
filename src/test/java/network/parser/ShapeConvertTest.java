/*
 * Converts shape networks (reshape, transform, transpose, pad, slice, concat, stack, unstack,
 * broadcast, gather) on CARACAL and checks how each one is lowered into copy, attach, slice,
 * append and end nodes in the FLN file. A test reads the FLN it needs through convertFln, then
 * compares port dims and raw JSON fields such as lengthSrc, incSrc, beforePad or overlap. Most
 * tests end by checking the end node's input dims, which is the shape handed to the output. Dims
 * are compared as JSON array text such as "[1,4,8,1]", so both the order and the exact formatting
 * matter.
 */
package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.nodes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The shape FLNs, each converted on CARACAL: Placeholder(s) -> FLN -> Output(s), with asserts on
 * the FLN file that the FLN's converter wrote. Shapes in the file are physical (innermost dim
 * first, the SIMD dim in vectors of 32 lanes).
 */
class ShapeConvertTest {

    /**
     * Net 0 is always read. flnId picks the FLN file within it, and the tests here pass 1 or 2.
     */
    private static JsonObject convertFln(String fln, int flnId) throws Exception {
        return readFln(convert("shape/" + fln), 0, flnId);
    }

    /**
     * Only the first EndTdb is read; tests with several outputs, such as unstack, go through nodes
     * instead.
     */
    private static String endShape(JsonObject fln) {
        return dims(firstNode(fln, "EndTdb"), "inPortsMap", "in");
    }

    /**
     * Unlike dims, which reads a port's mant shape, this reads dimSizes from a field nested
     * directly in the node, such as offset or length.
     */
    private static String fieldDims(JsonObject node, String field) {
        return node.getAsJsonObject(field).get("dimSizes").toString();
    }

    @Test
    void reshapeRemovesTheZeroPadOfEachVector() throws Exception {
        // 16 vectors of 20 channels each are attached into 320 dense elements: 10 vectors
        JsonObject fln = convertFln("reshape", 1);
        List<JsonObject> attaches = nodes(fln, "AttachTdb");
        // 16 vectors are joined pairwise, which takes 15 attaches. Each vector holds 20 channels
        // in 32 lanes, leaving 12 lanes free for the next vector's elements to fill. 16 × 20 = 320
        // dense elements, and 320 / 32 = 10 vectors.
        assertEquals(15, attaches.size());
        assertEquals(20, attaches.get(0).get("nofElementsSecond").getAsInt());
        assertEquals(12, attaches.get(0).get("overlap").getAsInt());
        assertEquals("[10,1]", nodes(fln, "CopyEngTdb").stream().filter(n -> n.get("tag").getAsString().equals("FinalCopy"))
                .findFirst().orElseThrow().get("lengthSrc").toString());
        assertEquals("[10,1]", endShape(fln));
    }

    @Test
    void transformPermutesWidthAndHeightInEachProcess() throws Exception {
        // phy [C,W,H,B] = [1,8,4,1] with W and H swapped: [1,4,8,1], H cut in 4 slices of 2
        JsonObject fln = convertFln("transform", 1);
        List<JsonObject> permutes = nodes(fln, "CopyEngTdb").stream().filter(n -> n.has("outputShape")).toList();
        // The 8 H rows after the swap are split into 4 slices of 2, with one permuting copy per
        // slice. The Append then joins them back into [4,8].
        assertEquals(4, permutes.size());
        assertEquals("[4,2]", permutes.get(0).get("outputShape").toString());
        assertEquals("[4,1]", permutes.get(0).get("incSnk").toString());
        assertEquals("[4,8]", dims(firstNode(fln, "AppendTdb"), "outPortsMap", "output"));
        assertEquals("[1,4,8,1]", endShape(fln));
    }

    @Test
    void transposeTakesThePermutationFromItsAxisList() throws Exception {
        JsonObject fln = convertFln("transpose", 1);
        List<JsonObject> permutes = nodes(fln, "CopyEngTdb").stream().filter(n -> n.has("outputShape")).toList();
        // The permutation is given as an axis list here, yet it must produce the same 4 copies and
        // end shape as the transform test.
        assertEquals(4, permutes.size());
        assertEquals("[4,1]", permutes.get(0).get("incSnk").toString());
        assertEquals("[1,4,8,1]", endShape(fln));
    }

    @Test
    void transformPadPadsWidthInEveryProcess() throws Exception {
        JsonObject fln = convertFln("transformpad", 1);
        List<JsonObject> copies = nodes(fln, "CopyEngTdb");
        assertEquals(4, copies.size());
        // Of the four copies, only the first carries a before-pad (1 on dim 1) and only the last
        // an after-pad (2 on dim 1). Each copy moves 2 of the 8 rows, as its lengthSrc shows.
        assertEquals("[0,1,0]", copies.get(0).get("beforePad").toString());
        assertEquals("[0,2,0]", copies.get(3).get("afterPad").toString());
        assertEquals("[1,11,2]", copies.get(0).get("lengthSrc").toString());
        assertEquals("[1,11,8,1]", endShape(fln));
    }

    @Test
    void transformRemoveSimdPacksTheChannelsDensely() throws Exception {
        JsonObject fln = convertFln("transformremovesimd", 1);
        List<JsonObject> attaches = nodes(fln, "AttachTdb");
        assertEquals(15, attaches.size());
        // The last of the 15 attaches adds 20 elements with an overlap of 20. The result is the
        // same 10 dense vectors as the reshape test, but with the SIMD dim removed the end shape
        // is only [10].
        assertEquals(20, attaches.get(14).get("nofElementsSecond").getAsInt());
        assertEquals(20, attaches.get(14).get("overlap").getAsInt());
        assertEquals("[10]", endShape(fln));
    }

    @Test
    void sliceReadsTheRowsFromItsOffset() throws Exception {
        JsonObject fln = convertFln("slice", 1);
        JsonObject slice = firstNode(fln, "SliceTdb");
        // The slice starts 2 rows into dim 1 and takes 3 rows of 8 vectors, and the copy moves
        // exactly that length.
        assertEquals("[0,2,0]", fieldDims(slice, "offset"));
        assertEquals("[8,3,1]", fieldDims(slice, "length"));
        assertEquals("[8,3,1]", firstNode(fln, "CopyEngTdb").get("lengthSrc").toString());
        assertEquals("[1,8,3,1]", endShape(fln));

        // the same slice of a const input
        fln = convertFln("sliceconst", 1);
        // Exactly one ConstTdb must feed the slice, and the length and end shape must match the
        // placeholder case.
        assertEquals(1, nodes(fln, "ConstTdb").size());
        assertEquals("[8,3,1]", fieldDims(firstNode(fln, "SliceTdb"), "length"));
        assertEquals("[1,8,3,1]", endShape(fln));
    }

    @Test
    void sliceBiggerThanACopyDimIsCutAndConcatenated() throws Exception {
        // 16400 vectors in one dim, over the 4095 a padding copy takes
        JsonObject fln = convertFln("slicebig", 1);
        // Slices are filtered by a tag containing "SliceInDim", which keeps only the pieces the
        // big dim was cut into.
        List<JsonObject> pieces = nodes(fln, "SliceTdb").stream()
                .filter(n -> n.get("tag").getAsString().contains("SliceInDim")).toList();
        // 4 × 4095 = 16380 is less than 16400, so at least 5 pieces are needed. Each piece must
        // stay within 4095 and together they must cover all 16400 vectors.
        assertTrue(pieces.size() > 4, "pieces: " + pieces.size());
        int total = 0;
        for (JsonObject piece : pieces) {
            int length = piece.getAsJsonObject("length").getAsJsonArray("dimSizes").get(1).getAsInt();
            assertTrue(length <= 4095, "piece of " + length);
            total += length;
        }
        assertEquals(16400, total);
        // The Append takes one input per piece, and there is one copy per piece.
        assertEquals(pieces.size(), firstNode(fln, "AppendTdb").get("inputPortCounter").getAsInt());
        assertEquals(pieces.size(), nodes(fln, "CopyEngTdb").size());
        assertEquals("[1,16400,1,1]", endShape(fln));
    }

    @Test
    void concatAttachesTheSecondInputsChannels() throws Exception {
        // 16 + 24 channels: the second input starts 16 lanes into the first vector; lanes 8.. of
        // the second vector are masked
        JsonObject fln = convertFln("concat", 2);
        JsonObject attach = firstNode(fln, "AttachTdb");
        // The second input begins 16 lanes into the first vector and fills lanes 16..31 with 16 of
        // its channels. Its other 8 channels land in lanes 0..7 of the second vector, which is
        // what mask 0xFF keeps. 16 + 24 = 40 channels need 2 vectors.
        assertEquals(16, attach.get("overlap").getAsInt());
        assertEquals(24, attach.get("nofElementsSecond").getAsInt());
        assertEquals(0xFF, nodes(fln, "CopyEngTdb").stream().filter(n -> n.has("mask")).findFirst()
                .orElseThrow().get("mask").getAsInt());
        assertEquals("[2,4,4,1]", endShape(fln));

        // the same concat with a const first input of 16 channels
        fln = readFln(convert("shape/concatconst"), 0, 2);
        assertEquals(1, nodes(fln, "ConstTdb").size());
        assertEquals(16, firstNode(fln, "AttachTdb").get("overlap").getAsInt());
        assertEquals("[2,4,4,1]", endShape(fln));
    }

    @Test
    void stackAttachesTheInputsAlongTheNewDim() throws Exception {
        JsonObject fln = convertFln("stack", 2);
        JsonObject attach = firstNode(fln, "AttachTdb");
        // The second input adds 32 elements along dim 1, the new dim, which gives 2 in the
        // output's middle dim.
        assertEquals(32, attach.get("nofElementsSecond").getAsInt());
        assertEquals(1, attach.get("dimIdx").getAsInt());
        assertEquals("[4,2,1]", dims(attach, "outPortsMap", "output"));
        assertEquals("[1,4,2,1]", endShape(fln));
    }

    @Test
    void unstackCopiesEachRowToItsOutput() throws Exception {
        JsonObject fln = convertFln("unstack", 1);
        List<JsonObject> slices = nodes(fln, "SliceTdb");
        assertEquals(2, slices.size());
        // The second slice starts one step into dim 2; the first slice starts at zero.
        assertEquals("[0,0,1,0]", fieldDims(slices.get(1), "offset"));
        List<JsonObject> ends = nodes(fln, "EndTdb");
        assertEquals(2, ends.size());
        // output1 lies at 20480 bytes, vector 640
        assertEquals(640, mant(ends.get(1), "inPortsMap", "in").get("base").getAsInt());
        assertEquals(2, nodes(fln, "CopyEngTdb").size());
    }

    @Test
    void broadcastReadsTheSingleRowWithZeroIncrement() throws Exception {
        JsonObject fln = convertFln("broadcast", 1);
        JsonObject copy = firstNode(fln, "CopyEngTdb");
        // The 0 increment in the middle dim makes the copy re-read the same source row for each of
        // the 4 output rows.
        assertEquals("[1,0,8]", copy.get("incSrc").toString());
        assertEquals("[8,4,1]", copy.get("lengthSrc").toString());
        assertEquals("[1,8,4,1]", endShape(fln));
    }

    @Test
    void padPutsThePadsOnTheFirstAndLastPiece() throws Exception {
        // width 6 padded 2 before and 1 after, cut in 4 pieces of 1, 1, 1 and 3 rows
        JsonObject fln = convertFln("pad", 1);
        List<JsonObject> copies = nodes(fln, "CopyEngTdb");
        assertEquals(4, copies.size());
        // Only the first copy gets the 2-wide before-pad and only the last gets the 1-wide
        // after-pad. 6 + 2 + 1 = 9 is the padded size the Append produces.
        assertEquals("[0,2,0]", copies.get(0).get("beforePad").toString());
        assertEquals("[0,0,0]", copies.get(0).get("afterPad").toString());
        assertEquals("[0,1,0]", copies.get(3).get("afterPad").toString());
        assertEquals("[1,4,6]", copies.get(3).get("lengthSrc").toString());
        assertEquals("[1,9,6]", dims(firstNode(fln, "AppendTdb"), "outPortsMap", "output"));
        assertEquals("[1,9,6,1]", endShape(fln));
    }

    @Test
    void pad1dFromUnsignedToSignedShiftsEachPartByOneBit() throws Exception {
        // [40] unsigned padded 3 before and 5 after into a signed [48] of the same ml
        JsonObject fln = convertFln("pad1dUnsigned", 1);
        // 3 + 40 + 5 = 48. Every attach must carry the same -1 mantissa shift, so no part is left
        // at the unsigned scale.
        assertEquals(2, nodes(fln, "AttachTdb").size());
        for (JsonObject attach : nodes(fln, "AttachTdb")) {
            assertEquals(-1, attach.get("secondMantShift").getAsInt());
        }
    }

    @Test
    void gatherReadsItsInputFromL1() throws Exception {
        JsonObject fln = convertFln("gather", 2);
        JsonObject gather = firstNode(fln, "Gather1DTdb");
        assertEquals(8, gather.get("numOfElems").getAsInt());
        // The gather's input slice must be in L1_SDSPA as a [2,1] tensor. The gathered 8 elements
        // fit in the single vector of the [1,1] end shape.
        assertEquals("L1_SDSPA", mant(gather, "inPortsMap", "inputSlice").get("memBankName").getAsString());
        assertEquals("[2,1]", dims(gather, "inPortsMap", "inputSlice"));
        assertEquals("[1,1]", endShape(fln));
    }
}
