import java.io.File;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Example caller. Arguments: scan pad rot prerot mode value suffix ext [folder]
 * Fixes the scan, resizes it and saves it by the naming rule: beside the scan, or in folder
 * (ending with a separator) when one is given.
 */
public class StampFixExample {

	public static void main(String[] args) {
		// OpenCV's native code must be loaded before StampFix makes its first Mat.
		Loader.load(opencv_java.class);
		StampFix stampFix = new StampFix();
		stampFix.loadImage(args[0], new File(args[0]).getName());
		stampFix.fix(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
		stampFix.resize(args[4], Double.parseDouble(args[5]));
		stampFix.saveImageB(args[6], args[7], args.length > 8, args.length > 8 ? args[8] : null);
	}
}
