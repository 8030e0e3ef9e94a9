/*
 * Renders barcodes as JavaFX images, as AWT images or as vector shapes on a Graphics2D, and finds
 * QR codes in an AWT image. The three public renderers share one private encode, which picks a
 * ZXing writer from the format and sizes the bit matrix from points and DPI. It then hands the
 * matrix to a converter lambda, and that lambda decides the output type. Decoding crops to an
 * optional rectangle and tries one ZXing strategy after another until one finds results. It then
 * shifts the result points back into the full image's coordinates.
 */
package com.galvovex.cloudplatform.client.common.print;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

public class BarCodeUtil {

	public static final double CODE_SIZE = 42.52;

	/**
	 * Dark cells become opaque black ARGB pixels and light cells opaque white, one image pixel per
	 * matrix cell; the result is null when encoding fails.
	 */
	public static Image encode(BarcodeFormat barcodeFormat, String msg, double sizeInPt, int resolution, int margin) {
		return encode(barcodeFormat, msg, sizeInPt, resolution, margin, matrix -> {
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			WritableImage image = new WritableImage(width, height);
			PixelWriter pixelWriter = image.getPixelWriter();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixelWriter.setArgb(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
				}
			}
			return image;
		});
	}

	/**
	 * Uses the same one-pixel-per-cell mapping as encode, but writes into a 3-byte BGR image with
	 * no alpha channel.
	 */
	public static BufferedImage encodeBufferedImage(BarcodeFormat barcodeFormat, String msg, double sizeInPt, int resolution, int margin) {
		return encode(barcodeFormat, msg, sizeInPt, resolution, margin, new Function<BitMatrix, BufferedImage>() {
			@Override
			public BufferedImage apply(BitMatrix matrix) {
				int width = matrix.getWidth(), height = matrix.getHeight();
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
				        image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
					}
				}
				return image;
			}
		});
	}

	public static void paintQrCode(Graphics2D g2d, String msg, double sizeInPt, int resolution, int margin) {
		encode(BarcodeFormat.QR_CODE, msg, sizeInPt, resolution, margin, matrix -> {
			Path2D path = new Path2D.Double();
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// Scales the whole matrix, margin included, so the drawn symbol is sizeInPt user-space
			// units wide whatever the cell count; e.g. 42.52 over a 177-cell matrix gives about
			// 0.24 per cell.
			double unit = sizeInPt / width;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						Rectangle2D.Double rect = new Rectangle2D.Double(x * unit, y * unit, unit, unit);
						// Gathering every dark cell into one path lets a single fill call draw the
						// whole code.
						path.append(rect, false);
					}
				}
			}
			g2d.fill(path);
			// The lambda is used only for its drawing side effect, so nothing is returned.
			return null;
		});
	}

	/**
	 * Encodes the message into a bit matrix and converts it with the given converter.
	 *
	 * @param imageConverter converts the encoded bit matrix into the result
	 * @return the converted result, or null if encoding fails
	 */
	private static <I> I encode(BarcodeFormat barcodeFormat, String msg, double sizeInPt, int resolution, int margin, Function<BitMatrix, I> imageConverter) {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		// Points divided by 72 give inches, and inches times dots per inch give pixels; e.g. 42.52
		// pt at 300 dpi is 177.16, truncated to 177.
		int size = (int) (sizeInPt / 72 * resolution);
		int wid = size, hei = size;
		Writer o = null;
		if (barcodeFormat == BarcodeFormat.QR_CODE) {
			o = new QRCodeWriter();
			// A negative margin leaves the hint unset, so the writer falls back to its own default
			// quiet zone.
			if (margin >= 0) {
				hints.put(EncodeHintType.MARGIN, margin);
			}
		}
		else if (barcodeFormat == BarcodeFormat.DATA_MATRIX) {
			o = new DataMatrixWriter();
			hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
		}
		else if (barcodeFormat == BarcodeFormat.CODE_128) {
			o = new Code128Writer();
			// Code 128 gets a strip one third as tall as it is wide; e.g. 177 wide gives 59 high.
			hei = wid / 3;
		}
		try {
			BitMatrix matrix;
			matrix = o.encode(msg, barcodeFormat, wid, hei, hints);
			return imageConverter.apply(matrix);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// Reached only after a WriterException, so callers get null; paintQrCode then draws
		// nothing.
		return null;
	}

	public static List<com.google.zxing.Result> decode(BufferedImage image, javafx.geometry.Rectangle2D targetRect) {
		long s = System.currentTimeMillis();
		boolean subImage = false;
		if (targetRect != null) {
			int x = (int) targetRect.getMinX(), y = (int) targetRect.getMinY(),
					w = (int) targetRect.getWidth(), h = (int) targetRect.getHeight();
			// Cropping happens only when the rectangle lies fully inside the image; otherwise the
			// whole image is scanned, subImage stays false and no point offset is applied later.
			if (x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight() &&
					x + w <= image.getWidth() && y + h <= image.getHeight()) {
				image = image.getSubimage(x, y, w, h);
				subImage = true;
			}
		}
		Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);
		HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// Only QR codes are searched for, and TRY_HARDER trades speed for thoroughness.
		HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
		LuminanceSource source = new BufferedImageLuminanceSource(image);
		// The global histogram binarizer is tried first; the source is kept so the hybrid
		// binarizer can reuse it below.
		BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));

		List<com.google.zxing.Result> results = new ArrayList<>(1);
		// A runtime exception from any attempt ends the search and keeps whatever results were
		// already collected.
		try {
			Reader reader = new MultiFormatReader();
			try {
				// try multi decode first
				MultipleBarcodeReader multiReader = new GenericMultipleBarcodeReader(reader);
				// Multi-decode can return several codes from one image; a ReaderException here
				// only means none were found.
				Result[] theResults = multiReader.decodeMultiple(bitmap, HINTS);
				if (theResults != null) {
					results.addAll(Arrays.asList(theResults));
				}
			} catch(ReaderException re) {

			}
			// A single decode runs only when multi-decode found nothing.
			if (results.isEmpty()) {
				try {
					Result theResult = reader.decode(bitmap, HINTS);
					if (theResult != null) {
						results.add(theResult);
					}
				} catch(ReaderException re) {
				}
			}

			// result not found, try using HybridBinarizer to try again
			if (results.isEmpty()) {
				// This last attempt uses HybridBinarizer, which thresholds locally and can succeed
				// on unevenly lit images where the global histogram failed.
				try {
					BinaryBitmap hybridBitmap = new BinaryBitmap(new HybridBinarizer(source));
					Result theResult = reader.decode(hybridBitmap, HINTS);
					if (theResult != null) {
						results.add(theResult);
					}
				} catch(ReaderException re) {
				}
			}
		} catch (RuntimeException re) {
		}

		// result is transformed according to subimage position
		if (subImage && results != null) {
			float x = (float) targetRect.getMinX(), y = (float) targetRect.getMinY();
			List<com.google.zxing.Result> transformedResults = new ArrayList<>(results.size());
			for (com.google.zxing.Result result : results) {
				ResultPoint[] resultPoints = result.getResultPoints();
				ResultPoint[] transformedResultPoints = resultPoints == null ? null : new ResultPoint[resultPoints.length];
				if (resultPoints != null) {
					for (int i = 0; i < resultPoints.length; i++) {
						// Points were found relative to the crop, so adding the rectangle's
						// top-left corner maps them back; e.g. (10, 5) in a crop at (200, 300)
						// becomes (210, 305).
						transformedResultPoints[i] = new ResultPoint(resultPoints[i].getX() + x, resultPoints[i].getY() + y);
					}
				}
				// Only the text, raw bytes, points and format are copied into the new Result.
				transformedResults.add(new Result(result.getText(), result.getRawBytes(), transformedResultPoints, result.getBarcodeFormat()));
			}
			results = transformedResults;
		}

		long e = System.currentTimeMillis();
		System.out.println("Decode BarCode, found=" + (results != null && !results.isEmpty()) + ", time=" + (e - s) + " ms" + ", targetRect=" + targetRect);
		// The list is empty, never null, when nothing was decoded.
		return results;
	}
}
