/*
 * Builds the app's settings screen as a tree of menu entries inside the fragment's inflated
 * layout. onCreateView takes the Context from the attached activity and wraps the layout's
 * preferencesMainLayout in a PrefsMenu. It attaches six top-level PrefsHeader sections to that
 * menu, then hands each section to a private populate method that adds PrefsBool, PrefsInt and
 * PrefsFixedInt entries and nested sub-headers. Each entry receives a label, a string joining a
 * stored key and its value, and one of three shared size values. displayMenu runs only after every
 * section, at every depth, has been filled.
 */
package com.pritanex.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.pritanex.R;
import com.pritanex.ui.preferences.PrefsBool;
import com.pritanex.ui.preferences.PrefsFixedInt;
import com.pritanex.ui.preferences.PrefsHeader;
import com.pritanex.ui.preferences.PrefsInt;
import com.pritanex.ui.preferences.PrefsMenu;

/**
 * The only state is the three static size values, and the PrefsMenu lives in a local variable
 * rather than a field. Each onCreateView call therefore builds the whole tree again from scratch.
 */
public class PritanexPreferencesFragment extends SherlockFragment {

	/**
	 * Size passed to the six top-level section headers. It is static and not final, so a change
	 * here is seen by every instance of this fragment.
	 */
	private static int mainHeaderSize = 20;
	/**
	 * Size passed to the image capture, image transfer and symbologies sub-headers, and to the
	 * imager's manual and photo groups. The per-symbology headers and the proxcard xxx2 HF and UHF
	 * headers use preferenceSize instead.
	 */
	private static int subHeaderSize = 19;
	/**
	 * Size passed to every leaf entry and to the per-symbology and proxcard sub-headers. The
	 * result is 20 for sections, 19 for most sub-headers and 18 for everything else.
	 */
	private static int preferenceSize = 18;

	/**
	 * Empty public no-argument constructor. Android recreates fragments through this constructor,
	 * so it must stay public and take no arguments.
	 */
	public PritanexPreferencesFragment() {
	}

	/**
	 * The layout is inflated with attachToRoot false because the framework adds the returned view
	 * to the container itself. Passing true would make inflate return the container instead of the
	 * new layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_preferences, container,
				false);
		// getActivity returns null when the fragment is not attached to an activity. In that case
		// no menu is built, and the bare inflated layout is returned with no entries.
		Context context = getActivity();
		if (context != null) {
			// The cast requires preferencesMainLayout to be a RelativeLayout in
			// fragment_preferences. Any other view type throws ClassCastException here, and a
			// missing id passes null to PrefsMenu.
			PrefsMenu mainMenu = new PrefsMenu(context, (RelativeLayout) ret
					.findViewById(R.id.preferencesMainLayout));

			// Populate headers
			PrefsHeader generalHeader = new PrefsHeader(context, context
					.getString(R.string.general_preferences), mainHeaderSize);
			PrefsHeader barcodeHeader = new PrefsHeader(context, context
					.getString(R.string.barcode_preferences), mainHeaderSize);
			PrefsHeader magstripeHeader = new PrefsHeader(context,
					context.getString(R.string.magstripe_preferences),
					mainHeaderSize);
			PrefsHeader passportHeader = new PrefsHeader(context,
					context.getString(R.string.passport_preferences),
					mainHeaderSize);
			PrefsHeader proxcardHeader = new PrefsHeader(context,
					context.getString(R.string.proxcard_preferences),
					mainHeaderSize);
			PrefsHeader fingerprintHeader = new PrefsHeader(context,
					context.getString(R.string.fingerprint_preferences),
					mainHeaderSize);
			// Sections are attached to the root in this order, general first and fingerprint last,
			// while they are still empty. The populate calls below go on adding children to these
			// same header objects after they are attached.
			mainMenu.addToRootMenu(generalHeader);
			mainMenu.addToRootMenu(barcodeHeader);
			mainMenu.addToRootMenu(magstripeHeader);
			mainMenu.addToRootMenu(passportHeader);
			mainMenu.addToRootMenu(proxcardHeader);
			mainMenu.addToRootMenu(fingerprintHeader);

			// Each populate method only adds children to the header it is given. The methods share
			// nothing but the static sizes and the Context, so their order relative to each other
			// does not affect what each section contains.
			populateGeneralHeader(context, generalHeader);
			populateBarcodeHeader(context, barcodeHeader);
			populateMagstripeHeader(context, magstripeHeader);
			populatePassportHeader(context, passportHeader);
			populateProxcardHeader(context, proxcardHeader);
			populateFingerprintHeader(context, fingerprintHeader);

			// This call comes last, so the whole tree, down to the per-symbology entries, exists
			// before it runs. Moving it above the populate calls would reach it while the sections
			// were still empty.
			mainMenu.displayMenu();
		}
		// The view is returned whether or not the menu was built, so the fragment gets a view even
		// with no activity.
		return ret;
	}

	/* General preferences */
	private void populateGeneralHeader(Context context,
			PrefsHeader generalHeader) {
		// Each entry string holds a preference key, one space, then a value, for example
		// "PritanexPreferences.autoPowerOffTimeInt 300". The key suffix Int, Bool or Fixed Int
		// matches the Prefs class used for it. Keep the key spelling exact, since it is the only
		// link to the stored setting.
		generalHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.autopowerofftime),
				"PritanexPreferences.autoPowerOffTimeInt 300", preferenceSize));
		// This choice entry receives its three labels as an array in the order automatic, force
		// on, force off, and its key string carries the value 0. Reordering the array changes
		// which label sits at each position.
		generalHeader.addSubPreference(new PrefsFixedInt(context, context
				.getString(R.string.supplementalchargemode),
				"PritanexPreferences.extendedBatteryModeInt 0", preferenceSize,
				new String[] { context.getString(R.string.automatic),
						context.getString(R.string.force_on),
						context.getString(R.string.force_off) }));
		// The low-power flag, with value true, sits directly above its threshold entry, which has
		// value 20. The next two entries repeat the pattern under the noExtendedBattery prefix,
		// with true and 80.
		generalHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.lowpowerdialog),
				"PritanexPreferences.extendedBatteryWarningBool true",
				preferenceSize));
		generalHeader
				.addSubPreference(new PrefsInt(
						context,
						context.getString(R.string.lowpowerdialogthreshold),
						"PritanexPreferences.extendedBatteryWarningThresholdInt 20",
						preferenceSize));
		// The label resource is highPowerdialog, but the key reads noExtendedBatteryWarningBool.
		// Only the key string links this entry to its stored setting.
		generalHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.highPowerdialog),
				"PritanexPreferences.noExtendedBatteryWarningBool true",
				preferenceSize));
		generalHeader
				.addSubPreference(new PrefsInt(
						context,
						context.getString(R.string.highPowerdialogthreshold),
						"PritanexPreferences.noExtendedBatteryWarningThresholdInt 80",
						preferenceSize));
	}

	/* Barcode preferences */
	private void populateBarcodeHeader(Context context,
			PrefsHeader barcodeHeader) {
		// Barcode keys use the PritanexBarcodePreferences prefix. The proxcard section has its own
		// scanTimeoutInt key with the same value, 5000, so the two timeouts are stored separately.
		barcodeHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.scantimeout),
				"PritanexBarcodePreferences.scanTimeoutInt 5000", preferenceSize));
		// The vibrate and beep labels reuse the same string resources as the magstripe and
		// proxcard sections. Each of those sections has its own key prefix, except passport, which
		// reuses the magstripe keys.
		barcodeHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.vibrateonscan),
				"PritanexBarcodePreferences.vibrateOnScanBool true",
				preferenceSize));
		barcodeHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.beeponscan),
				"PritanexBarcodePreferences.beepOnScanBool true", preferenceSize));
		// The label prefixes the literal x300 to the localized searchmode string, so only the
		// second part changes with the resource locale.
		barcodeHeader
				.addSubPreference(new PrefsFixedInt(
						context,
						"x300 " + context.getString(R.string.searchmode),
						"PritanexBarcodePreferences.x300SearchModeInt 0",
						preferenceSize,
						new String[] {
								context.getString(R.string.nopreference),
								context.getString(R.string.prefer1dbarcode),
								context.getString(R.string.preferstackedbarcode) }));
		// Same label pattern with an x400 prefix. This entry has its own key, value 0, and its own
		// three-label array, separate from the x300 choice above.
		barcodeHeader
				.addSubPreference(new PrefsFixedInt(
						context,
						"x400 " + context.getString(R.string.searchmode),
						"PritanexBarcodePreferences.x400SearchModeInt 0",
						preferenceSize,
						new String[] {
								context.getString(R.string.fullominidirectionalsearch),
								context.getString(R.string.quickomnidirectionalsearch),
								context.getString(R.string.advancedlineardecoding) }));

		/* Sub header for image capture */
		PrefsHeader imagerHeader = new PrefsHeader(context,
				context.getString(R.string.imagecapture), subHeaderSize);
		// The image capture header is filled before it is attached to the barcode section, the
		// reverse of how the top-level sections are handled. In both cases addSubPreference
		// receives the same object that the populate method filled.
		populateImagerHeader(context, imagerHeader);
		barcodeHeader.addSubPreference(imagerHeader);

		PrefsHeader transferHeader = new PrefsHeader(context,
				context.getString(R.string.imagetransfer), subHeaderSize);
		populateTransferHeader(context, transferHeader);
		barcodeHeader.addSubPreference(transferHeader);

		// Symbologies
		PrefsHeader symbologiesHeader = new PrefsHeader(context,
				context.getString(R.string.symbologies), subHeaderSize);
		// The symbologies header is attached before any per-symbology header exists. Each
		// symbology then gets its own header with a literal title, sized with preferenceSize,
		// filled by a matching populate method and attached here in the order written below.
		barcodeHeader.addSubPreference(symbologiesHeader);

		// Symbology titles are plain literals rather than resources, so they do not change with
		// the locale. Each title matches the Symb.<name> prefix of the keys its populate method
		// uses, for example EAN13 and Symb.EAN13.
		PrefsHeader EAN13Header = new PrefsHeader(context, "EAN13",
				preferenceSize);
		populateEAN13Header(context, EAN13Header);
		symbologiesHeader.addSubPreference(EAN13Header);

		PrefsHeader EAN8Header = new PrefsHeader(context, "EAN8", preferenceSize);
		populateEAN8Header(context, EAN8Header);
		symbologiesHeader.addSubPreference(EAN8Header);

		PrefsHeader UPCAHeader = new PrefsHeader(context, "UPCA", preferenceSize);
		populateUPCAHeader(context, UPCAHeader);
		symbologiesHeader.addSubPreference(UPCAHeader);

		PrefsHeader UPCEHeader = new PrefsHeader(context, "UPCE", preferenceSize);
		populateUPCEHeader(context, UPCEHeader);
		symbologiesHeader.addSubPreference(UPCEHeader);

		PrefsHeader Code128Header = new PrefsHeader(context, "Code128",
				preferenceSize);
		populateCode128Header(context, Code128Header);
		symbologiesHeader.addSubPreference(Code128Header);

		PrefsHeader Code39Header = new PrefsHeader(context, "Code39",
				preferenceSize);
		populateCode39Header(context, Code39Header);
		symbologiesHeader.addSubPreference(Code39Header);

		PrefsHeader CodabarHeader = new PrefsHeader(context, "Codabar",
				preferenceSize);
		populateCodabarHeader(context, CodabarHeader);
		symbologiesHeader.addSubPreference(CodabarHeader);

		PrefsHeader Interleaved25Header = new PrefsHeader(context,
				"Interleaved25", preferenceSize);
		populateInterleaved25Header(context, Interleaved25Header);
		symbologiesHeader.addSubPreference(Interleaved25Header);

		PrefsHeader Industrial25Header = new PrefsHeader(context,
				"Industrial25", preferenceSize);
		populateIndustrial25Header(context, Industrial25Header);
		symbologiesHeader.addSubPreference(Industrial25Header);

		PrefsHeader Matrix25Header = new PrefsHeader(context, "Matrix25",
				preferenceSize);
		populateMatrix25Header(context, Matrix25Header);
		symbologiesHeader.addSubPreference(Matrix25Header);

		// Code26 is one of the symbologies whose only entry is the enabled flag, with value false
		// here.
		PrefsHeader Code26Header = new PrefsHeader(context, "Code26",
				preferenceSize);
		populateCode26Header(context, Code26Header);
		symbologiesHeader.addSubPreference(Code26Header);

		PrefsHeader Code93Header = new PrefsHeader(context, "Code93",
				preferenceSize);
		populateCode93Header(context, Code93Header);
		symbologiesHeader.addSubPreference(Code93Header);

		PrefsHeader Code11Header = new PrefsHeader(context, "Code11",
				preferenceSize);
		populateCode11Header(context, Code11Header);
		symbologiesHeader.addSubPreference(Code11Header);

		PrefsHeader MSIHeader = new PrefsHeader(context, "MSI", preferenceSize);
		populateMSIHeader(context, MSIHeader);
		symbologiesHeader.addSubPreference(MSIHeader);

		PrefsHeader PlesseyHeader = new PrefsHeader(context, "Plessey",
				preferenceSize);
		populatePlesseyHeader(context, PlesseyHeader);
		symbologiesHeader.addSubPreference(PlesseyHeader);

		PrefsHeader ChinaPostageHeader = new PrefsHeader(context,
				"ChinaPostage", preferenceSize);
		populateChinaPostageHeader(context, ChinaPostageHeader);
		symbologiesHeader.addSubPreference(ChinaPostageHeader);

		PrefsHeader BC412Header = new PrefsHeader(context, "BC412", preferenceSize);
		populateBC412Header(context, BC412Header);
		symbologiesHeader.addSubPreference(BC412Header);

		PrefsHeader CodablockAHeader = new PrefsHeader(context, "CodablockA",
				preferenceSize);
		populateCodablockAHeader(context, CodablockAHeader);
		symbologiesHeader.addSubPreference(CodablockAHeader);

		PrefsHeader CodablockFHeader = new PrefsHeader(context, "CodablockF",
				preferenceSize);
		populateCodablockFHeader(context, CodablockFHeader);
		symbologiesHeader.addSubPreference(CodablockFHeader);

		// PDF417 gets three entries, while MicroPDF417, just below, gets only the enabled flag.
		PrefsHeader PDF417Header = new PrefsHeader(context, "PDF417",
				preferenceSize);
		populatePDF417Header(context, PDF417Header);
		symbologiesHeader.addSubPreference(PDF417Header);

		PrefsHeader MicroPDF417Header = new PrefsHeader(context, "MicroPDF417",
				preferenceSize);
		populateMicroPDF417Header(context, MicroPDF417Header);
		symbologiesHeader.addSubPreference(MicroPDF417Header);

		PrefsHeader TelepenHeader = new PrefsHeader(context, "Telepen",
				preferenceSize);
		populateTelepenHeader(context, TelepenHeader);
		symbologiesHeader.addSubPreference(TelepenHeader);

		PrefsHeader AusPostHeader = new PrefsHeader(context, "AusPost",
				preferenceSize);
		populateAusPostHeader(context, AusPostHeader);
		symbologiesHeader.addSubPreference(AusPostHeader);

		PrefsHeader AztecHeader = new PrefsHeader(context, "Aztec", preferenceSize);
		populateAztecHeader(context, AztecHeader);
		symbologiesHeader.addSubPreference(AztecHeader);

		PrefsHeader BritishHeader = new PrefsHeader(context, "British",
				preferenceSize);
		populateBritishHeader(context, BritishHeader);
		symbologiesHeader.addSubPreference(BritishHeader);

		PrefsHeader CanadianHeader = new PrefsHeader(context, "Canadian",
				preferenceSize);
		populateCanadianHeader(context, CanadianHeader);
		symbologiesHeader.addSubPreference(CanadianHeader);

		PrefsHeader CodeOneHeader = new PrefsHeader(context, "CodeOne",
				preferenceSize);
		populateCodeOneHeader(context, CodeOneHeader);
		symbologiesHeader.addSubPreference(CodeOneHeader);

		PrefsHeader Code16kHeader = new PrefsHeader(context, "Code16k",
				preferenceSize);
		populateCode16kHeader(context, Code16kHeader);
		symbologiesHeader.addSubPreference(Code16kHeader);

		PrefsHeader Code49Header = new PrefsHeader(context, "Code49",
				preferenceSize);
		populateCode49Header(context, Code49Header);
		symbologiesHeader.addSubPreference(Code49Header);

		PrefsHeader CouponHeader = new PrefsHeader(context, "Coupon",
				preferenceSize);
		populateCouponHeader(context, CouponHeader);
		symbologiesHeader.addSubPreference(CouponHeader);

		PrefsHeader D25Header = new PrefsHeader(context, "D25", preferenceSize);
		populateD25Header(context, D25Header);
		symbologiesHeader.addSubPreference(D25Header);

		PrefsHeader DataMatrixHeader = new PrefsHeader(context, "DataMatrix",
				preferenceSize);
		populateDataMatrixHeader(context, DataMatrixHeader);
		symbologiesHeader.addSubPreference(DataMatrixHeader);

		PrefsHeader EANCompositeHeader = new PrefsHeader(context, "EANComposite",
				preferenceSize);
		populateEANCompositeHeader(context, EANCompositeHeader);
		symbologiesHeader.addSubPreference(EANCompositeHeader);

		PrefsHeader JapaneseHeader = new PrefsHeader(context, "Japanese",
				preferenceSize);
		populateJapaneseHeader(context, JapaneseHeader);
		symbologiesHeader.addSubPreference(JapaneseHeader);

		PrefsHeader KoreaHeader = new PrefsHeader(context, "Korea", preferenceSize);
		populateKoreaHeader(context, KoreaHeader);
		symbologiesHeader.addSubPreference(KoreaHeader);

		PrefsHeader MaxicodeHeader = new PrefsHeader(context, "Maxicode",
				preferenceSize);
		populateMaxicodeHeader(context, MaxicodeHeader);
		symbologiesHeader.addSubPreference(MaxicodeHeader);

		PrefsHeader NetherlandsHeader = new PrefsHeader(context, "Netherlands",
				preferenceSize);
		populateNetherlandsHeader(context, NetherlandsHeader);
		symbologiesHeader.addSubPreference(NetherlandsHeader);

		PrefsHeader PlanetHeader = new PrefsHeader(context, "Planet", preferenceSize);
		populatePlanetHeader(context, PlanetHeader);
		symbologiesHeader.addSubPreference(PlanetHeader);

		PrefsHeader PosiHeader = new PrefsHeader(context, "Posi", preferenceSize);
		populatePosiHeader(context, PosiHeader);
		symbologiesHeader.addSubPreference(PosiHeader);

		PrefsHeader PostnetHeader = new PrefsHeader(context, "Postnet",
				preferenceSize);
		populatePostnetHeader(context, PostnetHeader);
		symbologiesHeader.addSubPreference(PostnetHeader);

		PrefsHeader QRCodeHeader = new PrefsHeader(context, "QRCode", preferenceSize);
		populateQRCodeHeader(context, QRCodeHeader);
		symbologiesHeader.addSubPreference(QRCodeHeader);

		PrefsHeader RSS14Header = new PrefsHeader(context, "RSS14", preferenceSize);
		populateRSS14Header(context, RSS14Header);
		symbologiesHeader.addSubPreference(RSS14Header);

		PrefsHeader RSS14LimitedHeader = new PrefsHeader(context, "RSS14Limited",
				preferenceSize);
		populateRSS14LimitedHeader(context, RSS14LimitedHeader);
		symbologiesHeader.addSubPreference(RSS14LimitedHeader);

		PrefsHeader RSS14ExpandedHeader = new PrefsHeader(context,
				"RSS14Expanded", preferenceSize);
		populateRSS14ExpandedHeader(context, RSS14ExpandedHeader);
		symbologiesHeader.addSubPreference(RSS14ExpandedHeader);

		PrefsHeader TLCHeader = new PrefsHeader(context, "TLC", preferenceSize);
		populateTLCHeader(context, TLCHeader);
		symbologiesHeader.addSubPreference(TLCHeader);

		PrefsHeader TriopticHeader = new PrefsHeader(context, "Trioptic",
				preferenceSize);
		populateTriopticHeader(context, TriopticHeader);
		symbologiesHeader.addSubPreference(TriopticHeader);
	}

	/**
	 * Fills the image capture sub-header with two direct entries and two nested groups, Manual
	 * imaging and Photo imaging, each sized with subHeaderSize. This gives a third level of
	 * nesting under the barcode section. Every label except the imaging style is literal English
	 * text, not a resource.
	 */
	private void populateImagerHeader(Context context, PrefsHeader imager) {
		// The style labels are passed in the order decoded, photo, manual, and the key string
		// carries the value 1.
		imager.addSubPreference(new PrefsFixedInt(context, context
				.getString(R.string.imagingstyle),
				"ImagerSnapPreferences.ImagingStyleInt 1", preferenceSize,
				new String[] { context.getString(R.string.decoded),
						context.getString(R.string.photo),
						context.getString(R.string.manual) }));

		// The visible label is Illuminator, but the setting is stored under
		// ImagerSnapPreferences.LEDStateBool, with value false.
		imager.addSubPreference(new PrefsBool(context, "Illuminator",
				"ImagerSnapPreferences.LEDStateBool false", preferenceSize));

		// Each group header is attached to the imager header before its own entries are added to
		// it.
		PrefsHeader manualHeader = new PrefsHeader(context, "Manual imaging",
				subHeaderSize);
		imager.addSubPreference(manualHeader);

		// Exposure has value 200 and gain has value 4. PrefsInt receives these numbers only
		// through the key string, so changing one means editing the number after the space.
		manualHeader.addSubPreference(new PrefsInt(context, "Exposure",
				"ImagerSnapPreferences.exposureInt 200", preferenceSize));
		manualHeader.addSubPreference(new PrefsInt(context, "Gain",
				"ImagerSnapPreferences.gainInt 4", preferenceSize));

		PrefsHeader photoHeader = new PrefsHeader(context, "Photo imaging",
				subHeaderSize);
		imager.addSubPreference(photoHeader);

		// The photo group holds four integer entries with values 90, 25, 6 and 50. Labels differ
		// from key names; for example, White delta is stored as deltaForAcceptanceInt and Max
		// updates as updateTriesInt.
		photoHeader
				.addSubPreference(new PrefsInt(context, "White target",
						"ImagerSnapPreferences.whiteTargetValueInt 90",
						preferenceSize));
		photoHeader.addSubPreference(new PrefsInt(context, "White delta",
				"ImagerSnapPreferences.deltaForAcceptanceInt 25",
				preferenceSize));
		photoHeader.addSubPreference(new PrefsInt(context, "Max updates",
				"ImagerSnapPreferences.updateTriesInt 6", preferenceSize));
		photoHeader
				.addSubPreference(new PrefsInt(context, "White proportion",
						"ImagerSnapPreferences.targetSetPointPercentageInt 50",
						preferenceSize));
	}

	/**
	 * Fills the image transfer sub-header with fourteen entries under the ImagerShipPreferences
	 * prefix. Four of them are Bool entries (infinity filter, compensation, noise reduction and
	 * blur), and the other ten are Int entries, matching each key's suffix.
	 */
	private void populateTransferHeader(Context context,
			PrefsHeader transferHeader) {
		transferHeader.addSubPreference(new PrefsBool(context,
				"Infinity filter", "ImagerShipPreferences.infinityFilterBool false",
				preferenceSize));
		// Downsampling is stored as skipPixelInt, with value 1; every other Int entry in this
		// section except JPEG quality and the two far crop edges has value 0.
		transferHeader.addSubPreference(new PrefsInt(context, "Downsampling",
				"ImagerShipPreferences.skipPixelInt 1", preferenceSize));
		transferHeader.addSubPreference(new PrefsBool(context, "Compensation",
				"ImagerShipPreferences.compensationBool false", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context, "Edge sharpen",
				"ImagerShipPreferences.edgeSharpenInt 0", preferenceSize));
		transferHeader.addSubPreference(new PrefsBool(context,
				"Noise reduction",
				"ImagerShipPreferences.noiseReductionBool false", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context, "JPEG quality",
				"ImagerShipPreferences.jpegImageQualityInt 50", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context,
				"Gamma correction",
				"ImagerShipPreferences.gammaCorrectionInt 0", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context, "Document filter",
				"ImagerShipPreferences.documentImageFilterInt 0",
				preferenceSize));
		transferHeader.addSubPreference(new PrefsBool(context, "Blur",
				"ImagerShipPreferences.blurImageBool false", preferenceSize));
		// The four crop edges have values left 0, right 639, top 0 and bottom 479. Counting both
		// ends, 0 through 639 spans 640 values and 0 through 479 spans 480.
		transferHeader.addSubPreference(new PrefsInt(context, "Crop left",
				"ImagerShipPreferences.cropLeftInt 0", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context, "Crop Right",
				"ImagerShipPreferences.cropRightInt 639", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context, "Crop Top",
				"ImagerShipPreferences.cropTopInt 0", preferenceSize));
		transferHeader.addSubPreference(new PrefsInt(context, "Crop Bottom",
				"ImagerShipPreferences.cropBottomInt 479", preferenceSize));
		// Crop margin, value 0, is stored under its own key, separate from the four edges.
		transferHeader.addSubPreference(new PrefsInt(context, "Crop Margin",
				"ImagerShipPreferences.cropMarginInt 0", preferenceSize));
	}

	/**
	 * EAN13 has seven flags. Enabled and transmit check digit are true; the ISBN and ISSN
	 * conversions, require add-ons and the 2-digit and 5-digit add-ons are false.
	 */
	private void populateEAN13Header(Context context, PrefsHeader EAN13) {
		EAN13.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.EAN13.enabledBool true",
				preferenceSize));
		// The ISBN and ISSN labels join a literal prefix with the localized conversion string, so
		// both entries share one resource.
		EAN13.addSubPreference(new PrefsBool(context, "ISBN "
				+ context.getString(R.string.conversion),
				"Symb.EAN13.ISBNConversionBool false", preferenceSize));
		EAN13.addSubPreference(new PrefsBool(context, "ISSN "
				+ context.getString(R.string.conversion),
				"Symb.EAN13.ISSNConversionBool false", preferenceSize));
		EAN13.addSubPreference(new PrefsBool(context, context
				.getString(R.string.requireaddons),
				"Symb.EAN13.requireAddOnsBool false", preferenceSize));
		EAN13.addSubPreference(new PrefsBool(context, context
				.getString(R.string.addon2digits),
				"Symb.EAN13.addOn2DigitBool false", preferenceSize));
		EAN13.addSubPreference(new PrefsBool(context, context
				.getString(R.string.addon5digits),
				"Symb.EAN13.addOn5DigitBool false", preferenceSize));
		EAN13.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.EAN13.txCheckDigitBool true", preferenceSize));
	}

	/**
	 * Three flags: enabled, reformat to EAN13 and transmit check digit. The reformat label joins
	 * the localized reformatto text with the literal EAN13.
	 */
	private void populateEAN8Header(Context context, PrefsHeader EAN8) {
		EAN8.addSubPreference(new PrefsBool(context, context.getString(R.string.enabled), "Symb.EAN8.enabledBool true", preferenceSize));
		EAN8.addSubPreference(new PrefsBool(context, context.getString(R.string.reformatto) + " EAN13",
								"Symb.EAN8.EAN8toEAN13ReformatBool false", preferenceSize));
		EAN8.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.EAN8.txCheckDigitBool true", preferenceSize));
	}

	/**
	 * Four flags. UPCA and UPCE share the same label resources, but each stores its values under
	 * its own Symb.UPCA or Symb.UPCE key.
	 */
	private void populateUPCAHeader(Context context, PrefsHeader UPCA) {
		UPCA.addSubPreference(new PrefsBool(context, context.getString(R.string.enabled), "Symb.UPCA.enabledBool true", preferenceSize));
		UPCA.addSubPreference(new PrefsBool(context, context.getString(R.string.reformatto) + " EAN13",
								"Symb.UPCA.UPCAtoEAN13ReformatBool false", preferenceSize));
		UPCA.addSubPreference(new PrefsBool(context, context.getString(R.string.numbersystemdigit),
								"Symb.UPCA.txNumberSystemDigitBool true", preferenceSize));
		UPCA.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.UPCA.txCheckDigitBool true", preferenceSize));
	}

	/**
	 * Here the reformat targets UPCA rather than EAN13, as both the label suffix and the key
	 * UPCEtoUPCAReformatBool show.
	 */
	private void populateUPCEHeader(Context context, PrefsHeader UPCE) {
		UPCE.addSubPreference(new PrefsBool(context, context.getString(R.string.enabled), "Symb.UPCE.enabledBool true", preferenceSize));
		UPCE.addSubPreference(new PrefsBool(context, context.getString(R.string.reformatto) + " UPCA",
								"Symb.UPCE.UPCEtoUPCAReformatBool false", preferenceSize));
		UPCE.addSubPreference(new PrefsBool(context, context.getString(R.string.numbersystemdigit),
								"Symb.UPCE.txNumberSystemDigitBool true", preferenceSize));
		UPCE.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.UPCE.txCheckDigitBool true", preferenceSize));
	}

	/**
	 * Besides the enabled flag, Code128 has a minimum length of 1, an EAN128 identifier flag set
	 * to true, a calculate check digit flag set to true and a transmit check digit flag set to
	 * false.
	 */
	private void populateCode128Header(Context context, PrefsHeader Code128) {
		Code128.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.Code128.enabledBool true", preferenceSize));
		Code128.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Code128.minimumLengthInt 1", preferenceSize));
		Code128.addSubPreference(new PrefsBool(context, context
				.getString(R.string.ean128identifier),
				"Symb.Code128.txEan128IdentifierBool true", preferenceSize));
		Code128.addSubPreference(new PrefsBool(context, context
				.getString(R.string.calculatecheckdigit),
				"Symb.Code128.calcCheckDigitBool true", preferenceSize));
		Code128.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.Code128.txCheckDigitBool false", preferenceSize));
	}

	/**
	 * Same shape as Code128, but a full ASCII reformat flag takes the place of the EAN128
	 * identifier. Both check digit flags are false here.
	 */
	private void populateCode39Header(Context context, PrefsHeader Code39) {
		Code39.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Code39.enabledBool true",
				preferenceSize));
		Code39.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Code39.minimumLengthInt 1", preferenceSize));
		Code39.addSubPreference(new PrefsBool(context, context.getString(R.string.reformatto) + " ASCII",
								"Symb.Code39.fullASCIIReformatBool false", preferenceSize));
		Code39.addSubPreference(new PrefsBool(context, context
				.getString(R.string.calculatecheckdigit),
				"Symb.Code39.calcCheckDigitBool false", preferenceSize));
		Code39.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.Code39.txCheckDigitBool false", preferenceSize));
	}

	/**
	 * Codabar, Interleaved25, Industrial25, Matrix25, Code93, Code11, MSI, ChinaPostage and BC412
	 * each pair an enabled flag with a minimumLengthInt. The lengths differ per symbology, for
	 * example 3 here, 4 for Interleaved25 and 2 for Industrial25.
	 */
	private void populateCodabarHeader(Context context, PrefsHeader Codabar) {
		Codabar.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Codabar.enabledBool true",
				preferenceSize));
		Codabar.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Codabar.minimumLengthInt 3", preferenceSize));
	}

	private void populateInterleaved25Header(Context context,
			PrefsHeader Interleaved25) {
		Interleaved25.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.Interleaved25.enabledBool true", preferenceSize));
		Interleaved25.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Interleaved25.minimumLengthInt 4", preferenceSize));
	}

	private void populateIndustrial25Header(Context context,
			PrefsHeader Industrial25) {
		Industrial25.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.Industrial25.enabledBool true", preferenceSize));
		Industrial25.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Industrial25.minimumLengthInt 2", preferenceSize));
	}

	/**
	 * Matrix25 is enabled, with minimum length 4, the same as Interleaved25.
	 */
	private void populateMatrix25Header(Context context, PrefsHeader Matrix25) {
		Matrix25.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.Matrix25.enabledBool true", preferenceSize));
		Matrix25.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Matrix25.minimumLengthInt 4", preferenceSize));
	}

	/**
	 * Code26 has only an enabled flag, set to false, and no minimum length entry.
	 */
	private void populateCode26Header(Context context, PrefsHeader Code26) {
		Code26.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Code26.enabledBool false",
				preferenceSize));
	}

	private void populateCode93Header(Context context, PrefsHeader Code93) {
		Code93.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Code93.enabledBool true",
				preferenceSize));
		Code93.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Code93.minimumLengthInt 1", preferenceSize));
	}

	private void populateCode11Header(Context context, PrefsHeader Code11) {
		Code11.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Code11.enabledBool true",
				preferenceSize));
		Code11.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Code11.minimumLengthInt 2", preferenceSize));
	}

	/**
	 * MSI's enabled flag is false, yet it keeps its minimum length entry, with value 3.
	 */
	private void populateMSIHeader(Context context, PrefsHeader MSI) {
		MSI.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.MSI.enabledBool false",
				preferenceSize));
		MSI.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.MSI.minimumLengthInt 3", preferenceSize));
	}

	/**
	 * Plessey adds two flags to the usual pair: transmit check digit, and the conversion labelled
	 * by xtoaconversion and stored as xToAConversionBool. Both are false.
	 */
	private void populatePlesseyHeader(Context context, PrefsHeader Plessey) {
		Plessey.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Plessey.enabledBool true",
				preferenceSize));
		Plessey.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.Plessey.minimumLengthInt 4", preferenceSize));
		Plessey.addSubPreference(new PrefsBool(context, context
				.getString(R.string.checkdigit),
				"Symb.Plessey.txCheckDigitBool false", preferenceSize));
		Plessey.addSubPreference(new PrefsBool(context, context
				.getString(R.string.xtoaconversion),
				"Symb.Plessey.xToAConversionBool false", preferenceSize));
	}

	/**
	 * ChinaPostage is disabled, with minimum length 4.
	 */
	private void populateChinaPostageHeader(Context context,
			PrefsHeader ChinaPostage) {
		ChinaPostage
				.addSubPreference(new PrefsBool(context, context
						.getString(R.string.enabled),
						"Symb.ChinaPostage.enabledBool false", preferenceSize));
		ChinaPostage.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.ChinaPostage.minimumLengthInt 4", preferenceSize));
	}

	/**
	 * BC412 is disabled, with minimum length 1.
	 */
	private void populateBC412Header(Context context, PrefsHeader BC412) {
		BC412.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.BC412.enabledBool false",
				preferenceSize));
		BC412.addSubPreference(new PrefsInt(context, context
				.getString(R.string.minimumlength),
				"Symb.BC412.minimumLengthInt 1", preferenceSize));
	}

	/**
	 * CodablockA and CodablockF each carry only the enabled flag, and both are false.
	 */
	private void populateCodablockAHeader(Context context,
			PrefsHeader CodablockA) {
		CodablockA.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.CodablockA.enabledBool false", preferenceSize));
	}

	private void populateCodablockFHeader(Context context,
			PrefsHeader CodablockF) {
		CodablockF.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.CodablockF.enabledBool false", preferenceSize));
	}

	/**
	 * PDF417 has an enabled flag set to true, plus two transmit flags, for the control header and
	 * the file name, both false.
	 */
	private void populatePDF417Header(Context context, PrefsHeader PDF417) {
		PDF417.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.PDF417.enabledBool true",
				preferenceSize));
		PDF417.addSubPreference(new PrefsBool(context, context
				.getString(R.string.controlheader),
				"Symb.PDF417.txControlHeaderBool false", preferenceSize));
		PDF417.addSubPreference(new PrefsBool(context, context
				.getString(R.string.filename),
				"Symb.PDF417.txFileNameBool false", preferenceSize));
	}

	private void populateMicroPDF417Header(Context context,
			PrefsHeader MicroPDF417) {
		MicroPDF417.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.MicroPDF417.enabledBool true", preferenceSize));
	}

	/**
	 * The second flag is labelled as reformatting to ASCII, but it is stored under
	 * decodeAsASCIIBool, with value true.
	 */
	private void populateTelepenHeader(Context context, PrefsHeader Telepen) {
		Telepen.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Telepen.enabledBool true",
				preferenceSize));
		Telepen.addSubPreference(new PrefsBool(context, context.getString(R.string.reformatto) + " ASCII",
								"Symb.Telepen.decodeAsASCIIBool true", preferenceSize));
	}

	/**
	 * From AusPost to Trioptic, each symbology has a single enabled flag. Aztec, DataMatrix,
	 * QRCode and the three RSS14 variants are true, and the rest are false.
	 */
	private void populateAusPostHeader(Context context, PrefsHeader AusPost) {
		AusPost.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.AusPost.enabledBool false",
				preferenceSize));

	}

	private void populateAztecHeader(Context context, PrefsHeader Aztec) {
		Aztec.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Aztec.enabledBool true",
				preferenceSize));
	}

	private void populateBritishHeader(Context context, PrefsHeader British) {
		British.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.British.enabledBool false",
				preferenceSize));
	}

	private void populateCanadianHeader(Context context, PrefsHeader Canadian) {
		Canadian.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Canadian.enabledBool false",
				preferenceSize));
	}

	private void populateCodeOneHeader(Context context, PrefsHeader CodeOne) {
		CodeOne.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.CodeOne.enabledBool false",
				preferenceSize));
	}

	private void populateCode16kHeader(Context context, PrefsHeader Code16k) {
		Code16k.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Code16k.enabledBool false",
				preferenceSize));
	}

	private void populateCode49Header(Context context, PrefsHeader Code49) {
		Code49.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Code49.enabledBool false",
				preferenceSize));
	}

	private void populateCouponHeader(Context context, PrefsHeader Coupon) {
		Coupon.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Coupon.enabledBool false",
				preferenceSize));
	}

	private void populateD25Header(Context context, PrefsHeader D25) {
		D25.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.D25.enabledBool false",
				preferenceSize));
	}

	/**
	 * DataMatrix is one of the few single-flag symbologies whose flag is true.
	 */
	private void populateDataMatrixHeader(Context context,
			PrefsHeader DataMatrix) {
		DataMatrix.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.DataMatrix.enabledBool true",
				preferenceSize));
	}

	private void populateEANCompositeHeader(Context context,
			PrefsHeader EANComposite) {
		EANComposite.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.EANComposite.enabledBool false", preferenceSize));

	}

	private void populateJapaneseHeader(Context context, PrefsHeader Japanese) {
		Japanese.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.Japanese.enabledBool false", preferenceSize));

	}

	private void populateKoreaHeader(Context context, PrefsHeader Korea) {
		Korea.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Korea.enabledBool false",
				preferenceSize));
	}

	private void populateMaxicodeHeader(Context context, PrefsHeader Maxicode) {
		Maxicode.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Maxicode.enabledBool false",
				preferenceSize));
	}

	private void populateNetherlandsHeader(Context context,
			PrefsHeader Netherlands) {
		Netherlands.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.Netherlands.enabledBool false", preferenceSize));
	}

	private void populatePlanetHeader(Context context, PrefsHeader Planet) {
		Planet.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Planet.enabledBool false",
				preferenceSize));
	}

	private void populatePosiHeader(Context context, PrefsHeader Posi) {
		Posi.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Posi.enabledBool false",
				preferenceSize));
	}

	private void populatePostnetHeader(Context context, PrefsHeader Postnet) {
		Postnet.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.Postnet.enabledBool false",
				preferenceSize));
	}

	private void populateQRCodeHeader(Context context, PrefsHeader QRCode) {
		QRCode.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.QRCode.enabledBool true",
				preferenceSize));
	}

	/**
	 * The three RSS14 variants each have their own header and key, so each flag is stored
	 * independently of the other two.
	 */
	private void populateRSS14Header(Context context, PrefsHeader RSS14) {
		RSS14.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled), "Symb.RSS14.enabledBool true",
				preferenceSize));
	}

	private void populateRSS14LimitedHeader(Context context,
			PrefsHeader RSS14Limited) {
		RSS14Limited.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.RSS14Limited.enabledBool true", preferenceSize));
	}

	private void populateRSS14ExpandedHeader(Context context,
			PrefsHeader RSS14Expanded) {
		RSS14Expanded.addSubPreference(new PrefsBool(context, context
				.getString(R.string.enabled),
				"Symb.RSS14Expanded.enabledBool true", preferenceSize));
	}

	private void populateTLCHeader(Context context, PrefsHeader TLC) {
		TLC.addSubPreference(new PrefsBool(context,
				context.getString(R.string.enabled),
				"Symb.TLC.enabledBool false", preferenceSize));
	}

	/**
	 * Trioptic is the last symbology. Adding another one takes a new populate method plus the
	 * header creation and attach steps in populateBarcodeHeader.
	 */
	private void populateTriopticHeader(Context context, PrefsHeader Trioptic) {
		Trioptic.addSubPreference(new PrefsBool(context,
				context.getString(R.string.enabled),
				"Symb.Trioptic.enabledBool false", preferenceSize));
	}

	/* Magstripe preferences */
	private void populateMagstripeHeader(Context context, PrefsHeader header) {
		// Magstripe puts a non-ISO mode flag, set to false, ahead of the vibrate and beep flags,
		// all under the PritanexMagstripePreferences prefix.
		header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.nonisomagstripe),
				"PritanexMagstripePreferences.nonISOmodeEnableBool false",
				preferenceSize));
		header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.vibrateonscan),
				"PritanexMagstripePreferences.vibrateOnScanBool true",
				preferenceSize));
		header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.beeponscan),
				"PritanexMagstripePreferences.beepOnScanBool true", preferenceSize));
	}

	/* Passport preferences */
	private void populatePassportHeader(Context context, PrefsHeader header) {
		// These two passport entries use the PritanexMagstripePreferences keys, the same keys as the
		// magstripe header above. Changing either entry therefore touches the same stored key as
		// its magstripe counterpart.
		header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.vibrateonscan),
				"PritanexMagstripePreferences.vibrateOnScanBool true",
				preferenceSize));
		header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.beeponscan),
				"PritanexMagstripePreferences.beepOnScanBool true", preferenceSize));
	}

	/* Proxcard preferences */
	private void populateProxcardHeader(Context context,
			PrefsHeader proxcardHeader) {
		// Proxcard starts with its own scan timeout, value 5000, followed by vibrate and beep
		// flags. Then come card-specific flags: EM4x05 leading-zero removal and iClass programmed
		// ID are true, while the three hid flags are false.
		proxcardHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.scantimeout),
				"PritanexProxcardPreferences.scanTimeoutInt 5000", preferenceSize));
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.vibrateonscan),
				"PritanexProxcardPreferences.vibrateOnScanBool true", preferenceSize));
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.beeponscan),
				"PritanexProxcardPreferences.beepOnScanBool true", preferenceSize));
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.em4x05_removeleadingzero),
				"PritanexProxcardPreferences.EM4x05_removeLeadingZeroBool true",
				preferenceSize));
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.iclass_readprogrammedid),
				"PritanexProxcardPreferences.iClass_readProgrammedIDBool true",
				preferenceSize));
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.hid_returnRaw),
				"PritanexProxcardPreferences.hid_returnRawBool false",
				preferenceSize));
		// The label resource says decodecorporate, while the key spells out Corporate1000. Keep
		// the key exactly as written.
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.hid_decodecorporate),
				"PritanexProxcardPreferences.hid_decodeCorporate1000Bool false",
				preferenceSize));
		proxcardHeader.addSubPreference(new PrefsBool(context, context
				.getString(R.string.hid_decodeH10302),
				"PritanexProxcardPreferences.hid_decodeH10302Bool false",
				preferenceSize));

		// The xxx2 HF and UHF headers use preferenceSize, not subHeaderSize, and each is filled
		// before it is attached to the proxcard section.
		PrefsHeader x002Header = new PrefsHeader(context, "xxx2 HF",
				preferenceSize);
		populatex002Header(context, x002Header);
		proxcardHeader.addSubPreference(x002Header);

		PrefsHeader x008Header = new PrefsHeader(context, "UHF", preferenceSize);
		populatex008Header(context, x008Header);
		proxcardHeader.addSubPreference(x008Header);
	}

	/**
	 * Holds a single flag, x002_scaniClassCSNBool, set to false.
	 */
	private void populatex002Header(Context context, PrefsHeader x002Header) {
		x002Header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.x002_scaniClassCSN),
				"PritanexProxcardPreferences.x002_scaniClassCSNBool false",
				preferenceSize));
	}

	/**
	 * The UHF header holds a region choice, a mode flag and a transfer power value, all under the
	 * PritanexProxcardPreferences prefix.
	 */
	private void populatex008Header(Context context, PrefsHeader x008Header) {
		// Eleven region labels are passed, from Open to NZ, and the key string carries the value
		// 1. The entry receives the labels in array order, so inserting one shifts the position of
		// every later label.
		x008Header
				.addSubPreference(new PrefsFixedInt(context, context
						.getString(R.string.regioncode),
						"PritanexProxcardPreferences.RegionCodeInt 1",
						preferenceSize, new String[] { "Open", "NA", "EU",
								"KOR", "IND", "ROC", "EU2", "EU3", "KOR2",
								"AU", "NZ" }));
		// The label resource is x008_lowpowermode, while the key is x008_performanceModeBool, with
		// value false. Only the key ties this entry to its stored setting.
		x008Header.addSubPreference(new PrefsBool(context, context
				.getString(R.string.x008_lowpowermode),
				"PritanexProxcardPreferences.x008_performanceModeBool false",
				preferenceSize));
		// Transfer power is stored as x008_transferPowerInt, with value 75.
		x008Header
				.addSubPreference(new PrefsInt(
						context,
						context.getString(R.string.x008_transferpower),
						"PritanexProxcardPreferences.x008_transferPowerInt 75",
						preferenceSize));
	}

	/* Fingerprint preferences */
	private void populateFingerprintHeader(Context context,
			PrefsHeader fingerprintHeader) {
		// Five integer entries under PritanexFingerprintPreferences: compression level 12, three
		// timeouts at 0, and a quality threshold of 20.
		fingerprintHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.wsqcompressionlevel),
				"PritanexFingerprintPreferences.wsqCompressionLevelInt 12",
				preferenceSize));
		// The label resource is spelled enroltimeout and the key enrollTimeoutInt. The key
		// spelling is the one that must match the stored setting.
		fingerprintHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.enroltimeout),
				"PritanexFingerprintPreferences.enrollTimeoutInt 0", preferenceSize));
		fingerprintHeader
				.addSubPreference(new PrefsInt(
						context,
						context.getString(R.string.identifytimeout),
						"PritanexFingerprintPreferences.identifyTimeoutInt 0",
						preferenceSize));
		fingerprintHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.verifytimeout),
				"PritanexFingerprintPreferences.verifyTimeoutInt 0", preferenceSize));
		fingerprintHeader.addSubPreference(new PrefsInt(context, context
				.getString(R.string.qualitythreshold),
				"PritanexFingerprintPreferences.qualityThresholdInt 20",
				preferenceSize));
	}
}
