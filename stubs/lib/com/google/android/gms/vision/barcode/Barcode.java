// Stand-in for play-services-vision's Barcode (its detector needs Google Play services on a device).
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;
}
