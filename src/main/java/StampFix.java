/*
 * Straightens and crops a photographed item, then resizes and writes it. fix pads the loaded image
 * with a black border and applies a pre-rotation. It blurs and thresholds the image and pools
 * contour points that lie away from the frame edge. The minimum-area rectangle around those points
 * sets the rotation that makes the image upright. With rot zero, fix crops that rectangle;
 * otherwise fix2 rotates further and crops the axis-aligned box of the points. Calls run
 * loadImage, fix, resize, then a save method, each reading the field the previous one set.
 */
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class StampFix {

	public Mat originalImage = new Mat();
	/**
	 * Set by fix when rot is zero, otherwise by fix2; resize clones it.
	 */
	public Mat fixedImage;
	/**
	 * Written by resize and read by both save methods.
	 */
	public Mat resizedImage;
	private String originalImagePath;
	private String originalFilename;
	
	/**
	 * Pixel distance from any frame edge within which a contour point is ignored.
	 */
	static final double boundingThreshold = 3.0;
	/**
	 * Median kernel side; medianBlur needs an odd size.
	 */
	static final int blurRange = 11;
	/**
	 * With THRESH_BINARY_INV, gray values above this become 0 and values at or below it become
	 * 255, so dark areas form the foreground.
	 */
	static final double binaryImageThreshold = 100.0;
	
	public void loadImage(String filename, String fName) {
		originalImage = Imgcodecs.imread(filename);
		originalImagePath = filename;
		originalFilename = fName;
	}
	
	/**
	 * For a 400 wide, 300 high image: "P" 50 gives 200x150, "H" 600 gives 800x600, and "L" 200
	 * scales the longer side, width here, to 200, giving 200x150. "N" keeps the size.
	 */
	public Mat resize(String mode, double value) {
		Mat image = fixedImage.clone();
		Mat resized = new Mat();
		double iH = image.height();
		double iW = image.width();		
		Size sz = new Size();
		if (mode.equals("N")) {
			sz = new Size(iW, iH);
		} else if (mode.equals("P")){
			sz = new Size(iW*value/100, iH*value/100);
		} else if (mode.equals("H")){
			sz = new Size(iW*value/iH, value);
		} else if (mode.equals("W")){
			sz = new Size(value, iH*value/iW);
		} else if (mode.equals("L")){
			if (iH>iW) {
				sz = new Size(iW* value/iH, value);
			} else {
				sz = new Size(value, iH*value/iW);
			}
		}
		Imgproc.resize(image, resized, sz);
		resizedImage = resized;
		return resized;		
	}
	
	public void saveImageB(String suff, String ext, boolean dPath, String PathB) {
		if (dPath) {
			 // The lookahead splits only at the last dot, so tokens[1] is the original extension.
			 String[] tokens = originalFilename.split("\\.(?=[^\\.]+$)"); 
			 String savedFileName = "";
			// An ext containing "Source" reuses the original extension; any other ext is appended
			// verbatim, so it must carry its own dot, e.g. "scan.jpg" with "_s" and ".png" gives
			// "scan_s.png".
			if (ext.matches("(.*)Source(.*)")) {
				 savedFileName = PathB + tokens[0] + suff + "." + tokens[1];
			 } else {
				 savedFileName = PathB + tokens[0] + suff + ext;
			 } 
			 Imgcodecs.imwrite(savedFileName, resizedImage);
		} else {
			 String[] tokens = originalImagePath.split("\\.(?=[^\\.]+$)"); 
			 String savedFileName = "";
			 if (ext.matches("(.*)Source(.*)")) {
				 savedFileName = tokens[0] + suff + "." + tokens[1];
			 } else {
				 savedFileName = tokens[0] + suff + ext;
			 } 
			 	
			 	Imgcodecs.imwrite(savedFileName, resizedImage);
		}
	}
	
	public void saveImage(String filename) {
		Imgcodecs.imwrite(filename, resizedImage);
	}
	
	private boolean isOnBoundary(Point p, Mat image) {
		double x = p.x;
		double y = p.y;
		
		// Width 1000 and x 998.5 gives a distance of 1.5, under 3, so the point counts as on the
		// boundary.
		if (Math.abs(x)<boundingThreshold || Math.abs(x-image.width())<boundingThreshold) {
			return true;
		} else {
			if (Math.abs(y)<boundingThreshold || Math.abs(y-image.height())<boundingThreshold) {
				return true;
			} else {
				return false;
			}
		}		
	}
	
	public Mat fix(double pad, double rot, double prerot) {
		//if rot = 0 crop the rotated box, otherwise crop an axis-aligned box in fix2
		Mat image = originalImage.clone();
		double oH = image.rows();
		double oW = image.cols();
		
		Mat image2 = new Mat();

		
		//add border
		double rect_diag1 = Math.sqrt(oH*oH+oW*oW);
		// For 300 rows by 400 columns the diagonal is 500, so 200 rows are added above and below
		// and 100 columns on each side. The half-diagonal then fits inside the frame, so turning
		// about the center loses no pixels.
		int diffH = (int)rect_diag1-(int)oH;
		int diffW = (int)rect_diag1-(int)oW;
		
		Core.copyMakeBorder(image, image2, diffH, diffH, diffW, diffW, Core.BORDER_CONSTANT, new Scalar(0));
		
		
		//preaffine
		oH = image2.rows();
		oW = image2.cols();
		Point center = new Point(oW/2, oH/2);
		// getRotationMatrix2D turns positive angles counter-clockwise, so negating makes a
		// positive prerot turn clockwise.
		prerot = -prerot;
		
		Mat rotImage = Imgproc.getRotationMatrix2D(center, prerot, 1);
		
		Size pyt_size1 = new Size(image2.width(), image2.height());
	
		Imgproc.warpAffine(image2, image2, rotImage, pyt_size1, Imgproc.INTER_CUBIC);

		// Unblurred copy kept for the final warp and crop; blur and drawing touch only image2.
		Mat image3 = image2.clone();
		
		
		//blur
		Imgproc.medianBlur(image2, image2, blurRange);
		
		//binary
		Mat binary = new Mat();
		binary.create(new Size(image2.cols(), image2.rows()),CvType.CV_8UC1);
		binary.setTo(new Scalar(0));
		Mat temp = new Mat();
		Imgproc.cvtColor(image2, temp, Imgproc.COLOR_BGR2GRAY);
		Imgproc.threshold(temp, binary, binaryImageThreshold, 255, Imgproc.THRESH_BINARY_INV);
		
		//find contours
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// RETR_LIST returns every contour without hierarchy, and CHAIN_APPROX_SIMPLE keeps only
		// the end points of straight runs.
		Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		List<Point> pt = new ArrayList<Point>();
		
		
		// Points from all contours are pooled into one set for a single enclosing rectangle.
		for (int i=0;i<contours.size();i++){
			for (int j =0; j<contours.get(i).toArray().length;j++){
				Point p = contours.get(i).toArray()[j];
				if (!isOnBoundary(p, image2)) {
					pt.add(p);
				}
			}
		}
		
		MatOfPoint2f pts = new MatOfPoint2f();
		pts.fromList(pt);

		
		RotatedRect minRect = Imgproc.minAreaRect(pts);
		
		Point[] point = new Point[4];
		minRect.points(point);
		
		for (int i=0; i<4; i++){
			Imgproc.line(image2, point[i], point[(i+1)%4], new Scalar(255,0,0));
		}
		
		//rotated cropped

		Mat rotated = new Mat();
        Mat cropped = new Mat();
        
        // get angle and size from the bounding box 
        double angle = minRect.angle; 
        Size rect_size = minRect.size; 
        // Adding 90 and swapping the sides describes the same box with a smaller turn, e.g. -80
        // degrees at 100x50 becomes 10 degrees at 50x100.
        if (minRect.angle < -45.) {
            angle += 90.0; 
            double tmp = rect_size.width;
            rect_size.width = rect_size.height;
            rect_size.height = tmp;             
        }

        // get the rotation matrix 
        Mat M = Imgproc.getRotationMatrix2D(minRect.center, angle, 1.0); 
        // Turning about the box center leaves that center fixed, so both crop paths can use
        // minRect.center.
        Imgproc.warpAffine(image3, rotated, M, image3.size(), Imgproc.INTER_CUBIC); 
      
        
		if (rot == 0) {
	        // Pad grows each side, so 50x100 with pad 10 crops 70x120.
	        rect_size.width = rect_size.width + pad*2;
	        rect_size.height = rect_size.height + pad*2;
		
			Imgproc.getRectSubPix(rotated, rect_size, minRect.center, cropped);
			fixedImage = cropped;
			return cropped;
		} else {
			// fix2 sets fixedImage itself; this path returns null.
			fix2(rotated, pad, rot, minRect.center);
			return null;
		}
       
 
	}

	public Mat fix2(Mat rotated, double pad, double rot, Point mrc) {
		Mat image = rotated.clone();
		rot = -rot;
		double oH = image.rows();
		double oW = image.cols(); 
		
		Mat rotImage = Imgproc.getRotationMatrix2D(mrc, rot, 1);
		Mat image2 = new Mat();
		
		double rect_diag1 = Math.sqrt(oH*oH+oW*oW);
		
		
		// Square canvas whose side is the input diagonal, anchored at the top-left by the affine
		// warp.
		Size pyt_size1 = new Size(rect_diag1, rect_diag1);
	
		Imgproc.warpAffine(image, image2, rotImage, pyt_size1, Imgproc.INTER_CUBIC);
		
		Mat image3 = image2.clone();

		
		//blur
		Imgproc.medianBlur(image2, image2, blurRange);
		
		//binary
		Mat binary = new Mat();
		binary.create(new Size(image2.cols(), image2.rows()),CvType.CV_8UC1);
		binary.setTo(new Scalar(0));
		Mat temp = new Mat();
		Imgproc.cvtColor(image2, temp, Imgproc.COLOR_BGR2GRAY);
		Imgproc.threshold(temp, binary, binaryImageThreshold, 255, Imgproc.THRESH_BINARY_INV);
		
		//find contours
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		List<Point> pt = new ArrayList<Point>();

		double minX, maxX, minY, maxY;
		// Maxima start at 0 and minima at the canvas size, so the first kept point sets all four
		// bounds.
		maxX = 0;
		minX = image2.width();
		maxY = 0;
		minY = image2.height();
	
		for (int i=0;i<contours.size();i++){
			for (int j =0; j<contours.get(i).toArray().length;j++){
				Point p = contours.get(i).toArray()[j];
				if (!isOnBoundary(p, image2)) {
					pt.add(p);
					if (p.x > maxX) maxX = p.x;
					if (p.x < minX) minX = p.x;
					
					if (p.y > maxY) maxY = p.y;
					if (p.y < minY) minY = p.y;
				}
			}
		}
		
		MatOfPoint2f pts = new MatOfPoint2f();
		pts.fromList(pt);

		
		RotatedRect minRect = Imgproc.minAreaRect(pts);
		
		Point[] point = new Point[4];
		minRect.points(point);
		
		for (int i=0; i<4; i++){
			Imgproc.line(image2, point[i], point[(i+1)%4], new Scalar(255,0,0), 10);
		}
		
		//rectangle crop
        double bbw = maxX-minX+pad*2;
        double bbh = maxY-minY+pad*2;
        Size flatRectSize = new Size(bbw,bbh);
        Point frCenter = new Point(minX+(maxX-minX)/2, minY+(maxY-minY)/2);
        Mat cropped = new Mat();
		Imgproc.getRectSubPix(image3, flatRectSize, frCenter, cropped);
		fixedImage = cropped;
		return cropped;
	}
	

}
