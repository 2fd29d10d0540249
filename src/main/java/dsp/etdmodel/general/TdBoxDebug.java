/*
 * Dumps the port descriptors of a TdBox graph to a CSV file for debugging. writeInOutPortsInfo
 * writes a header row, then passes each node's in ports and then its out ports to writePorts,
 * which writes one row per port. Any failure is logged rather than thrown, and the writer is
 * closed in the finally block even when a row fails.
 */
package dsp.etdmodel.general;

import dsp.common.CsvToolWrite;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;

import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Debug output of a TdBox graph.
 */
public class TdBoxDebug {

    /**
     * Writes one CSV row per port of every box: the box, the port and direction, and the shape,
     * bank, base and increments of the mantissa and of the exponent.
     */
    public static void writeInOutPortsInfo(NodeGraph graph, String csvPath) {
        // The writer starts as null so that the finally block closes it only if the file was
        // actually opened.
        CsvToolWrite writer = null;
        try {
            writer = new CsvToolWrite(csvPath);
            writer.writeNext(new String[]{"NodeType", "Tag", "Direction", "Port", "Type",
                    "MantShape", "MantMemBank", "MantBase", "MantMeminc", "MantUnsigned",
                    "ExpShape", "ExpMemBank", "ExpBase", "ExpMeminc"});
            for (Node node : graph.nodes()) {
                // The cast assumes that every node is a TdBox. Any other node throws a
                // ClassCastException, which the catch below logs, and the file then ends with the
                // rows written so far.
                TdBox tdBox = (TdBox) node;
                writePorts(writer, tdBox, "in", tdBox.getInPortsMap());
                writePorts(writer, tdBox, "out", tdBox.getOutPortsMap());
            }
        } catch (Exception e) {
            TestOptions.getInstance().logger.error(e);
        } finally {
            // Closing has its own try so that a failure while closing is logged and not thrown out
            // of the method.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                TestOptions.getInstance().logger.error(e);
            }
        }
    }

    private static void writePorts(CsvToolWrite writer, TdBox tdBox, String direction,
                                   Map<String, EtensorDescriptor> ports) {
        for (Map.Entry<String, EtensorDescriptor> entry : ports.entrySet()) {
            EtensorDescriptor desc = entry.getValue();
            TensorDescriptor mant = desc.getMant();
            TensorDescriptor exp = desc.getExp();
            // Each field goes through String.valueOf, so a port with no bank, base or meminc is
            // written as "null" instead of stopping the dump. The column order matches the header
            // row.
            writer.writeNext(new String[]{tdBox.getNodeType(), tdBox.getTag(), direction, entry.getKey(),
                    String.valueOf(desc.getType()),
                    String.valueOf(mant.getShape()), String.valueOf(mant.getMemBankName()),
                    String.valueOf(mant.getBase()), String.valueOf(mant.getMeminc()), String.valueOf(mant.getUnsigned()),
                    String.valueOf(exp.getShape()), String.valueOf(exp.getMemBankName()),
                    String.valueOf(exp.getBase()), String.valueOf(exp.getMeminc())});
        }
    }
}
