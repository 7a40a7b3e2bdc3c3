/*
 * Converts requested Va, Vs and Vg voltages into four-digit hex fields for the tracer device, and
 * turns its hex replies back into voltages, currents and the derived figures Ra, gm and mu. Every
 * public method first reads the "savedData" preferences for calibration factors and the "is300"
 * choice. It then either scales and pads the values, or drops a reply's leading characters and
 * cuts the rest into fixed-width fields. Until SplitReceivedPing has stored "vnegreceived", the
 * encoders read it as 0 and every grid field comes out as 0000. Results live in shared instance
 * fields, so each call overwrites what the previous call left.
 */
package be.solleren.utracer3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One instance carries the latest results in its fields rather than returning most of them. A
 * reader of IaRaw, Ra1 or the hex strings therefore sees only the most recent call that reached
 * those fields.
 */
public class Calculations {

    // Initialising variables.
    static float negativeBoostConstant = 0.11974584f;
    /**
     * Counts per volt used when "is300" is true, which is also the default when the key is absent.
     * Encoders multiply supply plus request by it, and decoders divide a raw reading by it. With
     * 220 V in total and a calibration of 1, 220 * 2.917953 = 641.95, sent as 641.
     */
    static float calc300 = 2.917953f;
    /**
     * Counts per volt used when "is300" is false. It is smaller than calc300, so the same
     * four-digit count stands for more volts. The choice is read again from preferences at the
     * start of every public method.
     */
    static float calc400 = 2.2516634f;
    /**
     * calculationValue mirrors calc300 or calc400 for the current call. Ra1 through IsPerVa are
     * written only by resultsFullMeasurement, and supvcal, vNegativePingCalc and vnegReceived only
     * by SplitReceivedPing.
     */
    float calculationValue, Ra1, Ra2, gm1, gm2, IaPerVs, IsPerVa, mu1, mu2, supvcal = 0, vNegativePingCalc = 0, vnegReceived;
    /**
     * Results of testResultsNormal: Vatmp and Vstmp in volts rounded to one decimal, IaRaw and
     * IsRaw rounded to two decimals, and the raw counts parsed from the reply before scaling.
     */
    float Vatmp, Vstmp, Vsupptmp, VnegativeboostconvRaw, VsuppRaw, VsRaw, VaRaw, IsRawN, IaRawN, IsRaw, IaRaw; //Values from uTracer converted just to numbers
    /**
     * Upper limit for Va and Vs requests, set to 300 or 400 from "is300". It stays 0 until a
     * method sets it, and every method sets it before any check.
     */
    int maxVoltage;
    int maxVoltage300 = 300, maxVoltage400 = 400;
    /**
     * Hex command fields, each four uppercase digits once padded. testNormal fills vahex, vshex
     * and vghex. testFullMeasure fills the base, Plus and Min sets, where Plus and Min scale all
     * three requested voltages by 1.1 and 0.9.
     */
    String vahex = null, vshex = null, vghex = null, vahex0Full = null, vshex0Full = null, vghex0Full = null, vahexPlusFull = null, vshexPlusFull = null, vghexPlusFull = null, vahexMinFull = null, vshexMinFull = null, vghexMinFull = null;
    /**
     * vgPlusfordelta and vgMinfordelta are the grid magnitude times 1.1 and 0.9, kept as the step
     * that gm is divided by. For a 2 V request they are 2.2 and 1.8, a step of 0.4.
     */
    float vgtmpPlusCFull = 0, vgtmpMinCFull = 0, vgPlusfordelta = 0, vgMinfordelta = 0;
    /**
     * Per-frame hex text for resultsFullMeasurement, one row per frame with the suffixes Nul,
     * Plus, Min, Vsplus, Vsmin, Vgplus and Vgmin. In each row the eight strings are fields 1, 3,
     * 5, 6, 7, 8, 9 and 10 of that frame's reply.
     */
    String IahexRawNulN = "", IshexRawNulN = "", VahexRawNul = "", VshexRawNul = "", VsupphexRawNul = "", VnegativeboostconvHexRawNul = "", AgainhexRawNul = "", SgainhexRawNul = "";
    String IahexRawPlusN = "", IshexRawPlusN = "", VahexRawPlus = "", VshexRawPlus = "", VsupphexRawPlus = "", VnegativeboostconvHexRawPlus = "", AgainhexRawPlus = "", SgainhexRawPlus = "";
    String IahexRawMinN = "", IshexRawMinN = "", VahexRawMin = "", VshexRawMin = "", VsupphexRawMin = "", VnegativeboostconvHexRawMin = "", AgainhexRawMin = "", SgainhexRawMin = "";
    String IahexRawVsplusN = "", IshexRawVsplusN = "", VahexRawVsplus = "", VshexRawVsplus = "", VsupphexRawVsplus = "", VnegativeboostconvHexRawVsplus = "", AgainhexRawVsplus = "", SgainhexRawVsplus = "";
    String IahexRawVsminN = "", IshexRawVsminN = "", VahexRawVsmin = "", VshexRawVsmin = "", VsupphexRawVsmin = "", VnegativeboostconvHexRawVsmin = "", AgainhexRawVsmin = "", SgainhexRawVsmin = "";
    String IahexRawVgplusN = "", IshexRawVgplusN = "", VahexRawVgplus = "", VshexRawVgplus = "", VsupphexRawVgplus = "", VnegativeboostconvHexRawVgplus = "", AgainhexRawVgplus = "", SgainhexRawVgplus = "";
    String IahexRawVgminN = "", IshexRawVgminN = "", VahexRawVgmin = "", VshexRawVgmin = "", VsupphexRawVgmin = "", VnegativeboostconvHexRawVgmin = "", AgainhexRawVgmin = "", SgainhexRawVgmin = "";
    /**
     * Per-frame numbers parsed from those strings and then scaled. Later formulas read only some
     * of them: the Va and Vs of the Va and Vs frames, and the Ia and Is of the stepped frames.
     */
    float VaRawNul, VsRawNul, IaRawNNul, IsRawNNul, VsuppRawNul, VnegativeboostconvRawNul, VatmpNul, VstmpNul, IaRawNul, IsRawNul, VsupptmpNul;
    float VaRawVaPlus, VsRawVaPlus, IaRawNVaPlus, IsRawNVaPlus, VsuppRawVaPlus, VnegativeboostconvRawVaPlus, VatmpVaPlus, VstmpVaPlus, IaRawVaPlus, IsRawVaPlus, VsupptmpVaPlus;
    float VaRawVaMin, VsRawVaMin, IaRawNVaMin, IsRawNVaMin, VsuppRawVaMin, VnegativeboostconvRawVaMin, VatmpVaMin, VstmpVaMin, IaRawVaMin, IsRawVaMin, VsupptmpVaMin;
    float VaRawVsPlus, VsRawVsPlus, IaRawNVsPlus, IsRawNVsPlus, VsuppRawVsPlus, VnegativeboostconvRawVsPlus, VatmpVsPlus, VstmpVsPlus, IaRawVsPlus, IsRawVsPlus, VsupptmpVsPlus;
    float VaRawVsMin, VsRawVsMin, IaRawNVsMin, IsRawNVsMin, VsuppRawVsMin, VnegativeboostconvRawVsMin, VatmpVsMin, VstmpVsMin, IaRawVsMin, IsRawVsmin, VsupptmpVsMin;
    float VaRawVgPlus, VsRawVgPlus, IaRawNVgPlus, IsRawNVgPlus, VsuppRawVgPlus, VnegativeboostconvRawVgPlus, VatmpVgPlus, VstmpVgPlus, IaRawVgPlus, IsRawVgPlus, VsupptmpVgPlus;
    float VaRawVgMin, VsRawVgMin, IaRawNVgMin, IsRawNVgMin, VsuppRawVgMin, VnegativeboostconvRawVgMin, VatmpVgMin, VstmpVgMin, IaRawVgMin, IsRawVgmin, VsupptmpVgMin;
    /**
     * Per-frame gain codes (Raw, 0 to 7 from the reply) and the multipliers they map to (tmp: 1,
     * 2, 5, 10, 20, 50, 100 or 200).
     */
    int SgaintmpNul, AgaintmpNul, SgainRawNul, AgainRawNul, SgaintmpVaplus, AgaintmpVaplus, SgainRawVaplus, AgainRawVaPlus, SgaintmpVamin, AgaintmpVamin, SgainRawVamin, AgainRawVamin, SgaintmpVsplus, AgaintmpVsplus, SgainRawVsplus, AgainRawVsPlus, SgaintmpVsmin, AgaintmpVsmin, SgainRawVsmin, AgainRawVsmin, SgaintmpVgplus, AgaintmpVgplus, SgainRawVgplus, AgainRawVgPlus, SgaintmpVgmin, AgaintmpVgmin, SgainRawVgmin, AgainRawVgmin;
    /**
     * Gain code and multiplier pair for testResultsNormal. A code outside 0 to 7 leaves the
     * multiplier at 0.
     */
    int Sgaintmp, Againtmp, SgainRaw, AgainRaw; // For getting the correct gain for hex value
    /**
     * Preferences file that every method opens in private mode. The keys "va", "vs", "ia", "is",
     * "vsupp", "vgrid40", "vgrid4", "vgridsat", "supVfloat" and "vnegreceived" are all read from
     * it, and each reads as 0 when absent.
     */
    String FILENAME = "savedData";
    /**
     * Fetched again at the top of each public method, so each call uses whatever is stored at that
     * moment.
     */
    SharedPreferences savedData;
    /**
     * The only write through this editor is the "vnegreceived" value stored by SplitReceivedPing.
     */
    SharedPreferences.Editor editor;
    /**
     * Used for preferences and toasts. On a too-short reply it is also cast to Activity, so those
     * error paths need an Activity here or the cast throws.
     */
    Context context;
    /**
     * Error flags for the seven frames of resultsFullMeasurement, set unless the frame's status is
     * "10". A true flag means that frame's values were skipped and remain 0.
     */
    boolean vaVsVgNulError = false, vaplusVsVgError = false, vaminVsVgError = false, vaVsplusVgError = false, vaVsminVgError = false, vaVsVgplusError = false, vaVsVgminError = false;

    /**
     * Stores the Context only; no preferences are read until a method runs.
     */
    public Calculations(Context context) {
        this.context = context;
    }

    /**
     * Parses a ping reply and returns the supply it reports as decimal text from String.valueOf,
     * or "0" on a short reply. As a side effect it stores "vnegreceived", the grid factor that
     * both voltage encoders multiply by.
     */
    public String SplitReceivedPing(String hexReceived) {
        String supvHex = "0";

        // Replies of 3 or more characters are parsed. They need at least 72 characters: 36 are
        // dropped and the next 36 are cut into fixed fields, or substring throws.
        if (hexReceived.length() > 2) {
            // The editor opened here is the one used below to store vnegreceived.
            savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            editor = savedData.edit();
            editor.apply();

            if (savedData.getBoolean("is300", true)) {
                calculationValue = calc300;
                maxVoltage = maxVoltage300;
            } else {
                calculationValue = calc400;
                maxVoltage = maxVoltage400;
            }

            // Reset before parsing, so if a parse throws, these read 0 rather than the previous
            // ping's values.
            supvcal = 0;
            vNegativePingCalc = 0;
            float supvfloat;

            float negativeBoostConvPingFloat;
            // Inserting a dash at index 36 and keeping piece 1 drops the first 36 characters. Hex
            // digits contain no dash, so the split yields just the two pieces, provided something
            // follows index 36.
            hexReceived = hexReceived.substring(0, 36) + "-" + hexReceived.substring(36, hexReceived.length());
            String[] split = hexReceived.split("-");
            hexReceived = split[1];

            // Cuts the remaining text into fields of widths 2, 4, 4, 4, 4, 4, 4, 4, 4 and 2, with
            // field 10 taking the rest. Field 7 starts at offset 26 and field 8 at offset 30. If
            // the rest is empty, split drops the trailing field, which is fine here because only
            // fields 7 and 8 are read.
            hexReceived = hexReceived.substring(0, 2) + "-" + hexReceived.substring(2, 6) + "-" + hexReceived.substring(6, 10) + "-" + hexReceived.substring(10, 14) + "-" + hexReceived.substring(14, 18) + "-" + hexReceived.substring(18, 22) + "-" + hexReceived.substring(22, 26) + "-" + hexReceived.substring(26, 30) + "-" + hexReceived.substring(30, 34) + "-" + hexReceived.substring(34, 36) + "-" + hexReceived.substring(36, hexReceived.length());

            String[] hexReceivedArr = hexReceived.split("-");

            String supVPing = hexReceivedArr[7];
            String negativeBoostConvPing = hexReceivedArr[8];
            // Both fields are parsed as unsigned hex, so four digits give 0 to 65535. A non-hex
            // character throws NumberFormatException.
            supvfloat = Integer.parseInt(supVPing, 16);
            negativeBoostConvPingFloat = Integer.parseInt(negativeBoostConvPing, 16);

            // Supply in volts: the raw count divided by 42.82, times the "vsupp" calibration. A
            // raw 856 with vsupp 1 gives 19.99.
            supvcal = (float) (supvfloat / 42.82) * savedData.getFloat("vsupp", 0);
            // Linear conversion of the boost reading. A raw 700 gives 0.11974584 * 700 - 117.5 =
            // -33.68, and the result crosses 0 near a raw value of 981.
            vNegativePingCalc = (float) (negativeBoostConstant * negativeBoostConvPingFloat - 117.5);
            // Equal to 818.4 / |vNegativePingCalc|, since 4 * 1023 / 5 = 818.4. The -33.68 above
            // gives about 24.30. The abs makes the factor positive for either sign, and a reading
            // near 0 makes it very large.
            vnegReceived = Math.abs(1 / (vNegativePingCalc / 4f * 5 / 1023f));

            // Persisted so that testNormal and testFullMeasure, which read "vnegreceived", scale
            // their grid counts by this ping's reading.
            editor.putFloat("vnegreceived", vnegReceived);
            editor.apply();

            // Returned as the decimal text of the float, such as the digits of 19.99, not as hex.
            supvHex = String.valueOf(supvcal);

        } else if (hexReceived.length() < 3) {
            // Any reply of 2 characters or fewer ends here. The toasts are queued, finishAffinity
            // closes this activity and those below it in the task with the same affinity, and the
            // method still returns "0".
            Toast.makeText(context, "Error, uTracer failed to echo character in reasonable time.", Toast.LENGTH_LONG).show();
            Toast.makeText(context, "Please restart the uTracer.", Toast.LENGTH_LONG).show();
            ((Activity) context).finishAffinity();
        }
        return supvHex;
    }

    /**
     * Encodes a heater voltage as four hex digits: 1023 times the square of heaterV over supV,
     * truncated. For 6.3 V on a 19.5 V supply, (6.3 / 19.5)^2 = 0.1044, and 0.1044 * 1023 =
     * 106.78, sent as 106 = 006A.
     */
    public String heaterVoltage(String heaterV, float supV) {
        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        if (savedData.getBoolean("is300", true)) {
            calculationValue = calc300;
            maxVoltage = maxVoltage300;
        } else {
            calculationValue = calc400;
            maxVoltage = maxVoltage400;
        }

        // Squaring discards the sign of heaterV. Text that is not a number throws
        // NumberFormatException. A supV of 0 gives Infinity, which the int cast turns into
        // Integer.MAX_VALUE, eight hex digits.
        float heaterVoltageFloatCalc = (float) (1023 * Math.pow(Float.parseFloat(heaterV) / supV, 2));

        String _heaterVhex = Integer.toHexString((int) heaterVoltageFloatCalc).toUpperCase();

        // Left-pads to exactly four digits, so counts up to 0xFFFF fit. heaterV up to about 8
        // times supV stays inside that range, since 1023 * 64 = 65472.
        switch (_heaterVhex.length()) {
            case 1:
                _heaterVhex = "000" + _heaterVhex;
                break;
            case 2:
                _heaterVhex = "00" + _heaterVhex;
                break;
            case 3:
                _heaterVhex = "0" + _heaterVhex;
                break;
            case 4:
                break;
            // Five or more digits return null instead of a field.
            default:
                _heaterVhex = null;
                break;
        }

        return _heaterVhex;
    }

    /**
     * Builds the twelve-digit command for one point: Va, Vs and Vg, each four hex digits. It
     * returns "0" and shows a toast when Va or Vs exceeds maxVoltage or |Vg| exceeds 50.
     */
    public String testNormal(String vatmp, String vstmp, String vgtmp) {
        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        if (savedData.getBoolean("is300", true)) {
            calculationValue = calc300;
            maxVoltage = maxVoltage300;
        } else {
            calculationValue = calc400;
            maxVoltage = maxVoltage400;
        }

        // Clears the currents left by testResultsNormal before a new point is encoded.
        IaRaw = 0;
        IsRaw = 0;

        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();
        // Without this reset, a count that does not fit four digits would keep the previous
        // command's field.
        vahex = null;
        vshex = null;
        vghex = null;

        float vatmpF = Float.parseFloat(vatmp);
        float vstmpF = Float.parseFloat(vstmp);
        // Only the grid magnitude is used, so -5 and 5 encode the same. The grid field carries no
        // sign.
        float vgtmpF = Math.abs(Float.parseFloat(vgtmp));

        float vatmpC = 0;
        float vstmpC = 0;
        float vgtmpC = 0;

        // The limits are inclusive, so exactly maxVoltage or exactly 50 V is accepted. Nothing
        // sets a lower bound on Va or Vs.
        if (!(vatmpF > maxVoltage || vstmpF > maxVoltage) && !(vgtmpF > 50)) {

            // The request is added to "supVfloat" before scaling, so the count covers supply plus
            // request. With supVfloat 20, Va 200, the 300 V setting and va 1: 220 * 2.917953 =
            // 641.95, truncated to 641 = 0281.
            vatmpC = (savedData.getFloat("supVfloat", 0) + vatmpF) * calculationValue * savedData.getFloat("va", 0);

            vstmpC = (savedData.getFloat("supVfloat", 0) + vstmpF) * calculationValue * savedData.getFloat("vs", 0);

            // Grid bands by magnitude: up to 1 V multiplies by "vgrid40", "vgrid4" and "vgridsat";
            // above 1 V up to 4 V by the first two; above 4 V by "vgrid40" alone. Every band also
            // multiplies by vnegreceived. Exactly 1 V falls in the first band and exactly 4 V in
            // the second.
            if (vgtmpF <= 1) {
                vgtmpC = savedData.getFloat("vnegreceived", 0) * vgtmpF * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0) * savedData.getFloat("vgridsat", 0);
            } else if (vgtmpF <= 4) {
                vgtmpC = savedData.getFloat("vnegreceived", 0) * vgtmpF * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0);
            } else if (vgtmpF > 4) {
                vgtmpC = savedData.getFloat("vnegreceived", 0) * vgtmpF * savedData.getFloat("vgrid40", 0);
            }

            // The int cast truncates toward zero. A request below -supVfloat gives a negative
            // count, which toHexString writes as eight two's complement digits.
            String _vahex = Integer.toHexString((int) vatmpC).toUpperCase();
            String _vshex = Integer.toHexString((int) vstmpC).toUpperCase();
            String _vghex = Integer.toHexString((int) vgtmpC).toUpperCase();

            // Only counts from 0 to 0xFFFF produce a four-digit field. Any other length keeps the
            // null set above.
            switch (_vahex.length()) {
                case 1:
                    vahex = "000" + _vahex;
                    break;
                case 2:
                    vahex = "00" + _vahex;
                    break;
                case 3:
                    vahex = "0" + _vahex;
                    break;
                case 4:
                    vahex = _vahex;
                    break;
                default:
                    break;
            }
            switch (_vshex.length()) {
                case 1:
                    vshex = "000" + _vshex;
                    break;
                case 2:
                    vshex = "00" + _vshex;
                    break;
                case 3:
                    vshex = "0" + _vshex;
                    break;
                case 4:
                    vshex = _vshex;
                    break;
                default:
                    break;
            }
            switch (_vghex.length()) {
                case 1:
                    vghex = "000" + _vghex;
                    break;
                case 2:
                    vghex = "00" + _vghex;
                    break;
                case 3:
                    vghex = "0" + _vghex;
                    break;
                case 4:
                    vghex = _vghex;
                    break;
                default:
                    break;
            }

            // First send Va in hex, then send Vs in hex, then send Vg in hex
            return vahex + vshex + vghex;
        } else {
            // Both messages show when the voltage and the grid are both over their limits. The
            // grid-only message is reached only when Va and Vs were in range.
            if (vatmpF > maxVoltage || vstmpF > maxVoltage) {
                Toast.makeText(context, "The voltage you asked is too high!", Toast.LENGTH_LONG).show();
                if (vgtmpF > 50) {
                    Toast.makeText(context, "The grid voltage is too high! Max 50V (-50V)", Toast.LENGTH_LONG).show();
                }
            } else if (vgtmpF > 50) {
                Toast.makeText(context, "The grid voltage is too high! Max 50V (-50V)", Toast.LENGTH_LONG).show();
            }
        }

        // Returned only on the rejected path; a success returns the twelve digits earlier.
        return "0";
    }

    /**
     * Encodes a base point plus the same point with all three voltages raised and lowered by 10
     * percent, leaving nine hex strings in fields. It also records vgPlusfordelta and
     * vgMinfordelta. Both stay 0 on a rejected request, and passing those zeros to
     * resultsFullMeasurement skips gm1 and gm2.
     */
    public void testFullMeasure(String vatmpFull, String vstmpFull, String vgtmpFull) {
        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        if (savedData.getBoolean("is300", true)) {
            calculationValue = calc300;
            maxVoltage = maxVoltage300;
        } else {
            calculationValue = calc400;
            maxVoltage = maxVoltage400;
        }

        IaRaw = 0;
        IsRaw = 0;

        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        // Only the base strings are reset. The Plus and Min strings keep an earlier call's digits
        // when this call rejects the request or a count does not fit.
        vahex0Full = null;
        vshex0Full = null;
        vghex0Full = null;

        // Zeroed first, so a rejected request leaves no grid step from an earlier call.
        vgPlusfordelta = 0;
        vgMinfordelta = 0;

        float vatmpFFull = Float.parseFloat(vatmpFull);
        float vstmpFFull = Float.parseFloat(vstmpFull);
        // The 10 percent steps are taken on the grid magnitude, so for any nonzero grid
        // vgPlusfordelta is the larger of the two.
        float vgtmpFFull = Math.abs(Float.parseFloat(vgtmpFull));

        float vatmp0CFull = 0;
        float vstmp0CFull = 0;
        float vgtmp0CFull = 0;

        // Limits are checked on the base request. The +10 percent point is encoded from the base
        // value without a check of its own.
        if (!(vatmpFFull > maxVoltage || vstmpFFull > maxVoltage) && !(vgtmpFFull > 50)) {

            vatmp0CFull = (savedData.getFloat("supVfloat", 0) + vatmpFFull) * calculationValue * savedData.getFloat("va", 0);

            vstmp0CFull = (savedData.getFloat("supVfloat", 0) + vstmpFFull) * calculationValue * savedData.getFloat("vs", 0);

            if (vgtmpFFull <= 1) {
                vgtmp0CFull = savedData.getFloat("vnegreceived", 0) * vgtmpFFull * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0) * savedData.getFloat("vgridsat", 0);
            } else if (vgtmpFFull <= 4) {
                vgtmp0CFull = savedData.getFloat("vnegreceived", 0) * vgtmpFFull * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0);
            } else if (vgtmpFFull > 4) {
                vgtmp0CFull = savedData.getFloat("vnegreceived", 0) * vgtmpFFull * savedData.getFloat("vgrid40", 0);
            }

            // Only the requested part is stepped: (1.1 * Va + supVfloat) * factor * va. With Va
            // 200 and supVfloat 20 on the 300 V setting, 240 * 2.917953 = 700.3, sent as 700 =
            // 02BC.
            float vatmpPlusCFull = (float) ((vatmpFFull + (0.1) * vatmpFFull + savedData.getFloat("supVfloat", 0)) * calculationValue) * savedData.getFloat("va", 0);
            float vstmpPlusCFull = (float) ((vstmpFFull + (0.1) * vstmpFFull + savedData.getFloat("supVfloat", 0)) * calculationValue) * savedData.getFloat("vs", 0);
            vgtmpPlusCFull = 0;
            vgPlusfordelta = (float) (vgtmpFFull + (0.1) * vgtmpFFull);

            // The band is chosen from the base magnitude, not the stepped one, so all three grid
            // counts share calibration factors. A 1 V request steps to 1.1 V but still uses the
            // first band, including "vgridsat".
            if (vgtmpFFull <= 1) {
                vgtmpPlusCFull = vgPlusfordelta * savedData.getFloat("vnegreceived", 0) * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0) * savedData.getFloat("vgridsat", 0);
            } else if (vgtmpFFull <= 4) {
                vgtmpPlusCFull = vgPlusfordelta * savedData.getFloat("vnegreceived", 0) * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0);
            } else if (vgtmpFFull > 4) {
                vgtmpPlusCFull = vgPlusfordelta * savedData.getFloat("vnegreceived", 0) * savedData.getFloat("vgrid40", 0);
            }

            // Mirror of the plus step: (0.9 * Va + supVfloat) * factor * va. The same 200 V and 20
            // V give 200 * 2.917953 = 583.59, sent as 583 = 0247.
            float vatmpMinCFull = (float) ((vatmpFFull - (0.1) * vatmpFFull + savedData.getFloat("supVfloat", 0)) * calculationValue) * savedData.getFloat("va", 0);
            float vstmpMinCFull = (float) ((vstmpFFull - (0.1) * vstmpFFull + savedData.getFloat("supVfloat", 0)) * calculationValue) * savedData.getFloat("vs", 0);
            vgtmpMinCFull = 0;
            // For a 2 V request this is 1.8, which with the 2.2 above gives the 0.4 V step used
            // for gm.
            vgMinfordelta = (float) (vgtmpFFull - (0.1) * vgtmpFFull);

            if (vgtmpFFull <= 1) {
                vgtmpMinCFull = vgMinfordelta * savedData.getFloat("vnegreceived", 0) * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0) * savedData.getFloat("vgridsat", 0);
            } else if (vgtmpFFull <= 4) {
                vgtmpMinCFull = vgMinfordelta * savedData.getFloat("vnegreceived", 0) * savedData.getFloat("vgrid40", 0) * savedData.getFloat("vgrid4", 0);
            } else if (vgtmpFFull > 4) {
                vgtmpMinCFull = vgMinfordelta * savedData.getFloat("vnegreceived", 0) * savedData.getFloat("vgrid40", 0);
            }

            // Padded as in testNormal; counts outside 0 to 0xFFFF leave the base strings null.
            String _vahex0Full = Integer.toHexString((int) vatmp0CFull).toUpperCase();
            String _vshex0Full = Integer.toHexString((int) vstmp0CFull).toUpperCase();
            String _vghex0Full = Integer.toHexString((int) vgtmp0CFull).toUpperCase();

            // Base measurement
            switch (_vahex0Full.length()) {
                case 1:
                    vahex0Full = "000" + _vahex0Full;
                    break;
                case 2:
                    vahex0Full = "00" + _vahex0Full;
                    break;
                case 3:
                    vahex0Full = "0" + _vahex0Full;
                    break;
                case 4:
                    vahex0Full = _vahex0Full;
                    break;
                default:
                    break;
            }
            switch (_vshex0Full.length()) {
                case 1:
                    vshex0Full = "000" + _vshex0Full;
                    break;
                case 2:
                    vshex0Full = "00" + _vshex0Full;
                    break;
                case 3:
                    vshex0Full = "0" + _vshex0Full;
                    break;
                case 4:
                    vshex0Full = _vshex0Full;
                    break;
                default:
                    break;
            }
            switch (_vghex0Full.length()) {
                case 1:
                    vghex0Full = "000" + _vghex0Full;
                    break;
                case 2:
                    vghex0Full = "00" + _vghex0Full;
                    break;
                case 3:
                    vghex0Full = "0" + _vghex0Full;
                    break;
                case 4:
                    vghex0Full = _vghex0Full;
                    break;
                default:
                    break;
            }

            // Vaplus measurement (10 procent more)

            String _vahexPlusFull = Integer.toHexString((int) vatmpPlusCFull).toUpperCase();
            // Same truncation and padding for the raised point. A field that does not fit keeps
            // whatever the Plus string held before.
            String _vshexPlusFull = Integer.toHexString((int) vstmpPlusCFull).toUpperCase();
            String _vghexPlusFull = Integer.toHexString((int) vgtmpPlusCFull).toUpperCase();

            switch (_vahexPlusFull.length()) {
                case 1:
                    vahexPlusFull = "000" + _vahexPlusFull;
                    break;
                case 2:
                    vahexPlusFull = "00" + _vahexPlusFull;
                    break;
                case 3:
                    vahexPlusFull = "0" + _vahexPlusFull;
                    break;
                case 4:
                    vahexPlusFull = _vahexPlusFull;
                    break;
                default:
                    break;
            }
            switch (_vshexPlusFull.length()) {
                case 1:
                    vshexPlusFull = "000" + _vshexPlusFull;
                    break;
                case 2:
                    vshexPlusFull = "00" + _vshexPlusFull;
                    break;
                case 3:
                    vshexPlusFull = "0" + _vshexPlusFull;
                    break;
                case 4:
                    vshexPlusFull = _vshexPlusFull;
                    break;
                default:
                    break;
            }
            switch (_vghexPlusFull.length()) {
                case 1:
                    vghexPlusFull = "000" + _vghexPlusFull;
                    break;
                case 2:
                    vghexPlusFull = "00" + _vghexPlusFull;
                    break;
                case 3:
                    vghexPlusFull = "0" + _vghexPlusFull;
                    break;
                case 4:
                    vghexPlusFull = _vghexPlusFull;
                    break;
                default:
                    break;
            }

            // Vamin measurement (10 procent less)

            String _vahexMinFull = Integer.toHexString((int) vatmpMinCFull).toUpperCase();
            // Same for the lowered point. Its counts are smaller than the base counts, so these
            // fit whenever the base fits.
            String _vshexMinFull = Integer.toHexString((int) vstmpMinCFull).toUpperCase();
            String _vghexMinFull = Integer.toHexString((int) vgtmpMinCFull).toUpperCase();

            switch (_vahexMinFull.length()) {
                case 1:
                    vahexMinFull = "000" + _vahexMinFull;
                    break;
                case 2:
                    vahexMinFull = "00" + _vahexMinFull;
                    break;
                case 3:
                    vahexMinFull = "0" + _vahexMinFull;
                    break;
                case 4:
                    vahexMinFull = _vahexMinFull;
                    break;
                default:
                    break;
            }
            switch (_vshexMinFull.length()) {
                case 1:
                    vshexMinFull = "000" + _vshexMinFull;
                    break;
                case 2:
                    vshexMinFull = "00" + _vshexMinFull;
                    break;
                case 3:
                    vshexMinFull = "0" + _vshexMinFull;
                    break;
                case 4:
                    vshexMinFull = _vshexMinFull;
                    break;
                default:
                    break;
            }
            switch (_vghexMinFull.length()) {
                case 1:
                    vghexMinFull = "000" + _vghexMinFull;
                    break;
                case 2:
                    vghexMinFull = "00" + _vghexMinFull;
                    break;
                case 3:
                    vghexMinFull = "0" + _vghexMinFull;
                    break;
                case 4:
                    vghexMinFull = _vghexMinFull;
                    break;
                default:
                    break;
            }

        } else {
            // Same toast choice as testNormal. After a rejection the base strings are null and
            // both grid steps are 0.
            if (vatmpFFull > maxVoltage || vstmpFFull > maxVoltage) {
                Toast.makeText(context, "The voltage you asked is too high!", Toast.LENGTH_LONG).show();
                if (vgtmpFFull > 50) {
                    Toast.makeText(context, "The grid voltage is too high! Max 50V (-50V)", Toast.LENGTH_LONG).show();
                }
            } else if (vgtmpFFull > 50) {
                Toast.makeText(context, "The grid voltage is too high! Max 50V (-50V)", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes one measurement reply into Vatmp, Vstmp, IaRaw and IsRaw. Unlike the ping parser, it
     * drops only the first 18 characters. Any status other than "10", "11" included, leaves these
     * fields as the previous call left them.
     */
    public void testResultsNormal(String testresulttmp) {
        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        if (savedData.getBoolean("is300", true)) {
            calculationValue = calc300;
            maxVoltage = maxVoltage300;
        } else {
            calculationValue = calc400;
            maxVoltage = maxVoltage400;
        }

        // A reply needs at least 55 characters: 18 dropped, 36 of fixed fields, and at least one
        // more. Without that extra character, split drops the empty trailing piece and index 10
        // does not exist.
        if (testresulttmp.length() > 2) {
            testresulttmp = testresulttmp.substring(0, 18) + "-" + testresulttmp.substring(18, testresulttmp.length());
            String[] split = testresulttmp.split("-");
            testresulttmp = split[1];

            // Splitting the received text from uTracer into its fields
            testresulttmp = testresulttmp.substring(0, 2) + "-" + testresulttmp.substring(2, 6) + "-" + testresulttmp.substring(6, 10) + "-" + testresulttmp.substring(10, 14) + "-" + testresulttmp.substring(14, 18) + "-" + testresulttmp.substring(18, 22) + "-" + testresulttmp.substring(22, 26) + "-" + testresulttmp.substring(26, 30) + "-" + testresulttmp.substring(30, 34) + "-" + testresulttmp.substring(34, 36) + "-" + testresulttmp.substring(36, testresulttmp.length());
            String[] hexRealtime = testresulttmp.split("-");

            // The status is two characters compared as text, so it must be exactly "10" or "11".
            // Fields 2 and 4 are never read.
            String StatusByte = hexRealtime[0];

            if (StatusByte.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
            } else if (StatusByte.equals("10")) {

                // Field 1 is the Ia count, 3 the Is count, 5 and 6 the Va and Vs counts, 7 the
                // supply, 8 the boost reading, and 9 and 10 the two gain codes. Field 10 is
                // everything past offset 36, so extra trailing text becomes part of the Sgain
                // number.
                String IahexRawN = hexRealtime[1];
                String IshexRawN = hexRealtime[3];
                String VahexRaw = hexRealtime[5];
                String VshexRaw = hexRealtime[6];
                String VsupphexRaw = hexRealtime[7];
                String VnegativeboostconvHexRaw = hexRealtime[8];
                String AgainhexRaw = hexRealtime[9];
                String Sgain = hexRealtime[10];

                // Cleared before parsing, so if a field is not valid hex and parseInt throws, the
                // cleared fields read 0 rather than the previous point.
                IaRawN = 0;
                IsRawN = 0;
                IaRaw = 0;
                IsRaw = 0;
                VaRaw = 0;
                VsRaw = 0;
                VsuppRaw = 0;
                VnegativeboostconvRaw = 0;
                AgainRaw = 0;
                SgainRaw = 0;
                // The counts land in float fields, which makes the current division below a float
                // division rather than an integer one.
                IaRawN = Integer.parseInt(IahexRawN, 16);
                IsRawN = Integer.parseInt(IshexRawN, 16);
                VaRaw = Integer.parseInt(VahexRaw, 16);
                VsRaw = Integer.parseInt(VshexRaw, 16);
                VsuppRaw = Integer.parseInt(VsupphexRaw, 16);
                VnegativeboostconvRaw = Integer.parseInt(VnegativeboostconvHexRaw, 16);
                AgainRaw = Integer.parseInt(AgainhexRaw, 16);
                SgainRaw = Integer.parseInt(Sgain, 16);

                // Reset so that a code outside the table leaves 0 rather than the previous
                // multiplier.
                Againtmp = 0;
                Sgaintmp = 0;

                // Same supply conversion as the ping: a raw 856 with "vsupp" 1 gives 19.99 V. It
                // is subtracted from both voltages below.
                Vsupptmp = (float) (VsuppRaw / 42.82) * savedData.getFloat("vsupp", 0);

                // Locale.US fixes the decimal separator to a point, so Float.parseFloat can read
                // the formatted text back under any device locale. HALF_UP rounds ties away from
                // zero.
                DecimalFormat df1 = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.US));
                df1.setRoundingMode(RoundingMode.HALF_UP);

                // Inverse of the command encoding: raw / factor / calibration - supply. For example,
                // raw 641, factor 2.917953, supply 20 and va 1 give 219.68 - 20 = 199.7. A "va" of 0
                // divides by zero and gives Infinity or NaN.
                Vatmp = Float.parseFloat(df1.format(VaRaw / calculationValue / savedData.getFloat("va", 0) - Vsupptmp));
                Vstmp = Float.parseFloat(df1.format(VsRaw / calculationValue / savedData.getFloat("vs", 0) - Vsupptmp));

                // Little switch to know what Againtmp and Sgaintmp I used to be able to calculate the correct currents
                switch (AgainRaw) {
                    case 0:
                        Againtmp = 1;
                        break;
                    case 1:
                        Againtmp = 2;
                        break;
                    case 2:
                        Againtmp = 5;
                        break;
                    case 3:
                        Againtmp = 10;
                        break;
                    case 4:
                        Againtmp = 20;
                        break;
                    case 5:
                        Againtmp = 50;
                        break;
                    case 6:
                        Againtmp = 100;
                        break;
                    case 7:
                        Againtmp = 200;
                        break;
                    // Codes above 7 leave Againtmp at 0, and the Ia formula below then divides by
                    // zero.
                    default:
                        break;
                }
                switch (SgainRaw) {
                    case 0:
                        Sgaintmp = 1;
                        break;
                    case 1:
                        Sgaintmp = 2;
                        break;
                    case 2:
                        Sgaintmp = 5;
                        break;
                    case 3:
                        Sgaintmp = 10;
                        break;
                    case 4:
                        Sgaintmp = 20;
                        break;
                    case 5:
                        Sgaintmp = 50;
                        break;
                    case 6:
                        Sgaintmp = 100;
                        break;
                    case 7:
                        Sgaintmp = 200;
                        break;
                    default:
                        break;
                }

                // Two decimals for currents, against one for voltages.
                DecimalFormat df = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
                df.setRoundingMode(RoundingMode.HALF_UP);

                // Current = 0.2715 * count / (gain * 8) * "ia". A count of 800 at gain code 0
                // (multiplier 1) with ia 1 gives 800 / 8 = 100, and 100 * 0.2715 = 27.15.
                IaRaw = Float.parseFloat(df.format(0.2715 * (IaRawN / (Againtmp * 8)) * savedData.getFloat("ia", 0)));
                // Same formula for the Is count, using the Sgain multiplier and the "is"
                // calibration.
                IsRaw = Float.parseFloat(df.format(0.2715 * (IsRawN / (Sgaintmp * 8)) * savedData.getFloat("is", 0)));
            }
        } else if (testresulttmp.length() < 3) {
            // Reached for replies of 2 characters or fewer. The activities are closed as in
            // SplitReceivedPing and no field is changed.
            Toast.makeText(context, "Error, uTracer failed to echo character in reasonable time.", Toast.LENGTH_LONG).show();
            Toast.makeText(context, "Was the high voltage LED still on while testing the second time?", Toast.LENGTH_LONG).show();
            Toast.makeText(context, "Please restart your uTracer.", Toast.LENGTH_LONG).show();
            ((Activity) context).finishAffinity();
        }
    }

    /**
     * Takes seven replies, in this order: base, Va+, Va-, Vs+, Vs-, Vg+, Vg-. From them it
     * computes Ra1/Ra2 as dV/dI, gm1/gm2 as |dI/dVg| and mu = Ra * gm. When isTriode is false, it
     * also computes the cross terms IaPerVs/IsPerVa. vgPlus and vgMin must be the grid voltages
     * that were actually applied, for example vgPlusfordelta and vgMinfordelta.
     */
    public void resultsFullMeasurement(String vaVsVgNulTmp, String vaplusVsVgTmp, String vaminVsVgTmp, String vaVsplusVgTmp, String vaVsminVgTmp, String vaVsVgplusTmp, String vaVsVgminTmp, float vgPlus, float vgMin, boolean isTriode) {
        // Every string and number this method fills is reset first, so results never mix frames
        // from an earlier call.
        savedData = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        if (savedData.getBoolean("is300", true)) {
            calculationValue = calc300;
            maxVoltage = maxVoltage300;
        } else {
            calculationValue = calc400;
            maxVoltage = maxVoltage400;
        }

        // All seven replies must be longer than 2 characters. Each also needs the 55 characters of
        // the testResultsNormal layout, or substring throws.
        if (vaVsVgNulTmp.length() > 2 && vaplusVsVgTmp.length() > 2 && vaminVsVgTmp.length() > 2 && vaVsplusVgTmp.length() > 2 && vaVsminVgTmp.length() > 2 && vaVsVgplusTmp.length() > 2 && vaVsVgminTmp.length() > 2) {

            // Clears all 56 strings, eight per frame. A string is filled again only when its
            // frame's status is "10".
            IahexRawNulN = "";
            IshexRawNulN = "";
            VahexRawNul = "";
            VshexRawNul = "";
            VsupphexRawNul = "";
            VnegativeboostconvHexRawNul = "";
            AgainhexRawNul = "";
            SgainhexRawNul = "";
            IahexRawPlusN = "";
            IshexRawPlusN = "";
            VahexRawPlus = "";
            VshexRawPlus = "";
            VsupphexRawPlus = "";
            VnegativeboostconvHexRawPlus = "";
            AgainhexRawPlus = "";
            SgainhexRawPlus = "";
            IahexRawMinN = "";
            IshexRawMinN = "";
            VahexRawMin = "";
            VshexRawMin = "";
            VsupphexRawMin = "";
            VnegativeboostconvHexRawMin = "";
            AgainhexRawMin = "";
            SgainhexRawMin = "";
            IahexRawVsplusN = "";
            IshexRawVsplusN = "";
            VahexRawVsplus = "";
            VshexRawVsplus = "";
            VsupphexRawVsplus = "";
            VnegativeboostconvHexRawVsplus = "";
            AgainhexRawVsplus = "";
            SgainhexRawVsplus = "";
            IahexRawVsminN = "";
            IshexRawVsminN = "";
            VahexRawVsmin = "";
            VshexRawVsmin = "";
            VsupphexRawVsmin = "";
            VnegativeboostconvHexRawVsmin = "";
            AgainhexRawVsmin = "";
            SgainhexRawVsmin = "";
            IahexRawVgplusN = "";
            IshexRawVgplusN = "";
            VahexRawVgplus = "";
            VshexRawVgplus = "";
            VsupphexRawVgplus = "";
            VnegativeboostconvHexRawVgplus = "";
            AgainhexRawVgplus = "";
            SgainhexRawVgplus = "";
            IahexRawVgminN = "";
            IshexRawVgminN = "";
            VahexRawVgmin = "";
            VshexRawVgmin = "";
            VsupphexRawVgmin = "";
            VnegativeboostconvHexRawVgmin = "";
            AgainhexRawVgmin = "";
            SgainhexRawVgmin = "";

            // Results are zeroed before any frame is read, so a skipped calculation reports 0, and
            // any mu built from it is 0 as well.
            IsPerVa = 0;
            IaPerVs = 0;
            mu2 = 0;
            mu1 = 0;
            gm2 = 0;
            gm1 = 0;
            Ra2 = 0;
            Ra1 = 0;

            // One flag per frame. A flag stays set unless the frame's status is "10" ("11" is a
            // compliance error), and every later use of that frame is skipped, so its numbers stay
            // at the zero set further down.
            vaVsVgNulError = true;
            vaplusVsVgError = true;
            vaminVsVgError = true;
            vaVsplusVgError = true;
            vaVsminVgError = true;
            vaVsVgplusError = true;
            vaVsVgminError = true;

            // Each frame drops its first 18 characters and is then cut into the same 2, 4 through
            // 4, 2 and rest fields as testResultsNormal.
            vaVsVgNulTmp = vaVsVgNulTmp.substring(0, 18) + "-" + vaVsVgNulTmp.substring(18, vaVsVgNulTmp.length());
            String[] splitVaVsVgNul = vaVsVgNulTmp.split("-");
            vaVsVgNulTmp = splitVaVsVgNul[1];

            vaplusVsVgTmp = vaplusVsVgTmp.substring(0, 18) + "-" + vaplusVsVgTmp.substring(18, vaplusVsVgTmp.length());
            String[] splitvaplusVsVg = vaplusVsVgTmp.split("-");
            vaplusVsVgTmp = splitvaplusVsVg[1];

            vaminVsVgTmp = vaminVsVgTmp.substring(0, 18) + "-" + vaminVsVgTmp.substring(18, vaminVsVgTmp.length());
            String[] splitvaminVsVg = vaminVsVgTmp.split("-");
            vaminVsVgTmp = splitvaminVsVg[1];

            vaVsplusVgTmp = vaVsplusVgTmp.substring(0, 18) + "-" + vaVsplusVgTmp.substring(18, vaVsplusVgTmp.length());
            String[] splitVaVsplusVg = vaVsplusVgTmp.split("-");
            vaVsplusVgTmp = splitVaVsplusVg[1];

            vaVsminVgTmp = vaVsminVgTmp.substring(0, 18) + "-" + vaVsminVgTmp.substring(18, vaVsminVgTmp.length());
            String[] splitVaVsminVg = vaVsminVgTmp.split("-");
            vaVsminVgTmp = splitVaVsminVg[1];

            vaVsVgplusTmp = vaVsVgplusTmp.substring(0, 18) + "-" + vaVsVgplusTmp.substring(18, vaVsVgplusTmp.length());
            String[] splitVaVsVgplus = vaVsVgplusTmp.split("-");
            vaVsVgplusTmp = splitVaVsVgplus[1];

            vaVsVgminTmp = vaVsVgminTmp.substring(0, 18) + "-" + vaVsVgminTmp.substring(18, vaVsVgminTmp.length());
            String[] splitVaVsVgmin = vaVsVgminTmp.split("-");
            vaVsVgminTmp = splitVaVsVgmin[1];

            vaVsVgNulTmp = vaVsVgNulTmp.substring(0, 2) + "-" + vaVsVgNulTmp.substring(2, 6) + "-" + vaVsVgNulTmp.substring(6, 10) + "-" + vaVsVgNulTmp.substring(10, 14) + "-" + vaVsVgNulTmp.substring(14, 18) + "-" + vaVsVgNulTmp.substring(18, 22) + "-" + vaVsVgNulTmp.substring(22, 26) + "-" + vaVsVgNulTmp.substring(26, 30) + "-" + vaVsVgNulTmp.substring(30, 34) + "-" + vaVsVgNulTmp.substring(34, 36) + "-" + vaVsVgNulTmp.substring(36, vaVsVgNulTmp.length());
            String[] vaVsVgNulArr = vaVsVgNulTmp.split("-");

            // A status that is neither "10" nor "11" leaves the flag set with no toast, so that
            // frame is skipped silently.
            String StatusByteNul = vaVsVgNulArr[0];

            if (StatusByteNul.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaVsVgNulError = true;
            } else if (StatusByteNul.equals("10")) {
                // Only the text is copied here. Parsing waits until all seven statuses are known.
                IahexRawNulN = vaVsVgNulArr[1];
                IshexRawNulN = vaVsVgNulArr[3];
                VahexRawNul = vaVsVgNulArr[5];
                VshexRawNul = vaVsVgNulArr[6];
                VsupphexRawNul = vaVsVgNulArr[7];
                VnegativeboostconvHexRawNul = vaVsVgNulArr[8];
                AgainhexRawNul = vaVsVgNulArr[9];
                SgainhexRawNul = vaVsVgNulArr[10];
                vaVsVgNulError = false;
            }

            // The six stepped frames repeat the base frame's parse, each with its own array,
            // strings and flag.
            vaplusVsVgTmp = vaplusVsVgTmp.substring(0, 2) + "-" + vaplusVsVgTmp.substring(2, 6) + "-" + vaplusVsVgTmp.substring(6, 10) + "-" + vaplusVsVgTmp.substring(10, 14) + "-" + vaplusVsVgTmp.substring(14, 18) + "-" + vaplusVsVgTmp.substring(18, 22) + "-" + vaplusVsVgTmp.substring(22, 26) + "-" + vaplusVsVgTmp.substring(26, 30) + "-" + vaplusVsVgTmp.substring(30, 34) + "-" + vaplusVsVgTmp.substring(34, 36) + "-" + vaplusVsVgTmp.substring(36, vaplusVsVgTmp.length());
            String[] vaplusVsVgArr = vaplusVsVgTmp.split("-");

            String StatusBytePlus = vaplusVsVgArr[0];

            if (StatusBytePlus.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaplusVsVgError = true;
            } else if (StatusBytePlus.equals("10")) {
                IahexRawPlusN = vaplusVsVgArr[1];
                IshexRawPlusN = vaplusVsVgArr[3];
                VahexRawPlus = vaplusVsVgArr[5];
                VshexRawPlus = vaplusVsVgArr[6];
                VsupphexRawPlus = vaplusVsVgArr[7];
                VnegativeboostconvHexRawPlus = vaplusVsVgArr[8];
                AgainhexRawPlus = vaplusVsVgArr[9];
                SgainhexRawPlus = vaplusVsVgArr[10];
                vaplusVsVgError = false;
            }

            vaminVsVgTmp = vaminVsVgTmp.substring(0, 2) + "-" + vaminVsVgTmp.substring(2, 6) + "-" + vaminVsVgTmp.substring(6, 10) + "-" + vaminVsVgTmp.substring(10, 14) + "-" + vaminVsVgTmp.substring(14, 18) + "-" + vaminVsVgTmp.substring(18, 22) + "-" + vaminVsVgTmp.substring(22, 26) + "-" + vaminVsVgTmp.substring(26, 30) + "-" + vaminVsVgTmp.substring(30, 34) + "-" + vaminVsVgTmp.substring(34, 36) + "-" + vaminVsVgTmp.substring(36, vaminVsVgTmp.length());
            String[] vaminVsVgArr = vaminVsVgTmp.split("-");

            String StatusByteMin = vaminVsVgArr[0];

            if (StatusByteMin.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaminVsVgError = true;
            } else if (StatusByteMin.equals("10")) {
                IahexRawMinN = vaminVsVgArr[1];
                IshexRawMinN = vaminVsVgArr[3];
                VahexRawMin = vaminVsVgArr[5];
                VshexRawMin = vaminVsVgArr[6];
                VsupphexRawMin = vaminVsVgArr[7];
                VnegativeboostconvHexRawMin = vaminVsVgArr[8];
                AgainhexRawMin = vaminVsVgArr[9];
                SgainhexRawMin = vaminVsVgArr[10];
                vaminVsVgError = false;
            }

            vaVsplusVgTmp = vaVsplusVgTmp.substring(0, 2) + "-" + vaVsplusVgTmp.substring(2, 6) + "-" + vaVsplusVgTmp.substring(6, 10) + "-" + vaVsplusVgTmp.substring(10, 14) + "-" + vaVsplusVgTmp.substring(14, 18) + "-" + vaVsplusVgTmp.substring(18, 22) + "-" + vaVsplusVgTmp.substring(22, 26) + "-" + vaVsplusVgTmp.substring(26, 30) + "-" + vaVsplusVgTmp.substring(30, 34) + "-" + vaVsplusVgTmp.substring(34, 36) + "-" + vaVsplusVgTmp.substring(36, vaVsplusVgTmp.length());
            String[] vaVsplusVgArr = vaVsplusVgTmp.split("-");

            String StatusByteVsplus = vaVsplusVgArr[0];

            if (StatusByteVsplus.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaVsplusVgError = true;
            } else if (StatusByteVsplus.equals("10")) {
                IahexRawVsplusN = vaVsplusVgArr[1];
                IshexRawVsplusN = vaVsplusVgArr[3];
                VahexRawVsplus = vaVsplusVgArr[5];
                VshexRawVsplus = vaVsplusVgArr[6];
                VsupphexRawVsplus = vaVsplusVgArr[7];
                VnegativeboostconvHexRawVsplus = vaVsplusVgArr[8];
                AgainhexRawVsplus = vaVsplusVgArr[9];
                SgainhexRawVsplus = vaVsplusVgArr[10];
                vaVsplusVgError = false;
            }

            vaVsminVgTmp = vaVsminVgTmp.substring(0, 2) + "-" + vaVsminVgTmp.substring(2, 6) + "-" + vaVsminVgTmp.substring(6, 10) + "-" + vaVsminVgTmp.substring(10, 14) + "-" + vaVsminVgTmp.substring(14, 18) + "-" + vaVsminVgTmp.substring(18, 22) + "-" + vaVsminVgTmp.substring(22, 26) + "-" + vaVsminVgTmp.substring(26, 30) + "-" + vaVsminVgTmp.substring(30, 34) + "-" + vaVsminVgTmp.substring(34, 36) + "-" + vaVsminVgTmp.substring(36, vaVsminVgTmp.length());
            String[] vaVsminVgArr = vaVsminVgTmp.split("-");

            String StatusByteVsmin = vaVsminVgArr[0];

            if (StatusByteVsmin.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaVsminVgError = true;
            } else if (StatusByteVsmin.equals("10")) {
                IahexRawVsminN = vaVsminVgArr[1];
                IshexRawVsminN = vaVsminVgArr[3];
                VahexRawVsmin = vaVsminVgArr[5];
                VshexRawVsmin = vaVsminVgArr[6];
                VsupphexRawVsmin = vaVsminVgArr[7];
                VnegativeboostconvHexRawVsmin = vaVsminVgArr[8];
                AgainhexRawVsmin = vaVsminVgArr[9];
                SgainhexRawVsmin = vaVsminVgArr[10];
                vaVsminVgError = false;
            }

            vaVsVgplusTmp = vaVsVgplusTmp.substring(0, 2) + "-" + vaVsVgplusTmp.substring(2, 6) + "-" + vaVsVgplusTmp.substring(6, 10) + "-" + vaVsVgplusTmp.substring(10, 14) + "-" + vaVsVgplusTmp.substring(14, 18) + "-" + vaVsVgplusTmp.substring(18, 22) + "-" + vaVsVgplusTmp.substring(22, 26) + "-" + vaVsVgplusTmp.substring(26, 30) + "-" + vaVsVgplusTmp.substring(30, 34) + "-" + vaVsVgplusTmp.substring(34, 36) + "-" + vaVsVgplusTmp.substring(36, vaVsVgplusTmp.length());
            String[] vaVsVgplusArr = vaVsVgplusTmp.split("-");

            String StatusByteVgplus = vaVsVgplusArr[0];

            if (StatusByteVgplus.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaVsVgplusError = true;
            } else if (StatusByteVgplus.equals("10")) {
                IahexRawVgplusN = vaVsVgplusArr[1];
                IshexRawVgplusN = vaVsVgplusArr[3];
                VahexRawVgplus = vaVsVgplusArr[5];
                VshexRawVgplus = vaVsVgplusArr[6];
                VsupphexRawVgplus = vaVsVgplusArr[7];
                VnegativeboostconvHexRawVgplus = vaVsVgplusArr[8];
                AgainhexRawVgplus = vaVsVgplusArr[9];
                SgainhexRawVgplus = vaVsVgplusArr[10];
                vaVsVgplusError = false;
            }

            vaVsVgminTmp = vaVsVgminTmp.substring(0, 2) + "-" + vaVsVgminTmp.substring(2, 6) + "-" + vaVsVgminTmp.substring(6, 10) + "-" + vaVsVgminTmp.substring(10, 14) + "-" + vaVsVgminTmp.substring(14, 18) + "-" + vaVsVgminTmp.substring(18, 22) + "-" + vaVsVgminTmp.substring(22, 26) + "-" + vaVsVgminTmp.substring(26, 30) + "-" + vaVsVgminTmp.substring(30, 34) + "-" + vaVsVgminTmp.substring(34, 36) + "-" + vaVsVgminTmp.substring(36, vaVsVgminTmp.length());
            String[] vaVsVgminArr = vaVsVgminTmp.split("-");

            String StatusByteVgmin = vaVsVgminArr[0];

            if (StatusByteVgmin.equals("11")) {
                Toast.makeText(context, "Compliance error!", Toast.LENGTH_LONG).show();
                vaVsVgminError = true;
            } else if (StatusByteVgmin.equals("10")) {
                IahexRawVgminN = vaVsVgminArr[1];
                IshexRawVgminN = vaVsVgminArr[3];
                VahexRawVgmin = vaVsVgminArr[5];
                VshexRawVgmin = vaVsVgminArr[6];
                VsupphexRawVgmin = vaVsVgminArr[7];
                VnegativeboostconvHexRawVgmin = vaVsVgminArr[8];
                AgainhexRawVgmin = vaVsVgminArr[9];
                SgainhexRawVgmin = vaVsVgminArr[10];
                vaVsVgminError = false;
            }

            // TMP NUL
            VstmpNul = 0;
            VatmpNul = 0;
            VsupptmpNul = 0;
            VnegativeboostconvRawNul = 0;
            VsuppRawNul = 0;
            VsRawNul = 0;
            VaRawNul = 0;
            IsRawNNul = 0;
            IaRawNNul = 0;
            IsRawNul = 0;
            IaRawNul = 0;

            // TMP VA plus
            VstmpVaPlus = 0;
            VatmpVaPlus = 0;
            VsupptmpVaPlus = 0;
            VnegativeboostconvRawVaPlus = 0;
            VsuppRawVaPlus = 0;
            VsRawVaPlus = 0;
            VaRawVaPlus = 0;
            IsRawNVaPlus = 0;
            IaRawNVaPlus = 0;
            IsRawVaPlus = 0;
            IaRawVaPlus = 0;

            // TMP VA min
            VstmpVaMin = 0;
            VatmpVaMin = 0;
            VsupptmpVaMin = 0;
            VnegativeboostconvRawVaMin = 0;
            VsuppRawVaMin = 0;
            VsRawVaMin = 0;
            VaRawVaMin = 0;
            IsRawNVaMin = 0;
            IaRawNVaMin = 0;
            IsRawVaMin = 0;
            IaRawVaMin = 0;

            // TMP VS plus
            VstmpVsPlus = 0;
            VatmpVsPlus = 0;
            VsupptmpVsPlus = 0;
            VnegativeboostconvRawVsPlus = 0;
            VsuppRawVsPlus = 0;
            VsRawVsPlus = 0;
            VaRawVsPlus = 0;
            IsRawNVsPlus = 0;
            IaRawNVsPlus = 0;
            IsRawVsPlus = 0;
            IaRawVsPlus = 0;

            // TMP VS min
            VstmpVsMin = 0;
            VatmpVsMin = 0;
            VsupptmpVsMin = 0;
            VnegativeboostconvRawVsMin = 0;
            VsuppRawVsMin = 0;
            VsRawVsMin = 0;
            VaRawVsMin = 0;
            IsRawNVsMin = 0;
            IaRawNVsMin = 0;
            IsRawVsmin = 0;
            IaRawVsMin = 0;

            // TMP VG plus
            VstmpVgPlus = 0;
            VatmpVgPlus = 0;
            VsupptmpVgPlus = 0;
            VnegativeboostconvRawVgPlus = 0;
            VsuppRawVgPlus = 0;
            VsRawVgPlus = 0;
            VaRawVgPlus = 0;
            IsRawNVgPlus = 0;
            IaRawNVgPlus = 0;
            IsRawVgPlus = 0;
            IaRawVgPlus = 0;

            // TMP VG min
            VstmpVgMin = 0;
            VatmpVgMin = 0;
            VsupptmpVgMin = 0;
            VnegativeboostconvRawVgMin = 0;
            VsuppRawVgMin = 0;
            VsRawVgMin = 0;
            VaRawVgMin = 0;
            IsRawNVgMin = 0;
            IaRawNVgMin = 0;
            IsRawVgmin = 0;
            IaRawVgMin = 0;

            // Gain codes are reset to 0, which the tables below map to a multiplier of 1. A
            // skipped frame therefore still gets a nonzero divisor.
            SgaintmpNul = 0;
            AgaintmpNul = 0;
            SgainRawNul = 0;
            AgainRawNul = 0;

            SgaintmpVaplus = 0;
            AgaintmpVaplus = 0;
            SgainRawVaplus = 0;
            AgainRawVaPlus = 0;

            SgaintmpVamin = 0;
            AgaintmpVamin = 0;
            SgainRawVamin = 0;
            AgainRawVamin = 0;

            SgaintmpVsplus = 0;
            AgaintmpVsplus = 0;
            SgainRawVsplus = 0;
            AgainRawVsPlus = 0;

            SgaintmpVsmin = 0;
            AgaintmpVsmin = 0;
            SgainRawVsmin = 0;
            AgainRawVsmin = 0;

            SgaintmpVgplus = 0;
            AgaintmpVgplus = 0;
            SgainRawVgplus = 0;
            AgainRawVgPlus = 0;

            SgaintmpVgmin = 0;
            AgaintmpVgmin = 0;
            SgainRawVgmin = 0;
            AgainRawVgmin = 0;


            // Assigning hex values to floats

            if (!vaVsVgNulError) {
                // NUL
                IaRawNNul = Integer.parseInt(IahexRawNulN, 16);
                IsRawNNul = Integer.parseInt(IshexRawNulN, 16);
                VaRawNul = Integer.parseInt(VahexRawNul, 16);
                VsRawNul = Integer.parseInt(VshexRawNul, 16);
                VsuppRawNul = Integer.parseInt(VsupphexRawNul, 16);
                VnegativeboostconvRawNul = Integer.parseInt(VnegativeboostconvHexRawNul, 16);
                AgainRawNul = Integer.parseInt(AgainhexRawNul, 16);
                SgainRawNul = Integer.parseInt(SgainhexRawNul, 16);
            }

            // A frame is parsed only when its flag is clear. The empty strings of a skipped frame
            // never reach parseInt, which would throw on them.
            if (!vaplusVsVgError) {
                // VA PLUS
                IaRawNVaPlus = Integer.parseInt(IahexRawPlusN, 16);
                IsRawNVaPlus = Integer.parseInt(IshexRawPlusN, 16);
                VaRawVaPlus = Integer.parseInt(VahexRawPlus, 16);
                VsRawVaPlus = Integer.parseInt(VshexRawPlus, 16);
                VsuppRawVaPlus = Integer.parseInt(VsupphexRawPlus, 16);
                VnegativeboostconvRawVaPlus = Integer.parseInt(VnegativeboostconvHexRawPlus, 16);
                AgainRawVaPlus = Integer.parseInt(AgainhexRawPlus, 16);
                SgainRawVaplus = Integer.parseInt(SgainhexRawPlus, 16);
            }

            if (!vaminVsVgError) {
                // VA MIN
                IaRawNVaMin = Integer.parseInt(IahexRawMinN, 16);
                IsRawNVaMin = Integer.parseInt(IshexRawMinN, 16);
                VaRawVaMin = Integer.parseInt(VahexRawMin, 16);
                VsRawVaMin = Integer.parseInt(VshexRawMin, 16);
                VsuppRawVaMin = Integer.parseInt(VsupphexRawMin, 16);
                VnegativeboostconvRawVaMin = Integer.parseInt(VnegativeboostconvHexRawMin, 16);
                AgainRawVamin = Integer.parseInt(AgainhexRawMin, 16);
                SgainRawVamin = Integer.parseInt(SgainhexRawMin, 16);
            }

            if (!vaVsplusVgError) {
                // VS PLUS
                IaRawNVsPlus = Integer.parseInt(IahexRawVsplusN, 16);
                IsRawNVsPlus = Integer.parseInt(IshexRawVsplusN, 16);
                VaRawVsPlus = Integer.parseInt(VahexRawVsplus, 16);
                VsRawVsPlus = Integer.parseInt(VshexRawVsplus, 16);
                VsuppRawVsPlus = Integer.parseInt(VsupphexRawVsplus, 16);
                VnegativeboostconvRawVsPlus = Integer.parseInt(VnegativeboostconvHexRawVsplus, 16);
                AgainRawVsPlus = Integer.parseInt(AgainhexRawVsplus, 16);
                SgainRawVsplus = Integer.parseInt(SgainhexRawVsplus, 16);
            }

            if (!vaVsminVgError) {
                // VS MIN
                IaRawNVsMin = Integer.parseInt(IahexRawVsminN, 16);
                IsRawNVsMin = Integer.parseInt(IshexRawVsminN, 16);
                VaRawVsMin = Integer.parseInt(VahexRawVsmin, 16);
                VsRawVsMin = Integer.parseInt(VshexRawVsmin, 16);
                VsuppRawVsMin = Integer.parseInt(VsupphexRawVsmin, 16);
                VnegativeboostconvRawVsMin = Integer.parseInt(VnegativeboostconvHexRawVsmin, 16);
                AgainRawVsmin = Integer.parseInt(AgainhexRawVsmin, 16);
                SgainRawVsmin = Integer.parseInt(SgainhexRawVsmin, 16);
            }

            if (!vaVsVgplusError) {
                // VG PLUS
                IaRawNVgPlus = Integer.parseInt(IahexRawVgplusN, 16);
                IsRawNVgPlus = Integer.parseInt(IshexRawVgplusN, 16);
                VaRawVgPlus = Integer.parseInt(VahexRawVgplus, 16);
                VsRawVgPlus = Integer.parseInt(VshexRawVgplus, 16);
                VsuppRawVgPlus = Integer.parseInt(VsupphexRawVgplus, 16);
                VnegativeboostconvRawVgPlus = Integer.parseInt(VnegativeboostconvHexRawVgplus, 16);
                AgainRawVgPlus = Integer.parseInt(AgainhexRawVgplus, 16);
                SgainRawVgplus = Integer.parseInt(SgainhexRawVgplus, 16);
            }

            if (!vaVsVgminError) {
                // VG MIN
                IaRawNVgMin = Integer.parseInt(IahexRawVgminN, 16);
                IsRawNVgMin = Integer.parseInt(IshexRawVgminN, 16);
                VaRawVgMin = Integer.parseInt(VahexRawVgmin, 16);
                VsRawVgMin = Integer.parseInt(VshexRawVgmin, 16);
                VsuppRawVgMin = Integer.parseInt(VsupphexRawVgmin, 16);
                VnegativeboostconvRawVgMin = Integer.parseInt(VnegativeboostconvHexRawVgmin, 16);
                AgainRawVgmin = Integer.parseInt(AgainhexRawVgmin, 16);
                SgainRawVgmin = Integer.parseInt(SgainhexRawVgmin, 16);

            }

            // Multipliers are cleared again right before the lookup, so each comes only from this
            // call's codes.
            AgaintmpVgmin = 0;
            AgaintmpVgplus = 0;
            AgaintmpVsmin = 0;
            AgaintmpVsplus = 0;
            AgaintmpVamin = 0;
            AgaintmpVaplus = 0;
            AgaintmpNul = 0;

            SgaintmpVgmin = 0;
            SgaintmpVgplus = 0;
            SgaintmpVsmin = 0;
            SgaintmpVsplus = 0;
            SgaintmpVamin = 0;
            SgaintmpVaplus = 0;
            SgaintmpNul = 0;

            // Getting the correct supply voltage for every measure

            if (!vaVsVgNulError) {
                // Each frame converts its own supply reading, so each point subtracts the supply
                // measured with it.
                VsupptmpNul = (float) (VsuppRawNul / 42.82) * savedData.getFloat("vsupp", 0);
            }
            if (!vaplusVsVgError) {
                VsupptmpVaPlus = (float) (VsuppRawVaPlus / 42.82) * savedData.getFloat("vsupp", 0);
            }
            if (!vaminVsVgError) {
                VsupptmpVaMin = (float) (VsuppRawVaMin / 42.82) * savedData.getFloat("vsupp", 0);
            }
            if (!vaVsplusVgError) {
                VsupptmpVsPlus = (float) (VsuppRawVsPlus / 42.82) * savedData.getFloat("vsupp", 0);
            }
            if (!vaVsminVgError) {
                VsupptmpVsMin = (float) (VsuppRawVsMin / 42.82) * savedData.getFloat("vsupp", 0);
            }
            if (!vaVsVgplusError) {
                VsupptmpVgPlus = (float) (VsuppRawVgPlus / 42.82) * savedData.getFloat("vsupp", 0);
            }
            if (!vaVsVgminError) {
                VsupptmpVgMin = (float) (VsuppRawVgMin / 42.82) * savedData.getFloat("vsupp", 0);
            }

            // Again, setting the formatter to get one decimal float
            DecimalFormat dfVoltages = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.US));
            // Only voltages a formula uses are decoded: both from the base frame, Va from the Va
            // frames and Vs from the Vs frames. The Vg frames decode no voltage, since gm takes
            // its step from the vgPlus and vgMin arguments.
            dfVoltages.setRoundingMode(RoundingMode.HALF_UP);
            if (!vaVsVgNulError) {
                VatmpNul = Float.parseFloat(dfVoltages.format(VaRawNul / calculationValue / savedData.getFloat("va", 0) - VsupptmpNul));
                VstmpNul = Float.parseFloat(dfVoltages.format(VsRawNul / calculationValue / savedData.getFloat("vs", 0) - VsupptmpNul));
            }
            if (!vaplusVsVgError) {
                VatmpVaPlus = Float.parseFloat(dfVoltages.format(VaRawVaPlus / calculationValue / savedData.getFloat("va", 0) - VsupptmpVaPlus));
            }
            if (!vaVsplusVgError) {
                VstmpVsPlus = Float.parseFloat(dfVoltages.format(VsRawVsPlus / calculationValue / savedData.getFloat("vs", 0) - VsupptmpVsPlus));
            }
            if (!vaminVsVgError) {
                VatmpVaMin = Float.parseFloat(dfVoltages.format(VaRawVaMin / calculationValue / savedData.getFloat("va", 0) - VsupptmpVaMin));
            }
            if (!vaVsminVgError) {
                VstmpVsMin = Float.parseFloat(dfVoltages.format(VsRawVsMin / calculationValue / savedData.getFloat("vs", 0) - VsupptmpVsMin));
            }

            // Again gain depending on current value (for correct multiplication)
            switch (AgainRawNul) {
                // Same 0 to 7 table as testResultsNormal, applied to every frame, including
                // skipped frames whose code was reset to 0.
                case 0:
                    AgaintmpNul = 1;
                    break;
                case 1:
                    AgaintmpNul = 2;
                    break;
                case 2:
                    AgaintmpNul = 5;
                    break;
                case 3:
                    AgaintmpNul = 10;
                    break;
                case 4:
                    AgaintmpNul = 20;
                    break;
                case 5:
                    AgaintmpNul = 50;
                    break;
                case 6:
                    AgaintmpNul = 100;
                    break;
                case 7:
                    AgaintmpNul = 200;
                    break;
                // A code above 7 leaves the multiplier at 0, and that frame's current then divides
                // by zero.
                default:
                    break;
            }
            switch (SgainRawNul) {
                case 0:
                    SgaintmpNul = 1;
                    break;
                case 1:
                    SgaintmpNul = 2;
                    break;
                case 2:
                    SgaintmpNul = 5;
                    break;
                case 3:
                    SgaintmpNul = 10;
                    break;
                case 4:
                    SgaintmpNul = 20;
                    break;
                case 5:
                    SgaintmpNul = 50;
                    break;
                case 6:
                    SgaintmpNul = 100;
                    break;
                case 7:
                    SgaintmpNul = 200;
                    break;
                default:
                    break;
            }
            switch (AgainRawVaPlus) {
                case 0:
                    AgaintmpVaplus = 1;
                    break;
                case 1:
                    AgaintmpVaplus = 2;
                    break;
                case 2:
                    AgaintmpVaplus = 5;
                    break;
                case 3:
                    AgaintmpVaplus = 10;
                    break;
                case 4:
                    AgaintmpVaplus = 20;
                    break;
                case 5:
                    AgaintmpVaplus = 50;
                    break;
                case 6:
                    AgaintmpVaplus = 100;
                    break;
                case 7:
                    AgaintmpVaplus = 200;
                    break;
                default:
                    break;
            }
            switch (SgainRawVaplus) {
                case 0:
                    SgaintmpVaplus = 1;
                    break;
                case 1:
                    SgaintmpVaplus = 2;
                    break;
                case 2:
                    SgaintmpVaplus = 5;
                    break;
                case 3:
                    SgaintmpVaplus = 10;
                    break;
                case 4:
                    SgaintmpVaplus = 20;
                    break;
                case 5:
                    SgaintmpVaplus = 50;
                    break;
                case 6:
                    SgaintmpVaplus = 100;
                    break;
                case 7:
                    SgaintmpVaplus = 200;
                    break;
                default:
                    break;
            }
            switch (AgainRawVamin) {
                case 0:
                    AgaintmpVamin = 1;
                    break;
                case 1:
                    AgaintmpVamin = 2;
                    break;
                case 2:
                    AgaintmpVamin = 5;
                    break;
                case 3:
                    AgaintmpVamin = 10;
                    break;
                case 4:
                    AgaintmpVamin = 20;
                    break;
                case 5:
                    AgaintmpVamin = 50;
                    break;
                case 6:
                    AgaintmpVamin = 100;
                    break;
                case 7:
                    AgaintmpVamin = 200;
                    break;
                default:
                    break;
            }
            switch (SgainRawVamin) {
                case 0:
                    SgaintmpVamin = 1;
                    break;
                case 1:
                    SgaintmpVamin = 2;
                    break;
                case 2:
                    SgaintmpVamin = 5;
                    break;
                case 3:
                    SgaintmpVamin = 10;
                    break;
                case 4:
                    SgaintmpVamin = 20;
                    break;
                case 5:
                    SgaintmpVamin = 50;
                    break;
                case 6:
                    SgaintmpVamin = 100;
                    break;
                case 7:
                    SgaintmpVamin = 200;
                    break;
                default:
                    break;
            }
            switch (AgainRawVsPlus) {
                case 0:
                    AgaintmpVsplus = 1;
                    break;
                case 1:
                    AgaintmpVsplus = 2;
                    break;
                case 2:
                    AgaintmpVsplus = 5;
                    break;
                case 3:
                    AgaintmpVsplus = 10;
                    break;
                case 4:
                    AgaintmpVsplus = 20;
                    break;
                case 5:
                    AgaintmpVsplus = 50;
                    break;
                case 6:
                    AgaintmpVsplus = 100;
                    break;
                case 7:
                    AgaintmpVsplus = 200;
                    break;
                default:
                    break;
            }
            switch (SgainRawVsplus) {
                case 0:
                    SgaintmpVsplus = 1;
                    break;
                case 1:
                    SgaintmpVsplus = 2;
                    break;
                case 2:
                    SgaintmpVsplus = 5;
                    break;
                case 3:
                    SgaintmpVsplus = 10;
                    break;
                case 4:
                    SgaintmpVsplus = 20;
                    break;
                case 5:
                    SgaintmpVsplus = 50;
                    break;
                case 6:
                    SgaintmpVsplus = 100;
                    break;
                case 7:
                    SgaintmpVsplus = 200;
                    break;
                default:
                    break;
            }
            switch (AgainRawVsmin) {
                case 0:
                    AgaintmpVsmin = 1;
                    break;
                case 1:
                    AgaintmpVsmin = 2;
                    break;
                case 2:
                    AgaintmpVsmin = 5;
                    break;
                case 3:
                    AgaintmpVsmin = 10;
                    break;
                case 4:
                    AgaintmpVsmin = 20;
                    break;
                case 5:
                    AgaintmpVsmin = 50;
                    break;
                case 6:
                    AgaintmpVsmin = 100;
                    break;
                case 7:
                    AgaintmpVsmin = 200;
                    break;
                default:
                    break;
            }
            switch (SgainRawVsmin) {
                case 0:
                    SgaintmpVsmin = 1;
                    break;
                case 1:
                    SgaintmpVsmin = 2;
                    break;
                case 2:
                    SgaintmpVsmin = 5;
                    break;
                case 3:
                    SgaintmpVsmin = 10;
                    break;
                case 4:
                    SgaintmpVsmin = 20;
                    break;
                case 5:
                    SgaintmpVsmin = 50;
                    break;
                case 6:
                    SgaintmpVsmin = 100;
                    break;
                case 7:
                    SgaintmpVsmin = 200;
                    break;
                default:
                    break;
            }
            switch (AgainRawVgPlus) {
                case 0:
                    AgaintmpVgplus = 1;
                    break;
                case 1:
                    AgaintmpVgplus = 2;
                    break;
                case 2:
                    AgaintmpVgplus = 5;
                    break;
                case 3:
                    AgaintmpVgplus = 10;
                    break;
                case 4:
                    AgaintmpVgplus = 20;
                    break;
                case 5:
                    AgaintmpVgplus = 50;
                    break;
                case 6:
                    AgaintmpVgplus = 100;
                    break;
                case 7:
                    AgaintmpVgplus = 200;
                    break;
                default:
                    break;
            }
            switch (SgainRawVgplus) {
                case 0:
                    SgaintmpVgplus = 1;
                    break;
                case 1:
                    SgaintmpVgplus = 2;
                    break;
                case 2:
                    SgaintmpVgplus = 5;
                    break;
                case 3:
                    SgaintmpVgplus = 10;
                    break;
                case 4:
                    SgaintmpVgplus = 20;
                    break;
                case 5:
                    SgaintmpVgplus = 50;
                    break;
                case 6:
                    SgaintmpVgplus = 100;
                    break;
                case 7:
                    SgaintmpVgplus = 200;
                    break;
                default:
                    break;
            }
            switch (AgainRawVgmin) {
                case 0:
                    AgaintmpVgmin = 1;
                    break;
                case 1:
                    AgaintmpVgmin = 2;
                    break;
                case 2:
                    AgaintmpVgmin = 5;
                    break;
                case 3:
                    AgaintmpVgmin = 10;
                    break;
                case 4:
                    AgaintmpVgmin = 20;
                    break;
                case 5:
                    AgaintmpVgmin = 50;
                    break;
                case 6:
                    AgaintmpVgmin = 100;
                    break;
                case 7:
                    AgaintmpVgmin = 200;
                    break;
                default:
                    break;
            }
            switch (SgainRawVgmin) {
                case 0:
                    SgaintmpVgmin = 1;
                    break;
                case 1:
                    SgaintmpVgmin = 2;
                    break;
                case 2:
                    SgaintmpVgmin = 5;
                    break;
                case 3:
                    SgaintmpVgmin = 10;
                    break;
                case 4:
                    SgaintmpVgmin = 20;
                    break;
                case 5:
                    SgaintmpVgmin = 50;
                    break;
                case 6:
                    SgaintmpVgmin = 100;
                    break;
                case 7:
                    SgaintmpVgmin = 200;
                    break;
                default:
                    break;
            }

            // I'm calling 2 DecimalFormats to get 2 different decimals after the point

            DecimalFormat df1 = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.US));
            df1.setRoundingMode(RoundingMode.HALF_UP);
            DecimalFormat df2 = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
            df2.setRoundingMode(RoundingMode.HALF_UP);

            // Only the base frame's currents are rounded to two decimals. The stepped currents
            // stay unrounded, so the differences below are taken on full float values.
            if (!vaVsVgNulError) {
                IaRawNul = Float.parseFloat(df2.format(0.2715 * (IaRawNNul / (AgaintmpNul * 8)) * savedData.getFloat("ia", 0)));
                IsRawNul = Float.parseFloat(df2.format(0.2715 * (IsRawNNul / (SgaintmpNul * 8)) * savedData.getFloat("is", 0)));
            }
            if (!vaplusVsVgError) {
                // Every stepped frame yields both Ia and Is with the base formula. Each block
                // writes its own field, so the order of these blocks does not matter.
                IaRawVaPlus = (float) (0.2715 * (IaRawNVaPlus / (AgaintmpVaplus * 8))) * savedData.getFloat("ia", 0);
            }
            if (!vaVsplusVgError) {
                IsRawVsPlus = (float) (0.2715 * (IsRawNVsPlus / (SgaintmpVsplus * 8))) * savedData.getFloat("is", 0);
            }
            if (!vaminVsVgError) {
                IaRawVaMin = (float) (0.2715 * (IaRawNVaMin / (AgaintmpVamin * 8))) * savedData.getFloat("ia", 0);
            }
            if (!vaVsminVgError) {
                IsRawVsmin = (float) (0.2715 * (IsRawNVsMin / (SgaintmpVsmin * 8))) * savedData.getFloat("is", 0);
            }
            if (!vaVsVgplusError) {
                IaRawVgPlus = (float) (0.2715 * (IaRawNVgPlus / (AgaintmpVgplus * 8))) * savedData.getFloat("ia", 0);
            }
            if (!vaVsVgminError) {
                IaRawVgMin = (float) (0.2715 * (IaRawNVgMin / (AgaintmpVgmin * 8))) * savedData.getFloat("ia", 0);
            }
            if (!vaVsVgplusError) {
                IsRawVgPlus = (float) (0.2715 * (IsRawNVgPlus / (SgaintmpVgplus * 8))) * savedData.getFloat("is", 0);
            }
            if (!vaVsVgminError) {
                IsRawVgmin = (float) (0.2715 * (IsRawNVgMin / (SgaintmpVgmin * 8))) * savedData.getFloat("is", 0);
            }
            if (!vaVsplusVgError) {
                IaRawVsPlus = (float) (0.2715 * (IaRawNVsPlus / (AgaintmpVsplus * 8))) * savedData.getFloat("ia", 0);
            }
            if (!vaVsminVgError) {
                IaRawVsMin = (float) (0.2715 * (IaRawNVsMin / (AgaintmpVsmin * 8))) * savedData.getFloat("ia", 0);
            }
            if (!vaplusVsVgError) {
                IsRawVaPlus = (float) (0.2715 * (IsRawNVaPlus / (SgaintmpVaplus * 8)) * savedData.getFloat("is", 0));
            }
            if (!vaminVsVgError) {
                IsRawVaMin = (float) (0.2715 * (IsRawNVaMin / (SgaintmpVamin * 8)) * savedData.getFloat("is", 0));
            }

            // A positive difference above 1e-13 is required, from two frames that both read well.
            // Zero and negative differences, and a skipped frame, all skip the calculation and
            // leave Ra1 at 0.
            if (isTriode) {
                // This branch computes Ra1, Ra2, gm1, gm2, mu1 and mu2 exactly as the other branch
                // does. Only the toast wording differs, and it skips the two cross terms.
                if (!vaplusVsVgError && !vaminVsVgError && !(IaRawVaPlus - IaRawVaMin <= (1e-13))) {
                    // Ra1 is the Va change over the Ia change between the Va frames. Va 220.0 and
                    // 180.0 with Ia 12 and 8 give 40 / 4 = 10.0. The difference is taken plus
                    // minus minus, so a current that falls as Va rises gives no result.
                    Ra1 = Float.parseFloat(df1.format((VatmpVaPlus - VatmpVaMin) / (IaRawVaPlus - IaRawVaMin)));
                } else {
                    Toast.makeText(context, "No current measured (Ia1 = 0). Ra1 was not calculated.", Toast.LENGTH_LONG).show();
                }

                // Ra2 pairs the Vs frames: Vs change over Is change, under the same
                // positive-difference rule.
                if (!vaVsplusVgError && !vaVsminVgError && !(IsRawVsPlus - IsRawVsmin <= (1e-13))) {
                    Ra2 = Float.parseFloat(df1.format((VstmpVsPlus - VstmpVsMin) / (IsRawVsPlus - IsRawVsmin)));
                } else {
                    Toast.makeText(context, "No current measured (Ia2 = 0). Ra2 was not calculated.", Toast.LENGTH_LONG).show();
                }

                if (!vaVsVgplusError && !vaVsVgminError && !(vgPlus - vgMin <= (1e-13))) {
                    // gm1 is the Ia change across the two grid frames over vgPlus - vgMin, made
                    // positive by abs. A 2 V request steps to 2.2 and 1.8 V, so an Ia change of
                    // 1.0 gives about 1.0 / 0.4 = 2.5. The step comes only from the arguments, not
                    // from the replies.
                    gm1 = Float.parseFloat(df1.format(Math.abs((IaRawVgPlus - IaRawVgMin) / (vgPlus - vgMin))));
                } else {
                    Toast.makeText(context, "No grid voltage measured. (gm1 = 0)", Toast.LENGTH_LONG).show();
                }

                if (!vaVsVgplusError && !vaVsVgminError && !(vgPlus - vgMin <= (1e-13))) {
                    // gm2 takes the Is change across the same two grid frames and the same grid
                    // step.
                    gm2 = Float.parseFloat(df1.format(Math.abs((IsRawVgPlus - IsRawVgmin) / (vgPlus - vgMin))));
                } else {
                    Toast.makeText(context, "No grid voltage measured. (gm2 = 0)", Toast.LENGTH_LONG).show();
                }

                // mu1 from gm1 and Ra1, mu2 from gm2 and Ra2.
                mu1 = Float.parseFloat(df1.format(Ra1 * gm1));
                // mu uses the already rounded Ra and gm, so 10.0 and 2.5 give 25.0. If either was
                // skipped and left at 0, mu is 0.
                mu2 = Float.parseFloat(df1.format(Ra2 * gm2));
            } else {
                // Calculating Ra, gm and mu
                if (!vaplusVsVgError && !vaminVsVgError && !(IaRawVaPlus - IaRawVaMin <= (1e-13))) {
                    // For a non-triode these four checks match the branch above; only the toast
                    // texts differ.
                    Ra1 = Float.parseFloat(df1.format((VatmpVaPlus - VatmpVaMin) / (IaRawVaPlus - IaRawVaMin)));
                } else {
                    Toast.makeText(context, "No current measured (Ia = 0). Ra1 was not calculated.", Toast.LENGTH_LONG).show();
                }
                if (!vaVsplusVgError && !vaVsminVgError && !(IsRawVsPlus - IsRawVsmin <= (1e-13))) {
                    Ra2 = Float.parseFloat(df1.format((VstmpVsPlus - VstmpVsMin) / (IsRawVsPlus - IsRawVsmin)));
                } else {
                    Toast.makeText(context, "No current measured (Is = 0). Ra2 was not calculated.", Toast.LENGTH_LONG).show();
                }
                if (!vaVsVgplusError && !vaVsVgminError && !(vgPlus - vgMin <= (1e-13))) {
                    gm1 = Float.parseFloat(df1.format(Math.abs((IaRawVgPlus - IaRawVgMin) / (vgPlus - vgMin))));
                } else {
                    Toast.makeText(context, "No grid voltage measured. (gm1 = 0)", Toast.LENGTH_LONG).show();
                }
                if (!vaVsVgplusError && !vaVsVgminError && !(vgPlus - vgMin <= (1e-13))) {
                    gm2 = Float.parseFloat(df1.format(Math.abs((IsRawVgPlus - IsRawVgmin) / (vgPlus - vgMin))));
                } else {
                    Toast.makeText(context, "No grid voltage measured. (gm2 = 0)", Toast.LENGTH_LONG).show();
                }

                // Computed from the values just rounded, as in the triode branch.
                mu1 = Float.parseFloat(df1.format(Ra1 * gm1));
                mu2 = Float.parseFloat(df1.format(Ra2 * gm2));

                // Cross terms: change of Ia with Vs and change of Is with Va
                if (!vaVsplusVgError && !vaVsminVgError && !(VstmpVsPlus - VstmpVsMin <= (1e-13))) {
                    // IaPerVs is the Ia change over the Vs change between the Vs frames, times
                    // 1000, and keeps its sign. Ia 10.2 and 10.0 with Vs 120.0 and 100.0 give 0.2
                    // / 20 * 1000 = 10.0. Vs must have risen from the minus frame to the plus
                    // frame.
                    IaPerVs = Float.parseFloat(df1.format((IaRawVsPlus - IaRawVsMin) / (VstmpVsPlus - VstmpVsMin) * 1000));
                } else {
                    Toast.makeText(context, "Something went wrong calculating one of the values.", Toast.LENGTH_LONG).show();
                }
                // The change in Is per change in Va, times 1000. It is rounded to two decimals and
                // taken as abs, unlike IaPerVs.
                if (!vaplusVsVgError && !vaminVsVgError && !(VatmpVaPlus - VatmpVaMin <= (1e-13))) {
                    // The same toast text covers both cross terms, so the message does not tell
                    // which one was skipped.
                    IsPerVa = Math.abs(Float.parseFloat(df2.format((IsRawVaPlus - IsRawVaMin) / (VatmpVaPlus - VatmpVaMin) * 1000)));
                } else {
                    Toast.makeText(context, "Something went wrong calculating one of the values.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (vaVsVgNulTmp.length() < 3 || vaplusVsVgTmp.length() < 3 || vaminVsVgTmp.length() < 3 || vaVsplusVgTmp.length() < 3 || vaVsminVgTmp.length() < 3 || vaVsVgplusTmp.length() < 3 || vaVsVgminTmp.length() < 3) {
            Toast.makeText(context, "Error, uTracer failed to echo character in reasonable time.", Toast.LENGTH_LONG).show();
            Toast.makeText(context, "Was the high voltage LED still on while testing the second time?", Toast.LENGTH_LONG).show();
            Toast.makeText(context, "Please restart your uTracer.", Toast.LENGTH_LONG).show();
            ((Activity) context).finishAffinity();
        }
    }
}
