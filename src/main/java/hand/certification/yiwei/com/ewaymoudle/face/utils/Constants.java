package hand.certification.yiwei.com.ewaymoudle.face.utils;

public class Constants {

    /** The last anti-spoofing score: 0.99 until a check sets it; under 0.99 passes. */
    public static double SCORE = 0.99;
}
