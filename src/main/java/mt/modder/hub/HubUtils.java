/*
 * Reads a protected config asset and checks its date against the current time, and also converts
 * dp to pixels, loads asset bitmaps, builds a styled button, reads streams to text and runs
 * entrance, pulse and exit animations for an image and a layout. The multi-step methods keep their
 * progress in a short label string built by xorSubstring and loop on a switch over
 * FlowControlA.stateOf(label) XOR a per-method constant. A case does one step and usually stores
 * the next label; a case that leaves the label unchanged sends the loop back through the switch
 * with the same label. Constants are stored masked and unmasked with ~a & K | ~K & a, which equals
 * a ^ K. Text such as the asset path, date pattern, colours and property names comes from keyData
 * through FlowControl decode helpers given a start, end and mask. checkExpiry reaches
 * VMPPBridge.invoke through callBridgeString and applyConfig, and animateEntrance starts
 * pulseImage.
 */
package mt.modder.hub;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;

import noxid.fox.sckit.VMPPBridge;

import org.json.JSONObject;

// Each routine runs as a loop whose next step is chosen by an encoded string label.
public class HubUtils {

    // Encoded step labels, read through xorSubstring.
    private static short[] xorData={
            7509,7508,7506,862,849,862,4664,4658,10302,10288,6944,6946,6949,10287,10258,10260,631,635,628,
            1705,1706,1711,120,127,123,11072,11087,11072,2769,2773,2774,5461,5460,5487,6064,6065,683,661,674,
            489,491,494,661,657,5322,5327,5326,2323,2323,2324,7169,7173,7170,6336,6397,6339,5695,5695,
            5689,5064,5070,5065,1017,1012,1022,5176,5122,5180,2643,2649,2655,1025,1038,1036,7366,7370,2524,
            2525,2527,7042,7052,7045,274,303,303,10579,10581,4424,4421,4421,7037,6976,7037,11016,11022,
            5710,5753,5697,880,886,886,6418,6419,6421,2261,2258,2256,94,103,88,7230,7174,7231,2406,2412,
            2414,7186,7189,7191,9126,9105,9117,6305,6311,6296,7522,7524,7524,6855,6851,6851,1321,1297,1298,
            1215,1208,1159,2000,2005,2003,6248,6255,6228,7061,7058,7085,8289,8278,8282,4604,4602,4602,3890,
            3849,3893,3256,3262,3261,9656,9606,9615,4569,4579,4576,5518,5512,5515,8000,8000,8003,3111,3101,
            3114,1077,1073,1073,980,1001,983,7164,7106,7115,7263,7257,7248,3760,3774,3760,8342,8345,8342,
            2792,2789,2792,3008,3068,5037,5035,5026,3345,3373,3351,6236,6251,6227,3130,3126,3123,5254,5255,
            5251,4383,4376,4381,5849,5845,5846,3328,3329,3333,5119,5110,5108,2,4,3,5172,5177,5174,5925,5927,
            5927,5254,5256,5263,4621,4619,4616,8760,8707,8767,2409,2415,2414,8855,8855,8854,1774,1763,1761,
            5475,5475,5478,8918,8916,8917,5768,5772,5771,2464,2465,2467,598,598,594,5375,5312,5375,3982,4022,
            4019,6545,6547,6547,3244,3240,3247,2278,2273,2276,5135,5129,5128,8810,8811,8809,8124,8066,8075,
            6323,6322,6325,9405,9349,9344,9114,9114,9115,6693,6695,6695,7668,7668,7668,56,4,6839,6834,6836,
            2032,2042,1991,7755,7752,7756,562,565,566,6406,6403,6405,1176,1177,1185,269,258,263,1994,1995,2036,
            2428,2428,2418,719,712,715,4452,4454,4454,2129,2141,2141,244,251,252,448,455,449,6483,6505,6511,
            2730,2728,2728,951,947,8956,8955,8959,2014,2014,2007,5952,5954,5952,2018,2019,2016,1821,1821,
            1817,9011,9012,9009,2346,2322,2326,5412,5410,5409,9540,9536,9539,2266,2262,2268,8219,8217,
            1149,1148,1151,5369,5375,5373,5651,5650,5651,6295,6302,4554,4555,4555,1265,1265,1270,30,26,26,
            4914,4875,3162,3174,6590,6584,6585,4415,4360,4402,1292,1292,1289,7041,7053,7041,272,298,296,
            4500,4525,4498,1176,1180,1191,9646,9633,9646,4376,4384,4384,9379,9389,9390,2057,2060,2058,2110,
            2106,6800,6826,6813,1680,1693,1690,3729,3737,3758,1008,1008,974,5686,5680,5680,7602,7615,7613,
            9634,9625,9634,1243,1240,1244,2267,2265,2267,8010,8012,8013,7905,7907,7900,3914,3912,3905,6031,
            6067,8177,8182,8178,4423,4417,4423,7386,7394,7394,7525,7521,7524,8729,8732,8726,5909,5907,5718,
            5712,5713,3136,3196,3193,5736,5739,5737,4619,4657,4619,7859,7823,7822,9190,9190,9194,5942,5937,
            5903,9221,9279,9266,6714,6713,6719,6054,6056,6054,2086,2077,2080,792,785,798,1227,1230,1224,
            8267,8266,8266,457,453,870,863,862,277,278,274,454,456,460,2791,2790,2792,5323,5325,5362,9894,
            9890,9881,7496,7536,7036,7028,6979,6887,6893,6864,4947,4974,4947,5023,5022,5018,6495,6489,6491,
            2803,2760,2803,2206,2205,2201,5819,5820,5766,5671,5661,5674,3705,3653,3648,8322,8332,8328,
            113,120,70,9267,9231,9268,9313,9312,9313,9170,9170,9198,6798,6795,6797,3849,3890,3853,41,43,43,
            5392,5419,5419,6438,6434,6432,3280,3287,4971,4969,4944,1373,1365,1363,432,441,435,2854,2848,2848,
            3514,3510,3518,205,250,250,8735,8735,8744,6279,6277,6275,8368,8372,8374,3397,3396,3398,597,593,
            606,4011,4012,4009,5512,5558,5553,6843,6786,6843,4346,4290,1884,1880,1887,6858,6852,6851,6907,
            6908,6852,5089,5095,5095,5439,5437,5438,7675,7673,7674,4255,4263,4255,7765,7772,7778,6515,6518,
            6478,3221,3247,3224,6486,6487,6486,139,138,141,4079,4050,4049,8421,8431,8418,7830,7849,7830,
            4305,4306,4307,9215,9209,9210,3463,3463,3462,9487,9526,9473,8863,8868,8859,7777,7777,7777,7302,
            7298,7303,8877,8866,8872,1499,1501,1496,6846,6841,6845,5015,5032,5036,2047,2044,2040,4735,4678,
            4677,3564,3557,3557,5989,5979,5988,3089,3090,3091,3567,3565,3561,7066,7064,7071,2606,2577,2585,
            7818,7818,7816,1920,1979,1922,9714,9712,9719,1672,1676,1713,4711,4706,4706,334,335,329,9751,9749,
            9745,5636,5691,5637,3107,3110,3102,9502,9497,9503,4696,4689,4710,5071,5056,5066,1574,1582,1561,
            8047,8046,8022,6979,6985,3894,3891,3854,8185,8179,8185,7097,7101,7045,9961,9958,9961,7530,7531,
            7533,71,65,68,8748,8741,8749,7833,7827,7827,309,310,309,6199,6192,6197,2681,2686,2680
    };
    // Encoded text table read through the FlowControl decode helpers.
    private static final short[] keyData={1401,1385,1308,1391,1387,1304,1391,671,655,652,655,762,645,762,2949,
            2964,2967,2975,2960,3040,2965,1437,1423,1415,1417,1416,1530,1420,494,490,508,2880,2907,2898,2878,
            2849,2854,2853,1901,1900,1918,1813,1792,1485,1481,1503,905,948,904,941,952,941,1205,1205,1278,
            1180,1180,1278,1192,1192,1192,1192,2790,2779,2771,2762,2769,2758,2807,2758,2779,2775,1444,1414,
            1421,1421,1420,1435,1462,1441,1436,1419,1462,1440,1418,1414,1415,1700,1689,1668,1692,1685,2184,
            2208,2230,2230,2212,2210,2208,920,935,957,935,954,908,954,928,922,939,950,954,2751,2690,2707,2702,
            2744,2702,2708,2734,2719,2690,2702,1615,1631,1629,1616,1625,1636,1935,1951,1949,1936,1945,1957};

    // Reads the encrypted asset config, hands it to applyConfig and compares its date entry with now.
    public static void checkExpiry(Activity activity) {
        // The starting label; the switch key is FlowControlA.stateOf(s) XOR 0x1ac929, so each case
        // value below is matched against that XOR and not against stateOf itself.
        String s = xorSubstring(0, 3, 7092);
        JSONObject config = null;
        // Nine-slot constant pool created in case 26510; slots 0 to 8 feed formatStart, pathStart,
        // pathEnd, keyStart, keyMask, pathMask, keyEnd, formatMask and formatEnd, in that order.
        Object[] values = null;
        // pathTable, formatTable and keyTable are all set to keyData; only their start, end and
        // mask differ, so each one selects a different piece of decoded text.
        short[] pathTable = null;
        AssetManager assets = null;
        int pathStart = 0;
        int pathMask = 0;
        SimpleDateFormat dateFormat = null;
        int pathEnd = 0;
        int formatMask = 0;
        short[] formatTable = null;
        int formatEnd = 0;
        int formatStart = 0;
        int keyMask = 0;
        short[] keyTable = null;
        int keyEnd = 0;
        int keyStart = 0;
        // expiry and now are both written only in case 2284 and read in case 26575; reading them
        // earlier throws NullPointerException inside that case's try, which sends the loop to the
        // error path.
        Date expiry = null;
        Date now = null;
        Object[] holder = null;
        while (true) {
            // Set by whichever catch fires; the break that follows leaves the switch and reaches
            // the shared error handling after it.
            Exception e;
            switch (FlowControlA.stateOf(s) ^ 0x1ac929) {
                case 5:
                    // Cases that only test a FlowControl value move the label when the test
                    // passes; otherwise the label is kept and the same case is reached again.
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(3, 6, 1465);
                    }
                    continue;
                case 239:
                    if (FlowControlA.value() < 0) {
                        s = xorSubstring(8, 10, 11990);
                    }
                    continue;
                case 2284:
                    {
                        // These three lines compute keyStart ^ 0x364dd, keyEnd ^ 0x84c763 and
                        // keyMask ^ 0xbb661, undoing the masking of the slots copied from
                        // values[3], values[6] and values[4].
                        int start = ~keyStart & 0x364dd | ~0x364dd & keyStart;
                        int end = ~keyEnd & 0x84c763 | ~0x84c763 & keyEnd;
                        int mask = ~keyMask & 0xbb661 | ~0xbb661 & keyMask;
                        Date parsed;
                        try {
                            // The decoded key names the config entry that holds the date. A
                            // missing entry makes getString throw JSONException, and text that
                            // does not fit the pattern makes parse throw ParseException; both go
                            // to the error path.
                            parsed = dateFormat.parse(config.getString(FlowControlC.decode(keyTable, start, end, mask)));
                            // now is taken only after a successful parse, so it is never set for a
                            // date that could not be read.
                            now = new Date();
                        } catch (Exception ex) {
                            e = ex;
                            break;
                        }
                        s = xorSubstring(19, 22, 72);
                        // expiry is written only when the parse above succeeded, so a failed
                        // attempt leaves it as it was.
                        expiry = parsed;
                        continue;
                    }
                case 2934:
                    // These slot writes sit outside any try, so reaching this case before case
                    // 26510 has created values throws NullPointerException out of checkExpiry
                    // rather than into the error path.
                    values[1] = new Integer(9812150);
                    values[2] = new Integer(3033025);
                    if (FlowControlB.value() != 0) {
                        FlowControlB.value();
                        continue;
                    }
                    s = xorSubstring(42, 44, 1142);
                    continue;
                case 3855:
                    try {
                        // The AssetManager obtained here is what case 26531 uses to open the
                        // config asset; if that case runs first, assets is null and the open fails
                        // into the error path.
                        assets = activity.getAssets();
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlC.value() >= 0) {
                        s = xorSubstring(28, 31, 3123);
                        continue;
                    }
                    s = xorSubstring(31, 34, 5040);
                    continue;
                case 25100:
                    try {
                        // Unboxing an unfilled slot throws NullPointerException and a slot of
                        // another type throws ClassCastException; each slot read in this method is
                        // wrapped in a try and such failures are routed to the error path.
                        formatEnd = (Integer) values[8];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlC.value() >= 0) {
                        continue;
                    }
                    s = xorSubstring(6, 8, 5328);
                    continue;
                case 25225:
                case 1709527:
                    // Both labels share this case, which does no work and only picks one of two
                    // next labels from FlowControlD.
                    s = FlowControlD.value() <= 0 ? xorSubstring(87, 90, 6061) : xorSubstring(90, 93, 7583);
                    continue;
                case 26575:
                    {
                        boolean after;
                        try {
                            // after is true only when the current time is strictly later than the
                            // parsed date; an equal instant counts as not passed.
                            after = now.after(expiry);
                        } catch (Exception ex) {
                            e = ex;
                            break;
                        }
                        // In the passed branch the label changes only when FlowControlE.value() is
                        // positive; otherwise the same comparison is made again on the next pass.
                        if (after) {
                            if (FlowControlE.value() > 0) {
                                s = xorSubstring(59, 62, 5421);
                            }
                            continue;
                        }
                    }
                // A date that has not passed leaves the block above and falls into this case, so
                // the not-passed path and case 25289 share one next label.
                case 25289:
                    s = xorSubstring(93, 95, 11755);
                    continue;
                case 26281:
                    s = xorSubstring(101, 104, 8179);
                    continue;
                case 26510:
                    // values must exist before any case fills or reads a slot; reads are inside
                    // try blocks, but the slot writes in cases 2934, 30646, 1709389 and 1709430
                    // are not.
                    values = new Object[9];
                    values[5] = new Integer(1666585);
                    if (FlowControlD.value() <= 0) {
                        FlowControlB.value();
                        continue;
                    }
                    s = xorSubstring(79, 82, 7524);
                    continue;
                case 26531:
                    try {
                        // Opens the asset named by the decoded path, reads it fully with
                        // readStreamToString, passes that text and AppKeys.configKey() to
                        // callBridgeString and parses the returned string as a JSON object. Any
                        // failure, including a bridge result that is not valid JSON, is caught and
                        // leaves config null.
                        config = new JSONObject(callBridgeString(readStreamToString(assets.open(FlowControlB.decode(pathTable,
                                ~pathStart & 0x95b898 | ~0x95b898 & pathStart, ~pathEnd & 0x2e47c7 | ~0x2e47c7 & pathEnd,
                                ~pathMask & 0x196dd5 | ~0x196dd5 & pathMask))), AppKeys.configKey()));
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() != 0) {
                        continue;
                    }
                    s = xorSubstring(16, 19, 1171);
                    continue;
                case 28232:
                    try {
                        keyStart = (Integer) values[3];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(74, 76, 6702);
                    continue;
                case 29514:
                    try {
                        pathMask = (Integer) values[5];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlC.value() >= 0) {
                        s = xorSubstring(53, 56, 7714);
                        continue;
                    }
                    s = xorSubstring(56, 59, 4316);
                    continue;
                case 29615:
                    try {
                        pathEnd = (Integer) values[2];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(36, 39, 1098);
                    continue;
                case 29642:
                    try {
                        formatTable = keyData;
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlA.value() >= 0) {
                        FlowControlA.value();
                        continue;
                    }
                    s = xorSubstring(65, 68, 4829);
                    continue;
                case 29870:
                    try {
                        formatMask = (Integer) values[7];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() != 0) {
                        continue;
                    }
                    s = xorSubstring(22, 25, 1691);
                    continue;
                case 30473:
                    try {
                        pathTable = keyData;
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(47, 50, 4087);
                    continue;
                case 30511:
                    try {
                        // An exception from the bridge call is caught here and sent to the error
                        // path, so checkExpiry does not pass it on to its caller.
                        applyConfig(activity, config);
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() != 0) {
                        FlowControlE.value();
                        continue;
                    }
                    s = xorSubstring(85, 87, 12208);
                    continue;
                case 30646:
                    // Slots 8 and 4 become formatEnd and keyMask once cases 25100 and 31595 read
                    // and unmask them.
                    values[8] = new Integer(2088452);
                    values[4] = new Integer(769218);
                    s = xorSubstring(34, 36, 4435);
                    continue;
                case 31595:
                    try {
                        keyMask = (Integer) values[4];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlC.value() >= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    s = xorSubstring(13, 16, 12016);
                    continue;
                case 31596:
                    // Each pass through this case wraps the previous holder in a new one-element
                    // array, so repeated passes build a nested chain; the error path drops it by
                    // setting holder to null.
                    holder = new Object[]{holder};
                    if (FlowControlC.value() >= 0) {
                        FlowControlE.value();
                        s = xorSubstring(68, 71, 3259);
                        continue;
                    }
                    s = xorSubstring(71, 74, 745);
                    continue;
                case 32609:
                    s = xorSubstring(25, 28, 11687);
                    continue;
                case 32684:
                    try {
                        pathStart = (Integer) values[1];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() != 0) {
                        continue;
                    }
                    s = xorSubstring(76, 79, 3896);
                    continue;
                case 32694:
                    try {
                        formatStart = (Integer) values[0];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlA.value() >= 0) {
                        FlowControlE.value();
                        continue;
                    }
                    s = xorSubstring(39, 42, 1801);
                    continue;
                case 32725:
                    try {
                        keyTable = keyData;
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlE.value() <= 0) {
                        continue;
                    }
                    s = xorSubstring(82, 85, 2032);
                    continue;
                case 1709387:
                    // The only return in checkExpiry; every other case continues the loop, and
                    // only exceptions thrown outside a try can leave the method otherwise.
                    return;
                case 1709389:
                    values[7] = new Integer(6951539);
                    values[0] = new Integer(9321213);
                    s = xorSubstring(62, 65, 1308);
                    continue;
                case 1709430:
                    values[3] = new Integer(222435);
                    values[6] = new Integer(8701801);
                    if (FlowControlA.value() < 0) {
                        s = xorSubstring(10, 13, 7619);
                    }
                    continue;
                case 1709523:
                    try {
                        // The date pattern is decoded from keyData with its start, end and mask
                        // each XORed with its own constant; Locale.US fixes month and day names so
                        // parsing does not depend on the device language.
                        dateFormat = new SimpleDateFormat(FlowControlE.decode(formatTable,
                                ~formatStart & 0x8e3ac9 | ~0x8e3ac9 & formatStart, ~formatEnd & 0x1fde0e | ~0x1fde0e & formatEnd,
                                ~formatMask & 0x6a16a2 | ~0x6a16a2 & formatMask), Locale.US);
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() != 0) {
                        FlowControlE.value();
                        continue;
                    }
                    s = xorSubstring(50, 53, 6882);
                    continue;
                case 1709525:
                    try {
                        keyEnd = (Integer) values[6];
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(44, 47, 4652);
                    continue;
                default:
                    continue;
            }
            // Every caught exception is printed and the loop carries on from one of two labels
            // chosen by FlowControlE; nothing is rethrown and the method does not return from
            // here.
            e.printStackTrace();
            if (FlowControlE.value() <= 0) {
                s = xorSubstring(95, 98, 4262);
                // Clearing holder discards any chain that case 31596 built before the failure.
                holder = null;
                continue;
            }
            s = xorSubstring(98, 101, 1424);
            holder = null;
        }
    }

    /**
     * Builds a label of end - start chars by XORing xorData entries from index start onward with
     * isolationKey; for example xorSubstring(0, 3, 7092) gives a three-char string from
     * xorData[0], xorData[1] and xorData[2]. end below start makes the array size negative and
     * throws, and end past xorData.length throws ArrayIndexOutOfBoundsException.
     */
    private static String xorSubstring(int start, int end, int isolationKey) {
        char[] arr = new char[end - start];

        for (int i = 0; i < end - start; i++) {
            // The short entry widens to int for the XOR and the cast back to char keeps the low 16
            // bits of the result.
            arr[i] = (char) (xorData[start + i] ^ isolationKey);
        }

        return new String(arr);
    }


    /**
     * Converts dp to whole pixels with TypedValue.applyDimension and the context's display
     * metrics. The float result is cast to int, which drops the fraction toward zero: 8 dp at
     * density 2.625 gives 21.0 and stays 21, while 1 dp gives 2.625 and becomes 2.
     */
    private static int dpToPx(Context context, float dp) {
        String s = xorSubstring(104, 107, 3638);
        Integer boxedUnit = null;
        int unit = 0;
        while (true) {
            switch (FlowControlA.stateOf(s) ^ 0x1ac1c4) {
                case 131:
                    // ~unit & 0x346064 | unit & ~0x346064 is unit ^ 0x346064; with unit 3432549,
                    // which is 0x346065, the result is 1, the value of
                    // TypedValue.COMPLEX_UNIT_DIP, so dp is treated as density-independent pixels.
                    return (int) TypedValue.applyDimension(~unit & 0x346064 | unit & ~0x346064, dp,
                            context.getResources().getDisplayMetrics());
                case 2274:
                    // The boxed constant is placed in a one-element array and read straight back,
                    // so unit equals the value set in case 30561; that case must run first or
                    // unboxing throws NullPointerException.
                    unit = (Integer) (new Object[]{boxedUnit})[0];
                    s = xorSubstring(107, 110, 1720);
                    continue;
                case 30561:
                    boxedUnit = new Integer(3432549);
                    if (FlowControlD.value() <= 0) {
                        FlowControlB.value();
                        s = xorSubstring(110, 113, 6873);
                        continue;
                    }
                    s = xorSubstring(113, 116, 3982);
                    continue;
                case 1711463:
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(116, 119, 6897);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }



    /**
     * Opens the asset at path, decodes it with BitmapFactory.decodeStream, closes the stream and
     * returns the bitmap, or null when decoding yields nothing or a step throws. path is relative
     * to the assets folder, as AssetManager.open expects.
     */
    private static Bitmap loadAssetBitmap(Context context, String path) {
        String s = xorSubstring(119, 122, 9593);
        Bitmap result = null;
        Bitmap decoded = null;
        InputStream input = null;
        while (true) {
            Exception e;
            switch (FlowControlA.stateOf(s) ^ 0x1aaefd) {
                case 359:
                case 6243:
                    if (FlowControlB.value() != 0) {
                        FlowControlC.value();
                        s = xorSubstring(122, 125, 7751);
                        continue;
                    }
                    s = xorSubstring(149, 152, 5917);
                    continue;
                case 380:
                    return result;
                case 1766:
                    if (FlowControlA.value() < 0) {
                        s = xorSubstring(134, 137, 600);
                    }
                    continue;
                case 2305:
                    try {
                        // decodeStream returns null instead of throwing when the bytes are not a
                        // decodable image, so result can end up null without the error path
                        // running.
                        decoded = BitmapFactory.decodeStream(input);
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(128, 131, 7203);
                    continue;
                case 5913:
                    try {
                        // If close throws, the error path resets result to null even though
                        // decoding had already produced a bitmap.
                        input.close();
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(137, 140, 310);
                    }
                    continue;
                case 6620:
                    s = xorSubstring(146, 149, 9918);
                    continue;
                case 27419:
                    s = xorSubstring(143, 146, 7538);
                    continue;
                case 27611:
                    try {
                        // A missing asset makes open throw an IOException, which is caught and
                        // sent to the error path.
                        input = context.getAssets().open(path);
                    } catch (Exception ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(131, 134, 1014);
                    continue;
                case 28469:
                    if (FlowControlD.value() <= 0) {
                        FlowControlD.value();
                        // Both branches copy decoded into result; they differ only in whether the
                        // label moves on.
                        result = decoded;
                        continue;
                    }
                    s = xorSubstring(125, 128, 7043);
                    result = decoded;
                    continue;
                default:
                    continue;
            }
            // The exception is printed and result cleared; when FlowControlC.value() is
            // non-negative the label is kept, so the step that failed runs again on the next pass.
            e.printStackTrace();
            if (FlowControlC.value() >= 0) {
                result = null;
                continue;
            }
            s = xorSubstring(140, 143, 7819);
            result = null;
        }
    }



    // Builds a padded, bold button with a pressed and a normal rounded, stroked background.
    private static Button createButton(Context context, String txt, float sizeSp) {
        String s = xorSubstring(152, 155, 2518);
        Object[] values = null;
        int boldStyle = 0;
        float paddingH = 0.0F;
        float strokeDp = 0.0F;
        float paddingV = 0.0F;
        Button button = null;
        StateListDrawable states = null;
        GradientDrawable pressed = null;
        short[] pressedFillTable = null;
        int pressedFillMask = 0;
        int pressedFillEnd = 0;
        int pressedStroke = 0;
        short[] pressedStrokeTable = null;
        int pressedStrokeMask = 0;
        int pressedStrokeStart = 0;
        GradientDrawable normal = null;
        short[] normalFillTable = null;
        int normalFillMask = 0;
        int normalFillStart = 0;
        int normalStroke = 0;
        short[] normalStrokeTable = null;
        int normalStrokeMask = 0;
        while (true) {
            switch (FlowControlA.stateOf(s) ^ 0x1abe29) {
                case 141:
                    {
                        // The array length reuses boldStyle, which unmasks to 1, so the set holds
                        // exactly one entry, state_pressed; changing the bold constant would also
                        // change this length and break the assignment below.
                        int[] stateSet = new int[boldStyle];
                        stateSet[0] = android.R.attr.state_pressed;
                        // The pressed entry has to be added before the empty state set of case
                        // 6511, because StateListDrawable uses the first entry that matches and an
                        // empty set matches every state.
                        states.addState(stateSet, pressed);
                        s = FlowControlD.value() <= 0 ? xorSubstring(155, 158, 2652) : xorSubstring(158, 161, 9063);
                        continue;
                    }
                case 963:
                    normalFillTable = keyData;
                    normalFillMask = (Integer) values[4];
                    normalFillStart = (Integer) values[3];
                    s = xorSubstring(176, 179, 1334);
                    continue;
                case 1034:
                    values[0] = new Integer(7830015);
                    values[6] = new Integer(2686557);
                    values[14] = new Integer(2654404);
                    s = FlowControlB.value() != 0 ? xorSubstring(170, 173, 2754) : xorSubstring(173, 176, 727);
                    continue;
                case 1038:
                    // Stroke width is 1 dp from values[1]; it is converted once here for the
                    // normal background and again in case 30530 for the pressed one.
                    normalStroke = dpToPx(context, strokeDp);
                    normalStrokeTable = keyData;
                    normalStrokeMask = (Integer) values[0];
                    if (FlowControlD.value() > 0) {
                        s = xorSubstring(229, 232, 4546);
                    }
                    continue;
                case 1193:
                    // Padding order is left, top, right, bottom: paddingH, 16 dp from values[11],
                    // on the sides and paddingV, 8 dp from values[10], on top and bottom, each
                    // truncated to whole pixels by dpToPx.
                    button.setPadding(dpToPx(context, paddingH), dpToPx(context, paddingV), dpToPx(context, paddingH),
                            dpToPx(context, paddingV));
                    states = new StateListDrawable();
                    pressed = new GradientDrawable();
                    if (FlowControlD.value() <= 0) {
                        FlowControlB.value();
                        continue;
                    }
                    s = xorSubstring(202, 205, 7860);
                    continue;
                case 2017:
                    // Seventeen slots hold masked colour ranges and style values; slots 1, 10 and
                    // 11 hold plain floats 1, 8 and 16 that are used without unmasking.
                    values = new Object[17];
                    values[16] = new Integer(6432212);
                    values[11] = new Float(16.0F);
                    if (FlowControlA.value() >= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    s = xorSubstring(161, 164, 5894);
                    continue;
                case 2080:
                    {
                        int style = (Integer) values[16];
                        // 6432212 ^ 0x6225d5 is 1, the value of Typeface.BOLD; boldStyle feeds
                        // both setTypeface and the length of the pressed state set.
                        boldStyle = ~style & 0x6225d5 | style & ~0x6225d5;
                        paddingH = (Float) values[11];
                        if (FlowControlE.value() <= 0) {
                            FlowControlB.value();
                            continue;
                        }
                        s = xorSubstring(191, 194, 3072);
                        continue;
                    }
                case 3181:
                    {
                        int end = (Integer) values[2];
                        // The normal fill colour string comes from keyData; Color.parseColor
                        // throws IllegalArgumentException on text it cannot parse, and nothing in
                        // createButton catches it.
                        normal.setColor(Color.parseColor(FlowControlD.decode(normalFillTable,
                                ~normalFillStart & 0x17d858 | ~0x17d858 & normalFillStart, end & ~0x943bc0 | ~end & 0x943bc0,
                                ~normalFillMask & 0x6cdcd8 | ~0x6cdcd8 & normalFillMask)));
                        // The corner radius reuses paddingV, so both backgrounds get 8 dp corners
                        // and changing the vertical padding also changes the rounding.
                        normal.setCornerRadius(dpToPx(context, paddingV));
                        if (FlowControlE.value() <= 0) {
                            FlowControlE.value();
                            continue;
                        }
                        s = xorSubstring(223, 226, 1766);
                        continue;
                    }
                case 3339:
                    if (FlowControlE.value() <= 0) {
                        FlowControlD.value();
                        s = xorSubstring(196, 199, 5450);
                        continue;
                    }
                    s = xorSubstring(199, 202, 3058);
                    continue;
                case 4331:
                    // Slot 7 becomes the text colour: -6702358 is ~0x664515, so XOR with 0x664515
                    // gives -1, which is 0xFFFFFFFF, opaque white.
                    values[7] = new Integer(-6702358);
                    values[15] = new Integer(6851007);
                    values[8] = new Integer(2614920);
                    if (FlowControlD.value() <= 0) {
                        FlowControlA.value();
                        continue;
                    }
                    s = xorSubstring(220, 223, 5399);
                    continue;
                case 6511:
                    // An empty state set matches any state, so the normal drawable is the fallback
                    // whenever the pressed entry does not match.
                    states.addState(new int[0], normal);
                    // Each call creates a new Button, StateListDrawable and pair of
                    // GradientDrawables, so buttons built here do not share background objects.
                    button.setBackground(states);
                    s = xorSubstring(232, 235, 4718);
                    continue;
                case 6633:
                    values[1] = new Float(1.0F);
                    values[10] = new Float(8.0F);
                    values[9] = new Integer(5003749);
                    if (FlowControlE.value() <= 0) {
                        FlowControlA.value();
                        s = xorSubstring(164, 167, 4970);
                        continue;
                    }
                    s = xorSubstring(167, 170, 6561);
                    continue;
                case 30457:
                    pressedFillTable = keyData;
                    pressedFillMask = (Integer) values[15];
                    pressedFillEnd = (Integer) values[8];
                    s = xorSubstring(214, 217, 4145);
                    continue;
                case 30478:
                    if (FlowControlD.value() > 0) {
                        s = xorSubstring(238, 241, 9436);
                    }
                    continue;
                case 30499:
                    values[5] = new Integer(6071937);
                    values[12] = new Integer(7172829);
                    values[13] = new Integer(640895);
                    s = FlowControlB.value() != 0 ? xorSubstring(179, 182, 7459) : xorSubstring(182, 185, 6840);
                    continue;
                case 30530:
                    // The pressed fill range starts at 0 in keyData; only its end and mask are
                    // unmasked, from values[8] and values[15].
                    pressed.setColor(Color.parseColor(FlowControlE.decode(pressedFillTable, 0,
                            ~pressedFillEnd & 0x27e68f | ~0x27e68f & pressedFillEnd,
                            ~pressedFillMask & 0x688ce5 | ~0x688ce5 & pressedFillMask)));
                    pressed.setCornerRadius(dpToPx(context, paddingV));
                    pressedStroke = dpToPx(context, strokeDp);
                    if (FlowControlC.value() >= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s = xorSubstring(194, 196, 3363);
                    continue;
                case 30540:
                    {
                        // Passing the current typeface keeps the family and adds only the bold
                        // style.
                        button.setTypeface(button.getTypeface(), boldStyle);
                        int color = (Integer) values[7];
                        // color ^ 0x664515 is -1, so the text is drawn in opaque white.
                        button.setTextColor(color & ~0x664515 | ~color & 0x664515);
                        if (FlowControlD.value() <= 0) {
                            FlowControlD.value();
                            continue;
                        }
                        s = xorSubstring(217, 220, 3044);
                        continue;
                    }
                case 30595:
                    {
                        int end = (Integer) values[13];
                        // The pressed stroke uses the width from case 30530 and its own decoded
                        // colour; normal is only created after it, so cases 3181, 1038 and 31726
                        // that use normal depend on this case running first.
                        pressed.setStroke(pressedStroke,
                                Color.parseColor(FlowControlB.decode(pressedStrokeTable,
                                ~pressedStrokeStart & 0x6d72da | ~0x6d72da & pressedStrokeStart,
                                end & ~0x9c778 | ~end & 0x9c778,
                                ~pressedStrokeMask & 0x5ca43d | ~0x5ca43d & pressedStrokeMask)));
                        normal = new GradientDrawable();
                        if (FlowControlB.value() != 0) {
                            s = xorSubstring(208, 211, 4706);
                            continue;
                        }
                        s = xorSubstring(211, 214, 6138);
                        continue;
                    }
                case 30602:
                    // The button is returned with no LayoutParams set, so the parent it is added
                    // to decides its size.
                    return button;
                case 30626:
                    strokeDp = (Float) values[1];
                    paddingV = (Float) values[10];
                    // Creating the Button from the given context means its default typeface and
                    // text appearance follow that context's theme.
                    button = new Button(context);
                    s = xorSubstring(188, 191, 9841);
                    continue;
                case 30735:
                    {
                        button.setText(txt);
                        int unit = (Integer) values[9];
                        // 5003749 ^ 0x4c59e7 is 2, the value of TypedValue.COMPLEX_UNIT_SP, so
                        // sizeSp is applied as scaled pixels and follows the user's font scale.
                        button.setTextSize(unit & ~0x4c59e7 | ~unit & 0x4c59e7, sizeSp);
                        if (FlowControlD.value() <= 0) {
                            FlowControlB.value();
                            continue;
                        }
                        s = xorSubstring(205, 208, 2770);
                        continue;
                    }
                case 31591:
                    values[4] = new Integer(7133054);
                    values[3] = new Integer(1562710);
                    values[2] = new Integer(9714631);
                    if (FlowControlA.value() >= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s = xorSubstring(235, 238, 5353);
                    continue;
                case 31726:
                    {
                        int start = (Integer) values[6];
                        int end = (Integer) values[14];
                        // Both the start and end of the normal stroke colour range come from slots
                        // 6 and 14 and are unmasked inline with their own constants.
                        normal.setStroke(normalStroke,
                                Color.parseColor(FlowControlE.decode(normalStrokeTable,
                                start & ~0x28fe48 | ~start & 0x28fe48,
                                end & ~0x2880c3 | ~end & 0x2880c3,
                                ~normalStrokeMask & 0x777c41 | ~0x777c41 & normalStrokeMask)));
                        s = xorSubstring(226, 229, 4817);
                        continue;
                    }
                case 1729141:
                    pressedStrokeTable = keyData;
                    pressedStrokeMask = (Integer) values[5];
                    pressedStrokeStart = (Integer) values[12];
                    s = xorSubstring(185, 188, 2136);
                    continue;
                default:
                    continue;
            }
        }
    }



    /**
     * Copies the whole stream into a ByteArrayOutputStream in 1024-byte chunks until read returns
     * -1, closes both streams and returns the bytes as text in the platform's default charset. An
     * IOException from read, write or close sends the loop to one fixed label without printing
     * anything. The caller's stream is closed here, so callers should not read from it afterwards.
     */
    public static String readStreamToString(InputStream stream) {
        byte[] buffer = null;
        int count = 0;
        String s = xorSubstring(241, 244, 3980);
        ByteArrayOutputStream output = null;
        while (true) {
            IOException e;
            switch (FlowControlA.stateOf(s) ^ 0x1ab9c6) {
                case 832:
                    // ByteArrayOutputStream keeps its bytes after close, so toString still returns
                    // everything written; the bytes are interpreted with the default charset.
                    return output.toString();
                case 935:
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(259, 262, 3908);
                    }
                    continue;
                case 1858:
                case 5913:
                    s = xorSubstring(292, 295, 8802);
                    continue;
                case 1986:
                    output = new ByteArrayOutputStream();
                    if (FlowControlD.value() > 0) {
                        s = xorSubstring(262, 265, 1205);
                    }
                    continue;
                case 1998:
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(295, 298, 9592);
                    }
                    continue;
                case 2917:
                    try {
                        // Keeps the IOException handler valid; this write never throws it.
                        if (false) {
                            throw (IOException) null;
                        }
                        // Only count bytes are written because the final read usually fills the
                        // buffer only partly; writing all 1024 would append bytes left over from
                        // the previous chunk.
                        output.write(buffer, 0, count);
                    } catch (IOException ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlE.value() <= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s = xorSubstring(256, 259, 4206);
                    continue;
                case 3905:
                    // One buffer is reused for every read, so each chunk must be written out
                    // before the next read overwrites it.
                    buffer = new byte[1024];
                    s = xorSubstring(268, 271, 2385);
                    continue;
                case 3960:
                case 3973:
                    s = xorSubstring(283, 286, 9358);
                    continue;
                case 4000:
                    if (FlowControlE.value() > 0) {
                        s = xorSubstring(244, 247, 9333);
                    }
                    continue;
                case 28748:
                    // read with a non-empty buffer returns at least 1, or -1 at the end of the
                    // stream, so -1 is the only stop signal; any other count falls through into
                    // case 4793 to keep reading.
                    if (count == -1) {
                        if (FlowControlC.value() >= 0) {
                            FlowControlB.value();
                            continue;
                        }
                        s = xorSubstring(265, 268, 4639);
                        continue;
                    }
                case 4793:
                    if (FlowControlC.value() >= 0) {
                        FlowControlB.value();
                        s = xorSubstring(286, 289, 6499);
                        continue;
                    }
                    s = xorSubstring(289, 292, 7760);
                    continue;
                case 4871:
                    try {
                        // Closing a ByteArrayOutputStream has no effect on its contents, so this
                        // close can come before toString.
                        output.close();
                    } catch (IOException ex) {
                        e = ex;
                        break;
                    }
                    s = xorSubstring(250, 253, 4999);
                    continue;
                case 5858:
                    s = FlowControlE.value() <= 0 ? xorSubstring(277, 280, 3587) : xorSubstring(280, 283, 4842);
                    continue;
                case 7740:
                    try {
                        // read blocks until at least one byte is available or the stream ends.
                        count = stream.read(buffer);
                    } catch (IOException ex) {
                        e = ex;
                        break;
                    }
                    if (FlowControlB.value() != 0) {
                        FlowControlE.value();
                        continue;
                    }
                    s = xorSubstring(247, 250, 6);
                    continue;
                case 28904:
                    if (FlowControlE.value() <= 0) {
                        FlowControlA.value();
                        continue;
                    }
                    s = xorSubstring(274, 277, 2634);
                    continue;
                case 30831:
                    s = xorSubstring(253, 256, 9267);
                    continue;
                default:
                    continue;
            }
            // Each IOException lands here: the loop resumes from this one label whichever step
            // failed, and the exception itself is dropped.
            s = xorSubstring(271, 274, 8050);
        }
    }

    /**
     * Passes id and arg to VMPPBridge.invoke under entry 2133 and casts the result to String; a
     * non-String result throws ClassCastException and a null result is returned as null.
     * checkExpiry passes the asset text as id and AppKeys.configKey() as arg.
     */
    private static String callBridgeString(String id, String arg) {
        return (String) VMPPBridge.invoke(2133, new Object[]{id, arg});
    }

    /**
     * Same bridge call pattern with entry 2135 and the single key argument, with the result cast
     * to javax.crypto.SecretKey.
     */
    private static SecretKey loadSecretKey(String key) {
        return (SecretKey) VMPPBridge.invoke(2135, new Object[]{key});
    }

    /**
     * Forwards the activity and the parsed config to bridge entry 2142 and ignores any return
     * value; exceptions propagate to the caller, which in checkExpiry is inside a try.
     */
    private static void applyConfig(Activity activity, JSONObject config) {
        VMPPBridge.invoke(2142, new Object[]{activity, config});
    }

    // Plays two 1.0 -> 1.1 -> 1.0 property animations together on the image and re-arms them through a listener.
    private static void pulseImage(ImageView imageView) {
        long duration = 0L;
        String s = xorSubstring(599, 602, 1689);
        Object[] values = null;
        short[] firstTable = null;
        int firstMask = 0;
        int firstStart = 0;
        int firstEnd = 0;
        ObjectAnimator firstAnimator = null;
        short[] secondTable = null;
        int secondMask = 0;
        int secondStart = 0;
        int secondEnd = 0;
        ObjectAnimator secondAnimator = null;
        AnimatorSet set = null;
        while (true) {
            switch (FlowControlA.stateOf(s) ^ 0xdcc0) {
                case 161:
                    // Slot 6 is boxed as Long rather than Integer, so this cast must stay Long or
                    // it throws ClassCastException.
                    duration = (Long) values[6];
                    if (FlowControlC.value() >= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    s = xorSubstring(605, 608, 8835);
                    continue;
                case 1832:
                    if (FlowControlC.value() < 0) {
                        s = xorSubstring(658, 661, 1206);
                    }
                    continue;
                case 1709064:
                    // playTogether starts both animators at the same instant, so the two
                    // properties move through the 1.0, 1.1, 1.0 curve in step.
                    set.playTogether(firstAnimator, secondAnimator);
                    s = xorSubstring(626, 628, 2611);
                    continue;
                case 1709102:
                    values[4] = new Integer(6641324);
                    if (FlowControlB.value() != 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s = xorSubstring(667, 670, 7268);
                    continue;
                case 1709343:
                    return;
                case 1709510:
                    // Seven slots: 0 to 5 hold the masked start, end and mask of the two property
                    // names and slot 6 the masked duration.
                    values = new Object[7];
                    s = xorSubstring(623, 626, 8128);
                    continue;
                case 1710344:
                    // A new listener is bound to this set, holding the set itself, so each
                    // pulseImage call creates its own set and listener.
                    set.addListener(new PulseLoopListener(set));
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(661, 664, 2377);
                    }
                    continue;
                case 1711460:
                    values[3] = new Integer(2038189);
                    if (FlowControlB.value() == 0) {
                        s = xorSubstring(631, 634, 949);
                    }
                    continue;
                case 1729093:
                    // The property name comes from keyData; ObjectAnimator looks up the view's
                    // setter for that name, and the keyframes 1.0, 1.1, 1.0 raise the value by 10
                    // percent and bring it back by the end.
                    firstAnimator = ObjectAnimator.ofFloat(imageView,
                            FlowControlC.decode(firstTable, ~firstStart & 0x6556d6 | ~0x6556d6 & firstStart,
                            ~firstEnd & 0x8898a9 | ~0x8898a9 & firstEnd, ~firstMask & 0x1f1f91 | ~0x1f1f91 & firstMask),
                            new float[]{1.0F, 1.1F, 1.0F});
                    if (FlowControlE.value() > 0) {
                        s = xorSubstring(655, 658, 2976);
                    }
                    continue;
                case 1729255:
                    secondTable = keyData;
                    if (FlowControlE.value() <= 0) {
                        FlowControlC.value();
                        s = xorSubstring(611, 614, 7272);
                        continue;
                    }
                    s = xorSubstring(614, 617, 2541);
                    continue;
                case 1729797:
                    secondMask = (Integer) values[1];
                    s = xorSubstring(672, 675, 446);
                    continue;
                case 1730076:
                    values[2] = new Integer(9483351);
                    if (FlowControlA.value() >= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s = xorSubstring(634, 637, 1873);
                    continue;
                case 1730141:
                    secondAnimator = ObjectAnimator.ofFloat(imageView,
                            FlowControlB.decode(secondTable, ~secondStart & 0x90b4d7 | ~0x90b4d7 & secondStart,
                            ~secondEnd & 0x5ff567 | ~0x5ff567 & secondEnd, ~secondMask & 0x79e09c | ~0x79e09c & secondMask),
                            new float[]{1.0F, 1.1F, 1.0F});
                    s = xorSubstring(649, 652, 7781);
                    continue;
                case 1731272:
                    firstMask = (Integer) values[3];
                    s = xorSubstring(608, 611, 9485);
                    continue;
                case 1731524:
                    firstTable = keyData;
                    s = xorSubstring(602, 605, 8912);
                    continue;
                case 1732097:
                    // (~duration & 0x7ab72f) | (~8042287 & duration) is duration ^ 0x7ab72f;
                    // 8041203 ^ 8042287 = 1500, so each pulse lasts 1.5 seconds, and
                    // AnimatorSet.setDuration applies that length to both child animators.
                    set.setDuration((0xffffffffffffffffL ^ duration) & 0x7ab72fL | ~8042287L & duration);
                    s = xorSubstring(620, 623, 5071);
                    continue;
                case 1732157:
                    // Animators need a thread with a Looper, normally the UI thread, so pulseImage
                    // is expected to be called there.
                    set.start();
                    if (FlowControlE.value() > 0) {
                        s = xorSubstring(646, 649, 9463);
                    }
                    continue;
                case 1732264:
                    set = new AnimatorSet();
                    if (FlowControlE.value() > 0) {
                        s = xorSubstring(643, 646, 1573);
                    }
                    continue;
                case 1732573:
                    secondStart = (Integer) values[2];
                    s = xorSubstring(681, 684, 5376);
                    continue;
                case 1732576:
                    firstEnd = (Integer) values[5];
                    if (FlowControlE.value() <= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s = xorSubstring(617, 620, 1740);
                    continue;
                case 1733441:
                    secondEnd = (Integer) values[0];
                    if (FlowControlE.value() <= 0) {
                        FlowControlA.value();
                        continue;
                    }
                    s = xorSubstring(628, 631, 5519);
                    continue;
                case 1733467:
                    values[0] = new Integer(6288737);
                    s = FlowControlD.value() <= 0 ? xorSubstring(675, 678, 7202) : xorSubstring(678, 681, 7195);
                    continue;
                case 1733507:
                    s = FlowControlC.value() >= 0 ? xorSubstring(690, 693, 5752) : xorSubstring(693, 696, 6333);
                    continue;
                case 1734520:
                    values[6] = new Long(8041203L);
                    if (FlowControlD.value() > 0) {
                        s = xorSubstring(670, 672, 5669);
                    }
                    continue;
                case 1735448:
                    values[5] = new Integer(8951983);
                    s = xorSubstring(664, 667, 4951);
                    continue;
                case 1735519:
                    // The interpolator on the set is given to every child, so each one eases in
                    // and out over its whole 1.0, 1.1, 1.0 run rather than per half.
                    set.setInterpolator(new AccelerateDecelerateInterpolator());
                    if (FlowControlB.value() != 0) {
                        FlowControlA.value();
                        s = xorSubstring(684, 687, 5080);
                        continue;
                    }
                    s = xorSubstring(687, 690, 6940);
                    continue;
                case 1735556:
                    values[1] = new Integer(7989088);
                    if (FlowControlA.value() >= 0) {
                        FlowControlE.value();
                        s = xorSubstring(637, 640, 3525);
                        continue;
                    }
                    s = xorSubstring(640, 643, 2910);
                    continue;
                case 1735619:
                    firstStart = (Integer) values[4];
                    s = xorSubstring(652, 655, 9810);
                    continue;
                default:
                    continue;
            }
        }
    }

    // Image grows in from above, the layout fades and slides up after a delay, then the image starts pulsing.
    static void animateEntrance(ImageView imageView, LinearLayout layout, Context context) {
        Object[] values = null;
        float target = 0.0F;
        EaseInterpolator interpolator = null;
        ViewPropertyAnimator imageAnimator = null;
        long imageDuration = 0L;
        ViewPropertyAnimator layoutAnimator = null;
        long layoutDelay = 0L;
        ViewPropertyAnimator delayedLayoutAnimator = null;
        long layoutDuration = 0L;
        String s2 = xorSubstring(696, 699, 8081);
        while (true) {
            switch (FlowControlA.stateOf(s2) ^ 0x1ac1c2) {
                case 32:
                    // layoutDuration ^ 0x591e74 gives 5839916 ^ 5840500 = 600, so the layout
                    // animation runs 600 ms once its delay has passed.
                    delayedLayoutAnimator.setDuration((0xffffffffffffffffL ^ layoutDuration) & 0x591e74L | ~5840500L & layoutDuration)
                            .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    s2 = FlowControlE.value() <= 0 ? xorSubstring(699, 702, 2672) : xorSubstring(738, 741, 9290);
                    continue;
                case 97:
                    // 5754525 ^ 5754453 = 200, a 200 ms start delay; setStartDelay returns the
                    // same ViewPropertyAnimator, so delayedLayoutAnimator and layoutAnimator are
                    // one object.
                    delayedLayoutAnimator = layoutAnimator.setStartDelay((0xffffffffffffffffL ^ layoutDelay) & 0x57ce55L | ~5754453L & layoutDelay);
                    s2 = FlowControlD.value() <= 0 ? xorSubstring(702, 705, 8117) : xorSubstring(705, 708, 1641);
                    continue;
                case 141:
                    values[1] = new Long(5839916L);
                    s2 = xorSubstring(768, 771, 7550);
                    continue;
                case 2019:
                    // pulseImage builds and starts a new AnimatorSet on the image each time this
                    // case runs.
                    pulseImage(imageView);
                    s2 = xorSubstring(780, 783, 8976);
                    continue;
                case 26140:
                    s2 = xorSubstring(774, 777, 6248);
                    continue;
                case 26268:
                    // values[0] is 80 dp, so the image starts 80 dp above its laid-out position,
                    // for example -240 px at density 3, and slides back to 0.
                    imageView.setTranslationY(-dpToPx(context, ((Float) values[0]).floatValue()));
                    s2 = xorSubstring(735, 738, 6754);
                    continue;
                case 26337:
                    // The image starts transparent and, with the two scale cases, at zero size;
                    // these start values take effect only if they are set before case 28259 starts
                    // the image animation.
                    imageView.setAlpha(0.0F);
                    if (FlowControlA.value() < 0) {
                        s2 = xorSubstring(708, 711, 2352);
                    }
                    continue;
                case 26341:
                    // target is 1.0 from values[5]; it is the end value for the image's scale and
                    // alpha and for the layout's alpha.
                    target = (Float) values[5];
                    s2 = xorSubstring(720, 723, 9499);
                    continue;
                case 27366:
                    imageView.setScaleY(0.0F);
                    s2 = FlowControlC.value() >= 0 ? xorSubstring(744, 747, 7260) : xorSubstring(747, 750, 5448);
                    continue;
                case 27392:
                    values[4] = new Float(20.0F);
                    if (FlowControlE.value() <= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s2 = xorSubstring(717, 720, 5685);
                    continue;
                case 27395:
                    // EaseInterpolator is used only for the image; the layout uses
                    // AccelerateDecelerateInterpolator in case 32.
                    interpolator = new EaseInterpolator();
                    if (FlowControlB.value() != 0) {
                        FlowControlD.value();
                        s2 = xorSubstring(786, 789, 5251);
                        continue;
                    }
                    s2 = xorSubstring(789, 792, 1962);
                    continue;
                case 28259:
                    // 9046950 ^ 9046150 = 800, so the image grows, fades in and slides down over
                    // 800 ms.
                    imageAnimator.setDuration((0xffffffffffffffffL ^ imageDuration) & 0x8a0886L | ~9046150L & imageDuration)
                            .setInterpolator(interpolator).start();
                    if (FlowControlB.value() != 0) {
                        FlowControlB.value();
                        continue;
                    }
                    s2 = xorSubstring(729, 732, 9339);
                    continue;
                case 28350:
                    layoutDelay = (Long) values[3];
                    s2 = xorSubstring(783, 786, 110);
                    continue;
                case 28480:
                    imageDuration = (Long) values[2];
                    s2 = xorSubstring(756, 759, 2829);
                    continue;
                case 29341:
                    // The layout starts 20 dp below its position, from values[4], and rises to 0
                    // while it fades in.
                    layout.setTranslationY(dpToPx(context, ((Float) values[4]).floatValue()));
                    s2 = xorSubstring(714, 717, 6262);
                    continue;
                case 29432:
                    // Six slots: 0 and 4 hold plain float offsets in dp, 5 the float target, and
                    // 1, 2 and 3 masked Long durations and delay; the Long slots must be read as
                    // Long.
                    values = new Object[6];
                    if (FlowControlC.value() < 0) {
                        s2 = xorSubstring(723, 726, 2916);
                    }
                    continue;
                case 29441:
                    layoutDuration = (Long) values[1];
                    s2 = FlowControlA.value() >= 0 ? xorSubstring(762, 765, 2805) : xorSubstring(765, 768, 2825);
                    continue;
                case 29538:
                    if (FlowControlC.value() >= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    s2 = xorSubstring(771, 774, 3313);
                    continue;
                case 29611:
                    return;
                case 30528:
                    values[5] = new Float(1.0F);
                    s2 = xorSubstring(777, 780, 356);
                    continue;
                case 30529:
                    values[3] = new Long(5754525L);
                    if (FlowControlE.value() > 0) {
                        s2 = xorSubstring(726, 729, 9193);
                    }
                    continue;
                case 30727:
                    // animate() returns the view's single ViewPropertyAnimator, so this chain only
                    // records targets; nothing moves until start is called in case 32.
                    layoutAnimator = layout.animate().alpha(target).translationY(0.0F);
                    if (FlowControlA.value() >= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    s2 = xorSubstring(741, 744, 826);
                    continue;
                case 30729:
                    values[0] = new Float(80.0F);
                    s2 = xorSubstring(795, 798, 4324);
                    continue;
                case 30763:
                    layout.setAlpha(0.0F);
                    if (FlowControlB.value() == 0) {
                        s2 = xorSubstring(711, 714, 9735);
                    }
                    continue;
                case 31489:
                    values[2] = new Long(9046950L);
                    if (FlowControlA.value() >= 0) {
                        FlowControlC.value();
                        continue;
                    }
                    s2 = xorSubstring(732, 735, 6274);
                    continue;
                case 31552:
                    // scaleX, scaleY and alpha all head to target and translationY to 0 in one
                    // animator, so they share the 800 ms duration and the interpolator set in case
                    // 28259.
                    imageAnimator = imageView.animate().scaleX(target).scaleY(target).alpha(target).translationY(0.0F);
                    if (FlowControlD.value() > 0) {
                        s2 = xorSubstring(759, 762, 4484);
                    }
                    continue;
                case 31581:
                    s2 = FlowControlC.value() >= 0 ? xorSubstring(750, 753, 283) : xorSubstring(753, 756, 5280);
                    continue;
                case 31713:
                    imageView.setScaleX(0.0F);
                    if (FlowControlE.value() > 0) {
                        s2 = xorSubstring(792, 795, 8439);
                    }
                    continue;
                case 32740:
                    if (FlowControlC.value() >= 0) {
                        FlowControlA.value();
                        continue;
                    }
                    s2 = xorSubstring(798, 801, 2753);
                    continue;
                default:
                    continue;
            }
        }
    }

    // Shrinks the image upward and fades the layout downward; the layout's listener finishes the exit.
    static void animateExit(DimOverlay dimOverlay, ImageView imageView, LinearLayout layout, Activity activity, boolean finishAfter) {
        long baseDuration = 0L;
        long dur = 0L;
        String ex = xorSubstring(801, 804, 9210);
        Object[] values = null;
        while (true) {
            switch (FlowControlA.stateOf(ex) ^ 0x1ac225) {
                case 101:
                    // baseDuration ^ 0x13b689 gives 1292057 ^ 1291913 = 400, so both views animate
                    // for 400 ms.
                    dur = ~1291913L & baseDuration | (0xffffffffffffffffL ^ baseDuration) & 0x13b689L;
                    ex = xorSubstring(804, 807, 5305);
                    continue;
                case 1027:
                    ex = FlowControlD.value() <= 0 ? xorSubstring(807, 810, 5416) : xorSubstring(810, 813, 198);
                    continue;
                case 1857:
                    if (FlowControlC.value() < 0) {
                        ex = xorSubstring(836, 839, 9421);
                    }
                    continue;
                case 2827:
                    // The layout fades to 0 and moves 40 dp down; only it carries
                    // ExitAnimListener, so the exit's end is tied to the layout animation, which
                    // runs the same 400 ms as the image. The listener stays set on the layout's
                    // ViewPropertyAnimator for later animate() calls on that view until another
                    // one replaces it.
                    layout.animate().alpha(0.0F).translationY(dpToPx(activity, ((Float) values[0]).floatValue()))
                            .setDuration(dur).setInterpolator(new AccelerateInterpolator())
                            .setListener(new ExitAnimListener(dimOverlay, finishAfter, activity)).start();
                    ex = xorSubstring(845, 848, 7894);
                    continue;
                case 26904:
                    values[0] = new Float(40.0F);
                    if (FlowControlB.value() != 0) {
                        FlowControlD.value();
                        ex = xorSubstring(813, 816, 6537);
                        continue;
                    }
                    ex = xorSubstring(816, 818, 7585);
                    continue;
                case 27044:
                    ex = xorSubstring(848, 851, 3229);
                    continue;
                case 27122:
                    baseDuration = (Long) values[2];
                    ex = xorSubstring(830, 833, 7052);
                    continue;
                case 27993:
                    if (FlowControlD.value() <= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    ex = xorSubstring(827, 830, 8206);
                    continue;
                case 28027:
                    // The only return in animateExit; the animations keep running after it, and
                    // the layout's listener handles what follows them.
                    return;
                case 28092:
                    if (FlowControlC.value() >= 0) {
                        FlowControlD.value();
                        continue;
                    }
                    ex = xorSubstring(833, 836, 1702);
                    continue;
                case 28093:
                    // The image shrinks to zero, fades out and moves 80 dp up;
                    // AccelerateInterpolator makes the motion speed up toward the end, and no
                    // listener is attached here.
                    imageView.animate().scaleX(0.0F).scaleY(0.0F).alpha(0.0F)
                            .translationY(-dpToPx(activity, ((Float) values[1]).floatValue())).setDuration(dur)
                            .setInterpolator(new AccelerateInterpolator()).start();
                    if (FlowControlA.value() < 0) {
                        ex = xorSubstring(821, 824, 6417);
                    }
                    continue;
                case 28999:
                    values[1] = new Float(80.0F);
                    if (FlowControlC.value() < 0) {
                        ex = xorSubstring(842, 845, 2005);
                    }
                    continue;
                case 29918:
                    values[2] = new Long(1292057L);
                    ex = xorSubstring(839, 842, 6267);
                    continue;
                case 30819:
                    // Three slots: 0 and 1 hold the float offsets 40 and 80 dp and slot 2 the
                    // masked Long duration; the cases that read them need this case to have run
                    // first.
                    values = new Object[3];
                    if (FlowControlD.value() > 0) {
                        ex = xorSubstring(824, 827, 7514);
                    }
                    continue;
                case 1711715:
                    ex = xorSubstring(818, 821, 2513);
                    continue;
                default:
                    continue;
            }
        }
    }
}
