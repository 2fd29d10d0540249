package converter.stages.sb2tdb.general;

/**
 * Each state combines whether the memory is in use now with whether it is used later.
 */
public enum MemStatus {
    Free,  // not in use and will not be used in future aka unused
    CurrentlyFree, // not in use now, but will be in future (aka released)
    BusyButCanBeReleased,  // in use. will be released in future
    CurrentlyBusy; // in use now and will be used in future
}
