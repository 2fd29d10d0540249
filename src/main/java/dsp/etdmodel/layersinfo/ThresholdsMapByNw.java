package dsp.etdmodel.layersinfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The comparison thresholds of whole networks (run with no injection between FLNs), by network
 * name; the entry "Default" serves every network not named. Read from a JSON object that maps
 * each name to a list of CompareDetails, e.g.
 * {"Default": [{"compareType": "LSB_MAX", "threshold": 2.0}]}.
 */
public class ThresholdsMapByNw {
    public Map<String, List<CompareDetails>> thresholdMap = new LinkedHashMap<>();

    public static ThresholdsMapByNw fromJsonString(String jsonString) {
        Type mapType = new TypeToken<LinkedHashMap<String, List<CompareDetails>>>() {}.getType();
        ThresholdsMapByNw thresholds = new ThresholdsMapByNw();
        Map<String, List<CompareDetails>> map = new Gson().fromJson(jsonString, mapType);
        if (map != null) {
            thresholds.thresholdMap.putAll(map);
        }
        return thresholds;
    }
}
