/*
 * Stand-in: the native PDF renderer the printer SDK calls for PDF jobs. It is not to be had, so it
 * loads no document and reports that it cannot render: CanPrint answers 0 and every other call
 * reports failure or an empty page.
 */
package com.Foxit.AndJFPDFEMB;

public final class AndrJFPDFEMB {
	private static final int FAILED = -1;

	private AndrJFPDFEMB() {
	}

	/** 0: the document cannot be printed. */
	public static int CanPrint(String path) {
		return 0;
	}

	public static int GetPageCount(String path) {
		return 0;
	}

	public static int makeImage(String path, int page, int width, int height, String outPath) {
		return FAILED;
	}

	public static int InitJFPDFEMBLib(int memorySize) {
		return FAILED;
	}

	public static int StartLoadDocument(String path, String password) {
		return FAILED;
	}

	public static int LoadPage(int page) {
		return FAILED;
	}

	public static int GetPageSizeW() {
		return 0;
	}

	public static int GetPageSizeH() {
		return 0;
	}

	public static void ClosePage() {
	}

	public static void CloseDocument() {
	}

	public static void DestoryJFPDFEMBLib() {
	}
}
