/*
 * Shared constants for the package: a debug log file name, single-byte delimiter and escape
 * values, and three adapter ids counted up from one base.
 */
package com.ibm.itx.dtx.m4excel;

public final class M4ExcelConstants {
	  
	  protected static final String DEBUGLOGFILENAME="m4excel.mtr";
	  protected static final String NULL_TEXT_PROPERTY = "";
	  protected static final byte ROW_TERMINATOR_R = 0x0D;
	  protected static final byte ROW_TERMINATOR_N = 0x0A;
	  protected static final byte COL_TERMINATOR = 0x7C;
	  protected static final byte DIGITS = 0x0A;
	  protected static final byte ESCAPE = 0x5C;

	  /**
	   * The worksheet and template ids derive from this base, giving 1001 and 1002.
	   */
	  protected static final int MPIP_ADAPTER_EXCEL_FILE = 1000;
	  protected static final int MPIP_ADAPTER_EXCEL_WORKSHEET = MPIP_ADAPTER_EXCEL_FILE + 1;
	  protected static final int MPIP_ADAPTER_EXCEL_TEMPLATE = MPIP_ADAPTER_EXCEL_FILE + 2;

	  protected static final int[] M4EXCEL_ADAPTER_PROPS = {
	    2,
	    2,
	    2
	  };

	  private M4ExcelConstants()
	  {
	  }
	}
