// Stand-in for the host platform: the bit indexes of the rows assigned to one org.
package kd.bos.bd.pojo;

import org.roaringbitmap.RoaringBitmap;

public class BaseDataUseRelBit {

    private final RoaringBitmap bit;

    public BaseDataUseRelBit(RoaringBitmap bit) {
        this.bit = bit;
    }

    public RoaringBitmap getBit() {
        return bit;
    }
}
