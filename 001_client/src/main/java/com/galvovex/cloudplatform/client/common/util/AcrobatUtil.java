package com.galvovex.cloudplatform.client.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class AcrobatUtil {

	private static Boolean acrobatInstalled = null;//if the acrobat software is installed in this computer

	/**
	 * Check if the acrobat software is installed in this computer
	 * @return true if installed, otherwise false
	 */
	public static synchronized boolean isAcrobatInstalled() {
		// The check runs an external helper once and caches the answer for the life of the
		// process; a failure or a 10 second timeout is cached as false.
		if (acrobatInstalled == null) {
			try {
				ProcessBuilder pb = new ProcessBuilder(Util.getExeFilePath("AcrobatUtil"), "check");
				pb.inheritIO();
				Process process = pb.start();
				// The timed-out process is not killed here.
				boolean terminated = process.waitFor(10, TimeUnit.SECONDS);
				if (terminated) {
					acrobatInstalled = process.exitValue() == 0;
				}
				else {
					acrobatInstalled = false;//timed out
				}
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				acrobatInstalled = false;
			}
		}
		return acrobatInstalled;
	}

	/**
	 * Open pdf file. If acrobat software is installed, open it using AcrobatUtil.exe,
	 * otherwise, open it using Desktop.open().
	 * @param filePath pdfFilePath
	 * @param title Windows's window title of the pdf file
	 * @param pageNum page to display
	 * @throws IOException if fails to open pdf file
	 */
	public static synchronized void openPDFFile(String filePath, String title, int pageNum) throws IOException {
		File pdfFile =new File(filePath);
		if (!pdfFile.exists()) {
			throw new FileNotFoundException("没有找到文件 \"" + filePath + "\"!");
		}
		// The helper is only used on Windows; elsewhere the file goes to the system default
		// application.
		if (Util.isWindows() && isAcrobatInstalled()) {
			try {
				ProcessBuilder pb = new ProcessBuilder(Util.getExeFilePath("AcrobatUtil"), "open",
						pdfFile.getAbsolutePath(), title, String.valueOf(pageNum));
				pb.inheritIO();
				// Launches without waiting, so the method only reports failures to start the
				// helper, not failures inside it.
				pb.start();
			} catch (IOException e) {
				throw new IOException("打开文件 \"" + filePath + "\"失败!", e);
			}
		}
		else {
			Util.desktopOpen(pdfFile);
		}
	}

	/**
	 * Print the specified pages of pdf file. If acrobat software is installed,
	 * print it using AcrobatUtil.exe, otherwise, open it using Desktop.open().
	 * Normally, the success of this operation cannot be guaranteed.
	 * @param filePath pdfFilePath
	 * @param title Windows's window title of the pdf file
	 * @param pageNoList pages to print
	 * @throws IOException if fails to print pdf file
	 */
	public static synchronized void printPDFFile(String filePath, String title, List<Integer> pageNoList) throws IOException {
		Util.getLogger("PdfPrinting").info("Print pdf file, filePath: " + filePath);
		File pdfFile =new File(filePath);
		if (!pdfFile.exists()) {
			throw new FileNotFoundException("没有找到文件 \"" + filePath + "\"!");
		}
		if (Util.isWindows() && isAcrobatInstalled()) {
			try {
				Util.getLogger("PdfPrinting").info("Print pdf file using AcrobatUtil.exe");
				ProcessBuilder pb = new ProcessBuilder(Util.getExeFilePath("AcrobatUtil"), "print",
						pdfFile.getAbsolutePath(), title,
						pageNoList.stream().map(String::valueOf).collect(Collectors.joining(",")));
				pb.inheritIO();
				pb.start();
			} catch (IOException e) {
				throw new IOException("打开文件 \"" + filePath + "\"失败!", e);
			}
		} else {
			Util.getLogger("PdfPrinting").info("Print pdf file using Desktop.open()");
			// This fallback only opens the file and does not print it.
			Util.desktopOpen(pdfFile);
		}
	}

}
