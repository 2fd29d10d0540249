package network.parser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs EtdModelGeneration, as Main does, on a logic model directory under src/test/resources and
 * reads what it wrote.
 */
public final class ConvertTestSupport {

    private ConvertTestSupport() {
    }

    public static Path resourceDir(String dir) throws Exception {
        return Path.of(ConvertTestSupport.class.getClassLoader().getResource(dir).toURI());
    }

    /**
     * Converts the logic model in the test resource directory dir into a new temporary directory
     * and returns that directory.
     */
    public static Path convert(String dir, boolean debugMode, boolean testMode, String logLevel) throws Exception {
        Path out = Files.createTempDirectory("dspconv");
        new EtdModelGeneration(resourceDir(dir).toString(), out.toString(), debugMode, testMode, logLevel, 3).exec();
        return out;
    }

    public static Path convert(String dir) throws Exception {
        return convert(dir, false, false, "off");
    }

    public static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * The FLN file of net netId, FLN flnId, that a conversion into out wrote.
     */
    public static JsonObject readFln(Path out, int netId, int flnId) throws IOException {
        return readJson(out.resolve("net" + netId + "_fln" + flnId + ".json"));
    }

    /**
     * The node types of the boxes in an FLN file, in file order.
     */
    public static List<String> nodeTypes(JsonObject fln) {
        List<String> types = new ArrayList<>();
        for (JsonElement node : fln.getAsJsonArray("nodes")) {
            types.add(node.getAsJsonObject().get("nodeType").getAsString());
        }
        return types;
    }

    /**
     * The first box of that node type in an FLN file.
     */
    public static JsonObject firstNode(JsonObject fln, String nodeType) {
        for (JsonElement node : fln.getAsJsonArray("nodes")) {
            if (node.getAsJsonObject().get("nodeType").getAsString().equals(nodeType)) {
                return node.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + nodeType + " in " + nodeTypes(fln));
    }

    /**
     * The number of boxes of that node type in an FLN file.
     */
    public static int count(JsonObject fln, String nodeType) {
        return Collections.frequency(nodeTypes(fln), nodeType);
    }

    /**
     * The boxes of that node type in an FLN file, in file order.
     */
    public static List<JsonObject> nodes(JsonObject fln, String nodeType) {
        return fln.getAsJsonArray("nodes").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(node -> node.get("nodeType").getAsString().equals(nodeType)).toList();
    }

    /**
     * The box with that tag in an FLN file.
     */
    public static JsonObject node(JsonObject fln, String tag) {
        return fln.getAsJsonArray("nodes").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(node -> node.get("tag").getAsString().equals(tag)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + tag));
    }

    /**
     * The mantissa of port port in the ports map ports ("inPortsMap" or "outPortsMap") of a box.
     */
    public static JsonObject mant(JsonObject node, String ports, String port) {
        return node.getAsJsonObject(ports).getAsJsonObject(port).getAsJsonObject("mant");
    }

    /**
     * The dim sizes of a port's mantissa, as "[a,b,...]".
     */
    public static String dims(JsonObject node, String ports, String port) {
        return mant(node, ports, port).getAsJsonObject("shape").get("dimSizes").toString();
    }

    /**
     * The memory bank of a port's mantissa.
     */
    public static String bank(JsonObject node, String ports, String port) {
        return mant(node, ports, port).get("memBankName").getAsString();
    }

    /**
     * "bank:base" of a port's mantissa.
     */
    public static String place(JsonObject node, String ports, String port) {
        return bank(node, ports, port) + ":" + mant(node, ports, port).get("base").getAsInt();
    }

    /**
     * The l2staticData.bin that a conversion into out wrote, little endian.
     */
    public static ByteBuffer staticData(Path out) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(out.resolve("l2staticData.bin"))).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Asserts that every L2 and L1_SDSPA port of an FLN file has an address.
     */
    public static void assertAllocated(JsonObject fln) {
        for (JsonElement node : fln.getAsJsonArray("nodes")) {
            for (String ports : new String[]{"inPortsMap", "outPortsMap"}) {
                for (Map.Entry<String, JsonElement> port : node.getAsJsonObject().getAsJsonObject(ports).entrySet()) {
                    JsonObject mant = port.getValue().getAsJsonObject().getAsJsonObject("mant");
                    String bank = mant.get("memBankName").getAsString();
                    if (bank.equals("L2") || bank.equals("L1_SDSPA")) {
                        assertTrue(mant.has("base") && mant.get("base").getAsInt() >= 0,
                                node.getAsJsonObject().get("tag").getAsString() + "." + port.getKey() + " has no address");
                    }
                }
            }
        }
    }
}
