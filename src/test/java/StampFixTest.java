import static org.junit.Assert.*;

import java.io.File;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class StampFixTest {

	static {
		Loader.load(opencv_java.class);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Draws a w x h black scan holding a light sw x sh stamp centred at (x, y), with a dark mark
	 * in its top left corner, turned tilt degrees clockwise; loads it into a new StampFix.
	 */
	private StampFix load(int w, int h, int x, int y, int sw, int sh, double tilt) {
		Mat scan = Mat.zeros(h, w, CvType.CV_8UC3);
		Imgproc.rectangle(scan, new Rect(x-sw/2, y-sh/2, sw, sh), new Scalar(200, 200, 200), -1);
		Imgproc.rectangle(scan, new Rect(x-sw/2+10, y-sh/2+10, 20, 20), new Scalar(40, 40, 40), -1);
		Imgproc.warpAffine(scan, scan, Imgproc.getRotationMatrix2D(new Point(x, y), -tilt, 1), scan.size());
		// specks of dust beside the stamp
		Imgproc.rectangle(scan, new Rect(20, 20, 4, 4), new Scalar(255, 255, 255), -1);
		Imgproc.rectangle(scan, new Rect(w-30, h-30, 4, 4), new Scalar(255, 255, 255), -1);
		String path = new File(folder.getRoot(), "scan.png").getPath();
		Imgcodecs.imwrite(path, scan);
		StampFix stampFix = new StampFix();
		stampFix.loadImage(path, "scan.png");
		return stampFix;
	}

	private static void assertSize(double w, double h, Mat image) {
		assertEquals(w, image.cols(), 4);
		assertEquals(h, image.rows(), 4);
	}

	/** The stamp's dark mark lies in the top right corner, not the top left one. */
	private static void assertMarkTopRight(Mat image) {
		double topLeft = Core.mean(image.submat(new Rect(0, 0, 40, 40))).val[0];
		double topRight = Core.mean(image.submat(new Rect(image.cols()-40, 0, 40, 40))).val[0];
		assertTrue(topLeft + " vs " + topRight, topRight < topLeft - 20);
	}

	@Test
	public void fixStraightensTiltedStampPaddedAndIgnoresDust() {
		// tilt 10 gives a box angle of -80, which is folded; tilt -10 gives -10, which is not
		for (double tilt : new double[] {10, -10}) {
			StampFix stampFix = load(400, 300, 200, 150, 200, 100, tilt);
			Mat cropped = stampFix.fix(10, 0, 0);
			assertSize(220, 120, cropped);
			assertSame(cropped, stampFix.fixedImage);
		}
	}

	@Test
	public void fixPrerotatesLongScanClockwiseKeepingWholeStamp() {
		// stamps at both ends of the scan: turned about the wrong point or into a canvas of
		// swapped sides, one of them is cut off
		for (int x : new int[] {70, 530}) {
			StampFix stampFix = load(600, 200, x, 150, 120, 80, 0);
			assertSize(90, 130, stampFix.fix(5, 0, 90));
			assertMarkTopRight(stampFix.fixedImage);
		}
	}

	@Test
	public void fix2TurnsStampClockwiseAndCropsUprightBox() {
		StampFix stampFix = load(400, 300, 200, 150, 200, 100, 0);
		assertNull(stampFix.fix(10, 30, 0));
		// 200x100 turned 30 degrees spans 200cos30+100sin30 by 200sin30+100cos30
		assertSize(243, 207, stampFix.fixedImage);
		stampFix.fix(10, 90, 0);
		assertSize(120, 220, stampFix.fixedImage);
		assertMarkTopRight(stampFix.fixedImage);
	}

	@Test
	public void resizeAppliesEachMode() {
		StampFix stampFix = new StampFix();
		stampFix.fixedImage = Mat.zeros(300, 400, CvType.CV_8UC3);
		assertEquals(new Size(400, 300), stampFix.resize("N", 0).size());
		assertEquals(new Size(200, 150), stampFix.resize("P", 50).size());
		assertEquals(new Size(200, 150), stampFix.resize("H", 150).size());
		assertEquals(new Size(200, 150), stampFix.resize("W", 200).size());
		assertEquals(new Size(200, 150), stampFix.resize("L", 200).size());
		stampFix.fixedImage = Mat.zeros(400, 300, CvType.CV_8UC3);
		Mat resized = stampFix.resize("L", 200);
		assertEquals(new Size(150, 200), resized.size());
		assertSame(resized, stampFix.resizedImage);
	}

	@Test
	public void saveImageWritesResizedImage() {
		StampFix stampFix = load(400, 300, 200, 150, 200, 100, 0);
		stampFix.fix(0, 0, 0);
		stampFix.resize("W", 100);
		String path = new File(folder.getRoot(), "out.png").getPath();
		stampFix.saveImage(path);
		assertEquals(stampFix.resizedImage.size(), Imgcodecs.imread(path).size());
	}

	@Test
	public void saveImageBNamesByRule() throws Exception {
		StampFix stampFix = load(400, 300, 200, 150, 200, 100, 0);
		stampFix.fix(0, 0, 0);
		stampFix.resize("W", 100);
		String out = folder.newFolder("out").getPath() + File.separator;
		stampFix.saveImageB("_a", "Source", false, null);
		stampFix.saveImageB("_b", ".jpg", false, null);
		stampFix.saveImageB("_c", "Source", true, out);
		stampFix.saveImageB("_d", ".jpg", true, out);
		for (String path : new String[] {folder.getRoot() + "/scan_a.png", folder.getRoot() + "/scan_b.jpg",
				out + "scan_c.png", out + "scan_d.jpg"}) {
			assertEquals(path, stampFix.resizedImage.size(), Imgcodecs.imread(path).size());
		}
	}
}
