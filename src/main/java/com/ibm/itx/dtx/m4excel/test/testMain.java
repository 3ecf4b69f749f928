package com.ibm.itx.dtx.m4excel.test;

import com.ibm.websphere.dtx.dtxpi.MMap;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

public class testMain {

	public testMain() {
	}

	/**
	 *@param args	comand line arguments
	 */
	public static void main(String[] args) {
		MMap mmap = null;
		try {
			// Steps run in order: initialize, load, run, unload, terminate. An exception skips
			// the run, but the map is still unloaded and the API terminated.
			MMap.initializeAPI(null);
			mmap = new MMap(args.length > 0 ? args[0] : "C:\\workspaces\\EXCEL\\EXCELDocumentProcessing\\PCSFILESTOTEXT.mmc");
			mmap.run();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(mmap != null)
				mmap.unload();
			MMap.terminateAPI();
		}
	}
	/**
	 * Writes from row 0, column 0. With modify, existing rows and cells are reused and
	 * overwritten; otherwise they are created.
	 */
	public static void parseData(byte[] data, HSSFSheet sheet, boolean modify) {
		int i = 0;
		short rowNum = 0x0000;
		short colNum = 0x0000;
		HSSFRow row = null;
		HSSFCell cell = null;
		if(modify==true) {
			row = sheet.getRow(rowNum);
			if(row == null) { // if we reached the last row then create new row
				row = sheet.createRow(rowNum);
			}
			cell = row.getCell(colNum);
			if(cell == null) { // if we reached the last column then create new column
				cell = row.createCell(colNum);
			}
		}
		else {
			row = sheet.createRow(rowNum);
			cell = row.createCell(colNum);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while(i<data.length) {
			// The delimiter bytes 2 and 4 close a cell and are never stored. E.g. "ab\2c\4d" gives
			// cell (0,0)="ab", (0,1)="c" and (1,0)="d".
			switch(data[i]) {
			// A byte 2 ends the current cell; move to the next column.
			case 2:
				// new String decodes the buffered bytes with the platform default charset.
				cell.setCellValue(new String(bos.toByteArray())); // store cell value
				bos.reset();							  // reset output stream
				// When the boundary is the last byte, no next cell is prepared, so no empty
				// trailing cell is made.
				if(i<data.length-1) {	// check if we are not at last byte then prepare for next cell.
					if(modify== true) { // if we are updating the row then get the exiting cell if any to replce the data
						colNum++;
						cell = row.getCell(colNum);
						if(cell==null) { // if we reached the last column then create new column
							cell = row.createCell(colNum); 
						}
					}
					else {
						cell = row.createCell(++colNum);
					}
				}
				break;

				//	A byte 4 ends the current row; move to the next row.
			case 4:
				cell.setCellValue(new String(bos.toByteArray()));
				bos.reset();
				if(i<data.length-1) { // if we are not at last byte then prepare for next row
					if(modify== true) { // if we are updating the row then get the exiting cell if any to replce the data
						rowNum++;
						row = sheet.getRow(rowNum);
						if(row==null) { // if we reached the last row then create new row
							row = sheet.createRow(rowNum);
						}
						colNum = 0x0000;
						cell = row.getCell(colNum);
						if(cell==null) { // if we reached the last column then create new column
							cell = row.createCell(colNum);
						}
					}
					else {
						row = sheet.createRow(++rowNum);
						colNum = 0x0000;
						cell = row.createCell(colNum);
					}
				}
				break;
			default: bos.write(data[i]); // any other byte is buffered for the current cell.
			}
			i++;
		}
		// Bytes after the last delimiter still fill the current cell.
		if(bos.size() > 0) {
			cell.setCellValue(new String(bos.toByteArray()));
		}
	}

}
