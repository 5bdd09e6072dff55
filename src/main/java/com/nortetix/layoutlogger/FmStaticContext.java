package com.nortetix.layoutlogger;

/**
 * Names for the integer codes that FileMaker returns for static session facts.
 */
public class FmStaticContext {

	/** Name of a Get(Device) code; any other code comes back unchanged. */
	public static String deviceName(String code) {
		switch (code.trim()) {
			case "0": return "Unknown";
			case "1": return "Mac";
			case "2": return "Windows";
			case "3": return "iPad";
			case "4": return "iPhone";
			case "5": return "Android";
			default:  return code;
		}
	}

	/** Name of a Get(SystemPlatform) code; any other code comes back unchanged. */
	public static String systemPlatformName(String code) {
		switch (code.trim()) {
			case "1":  return "macOS";
			case "-2": return "Windows";
			case "3":  return "iOS";
			case "4":  return "WebDirect";
			case "5":  return "Linux";
			default:   return code;
		}
	}
}
