/*
 * Maps an identity node's static data: the value under input0, if present, is passed on unchanged
 * under output0, and every other input entry is dropped, so the result has zero or one entry.
 */
package converter.stages.staticConvert.staticImplement;

import converter.stages.staticConvert.StaticDataGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.general.StaticInfo;

public class IdentityStaticImplement extends StaticDataGenerator {

    public static Map<String, StaticInfo> getStaticImplement(Map<String, StaticInfo> dataMap, String tag) {
        Map<String, StaticInfo> outputDataMap = new LinkedHashMap<>();
        // Every entry is scanned, so input0 is found wherever it sits in the input map's order.
        for (Map.Entry<String, StaticInfo> entryPortMap : dataMap.entrySet()) {
            if (entryPortMap.getKey().equals("input0")) {
                outputDataMap.put("output0", entryPortMap.getValue()
                );
            }
        }

        return outputDataMap;
    }

}
