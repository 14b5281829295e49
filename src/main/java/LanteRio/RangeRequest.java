/*
 * Tracks one ranged attribute of one entry. Each nextRange moves from forward by step, so a first
 * part of 1500 values leads to 1500-*, then 3000-*, then 4500-*.
 */
package LanteRio;

/**
 * The next range of a multi-valued attribute that the server sent in parts. The first part's
 * size is the step of every later request.
 */
class RangeRequest {
    final int entryIndex;
    final String dn;
    final String attribute;
    private final int step;
    private int from;

    RangeRequest(int entryIndex, String dn, String attribute, int from) {
        this.entryIndex = entryIndex;
        this.dn = dn;
        this.attribute = attribute;
        this.step = from;
        this.from = from;
    }

    /** The attribute to request, such as "member;range=1500-*". */
    String getRangeAttribute() { return attribute + ";range=" + from + "-*"; }

    void nextRange() { from += step; }
}
