package dsp.etdmodel.general;

import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks of a whole network model, run once all its FLNs are in.
 */
public class NwModelChecks {

    public static void allChecks(NwModel nwModel) {
        checkUniqueFlnIds(nwModel);
        checkStaticDataOverlaps(nwModel);
    }

    private static void checkUniqueFlnIds(NwModel nwModel) {
        Set<Integer> flnIds = new HashSet<>();
        for (FlnSingleDesc fln : nwModel.getFlns()) {
            TestOptions.getInstance().assertion(flnIds.add(fln.getFlnId()),
                    "net " + nwModel.getNetId() + ": FLN id " + fln.getFlnId() + " appears twice");
        }
    }

    /**
     * Two static data regions may share L2 bytes only where they hold the same values, as when two
     * FLNs store the exponents of the same input.
     */
    private static void checkStaticDataOverlaps(NwModel nwModel) {
        List<StaticData.Region> regions = new ArrayList<>(nwModel.getStaticData().getRegions());
        regions.sort(Comparator.comparingInt(region -> region.byteOffset));
        for (int i = 0; i < regions.size(); i++) {
            StaticData.Region first = regions.get(i);
            int firstEnd = first.byteOffset + first.bytes.length;
            for (int j = i + 1; j < regions.size() && regions.get(j).byteOffset < firstEnd; j++) {
                StaticData.Region second = regions.get(j);
                int overlapEnd = Math.min(firstEnd, second.byteOffset + second.bytes.length);
                boolean same = Arrays.equals(first.bytes, second.byteOffset - first.byteOffset, overlapEnd - first.byteOffset,
                        second.bytes, 0, overlapEnd - second.byteOffset);
                TestOptions.getInstance().assertion(same, "net " + nwModel.getNetId() + ": static data of " + first.owner
                        + " and " + second.owner + " overlap in L2 with different values");
            }
        }
    }
}
