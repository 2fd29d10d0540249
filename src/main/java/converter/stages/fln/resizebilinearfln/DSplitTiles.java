/*
 * Rewrites each single-channel resize box into a grid of smaller tile resizes, choosing the grid
 * so each tile's input and output fit a fixed budget. replaceAll finds every ResizeBilinear1ChBox
 * by type name and calls replaceOne. replaceOne picks the grid with tiles, splits the output
 * counts with getNItemsOutPerTile, and builds a substitute graph. In it one placeholder feeds a
 * slice and a tile resize per tile; each row of tiles is joined by a W concat, and the rows by an
 * H concat. Positions are 16.16 fixed point: getRate gives the input step per output item,
 * getStart the first position, and each later tile's slice offset and start follow from where the
 * previous tile ended.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.ResizeBilinear1ChBox;
import dsp.etdmodel.newboxes.boxes.ResizeBilinearTileBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DSplitTiles extends ConverterStage {

    /**
     * Shape indices of height and width; slices here always take channel offset 0 and length 1, as
     * the box holds one channel.
     */
    private static final int
            H_DIM_IDX = 0,
            W_DIM_IDX = 1;

    public DSplitTiles() {
        super("SplitTiles");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        var outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }


    public static NodeGraph replaceAll(NodeGraph inGraph) {

        var logger = TestOptions.getInstance().logger;
        logger.info("Splitting ifmap into tiles");

        var outGraph = inGraph;

        // First, find all relevant nodes
        var foundTags = FindNode.FindNodeTagsByType(outGraph, ResizeBilinear1ChBox.class.getSimpleName());
        // Tags are gathered before any replacement, and replaceOne returns the same graph object
        // it was given.
        for (int idx=0; idx< foundTags.size(); ++idx) {
            // Get relevant node
            var curNode = (ResizeBilinear1ChBox) outGraph.getNodeByTag(foundTags.get(idx));

            // Replace box
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }




    public static NodeGraph replaceOne(NodeGraph inGraph, ResizeBilinear1ChBox origNode) {

        // Extract ifmap dimensions
        var ifmap = (DTensorDesc) origNode.getPortData(origNode.getInPortName());
        var ifmapHeight = ifmap.getShape().get(H_DIM_IDX);
        var ifmapWidth = ifmap.getShape().get(W_DIM_IDX);

        var tag = origNode.getTag();

        // Keeps only the digits of the tag, e.g. "ResizeBilinearC3" gives "3", which suffixes the
        // placeholder and concat tags.
        var channel = tag.replaceAll("[\\D]", "");

        var nItemsOutX = origNode.getParamData(ResizeBilinear1ChBox.nItemsOutX).getInt();
        var nItemsOutY = origNode.getParamData(ResizeBilinear1ChBox.nItemsOutY).getInt();

        var halfPixelCenter = origNode.getParamData(ResizeBilinear1ChBox.halfPixelCenter).getBoolean();
        var modeNearest = origNode.getParamData(ResizeBilinear1ChBox.modeNearest).getBoolean();

        var originalH = origNode.getParamData("originalH").getInt();
        var originalW = origNode.getParamData("originalW").getInt();

        // Compute tiles in x and y dimensions
        var tileXY = tiles(ifmapHeight, ifmapWidth, nItemsOutX, nItemsOutY);

        var nofTilesX = tileXY.first;
        var nofTilesY = tileXY.second;

        // Prepare an empty graph for the substitute graph
        var sg = new NodeGraph();

        // Associative array of the input/output graph's ports that will be remapped to the substitute graph's ports
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        //Create PlaceHolder node
        var placeHolderSb = new PlaceHolderBox("ifmapPH"+channel, ifmap);
        sg.addNode(placeHolderSb);

        portMap.put(origNode.getInPortName(), new Tuple2<>(placeHolderSb, placeHolderSb.getInPortName()));

        var concatXSb = new ConcatBox("ConcatXTiles"+channel, H_DIM_IDX, nofTilesX, false);
        sg.addNode(concatXSb);

        // Rates are taken from originalH and originalW, not from the ifmap shape.
        long rateX = getRate(originalH, nItemsOutX, halfPixelCenter);
        long rateY = getRate(originalW, nItemsOutY, halfPixelCenter);

        // Splits outputs as evenly as possible, larger tiles first.
        int[] nItemsOutPerTileX = getNItemsOutPerTile(nItemsOutX, nofTilesX);
        int[] nItemsOutPerTileY = getNItemsOutPerTile(nItemsOutY, nofTilesY);

        // If the original H/W is 1, the start is calculated from the ifmap dimension instead
        int HForStartCalc = originalH == 1 ? ifmapHeight : originalH;
        int WForStartCalc;

        // The start may span whole input pixels: its integer part becomes the first slice offset
        // and only the fraction is kept. E.g. a 4x half-pixel downscale gives rate 262144 and
        // start 98304, so offsetX 1, startX 32768, prevPosX 1.5.
        int startX = getStart(HForStartCalc, rateX, halfPixelCenter, modeNearest);

        double prevPosX = ((double) startX / (double) Math.pow(2, 16));
        int offsetX = (startX / (int) Math.pow(2,16)) ;
        startX = startX % (int) Math.pow(2,16);

        // For a one-item tile, epsilon lifts the ceiling of a zero start to 1, so the input tile
        // is 2, the size tiles() assumes.
        double epsilon = Math.pow(10, -30);
        double rateFloatY = rateY / Math.pow(2,16);
        double rateFloatX = rateX / Math.pow(2,16);
        for(int x=0; x<nofTilesX; x++) {
            // The Y start is recomputed for each row of tiles, because the inner loop advances
            // offsetY and startY.
            WForStartCalc = originalW == 1 ? ifmapWidth : originalW;
            int startY = getStart(WForStartCalc, rateY, halfPixelCenter, modeNearest);

            double prevPosY = (startY / Math.pow(2,16));
            int offsetY = startY / (int) Math.pow(2,16);
            startY = startY % (int) Math.pow(2,16);

            int nItemsOutTileX = nItemsOutPerTileX[x];

            // Create a concat node in the Y dimension
            var concatYSb = new ConcatBox("ConcatYTiles"+channel+"X"+x, W_DIM_IDX, nofTilesY, false);
            sg.addNode(concatYSb);
            // Each row's W concat feeds input x of the H concat, so rows stack in x order.
            sg.addEdge(concatYSb, concatXSb, new EdgeInfo(concatYSb.getOutPortName(), "input"+x));

            for(int y=0; y<nofTilesY; y++) {

                int nItemsOutTileY = nItemsOutPerTileY[y];

                // Input rows needed: the ceiling of the last output's position plus one neighbour.
                // E.g. startX 0, 4 items and rate 32768 give ceil(98304/65536)+1 = 3.
                int inTileX = (int) Math.ceil((startX + (nItemsOutTileX - 1.0 + epsilon) * rateX)/ Math.pow(2, 16)) + 1 ;
                int inTileY = (int) Math.ceil((startY + (nItemsOutTileY - 1.0 + epsilon) * rateY)/ Math.pow(2, 16)) + 1 ;
                if (ifmapHeight == 1) {
                    if (nItemsOutX == 1)
                        // Special case: single input and output row,
                        // the in tile needs only 1 row
                        inTileX = 1;
                }
                if (ifmapWidth == 1) {
                    if (nItemsOutY == 1)
                        inTileY = 1;
                }

                // Clamps each slice so it ends at the ifmap edge measured from its offset.
                inTileX = Math.min(ifmapHeight - offsetX, inTileX);
                inTileY = Math.min(ifmapWidth - offsetY, inTileY);
                List<Integer> ifmapOffset = List.of(offsetX, offsetY, 0);
                List<Integer> ifmapLength = List.of(inTileX, inTileY, 1);
                List<Integer> ifmapInc = List.of(1, 1, 1);
                // Create ifmap slice
                var sliceSb = new SliceBox("ifmapTileH" + x + "W" + y, ifmapOffset, ifmapInc, ifmapLength, ifmap);
                // Since DescOut was created at null, we calculate shape at calcOutDesc
                sliceSb.calcOutDesc();
                // Add node to graph
                sg.addNode(sliceSb);
                // Add edge: from placeholder to slice
                sg.addEdge(placeHolderSb, sliceSb, new EdgeInfo(placeHolderSb.getOutPortName(), sliceSb.getInPortName()));

                // create tile resize

                long protectedRateX = fixRate(startX, nItemsOutTileX, rateX);
                // Both rates lose one when the tile's last output would fall exactly on an input
                // sample; see fixRate.
                long protectedRateY = fixRate(startY, nItemsOutTileY, rateY);

                // The int cast and Math.max keep the rates handed to the tile box at zero or
                // above.
                var resizeBilinearTileSb = new ResizeBilinearTileBox(
                        tag+"Tile"+x+" "+y,
                        (DTensorDesc) sliceSb.getPortData(sliceSb.getOutPortName()),
                        nItemsOutTileX, nItemsOutTileY,
                        startX, startY,
                        Math.max(0, (int) protectedRateX), Math.max(0, (int) protectedRateY),
                        modeNearest);

                sg.addNode(resizeBilinearTileSb);
                // Add edge: from slice to resize
                sg.addEdge(sliceSb, resizeBilinearTileSb, new EdgeInfo(sliceSb.getOutPortName(), resizeBilinearTileSb.getInPortName()));

                // Add edge: from resize to ConcatY
                sg.addEdge(resizeBilinearTileSb, concatYSb, new EdgeInfo(resizeBilinearTileSb.getOutPortName(), "input"+y));

                // prep start for next tile
                double currentPosY = prevPosY + nItemsOutTileY * rateFloatY;
                // The next start is the previous absolute position plus item count times the float
                // rate. The floor becomes the slice offset and the fraction, times 65536, the
                // start. E.g. 1.5 plus 4 items at 0.5 gives 3.5, so offset 3, start 32768.
                int currentTileYOffset = (int) Math.floor(currentPosY);
                int currentStartY = (int) ((currentPosY - currentTileYOffset) * Math.pow(2,16));

                offsetY = currentTileYOffset;
                startY = currentStartY;
                prevPosY = currentPosY;
            }

            // Same advance along H, done once per finished row of tiles.
            double currentPosX = prevPosX + nItemsOutTileX * rateFloatX;
            int currentTileXOffset = (int) Math.floor(currentPosX);
            int currentStartX = (int) ((currentPosX - currentTileXOffset) * Math.pow(2,16));

            offsetX = currentTileXOffset;
            startX = currentStartX;
            prevPosX = currentPosX;
        }

        // The H concat's output takes over the original box's output port.
        portMap.put(origNode.getOutPortName(), new Tuple2<>(concatXSb, concatXSb.getOutPortName()));

        var replaceNode = new BoxesReplacer();
        // remove original node, add sg, inject portMap, clone attributes and descriptors
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }

    /**
     * Decrements the rate when start + rate*(length-1) has zero low 16 bits. E.g. start 0, rate
     * 65536, length 3 gives 131072, so the rate becomes 65535. With length 1 only start is tested.
     */
    private static long fixRate(int start, int length, long rate) {
        long newRate = rate;
        if(((start + rate * (length - 1)) & 0xffff) == 0)
            newRate--;

        return newRate;
    }



    /**
     * Prints the grid and per-tile output counts for a 1x50000 input resized to 5970x1.
     */
    public void testy(){
        int hIn = 1;
        int wIn = 50000;
        int hOut = 5970;
        int wOut = 1;

        var p = tiles(hIn, wIn, hOut, wOut);
        System.out.println(p.first + " " + p.second);
        var outPerTileX = getNItemsOutPerTile(hOut, p.first);
        var outPerTileY = getNItemsOutPerTile(wOut, p.second);
        System.out.println(Arrays.toString(outPerTileX));
        System.out.println(Arrays.toString(outPerTileY));
    }

    /**
     * Tries every x by y grid up to the output size. It keeps the fewest tiles whose input tile
     * area plus output tile area is under 1000, and on ties the first found, i.e. the smaller x.
     * If none fits it returns (-1, -1). E.g. 20x20 to 40x40: (1,1) costs 2000, (1,2) exactly 1000,
     * and (1,3) costs 20*7+40*14=700, so the result is (1,3).
     */
    private static Tuple2<Integer, Integer> tiles(int hIn, int wIn, int hOut, int wOut){
        int memory, nofTiles, minNofTiles = Integer.MAX_VALUE;
        int minX = -1, minY = -1;
        for(int x=1; x<=hOut; x++)
            for(int y=1; y<=wOut; y++) {
                // An input tile is never under 2 rows or columns.
                int tileHSize = (int) Math.max(2, Math.ceil((double) hIn/x));
                int tileWSize = (int) Math.max(2, Math.ceil((double) wIn/y));

                // Special case:
                // one output item per tile uses an input tile size of 2
                if(x == hOut)
                    tileHSize = 2;

                if(y == wOut)
                    tileWSize = 2;

                memory = (int) ((tileHSize * tileWSize) + (Math.ceil((double) hOut/x) * Math.ceil((double) wOut/y)));
                if(memory < 1000) {
                    nofTiles = x * y;
                    if(nofTiles < minNofTiles) {
                        minNofTiles = nofTiles;
                        minX = x; minY = y;
                    }
                }
            }

        return new Tuple2<>(minX, minY);
    }

    /**
     * Half-pixel mode gives dim*65536/nItemsOut, e.g. 10 to 20 gives 32768. Otherwise (dim-1)<<16
     * spread over nItemsOut-1 gaps, e.g. 5 to 9 gives 32768. That rate is lowered to 32767 because
     * the last output would land exactly on the last input.
     */
    private static long getRate(int ifmapDim, int nItemsOut, boolean halfPixelCenter) {
        // resize has two types
        // 1) take pixel center from ifmap
        // 2) take pixel begin from ifmap -> require special case of nItemsOut = 1
        long rate;
        if(halfPixelCenter) {
            rate = (int) Calc.trustedDiv((ifmapDim) * (Math.pow(2, 16)), nItemsOut);
        }
        else {
            rate = (((long) ifmapDim - 1) << 16);
            if (nItemsOut != 1) {
                rate = ((((long) ifmapDim - 1) << 16) / (nItemsOut - 1));
            }

            if ((rate * (nItemsOut - 1)) >> 16 == ifmapDim - 1)
                rate = rate - 1;
        }

        return rate;
    }

    /**
     * Without half-pixel centers the start is 0, or 32768 for a size-1 bilinear dimension.
     */
    private static int getStart(int ifmapDim, long rate, boolean halfPixelCenter, boolean modeNearest) {
        if(!halfPixelCenter) {
            // Special case of bilinear mode and ifmapDim = 1
            if(ifmapDim == 1 && !modeNearest)
                return 32768;
            return 0;
        }

        // Half-pixel start is (rate-65536)/2. When negative one pixel is added, e.g. rate 32768
        // gives -16384, then 49152. A size-1 nearest dimension is clamped to 0 instead.
        int start = (int) ((rate - (Math.pow(2,16))) / 2);

        if(start < 0 && !(ifmapDim == 1 && modeNearest)) {
            return start + (int) Math.pow(2, 16);
        }

        if(ifmapDim == 1 && modeNearest || start < 0)
            start = 0;

        return start;
    }


    /**
     * Each tile takes the ceiling of remaining items over remaining tiles, e.g. 10 over 3 gives
     * [4, 3, 3].
     */
    private static int[] getNItemsOutPerTile(int nItemsOut, int nofTiles) {
        int[] outPerTile = new int[nofTiles];

        int remainingItemsOut = nItemsOut;
        int remainingNofTiles = nofTiles;
        for(int i=0; i<nofTiles; i++) {
            outPerTile[i] = (int) Math.ceil(((double) remainingItemsOut ) / remainingNofTiles);
            remainingItemsOut -= outPerTile[i];
            remainingNofTiles--;
        }

        return outPerTile;
    }
}
