/*
 * Runs maps in a temporary directory that use the Excel adapter as a source card, which reads a
 * worksheet into text, and as a target card, which writes text into a workbook. It also checks the
 * adapter's option parser, trace files and helper entry points. In the text form, each CRLF-ended
 * line starts with the sheet's 1-based row number, followed by that row's cell values separated by
 * '|'. Tests use relative file names in the @TempDir directory, so each test writes its own inputs
 * before its map runs.
 */
package com.ibm.itx.dtx.m4excel;

import static com.ibm.itx.Maps.assertEnds;
import static com.ibm.itx.Maps.printed;
import static com.ibm.itx.Maps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dtx.util.DTXVersion;
import com.ibm.itx.dtx.m4excel.test.testMain;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelAdapterTest {

	@TempDir
	Path dir;

	/**
	 * Two rows in the text form: row 1 holds Name and Qty, and row 3 holds Pear, an empty field
	 * and 7. Row 2 is absent, so the put test expects sheet row index 1 to stay missing.
	 */
	private static final String ROWS = "1|Name|Qty\r\n3|Pear||7\r\n";

	/** A sheet with a string, a number, a date, a formula, a boolean and a blank cell. */
	private static void writeBook(Workbook book, Path file) throws Exception {
		Sheet sheet = book.createSheet("Data");
		Row row = sheet.createRow(0);
		row.createCell(0).setCellValue("Name");
		row.createCell(1).setCellValue(3);
		// The date is midnight in the JVM's default zone, so the calendar day is the same wherever
		// the test runs; with the yyyy-mm-dd format it reads back as 2024-03-05.
		row.createCell(2).setCellValue(Date.from(LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		// A new style is needed because a fresh cell shares the workbook's default style; setting
		// the format on that style would change every cell using it.
		row.getCell(2).setCellStyle(book.createCellStyle());
		row.getCell(2).getCellStyle().setDataFormat(book.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		row.createCell(3).setCellFormula("B1*2");
		row.createCell(4).setCellValue(true);
		// This cell exists but is blank, and it comes back as the empty field between true and
		// end.
		row.createCell(5);
		row.createCell(6).setCellValue("end");
		// Row 3 has a cell only in column B, yet BOOK_ROWS expects "3|x", so a row's text starts
		// at its first cell; row 2 produces no line at all.
		sheet.createRow(2).createCell(1).setCellValue("x");
		// Stores the formula's computed result, 3 * 2 = 6, in the file; BOOK_ROWS expects it as
		// the fifth field.
		book.getCreationHelper().createFormulaEvaluator().evaluateAll();
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			book.write(out);
		}
	}

	/**
	 * Expected get output for writeBook's sheet: the number 3 with no decimal part, the date
	 * through its format, the formula's cached 6, the boolean as true, an empty field for the
	 * blank cell, then the row-3 line.
	 */
	private static final String BOOK_ROWS = "1|Name|3|2024-03-05|6|true||end\r\n3|x\r\n";

	@Test
	void getReadsAWorksheetFromAFileOrFromTheMapData() throws Exception {
		// The same sheet saved as .xls and as .xlsx must give identical text.
		writeBook(new HSSFWorkbook(), dir.resolve("book.xls"));
		run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-F book.xls -W Data", "output.file=out.txt");
		assertEquals(BOOK_ROWS, Files.readString(dir.resolve("out.txt")));

		writeBook(new XSSFWorkbook(), dir.resolve("book.xlsx"));
		// The second run names the file through input.file instead of -F, and uses the long,
		// quoted -WORKSHEET form.
		assertEnds(run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-WORKSHEET \"Data\"",
				"input.file=book.xlsx", "output.file=out.txt"), 0, "Map completed successfully");
		assertEquals(BOOK_ROWS, Files.readString(dir.resolve("out.txt")));
	}

	@Test
	void getEndsTheMapWhenTheWorksheetOrFileIsMissingOrACellCannotBeRead() throws Exception {
		writeBook(new XSSFWorkbook(), dir.resolve("book.xlsx"));
		// The expected codes are -3 when the named worksheet is not in the book and -2 when the
		// file does not exist.
		assertEquals(-3, run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-F book.xlsx -W Nope",
				"output.file=out.txt").getIntegerProperty(0, 0));
		assertEquals(-2, run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-F none.xlsx -W Data",
				"output.file=out.txt").getIntegerProperty(0, 0));

		// In this book, the readable first row is followed by a date cell with a colour-prefixed
		// format, which the test expects the adapter to fail on.
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet sheet = book.createSheet("Data");
		sheet.createRow(0).createCell(0).setCellValue("before");
		sheet.createRow(1).createCell(0).setCellValue(new Date());
		sheet.getRow(1).getCell(0).setCellStyle(book.createCellStyle());
		sheet.getRow(1).getCell(0).getCellStyle().setDataFormat(book.createDataFormat().getFormat("[Red]yyyy-mm-dd"));
		try (FileOutputStream out = new FileOutputStream(dir.resolve("book.xlsx").toFile())) {
			book.write(out);
		}
		assertEquals(-2, run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-F book.xlsx -W Data",
				"output.file=out.txt").getIntegerProperty(0, 0));
		// No out.txt exists afterwards, so the readable "before" row is not written either; none
		// of this test's earlier runs succeeded.
		assertFalse(Files.exists(dir.resolve("out.txt")));
	}

	@Test
	void putWritesTheRowsIntoANewWorkbook() throws Exception {
		Files.writeString(dir.resolve("rows.txt"), ROWS);
		assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel",
				"output.command=-f out.xlsx -w Sheet1"), 0, "Map completed successfully");
		// The asserts show that the empty field leaves no cell at B3 and that values are stored as
		// strings; lower-case -f and -w are accepted.
		Sheet sheet = WorkbookFactory.create(dir.resolve("out.xlsx").toFile()).getSheet("Sheet1");
		assertEquals("Qty", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals(null, sheet.getRow(1));
		assertEquals(null, sheet.getRow(2).getCell(1));
		assertEquals("7", sheet.getRow(2).getCell(2).getStringCellValue());
	}

	@Test
	void putWritesRowsPast32767AndALastFieldWithNoLineBreak() throws Exception {
		// This is a single row numbered 40000, which is more than the 32767 a signed 16-bit value
		// holds, and "last" has no CRLF after it. The row must land at index 39999 with its last
		// field kept.
		Files.writeString(dir.resolve("rows.txt"), "40000|far|last");
		assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel",
				"output.command=-F out.xlsx -W S"), 0, "Map completed successfully");
		Row row = WorkbookFactory.create(dir.resolve("out.xlsx").toFile()).getSheet("S").getRow(39999);
		assertEquals("far", row.getCell(0).getStringCellValue());
		assertEquals("last", row.getCell(1).getStringCellValue());
	}

	@Test
	void putWithATemplateKeepsTheTemplatesOtherCells() throws Exception {
		// The template has "old" in A1 and "kept" in F1. After the put, A1 holds the new data and
		// F1 survives, so the output starts from the template's cells.
		XSSFWorkbook template = new XSSFWorkbook();
		Row row = template.createSheet("Sheet1").createRow(0);
		row.createCell(0).setCellValue("old");
		row.createCell(5).setCellValue("kept");
		try (FileOutputStream out = new FileOutputStream(dir.resolve("template.xlsx").toFile())) {
			template.write(out);
		}
		Files.writeString(dir.resolve("rows.txt"), ROWS);
		run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel",
				"output.command=-FILE out.xlsx -WORKSHEET Sheet1 -TEMPLATE template.xlsx");
		Sheet sheet = WorkbookFactory.create(dir.resolve("out.xlsx").toFile()).getSheet("Sheet1");
		assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("kept", sheet.getRow(0).getCell(5).getStringCellValue());
		assertEquals("7", sheet.getRow(2).getCell(2).getStringCellValue());
	}

	@Test
	void putAndGetOverHttp() throws Exception {
		Map<String, byte[]> stored = new HashMap<>();
		// An in-memory HTTP store on a loopback port chosen by the OS. A GET returns the body
		// stored under its path, and any other method stores the request body under that path, so
		// one -FILE URL serves both the put and the get.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("GET")) {
				byte[] body = stored.get(path);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				stored.put(path, exchange.getRequestBody().readAllBytes());
				// A length of -1 tells the server that the response has no body.
				exchange.sendResponseHeaders(200, -1);
			}
			// Closing ends the exchange, which lets the adapter's request complete.
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.xlsx";
			Files.writeString(dir.resolve("rows.txt"), ROWS);
			assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel",
					"output.command=-FILE " + url + " -WORKSHEET Sheet1"), 0, "Map completed successfully");
			assertTrue(stored.containsKey("/book.xlsx"));
			run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-FILE " + url + " -WORKSHEET Sheet1",
					"output.file=out.txt");
			// Reading the uploaded book back must give exactly ROWS, including the empty field and
			// the missing row 2.
			assertEquals(ROWS, Files.readString(dir.resolve("out.txt")));
		} finally {
			// The server is stopped in finally, so the port is released even when an assertion
			// fails.
			server.stop(0);
		}
	}

	@Test
	void validatePropertiesErrorsEndTheMap() throws Exception {
		Files.writeString(dir.resolve("rows.txt"), ROWS);
		// Expected codes: -6 with no worksheet, -9 for -P (the template option) on a source card,
		// -8 with no file, and -9 for an unknown option or an option with no value.
		assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel", "output.command=-F out.xlsx"),
				-6, "Worksheet name must be specified");
		assertEnds(run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.command=-F b.xlsx -W S -P t.xlsx",
				"output.file=out.txt"), -9, "-TEMPLATE or -P has been specified");
		assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel", "output.command=-W S"),
				-8, "-FILE or -F must be specified");
		assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel",
				"output.command=-F out.xlsx -W S -X"), -9, "Invalid command option(s) specified in the command line");
		assertEnds(run(dir, "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel", "output.command=-F out.xlsx -W"),
				-9, "Invalid command option(s) specified in the command line");
	}

	@Test
	void tracesAtTheChosenLevel() throws Exception {
		Files.writeString(dir.resolve("rows.txt"), ROWS);
		// Only the command element changes between runs; the input file and adapter stay the same.
		String[] put = { "input.file=rows.txt", "output.adapter=com.ibm.itx.dtx.m4excel", null };
		put[2] = "output.command=-F out.xlsx -W S -TV v.mtr";
		run(dir, put);
		String verbose = Files.readString(dir.resolve("v.mtr"));
		// The verbose trace echoes each option, indented, and logs each cell with a 1-based
		// column, so the 7 at column index 2 appears as Column: 3.
		assertTrue(verbose.contains("  -W S") && verbose.contains("Column: 3  Cell Value: 7"), verbose);

		put[2] = "output.command=-F out.xlsx -W S -T t.mtr";
		run(dir, put);
		String plain = Files.readString(dir.resolve("t.mtr"));
		// -T without V traces the calls but not the cell values.
		assertTrue(plain.contains("Entering put") && !plain.contains("Cell Value"), plain);

		// -TE+ appends error lines only, so a successful run leaves t.mtr exactly as it was.
		put[2] = "output.command=-F out.xlsx -W S -TE+ t.mtr";
		run(dir, put);
		assertEquals(plain, Files.readString(dir.resolve("t.mtr")));
		// The missing directory makes the put fail with -2. Error lines are appended after the
		// earlier content, which substring cuts off by its length.
		put[2] = "output.command=-F missing/out.xlsx -W S -TE+ t.mtr";
		run(dir, put);
		String errors = Files.readString(dir.resolve("t.mtr")).substring(plain.length());
		assertTrue(errors.contains("Error code: -2") && !errors.contains("Entering"), errors);

		// Context 15 is the value the Redis listen test uses. Here the Excel adapter returns -20,
		// and -T with no file name writes to the default m4excel.mtr.
		assertEnds(run(dir, "input.adapter=com.ibm.itx.dtx.m4excel", "input.context=15", "input.command=-F b.xlsx -W S -T",
				"output.file=out.txt"), -20, "listen returned -20");
		assertTrue(Files.readString(dir.resolve("m4excel.mtr")).contains("Listening for events not supported"));
	}

	@Test
	void commandLineRules() throws Exception {
		// The constructor's argument is the trace file used when -T names none.
		M4ExcelCommandLineParser parser = new M4ExcelCommandLineParser("default.mtr");
		// Option names are case-insensitive, quotes are removed while the space is kept, and -Tv+
		// sets isTraceVerbatim and isTraceAppend but not isTraceError.
		parser.parseCommandLine("-worksheet \"My Sheet\" -Tv+", 0, null);
		assertEquals("My Sheet", parser.worksheet);
		assertEquals("default.mtr", parser.iTraceFile);
		assertTrue(parser.isTraceVerbatim && parser.isTraceAppend && !parser.isTraceError);

		parser = new M4ExcelCommandLineParser("default.mtr");
		// When the call is given 3 and "map.mtr", the map's trace file replaces mine.mtr and
		// tracing appends.
		parser.parseCommandLine("-T mine.mtr", 3, "map.mtr");
		assertEquals("map.mtr", parser.iTraceFile);
		assertTrue(parser.isTraceAppend);

		// -P with no value makes parsing throw.
		assertThrows(Exception.class, () -> new M4ExcelCommandLineParser("d").parseCommandLine("-P", 0, null));
	}

	@Test
	void dtxVersionPrintsTheBuildVersion() throws Exception {
		assertEquals("9.0.0.2(65)\n", printed(DTXVersion::main));
	}

	@Test
	void testMainRunsAMapAndItsParseDataSplitsAtTheDelimiterBytes() throws Exception {
		Files.writeString(dir.resolve("rows.txt"), ROWS);
		// The .mmc file holds the same key=value settings, one per line, and testMain.main runs
		// that map.
		Files.writeString(dir.resolve("put.mmc"),
				"input.file=rows.txt\noutput.adapter=com.ibm.itx.dtx.m4excel\noutput.command=-F out.xlsx -W S\n");
		testMain.main(new String[] { dir.resolve("put.mmc").toString() });
		assertTrue(Files.exists(dir.resolve("out.xlsx")));

		HSSFSheet sheet = new HSSFWorkbook().createSheet();
		// As the asserts show, byte \2 separates cells and byte \4 separates rows.
		testMain.parseData("abc\2d\4e\2fg".getBytes(), sheet, false);
		assertEquals("abc", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("d", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("e", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("fg", sheet.getRow(1).getCell(1).getStringCellValue());
		// The call with true writes into row 0 again, replacing abc and d.
		testMain.parseData("zz\2y".getBytes(), sheet, true);
		assertEquals("zz", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("y", sheet.getRow(0).getCell(1).getStringCellValue());
	}
}
