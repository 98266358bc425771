/*
 * Builds the printer byte stream for a print job from a one-bit bitmap. createRasterData derives
 * margins from the static Parameter image area, then builds a full header and a shorter per-copy
 * command block from Parameter label and cut settings. It hands the header to the native
 * oneBitBitmapToRaster and repeats the resulting page with makeCopyData. Several commands are
 * empty placeholders that add no bytes, and the flag helpers OR single bits into the extended and
 * various-setting commands.
 */
package com.obvovan.ptouch.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PrinterPT extends PrinterModel {

	/**
	 * The result starts with 100 zero bytes, followed by each command in list order, so its length
	 * is 100 plus the sum of the command lengths; a combine result of 0 is treated as failure and
	 * yields null.
	 */
	byte[] createInitCommand(int height) {
		byte[] pageCommands = new byte[100];
		Arrays.fill(pageCommands, (byte) 0);

		List<Command> commandList = new ArrayList<Command>();
		commandList.add(createInitCommand());
		commandList.add(createRasterCommand());
		commandList.add(createPrintCommand(height));
		commandList.add(createExtendCommand());
		commandList.add(createVariousSettingCommand());
		if(setAutocutFlag() != 0) {
			commandList.add(createNumberOfAutocutCommand());
		}
		commandList.add(createSpaceCommand());
		commandList.add(createTIFFCommand());

		int commandSize = 0;
		for(Command command : commandList){
			commandSize += command.getDataLength();
		}
		byte[] commands = new byte[pageCommands.length + commandSize];
		System.arraycopy(pageCommands, 0, commands, 0, pageCommands.length);

		int offset = pageCommands.length;
		for(Command command : commandList){
			offset = command.combine(commands, offset);
			if(offset == 0) {
				commands = null;
				break;
			}
		}
		return commands;
	}

	/**
	 * Builds the block placed before each copy after the first; unlike the header, it has no
	 * leading zero bytes or init command.
	 */
	byte[] createNextPageCommand(int height) {
		List<Command> commandList = new ArrayList<Command>();
		commandList.add(createRasterCommand());
		commandList.add(createNextPrintCommand(height));
		commandList.add(createExtendCommand());
		commandList.add(createVariousSettingCommand());
		if(setAutocutFlag() != 0) {
			commandList.add(createNumberOfAutocutCommand());
		}
		commandList.add(createSpaceCommand());
		commandList.add(createTIFFCommand());

		int commandSize = 0;
		for(Command command : commandList){
			commandSize += command.getDataLength();
		}
		byte[] commands = new byte[commandSize];

		int offset = 0;
		for(Command command : commandList){
			offset = command.combine(commands, offset);
			// Because the offset starts at 0 here and the first command is empty, a 0 result
			// counts as failure only when the command carries data.
			if(offset == 0 && command.getDataLength() != 0) {
				commands = null;
				break;
			}
		}
		return commands;
	}

	@Override
	protected byte[] createRasterData(byte[] oneBitBitmap, int width, int height) {
		// When the image-area length is 0, the page length follows the image: for a height of 300
		// and a top margin of 20, marginHeight is 320.
		int  printableWidth 	= Parameter.mImageAreaWidth;
		int  printableLength 	= Parameter.mImageAreaLength;

		int  leftMargin = 0;
		int  topMargin	= 0;
		int  marginWidth	= 0;
		int  marginHeight	= 0;
		leftMargin = mPrintData.getLeftMargin(printableWidth, width);
		if (printableLength == 0) {
			topMargin = mPrintData.getTopMargin(height, height);
			marginHeight = height + topMargin;
		} else {
			topMargin = mPrintData.getTopMargin(printableLength, height);
			marginHeight = printableLength;
		}
		marginWidth = printableWidth;
		if (!mPrintData.marginCheck(width, height, leftMargin, topMargin, marginWidth, marginHeight)) {
			return null;
		}

		byte[] header	 = null;
		byte[] copyStart = null;
		byte[] prnData   = null;
		byte[] mainData  = null;

		// The height passed to both command blocks includes the top margin, so the print-info
		// command describes the whole page rather than just the image.
		header	   = createInitCommand(height + topMargin);
		if(header == null) {
			return null;
		}
		copyStart	= createNextPageCommand(height + topMargin);
		if(copyStart == null) {
			return null;
		}
		// The pin offset shifts each raster line on top of the centring margin from getLeftMargin.
		int lineLeftMargin = leftMargin + Parameter.mPinOffsetLeft;

		mainData = oneBitBitmapToRaster(oneBitBitmap, width, height, Parameter.mHeadPinNum, marginHeight, topMargin, lineLeftMargin, header, header.length, 0);
		if(mainData == null) {
			return null;
		}
		prnData = makeCopyData(header, mainData, copyStart);
		// Stores the total stream length in the shared static writeSize, which the base class
		// compares against prnData.length after this returns.
		setWriteSize(prnData.length);
		return prnData;
	}

	private Command createInitCommand() {
		Command command = new Command();
		command.setData(new byte[]{});
		return command;
	}

	private Command createRasterCommand() {
		Command command = new Command();
		command.setData(new byte[]{});
		return command;
	}

	/**
	 * Emits 13 bytes: ESC i z, 0x86 for label type 0x11 or 0x84 otherwise, then type, width and
	 * length, each cut to one byte. Next comes height as four little-endian bytes, so 1000 (0x3E8)
	 * becomes E8 03 00 00, then the first-page byte 0x00 and a trailing 0x00.
	 */
	private Command createPrintCommand(int height) {
		byte macro = (byte) Parameter.mLabelWidth;
		byte clength = (byte) Parameter.mLabelLength;
		byte ltype = (byte) Parameter.mLabelType;
		int ltypeMod;
		if( ltype == 0x11 ) { // special tape
			ltypeMod = 0x86;
		} else {
			ltypeMod = 0x84;
		}

		Command command = new Command();
		command.setData(new byte[]{
								(byte)0x1B,
								(byte)0x69,
								(byte)0x7A,
								(byte)ltypeMod,
								(byte)(ltype & 0xff),
								(byte)(macro & 0xff),
								(byte)(clength & 0xff),
								(byte)(height % 0x100),
								(byte)(height / 0x100 % 0x100),
								(byte)(height / 0x10000 % 0x100),
								(byte)(height / 0x1000000 % 0x100),
								(byte)0x00,
								(byte)0x00 });

		return command;
	}

	/**
	 * Same layout as createPrintCommand, except the byte after the height is 0x01 instead of 0x00,
	 * marking a following page.
	 */
	private Command createNextPrintCommand(int height){
		byte macro   = (byte) Parameter.mLabelWidth;
		byte clength = (byte) Parameter.mLabelLength;
		byte ltype = (byte) Parameter.mLabelType;
		int ltypeMod;
		if( ltype == 0x11 ) { // special tape
			ltypeMod = 0x86;
		} else {
			ltypeMod = 0x84;
		}

		Command command = new Command();
		command.setData(new byte[]{
								(byte)0x1B,
								(byte)0x69,
								(byte)0x7A,
								(byte)ltypeMod,
								(byte)(ltype & 0xff),
								(byte)(macro & 0xff),
								(byte)(clength & 0xff),
								(byte)(height % 0x100),
								(byte)(height / 0x100 % 0x100),
								(byte)(height / 0x10000 % 0x100),
								(byte)(height / 0x1000000 % 0x100),
								(byte)0x01,
								(byte)0x00 });

		return command;
	}

	/**
	 * Combines half cut 0x04, end cut 0x08 and special tape 0x10 into one flag byte; with special
	 * tape set only 0x10 can be present.
	 */
	private Command createExtendCommand() {
		byte halfcut		= (byte)this.setHalfcutFlag();
		byte special		= (byte)this.setSpecialTapeFlag();
		byte chain			= (byte)this.setChaincutFlag();
		byte flag = 0x00;

		flag |= halfcut;
		flag |= special;
		flag |= chain;

		Command command = new Command();
		command.setData(new byte[]{0x1B, 0x69, 0x4B, flag});
		return command;
	}

	/**
	 * Combines autocut 0x40 with mirror 0x80, so both set gives 0xC0.
	 */
	private Command createVariousSettingCommand() {
		byte autocut  = (byte)this.setAutocutFlag();
		byte mirror   = (byte)this.setMirrorPrintFlag();

		byte flag = 0x00;
		flag |= autocut;
		flag |= mirror;

		Command command = new Command();
		command.setData(new byte[]{0x1B, 0x69, 0x4D, flag});
		return command;
	}

	private Command createNumberOfAutocutCommand() {
		Command command = new Command();
		command.setData(new byte[]{});
		return command;
	}

	private Command createSpaceCommand() {
		Command command = new Command();
		command.setData(new byte[]{});
		return command;
	}

	private Command createTIFFCommand() {
		Command command = new Command();
		command.setData(new byte[]{});
		return command;
	}

	/**
	 * Also decides whether the number-of-autocut command is added to both command blocks; special
	 * tape always disables autocut.
	 */
	private byte setAutocutFlag() {
		if(Parameter.mIsSpecialTape) {
			return 0x00;
		} else {
			if(Parameter.mIsAutoCut) {
				return 0x40;
			}
			else {
				return 0x00;
			}
		}
	}

	private byte setMirrorPrintFlag() {
		if(Parameter.mMirrorPrint) {
			return (byte) 0x80;
		} else {
			return 0x00;
		}
	}

	/**
	 * Half cut is only honoured for the PT_E550W and PT_P750W models.
	 */
	private byte setHalfcutFlag() {
		if(Parameter.mIsSpecialTape) {
			return 0x00;
		} else {
			if( (Parameter.mPrinter == PrinterInfo.Model.PT_E550W ||
				 Parameter.mPrinter == PrinterInfo.Model.PT_P750W ) &&
					Parameter.mIsHalfCut ) {
				return (byte) 0x04;
			} else {
				return 0x00;
			}
		}
	}

	private byte setSpecialTapeFlag() {
		if(Parameter.mIsSpecialTape) {
			return 0x10;
		} else {
			return 0x00;
		}
	}

	private byte setChaincutFlag() {
		if(Parameter.mIsSpecialTape) {
			return 0x00;
		} else {
			if(Parameter.mIsEndCut) {
				return 0x08;
			} else {
				return 0x00;
			}
		}
	}

	@Override
	protected boolean isCustomModel() {
		boolean ret = true;
		if(Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
			Parameter param = new Parameter();
			param.setPaperSize(PrinterInfo.PaperSize.CUSTOM);
		}

		return ret;
	}

	@Override
	protected boolean setCustomPaperInfo() {
		Paper paper = new Paper();

		paper.setWidth(Parameter.mImageAreaWidth);
		paper.setHeight(Parameter.mImageAreaLength);

		return true;
	}
}
