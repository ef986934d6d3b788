/*
 * Barcode scanner settings held as string constants in nested groups: top-level scan feedback and
 * timeout, image capture under ImagerSnapPreferences, image output under ImagerShipPreferences,
 * and one class per symbology under Symbology. The code only declares these strings and never
 * reads or stores a setting. Each key carries its group prefix, so no two keys in the file are
 * equal. No key contains a space, which leaves exactly one space between key and default. The
 * suffix on each field matches the form of its default: digits for Int, true or false for Bool.
 */
package com.pritanex.preferences;

// Each value is the preference key followed by its default value.
public class PritanexBarcodePreferences
{
	/**
	 * The x400 and x300 search modes are separate keys that both start at 0, so either can change
	 * without touching the other.
	 */
	public static final String x400SearchModeInt = "PritanexBarcodePreferences.x400SearchModeInt 0";
	public static final String x300SearchModeInt = "PritanexBarcodePreferences.x300SearchModeInt 0";
	public static final String vibrateOnScanBool = "PritanexBarcodePreferences.vibrateOnScanBool true";
	public static final String beepOnScanBool = "PritanexBarcodePreferences.beepOnScanBool true";
	/**
	 * The 5000 default matches the proxcard timeout, but the two keys have different prefixes, so
	 * the two values are independent.
	 */
	public static final String scanTimeoutInt  = "PritanexBarcodePreferences.scanTimeoutInt 5000";

    /**
     * Capture settings whose keys start with ImagerSnapPreferences alone, without the outer class
     * name that the top-level keys use.
     */
    public static class ImagerSnapPreferences
    {
        /**
         * The trigger, beeper and LED flags all start false.
         */
        public static final String triggerBool = "ImagerSnapPreferences.triggerBool false";
        public static final String beeperBool = "ImagerSnapPreferences.beeperBool false";
        public static final String LEDStateBool = "ImagerSnapPreferences.LEDStateBool false";
        public static final String imagingStyleInt = "ImagerSnapPreferences.ImagingStyleInt 1";
        public static final String gainInt = "ImagerSnapPreferences.gainInt 4";
        public static final String exposureInt = "ImagerSnapPreferences.exposureInt 200";
        public static final String deltaForAcceptanceInt = "ImagerSnapPreferences.deltaForAcceptanceInt 25";
        public static final String whiteTargetValueInt = "ImagerSnapPreferences.whiteTargetValueInt 90";
        /**
         * Read as a percentage, as its name says, the default of 50 sits at the middle of 0 to
         * 100.
         */
        public static final String targetSetPointPercentageInt = "ImagerSnapPreferences.targetSetPointPercentageInt 50";
        public static final String updateTriesInt = "ImagerSnapPreferences.updateTriesInt 6";
    }


    /**
     * Output-image settings covering format, quality, depth, cropping, orientation and filters,
     * with keys prefixed by ImagerShipPreferences alone.
     */
    public static class ImagerShipPreferences {
        public static final String fileFormatInt = "ImagerShipPreferences.fileFormatInt 6";
        public static final String histogramShipBool = "ImagerShipPreferences.histogramShipBool false";
        public static final String compensationBool = "ImagerShipPreferences.compensationBool false";

        public static final String infinityFilterBool = "ImagerShipPreferences.infinityFilterBool false";

        public static final String jpegImageQualityInt = "ImagerShipPreferences.jpegImageQualityInt 50";

        public static final String pixelDepthInt = "ImagerShipPreferences.pixelDepthInt 8";

        public static final String skipPixelInt = "ImagerShipPreferences.skipPixelInt 1";

        /**
         * If both edges of each pair are inclusive, the defaults give a window 640 columns wide
         * (639 - 0 + 1) and 480 rows tall (479 - 0 + 1); changing one edge without its partner
         * resizes the window.
         */
        public static final String cropLeftInt = "ImagerShipPreferences.cropLeftInt 0";
        public static final String cropRightInt = "ImagerShipPreferences.cropRightInt 639";
        public static final String cropTopInt = "ImagerShipPreferences.cropTopInt 0";
        public static final String cropBottomInt = "ImagerShipPreferences.cropBottomInt 479";
        /**
         * The margin is a separate key from the four edges and starts at 0.
         */
        public static final String cropMarginInt = "ImagerShipPreferences.cropMarginInt 0";

        /**
         * Orientation starts at rotation 0 with neither axis inverted.
         */
        public static final String rotateImageInt = "ImagerShipPreferences.rotateImageInt 0";

        public static final String invertImageXAxisBool = "ImagerShipPreferences.invertImageXAxisBool false";
        public static final String invertImageYAxisBool = "ImagerShipPreferences.invertImageYAxisBool false";

        /**
         * The filter group starts at zero or off: gamma and sharpening at 0, and histogram
         * stretch, noise reduction and blur at false.
         */
        public static final String gammaCorrectionInt = "ImagerShipPreferences.gammaCorrectionInt 0";
        public static final String edgeSharpenInt = "ImagerShipPreferences.edgeSharpenInt 0";
        public static final String histogramStretchBool = "ImagerShipPreferences.histogramStretchBool false";
        public static final String noiseReductionBool = "ImagerShipPreferences.noiseReductionBool false";
        public static final String blurImageBool = "ImagerShipPreferences.blurImageBool false";

        /**
         * This filter is an integer rather than a flag and starts at 0.
         */
        public static final String documentImageFilterInt = "ImagerShipPreferences.documentImageFilterInt 0";
    }


    /**
     * One nested class per symbology; each key starts with Symb. plus that class name, so keys of
     * different symbologies cannot collide even though field names such as enabledBool repeat.
     */
    public static class Symbology {
        public static class Aztec {
            public static final String enabledBool = "Symb.Aztec.enabledBool true";
        }

        public static class Codabar {
            public static final String enabledBool = "Symb.Codabar.enabledBool true";
            /**
             * Each minimumLengthInt default in Symbology is at least 1, ranging from 1 (Code128,
             * Code39, Code93, BC412) to 4 (Matrix25, Interleaved25, Plessey, ChinaPostage).
             */
            public static final String minimumLengthInt = "Symb.Codabar.minimumLengthInt 3";
        }

        public static class Code11 {
            public static final String enabledBool = "Symb.Code11.enabledBool true";
            public static final String minimumLengthInt = "Symb.Code11.minimumLengthInt 2";
        }

        public static class Code128 {
            public static final String enabledBool = "Symb.Code128.enabledBool true";
            public static final String minimumLengthInt = "Symb.Code128.minimumLengthInt 1";
            public static final String txEan128IdentifierBool = "Symb.Code128.txEan128IdentifierBool true";
            /**
             * calcCheckDigitBool starts true while txCheckDigitBool starts false; Code39 starts
             * both of these false.
             */
            public static final String calcCheckDigitBool = "Symb.Code128.calcCheckDigitBool true";
            public static final String txCheckDigitBool = "Symb.Code128.txCheckDigitBool false";
        }

        public static class Code16k {
            /**
             * Code16k starts disabled and has no other options.
             */
            public static final String enabledBool = "Symb.Code16k.enabledBool false";
        }

        public static class Code39 {
            public static final String enabledBool = "Symb.Code39.enabledBool true";
            public static final String minimumLengthInt = "Symb.Code39.minimumLengthInt 1";
            /**
             * Every Code39 option other than enabledBool and minimumLengthInt starts false.
             */
            public static final String fullASCIIReformatBool = "Symb.Code39.fullASCIIReformatBool false";
            public static final String txCheckDigitBool = "Symb.Code39.txCheckDigitBool false";
            public static final String calcCheckDigitBool = "Symb.Code39.calcCheckDigitBool false";
            public static final String txStartStopBool = "Symb.Code39.txStartStopBool false";
        }

        public static class Code26 {
            public static final String enabledBool = "Symb.Code26.enabledBool false";
        }

        public static class Code93 {
            public static final String enabledBool = "Symb.Code93.enabledBool true";
            public static final String minimumLengthInt = "Symb.Code93.minimumLengthInt 1";
        }

        public static class CodeOne {
            public static final String enabledBool = "Symb.CodeOne.enabledBool false";
        }

        public static class Code49 {
            public static final String enabledBool = "Symb.Code49.enabledBool false";
        }

        public static class Coupon {
            public static final String enabledBool = "Symb.Coupon.enabledBool false";
        }

        /**
         * D25 starts disabled, while Matrix25, Interleaved25 and Industrial25 start enabled.
         */
        public static class D25 {
            public static final String enabledBool = "Symb.D25.enabledBool false";
        }

        public static class Matrix25 {
            public static final String enabledBool = "Symb.Matrix25.enabledBool true";
            public static final String minimumLengthInt = "Symb.Matrix25.minimumLengthInt 4";
        }

        public static class Interleaved25 {
            public static final String enabledBool = "Symb.Interleaved25.enabledBool true";
            /**
             * Interleaved25 shares the minimum length of 4 with Matrix25; Industrial25 starts
             * lower at 2.
             */
            public static final String minimumLengthInt = "Symb.Interleaved25.minimumLengthInt 4";
        }

        public static class Industrial25 {
            public static final String enabledBool = "Symb.Industrial25.enabledBool true";
            public static final String minimumLengthInt = "Symb.Industrial25.minimumLengthInt 2";
        }

        public static class DataMatrix {
            public static final String enabledBool = "Symb.DataMatrix.enabledBool true";
        }

        public static class EAN13 {
            public static final String enabledBool = "Symb.EAN13.enabledBool true";
            /**
             * Both conversion flags start false while txCheckDigitBool starts true.
             */
            public static final String ISBNConversionBool = "Symb.EAN13.ISBNConversionBool false";
            public static final String ISSNConversionBool = "Symb.EAN13.ISSNConversionBool false";
            public static final String txCheckDigitBool = "Symb.EAN13.txCheckDigitBool true";
            /**
             * Both add-on flags and requireAddOnsBool start false.
             */
            public static final String addOn5DigitBool = "Symb.EAN13.addOn5DigitBool false";
            public static final String addOn2DigitBool = "Symb.EAN13.addOn2DigitBool false";
            public static final String requireAddOnsBool = "Symb.EAN13.requireAddOnsBool false";
        }

        public static class EAN8 {
            public static final String enabledBool = "Symb.EAN8.enabledBool true";
            /**
             * EAN8 follows EAN13's pattern: the reformat flag starts false and the check-digit
             * flag true.
             */
            public static final String EAN8toEAN13ReformatBool = "Symb.EAN8.EAN8toEAN13ReformatBool false";
            public static final String txCheckDigitBool = "Symb.EAN8.txCheckDigitBool true";
        }

        public static class EANComposite {
            public static final String enabledBool = "Symb.EANComposite.enabledBool false";
        }

        public static class Japanese {
            public static final String enabledBool = "Symb.Japanese.enabledBool false";
        }

        public static class Korea {
            public static final String enabledBool = "Symb.Korea.enabledBool false";
        }

        public static class Maxicode {
            public static final String enabledBool = "Symb.Maxicode.enabledBool false";
        }

        public static class Netherlands {
            public static final String enabledBool = "Symb.Netherlands.enabledBool false";
        }

        public static class Planet {
            public static final String enabledBool = "Symb.Planet.enabledBool false";
        }

        public static class Posi {
            public static final String enabledBool = "Symb.Posi.enabledBool false";
        }

        public static class Postnet {
            public static final String enabledBool = "Symb.Postnet.enabledBool false";
        }

        public static class QRCode {
            public static final String enabledBool = "Symb.QRCode.enabledBool true";
        }

        /**
         * All three RSS14 variants start enabled.
         */
        public static class RSS14 {
            public static final String enabledBool = "Symb.RSS14.enabledBool true";
        }

        public static class RSS14Limited {
            public static final String enabledBool = "Symb.RSS14Limited.enabledBool true";
        }

        public static class RSS14Expanded {
            public static final String enabledBool = "Symb.RSS14Expanded.enabledBool true";
        }

        public static class TLC {
            public static final String enabledBool = "Symb.TLC.enabledBool false";
        }

        public static class Trioptic {
            public static final String enabledBool = "Symb.Trioptic.enabledBool false";
        }

        public static class UPCA {
            public static final String enabledBool = "Symb.UPCA.enabledBool true";
            /**
             * UPCA and UPCE use the same option pattern: the reformat flag starts false, and the
             * number-system and check-digit flags start true.
             */
            public static final String UPCAtoEAN13ReformatBool = "Symb.UPCA.UPCAtoEAN13ReformatBool false";
            public static final String txNumberSystemDigitBool = "Symb.UPCA.txNumberSystemDigitBool true";
            public static final String txCheckDigitBool = "Symb.UPCA.txCheckDigitBool true";
        }

        public static class UPCE {
            public static final String enabledBool = "Symb.UPCE.enabledBool true";
            public static final String UPCEtoUPCAReformatBool = "Symb.UPCE.UPCEtoUPCAReformatBool false";
            public static final String txNumberSystemDigitBool = "Symb.UPCE.txNumberSystemDigitBool true";
            public static final String txCheckDigitBool = "Symb.UPCE.txCheckDigitBool true";
        }

        public static class MSI {
            /**
             * MSI starts disabled yet still has its own minimum length default of 3.
             */
            public static final String enabledBool = "Symb.MSI.enabledBool false";
            public static final String minimumLengthInt = "Symb.MSI.minimumLengthInt 3";
        }

        public static class Plessey {
            public static final String enabledBool = "Symb.Plessey.enabledBool true";
            public static final String minimumLengthInt = "Symb.Plessey.minimumLengthInt 4";
            public static final String txCheckDigitBool = "Symb.Plessey.txCheckDigitBool false";
            /**
             * Both Plessey option flags start false.
             */
            public static final String xToAConversionBool = "Symb.Plessey.xToAConversionBool false";
        }

        public static class ChinaPostage {
            /**
             * ChinaPostage and BC412 start disabled but keep minimum length defaults of 4 and 1.
             */
            public static final String enabledBool = "Symb.ChinaPostage.enabledBool false";
            public static final String minimumLengthInt = "Symb.ChinaPostage.minimumLengthInt 4";
        }

        public static class BC412 {
            public static final String enabledBool = "Symb.BC412.enabledBool false";
            public static final String minimumLengthInt = "Symb.BC412.minimumLengthInt 1";
        }

        /**
         * Both Codablock variants start disabled.
         */
        public static class CodablockA {
            public static final String enabledBool = "Symb.CodablockA.enabledBool false";
        }

        public static class CodablockF {
            public static final String enabledBool = "Symb.CodablockF.enabledBool false";
        }

        public static class PDF417 {
            /**
             * PDF417 starts enabled with its control-header and file-name flags false; MicroPDF417
             * below has only its own enable flag.
             */
            public static final String enabledBool  = "Symb.PDF417.enabledBool true";
            public static final String txControlHeaderBool = "Symb.PDF417.txControlHeaderBool false";
            public static final String txFileNameBool = "Symb.PDF417.txFileNameBool false";
        }

        public static class MicroPDF417 {
            public static final String enabledBool = "Symb.MicroPDF417.enabledBool true";
        }

        public static class Telepen {
            public static final String enabledBool = "Symb.Telepen.enabledBool true";
            /**
             * decodeAsASCIIBool starts true alongside the enable flag.
             */
            public static final String decodeAsASCIIBool = "Symb.Telepen.decodeAsASCIIBool true";
        }

        /**
         * The last three classes, AusPost, British and Canadian, all start disabled.
         */
        public static class AusPost {
            public static final String enabledBool = "Symb.AusPost.enabledBool false";
        }

        public static class British {
            public static final String enabledBool = "Symb.British.enabledBool false";
        }

        public static class Canadian {
            public static final String enabledBool = "Symb.Canadian.enabledBool false";
        }
    }
}
