/*
 * Identifies the running device: the constructor wraps the context in a Screen, maps the reported
 * manufacturer and model strings onto enum values, and keeps all three for the getters. Model
 * detection can read the Screen, so the Screen is built first. A string that matches no rule
 * becomes Unknown and is logged as an error with an empty tag. The firmware and verbose-model
 * getters read the platform Build fields directly on every call instead of using the stored
 * values.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanvino.common.util.Utils;

import java.util.Locale;

public class Device {

	public enum EManufacturer {
		Samsung, Motorola, HTC, Asus, ZTE, LGE, Amazon, Acer,

		Unknown
	}

	/**
	 * Besides single models, ModelsNeedSpeakerToggle stands for a group of several model strings
	 * that the constructor maps to this one value.
	 */
	public enum EModel {
		MotorolaMilestone,
		AsusTransformer,
		AcerA501,
		GoogleNexus4,
		GoogleNexus5,
		GoogleNexus6,
		GoogleNexus7,
		GoogleNexus7_2013,

		ModelsNeedSpeakerToggle,
		SamsungP7500,
		SamsungP7510,
		SamsungP5110,
		SamsungP3100,
		SonyXperiaLT30P,
		Dmp5000,
		HtcOne,
		SamsungGalaxyS3,
		SamsungGalaxyS4,
		Note3,
		SamsungGlaxyS1,
		KindleFireHDX89_3rdGen,
		KindleFire2ndGen,
		KindleFire1stGen,
		KindleFireHDX7_3rdGen,
		KindleFireHD7_3rdGen,
		KindleFireHD89_2ndGen,
		KindleFireHD7_2ndGen,
		Xoom2,
		GoogleNexusOne,

		Unknown
	}

	private Screen _screen;
	private EManufacturer _manufacturer;
	private EModel _model;

	/**
	 * Detection runs once here, so getManufacturer and getModel keep returning what was found at
	 * construction.
	 */
	public Device(Context context) {
		// This must come before model matching because the nexus 7 branch reads its pixel
		// dimensions.
		_screen = new Screen(context);
		String strManufacturer = Utils.getDeviceManufacturer();
		// Names are compared whole and ignoring case, so samsung or SAMSUNG matches, but a longer
		// string that merely contains a listed name falls through to Unknown.
		if (strManufacturer.equalsIgnoreCase("Samsung"))
			_manufacturer = EManufacturer.Samsung;
		else if (strManufacturer.equalsIgnoreCase("Motorola"))
			_manufacturer = EManufacturer.Motorola;
		else if (strManufacturer.equalsIgnoreCase("HTC"))
			_manufacturer = EManufacturer.HTC;
		else if (strManufacturer.equalsIgnoreCase("Asus"))
			_manufacturer = EManufacturer.Asus;
		else if (strManufacturer.equalsIgnoreCase("zte"))
			_manufacturer = EManufacturer.ZTE;
		else if (strManufacturer.equalsIgnoreCase("LGE"))
			_manufacturer = EManufacturer.LGE;
		else if (strManufacturer.equalsIgnoreCase("Amazon"))
			_manufacturer = EManufacturer.Amazon;
		else if (strManufacturer.equalsIgnoreCase("Acer"))
			_manufacturer = EManufacturer.Acer;
		else {
			_manufacturer = EManufacturer.Unknown;
			Log.e("", strManufacturer + ": add me to the manufacturers list");
		}

		// The model is lowercased with the root locale, and the branches are tried in order, so
		// the first match wins. Equality tests written with capitals, such as "KFOT" or "Kindle
		// Fire", still match because they ignore case.
		String strModel = Utils.getDeviceModel().toLowerCase(Locale.ROOT);
		// The first matching branch wins, and the branches mix substring, prefix and whole-string
		// tests. For nexus 7 the screen decides: 1280 by 800 pixels has both sides under 1824 and
		// gives GoogleNexus7, while 1920 by 1200 has a side at or over 1824 and gives
		// GoogleNexus7_2013. Whole-string tests such as htc one reject longer names like htc one
		// x, which end as Unknown unless an earlier substring or prefix rule already matched.
		if (strModel.contains("milestone"))
			_model = EModel.MotorolaMilestone;
		else if (strModel.contains("transformer"))
			_model = EModel.AsusTransformer;
		else if (strModel.contains("nexus 4"))
			_model = EModel.GoogleNexus4;
		else if (strModel.contains("nexus 5"))
			_model = EModel.GoogleNexus5;
		else if (strModel.contains("nexus 6"))
			_model = EModel.GoogleNexus6;
		else if (strModel.contains("nexus 7"))
			if (_screen.getScreenHeightInPixels() < 1824 && _screen.getScreenWidthInPixels() < 1824)
				_model = EModel.GoogleNexus7;
			else
				_model = EModel.GoogleNexus7_2013;
		else if (strModel.indexOf("razr") > -1 ||
			strModel.startsWith("xt907") ||
			strModel.startsWith("vertu ti") ||
			strModel.startsWith("xt925"))
			_model = EModel.ModelsNeedSpeakerToggle;
		else if (strModel.contains("gt-p7500"))
			_model = EModel.SamsungP7500;
		else if (strModel.contains("gt-p7510"))
			_model = EModel.SamsungP7510;
		else if (strModel.contains("gt-p5110"))
			_model = EModel.SamsungP5110;
		else if (strModel.contains("gt-p3100"))
			_model = EModel.SamsungP3100;
		else if (strModel.contains("a501"))
			_model = EModel.AcerA501;
		else if (strModel.contains("lt30p"))
			_model = EModel.SonyXperiaLT30P;
		else if (strModel.contains("dmp5000"))
			_model = EModel.Dmp5000;
		else if (strModel.equalsIgnoreCase("htc one"))
			_model = EModel.HtcOne;
		else if (strModel.contains("sm-n9005"))
			_model = EModel.Note3;
		else if (strModel.startsWith("gt-i9300") || strModel.startsWith("gt-i9305") ||
			strModel.startsWith("gt-i9308") || strModel.startsWith("sch-i535") || strModel.startsWith("sch-i939") || strModel.startsWith("sch-j021") || strModel.startsWith("sch-r530") ||
			strModel.startsWith("sgh-i747") || strModel.startsWith("sgh-n035") || strModel.startsWith("sgh-n064") || strModel.startsWith("sgh-t999") || strModel.startsWith("shv-e210") ||
			strModel.startsWith("sph-l710"))
			_model = EModel.SamsungGalaxyS3;
		else if (strModel.startsWith("gt-i9500") || strModel.startsWith("gt-i9502") ||
			strModel.startsWith("gt-i9505") || strModel.startsWith("gt-i9506") || strModel.startsWith("gt-i9508") ||
			strModel.startsWith("sch-i545") || strModel.startsWith("sch-i959") || strModel.startsWith("sch-r970") ||
			strModel.startsWith("sgh-i337") || strModel.startsWith("sgh-m919") || strModel.startsWith("sgh-n045") ||
			strModel.startsWith("shv-e300") || strModel.startsWith("sph-l720"))
			_model = EModel.SamsungGalaxyS4;
		else if (strModel.startsWith("gt-i9000"))
			_model = EModel.SamsungGlaxyS1;
		else if (strModel.equalsIgnoreCase("kfapwi") || strModel.equalsIgnoreCase("kfapwa"))
			_model = EModel.KindleFireHDX89_3rdGen;
		else if (strModel.equalsIgnoreCase("KFOT"))
			_model = EModel.KindleFire2ndGen;
		else if (strModel.equalsIgnoreCase("Kindle Fire"))
			_model = EModel.KindleFire1stGen;
		else if (strModel.equalsIgnoreCase("kfthwi") || strModel.equalsIgnoreCase("kfthwa"))
			_model = EModel.KindleFireHDX7_3rdGen;
		else if (strModel.equalsIgnoreCase("kfsowi"))
			_model = EModel.KindleFireHD7_3rdGen;
		else if (strModel.equalsIgnoreCase("kfjwa") || strModel.equalsIgnoreCase("kfjwi"))
			_model = EModel.KindleFireHD89_2ndGen;
		else if (strModel.equalsIgnoreCase("kftt"))
			_model = EModel.KindleFireHD7_2ndGen;
		else if (strModel.equalsIgnoreCase("xoom 2"))
			_model = EModel.Xoom2;

		else if (strModel.equalsIgnoreCase("nexus one"))
			_model = EModel.GoogleNexusOne;
		else {
			// This is reached only when no branch matched, and the log shows the lowercased model
			// string rather than the raw Build value.
			_model = EModel.Unknown;
			Log.e("", strModel + ": add me to the model list");
		}
	}
	
	/**
	 * Returns the value fixed in the constructor, which is never null because every branch there
	 * assigns one.
	 */
	public EManufacturer getManufacturer() {
		return _manufacturer;
	}
	public EModel getModel() {
		return _model;
	}
	public Screen getScreen() {
		return _screen;
	}
	/**
	 * Read from Build on each call rather than stored at construction.
	 */
	public String getFirmwareVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Uses the raw, non-lowercased model, so model X from maker Y reads "X [Y]".
	 */
	public String getDeviceModelVerbose() {
		return Build.MODEL + " [" + Build.MANUFACTURER + "]";
	}
}
