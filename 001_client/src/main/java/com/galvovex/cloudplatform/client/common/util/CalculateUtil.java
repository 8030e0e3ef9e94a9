package com.galvovex.cloudplatform.client.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class CalculateUtil {

	private CalculateUtil(){
	}
	
	/**
	 * double转int方法，用四舍五入的方式将double变为int
	 * @param d
	 * @return
	 */
	public static int doubleToInt(double d){
		// Rounds half away from zero, e.g. 2.5 -> 3 and -2.5 -> -3; results beyond the int range
		// are clamped by the cast.
		if(d>0){
			return (int) (d+0.5);
		}
		else if(d<0){
			return (int) (d-0.5);
		}
		else{
			return 0;
		}
	}
	
	/**
	 * float转int方法，用四舍五入的方式将float变为int
	 * @param f
	 * @return
	 */
	public static int floatToInt(float f){
		if(f>0){
			return (int) (f+0.5);
		}
		else if(f<0){
			return (int) (f-0.5);
		}
		else{
			return 0;
		}
	}
	
	/**
	 * 像素转mm
	 * @param pixel
	 * @param resolution 根据分辨率动态转化
	 * @return
	 */
	public static float pixelToMM(int pixel, int resolution){
		// 25.4 mm per inch, e.g. 300 px at 300 dpi is 25.4 mm.
		return (float) (pixel * 25.4 / resolution);
	}
	
	/**
	 * 像素转mm，保留小数位
	 * @param pixel 像素
	 * @param resolution 根据分辨率动态转化
	 * @param scale 小数部分保留位数
	 * @return
	 */
	public static float pixelToMM(int pixel, int resolution, int scale){
		return round(pixelToMM(pixel, resolution), scale);
	}
	
	/**
	 * mm转像素
	 * @param mm
	 * @param resolution 根据分辨率动态转化
	 * @return
	 */
	public static int mmToPixel(float mm, int resolution){
		return doubleToInt(mm * resolution / 25.4);
	}
	
	/**
	 * 格式化JobId，将int转成8位十六进制字符串
	 * @param jobID
	 * @return
	 */
	public static String formatHexJobID(int jobID){	
		// Pads to eight hex digits and keeps the last eight; negative ids already have eight
		// digits, e.g. -1 -> "ffffffff", 255 -> "000000ff".
		String hex = "00000000" + Integer.toHexString(jobID);
		hex = hex.substring(hex.length() - 8);
		return hex;
	}
	
	/**
	 * 保留指定小数位数（double版本）
	 * @param d
	 * @param p 指定保留小数位数
	 * @return
	 */
	public static double round(double d, int p){
		return round(d, p, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * 保留指定小数位数（double版本）
	 * @param d
	 * @param p 指定保留小数位数
	 * @param roundingMode BigDecimal rounding mode, e.g. ROUND_HALF_UP, ROUND_HALF_DOWN, ROUND_HALF_EVEN
	 * @return
	 */
	public static double round(double d, int p, int roundingMode){
		if(p<0){
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Going through Double.toString rounds the shortest decimal form, so 2.675 rounds to 2.68
		// rather than being hit by its binary expansion.
		BigDecimal b = new BigDecimal(Double.toString(d));
	    BigDecimal one = new BigDecimal("1");
	    // Dividing by one at scale p applies the rounding mode at p decimals.
	    return b.divide(one, p, roundingMode).doubleValue();
	}
	
	/**
	 * 保留指定小数位数（float版本）
	 * @param f
	 * @param p 指定保留小数位数
	 * @return
	 */
	public static float round(float f, int p){
		if(p<0){
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b = new BigDecimal(Float.toString(f));
	    BigDecimal one = new BigDecimal("1");
	    return b.divide(one, p, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	/**
	 * double转String，指定小数位数
	 * @param d
	 * @param p  小数位数
	 * @return  按NumberFormat默认舍入方式保留小数位数的String字符串
	 */
	public static String double2String(double d, int p){
		NumberFormat nf = NumberFormat.getInstance(Locale.CHINA);
		nf.setMaximumFractionDigits(p);
		// Strips grouping separators so large values come out as plain digits, e.g. 12345.6 ->
		// "12345.6".
		return nf.format(d).replaceAll(",", "");
	}
	
	/**
	 * 指定数值保留的小数位数
	 * @param d
	 * @param p
	 * @param roundingMode
	 * @return
	 */
	public static String double2String(double d, int p, int roundingMode){
		NumberFormat nf = NumberFormat.getInstance(Locale.CHINA);
		d = round(d, p, roundingMode);
		nf.setMaximumFractionDigits(p);
		return nf.format(d).replaceAll(",", "");
	}
	
	/**
	 * 判断d1和d2是否在精度p内
	 * @param d1
	 * @param d2
	 * @param p  精度
	 * @return
	 */
	public static boolean approximate(double d1, double d2, double p){
		// Strict comparison: a difference exactly equal to p is not approximate; p's sign is
		// ignored.
		return Math.abs(d1-d2)<Math.abs(p);
	}
	
	/**
	 * 将字节大小格式化为可读的大小 如：
	 * 2.60 KB
     * 2.76 MB
     * 3.01 GB
	 * @param size
	 * @return
	 */
	public static String getReadableFileSize(BigDecimal size) {
		if(size ==  null){
			return "";
		}
        // Zero and negative sizes are returned unformatted without a unit.
        if (size.signum() <= 0) {
            return size.toString();
        }
        int u = 1024;
        // 1024^3 still fits in an int; one more factor would overflow.
        BigDecimal gb = new BigDecimal(u * u * u);
        if (size.compareTo(gb) >= 0) {
            return size.divide(gb, 2, RoundingMode.HALF_DOWN) + " GB";
        }
        BigDecimal mb = new BigDecimal(u * u);
        if (size.compareTo(mb) >= 0) {
            return size.divide(mb, 2, RoundingMode.HALF_DOWN) + " MB";
        }
        BigDecimal kb = new BigDecimal(u);
        if (size.compareTo(kb) >= 0) {
            return size.divide(kb, 2, RoundingMode.HALF_DOWN) + " KB";
        }
        return size + " Bytes";
    }
	
	  public static String getReadableFileSize(String str) {
		  BigDecimal size = new BigDecimal(str);
		  return getReadableFileSize(size);
	  }
	  
	  /**
		 * 保留double数字的指定小数位
		 * @param value
		 * @param size
		 * @return
		 */
		public static String remainDotSize(double value,int size){
			String ret ="";
		    // Math.round returns long, so large values or large size overflow; the result is a
		    // double string such as "2.0", not padded to size digits.
		    ret = String.valueOf(Math.round(value*Math.pow(10, size))/Math.pow(10, size));
			return ret;
		}
		
	public static void main(String[] args) {

	}

}
