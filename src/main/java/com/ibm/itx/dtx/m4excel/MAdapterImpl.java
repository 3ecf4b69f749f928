/*
 * Bridges a map card and an Excel worksheet in both directions. validateProperties has to run
 * first: it parses the command line into m_cmdLine, opens the optional trace and stores the file,
 * worksheet and template in adapter properties, which get and put then read back. get loads a
 * workbook from a local path, a URL or the whole map input, and readSheet turns one named sheet
 * into lines of a 1-based row number followed by '|'-separated cell texts, each ended by CR LF.
 * put reads the whole map input, and parseData fills a sheet from the same line format, which is
 * written as .xlsx to a local file (optionally starting from a template workbook) or to a URL
 * connection. Errors are traced and copied into the error code and message properties of the
 * adapter and, when one is given, the connection.
 */
package com.ibm.itx.dtx.m4excel;

import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MCard;
import com.ibm.websphere.dtx.dtxpi.MConnection;
import com.ibm.websphere.dtx.dtxpi.MException;
import com.ibm.websphere.dtx.dtxpi.MMap;
import com.ibm.websphere.dtx.dtxpi.MStream;
import com.ibm.websphere.dtx.dtxpi.MTrace;
import com.ibm.websphere.dtx.dtxpi.MUnexpectedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.format.CellDateFormatter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel Adapter.
 *
 * get: reads the rows of a worksheet (from a file, a URL or the map input) and passes them to the map
 * as lines of the form "rowNumber|cell|cell...".
 * put: parses map data of the same form and writes it into a worksheet of an .xlsx document,
 * optionally based on a template document.
 */
public class MAdapterImpl extends MAdapter {

  /**
   * Cached map instance number; 0 means it has not been fetched yet.
   */
  private int m_mapInstance=0;
 
  /**
   * Open trace, or null when tracing is off; handleAndConvertException closes and clears it after
   * an error.
   */
  private MTrace m_trace;
  /**
   * Common trace switch read from the map in validateProperties; 3 passes the map's trace file
   * name to the parser, and 2 keeps a trace from being opened.
   */
  private int m_iCommonTraceSwitch=0;
  /**
   * Parsed command options, set only by validateProperties and read by get, put, parseData,
   * readSheet, onNotify and the transaction methods, so validateProperties has to run before any
   * of them.
   */
  private M4ExcelCommandLineParser m_cmdLine;

  /**
   * Registers the adapter property set and gives file, worksheet and template a NULL_TEXT_PROPERTY
   * value until validateProperties stores the real ones.
   */
  protected MAdapterImpl(MCard mc, long lReserved) throws Exception{
	super(lReserved);
	newPropertySet(M4ExcelConstants.MPIP_ADAPTER_EXCEL_FILE,M4ExcelConstants.M4EXCEL_ADAPTER_PROPS.length,M4ExcelConstants.M4EXCEL_ADAPTER_PROPS);
	setIntegerProperty(321,0,1);
    setDefaultProperties();
  }   

  /**
   * Builds an adapter with reserved value 0 and no property set; m_cmdLine stays null.
   */
  protected MAdapterImpl() throws Exception {
    super(0L);
  }

  protected MTrace getTrace() { 
    return m_trace; 
  }

  /**
   * Fetches the map's integer property 101 on first use and caches it; a fetched 0 looks the same
   * as not cached, so it is fetched again next time.
   */
  protected int getMapInstance() throws MException {
    if (m_mapInstance == 0) {
      m_mapInstance = getCard().getMap().getIntegerProperty(101, 0);
    }
    return m_mapInstance;
  }

  @Override
  // Watches are not supported by this adapter.
  //
  public int compareWatches(MAdapter other) throws Exception {

    return -20;

  }

  @Override
  // Resources are never shared between adapters.
  //
  public int compareResources(MAdapter other) throws Exception {

    return -2;
    
  }

  @Override
  // Transactions are only traced; there is nothing to commit or roll back.
  //
  public void endTransaction(MConnection mconn, int commit) throws Exception 
  {
	// Both trace calls are skipped when the command line asked for error-only tracing.
	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceEntry(getTrace(),"endTransaction");

	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceExit(getTrace(),"endTransaction",0);
  }

  @Override
  // Transactions are only traced; there is nothing to prepare.
  //
  public void beginTransaction(MConnection mconn) throws Exception {

	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceEntry(getTrace(),"beginTransaction");

	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceExit(getTrace(),"beginTransaction",0);

  }

  /**
   * Returns 0 for any connection without comparing anything.
   */
  @Override
  public int compareConnection(MConnection mconn) throws Exception {

    return 0;

  }

  // Listening for events is not supported by this adapter.
  //
  public int listen(MConnection mconn) throws Exception{
    M4ExcelLogger.traceEntry(getTrace(),"listen");
    M4ExcelLogger.tracePrintLn(getTrace(),"Listening for events not supported");
    // The -20 returned here is the same code compareWatches gives for its unsupported feature.
    M4ExcelLogger.traceExit(getTrace(),"listen",-20);
    return -20;
  }

  @Override
  public int validateConnection(MConnection mconn) throws Exception {
    // Accepts any connection without checking it.
    return 0;
  }

  /**
   * Parses and validates the command line options, sets up tracing and stores the
   * file, worksheet and template options in the adapter properties.
   */
  public void validateProperties() throws Exception {

    try {

		// Property 318 holds the raw command line text that parseCommandLine splits into options.
		String cmdLineString = getTextProperty(318, 0);
        String traceFileName = null;
        MCard card = getCard();

        MMap map = card.getMap();
   	    /* Get Common Trace parameters*/
		m_iCommonTraceSwitch = map.getIntegerProperty(165,0);	
		// Only with switch 3 does the map's trace file name (property 167) reach the parser;
		// otherwise null is passed.
		if(m_iCommonTraceSwitch == 3)
			traceFileName = map.getTextProperty(167,0);
		
		m_cmdLine = new M4ExcelCommandLineParser(M4ExcelConstants.DEBUGLOGFILENAME);	
		
		/* Validate the Command line options*/
	    try {
			// Any parse failure becomes error -9 with a fixed message, so the parser's own
			// exception text is not reported.
			m_cmdLine.parseCommandLine(cmdLineString,m_iCommonTraceSwitch,traceFileName);
	    }
	    catch(Exception e) {
	      		throw new MException(-9, "Invalid command option(s) specified in the command line");
	    }

		traceFileName = m_cmdLine.iTraceFile;
		
		if (traceFileName!= null) {
    		// A relative trace path is resolved against the map directory, e.g. trace.log next to
    		// /maps/m.mmc becomes /maps/trace.log.
    		traceFileName = expandPathToMapDir(traceFileName);
    
    		if (m_iCommonTraceSwitch != 2) {    
    			// Verbatim tracing opens the trace at level Integer.MAX_VALUE, otherwise at level
    			// 1; the append option selects 1 or 0.
    			m_trace = new MTrace(traceFileName, m_cmdLine.isTraceAppend?1:0, m_cmdLine.isTraceVerbatim ? Integer.MAX_VALUE : 1);
    		}
		}
		else {
			m_trace = null;	
		}
		
		// Runs even when m_trace is null, and before any option check, so the options are dumped
		// before a check can fail.
		m_cmdLine.dumpCommandOptions(m_trace);
		
		// A worksheet name is required in every mode, since both get and put look the sheet up by
		// name.
		if(m_cmdLine.worksheet == null)
			throw new M4ExcelException(-6,"Worksheet name must be specified");
		
		// Adapter mode 14 or 17 rejects a template, and 16 or 18 requires a file; other modes skip
		// both checks.
		int adapterMode = getIntegerProperty(305,0);

		if(adapterMode == 14 
				|| adapterMode == 17
				)
		{
			if(m_cmdLine.template != null)
				throw new M4ExcelException(-9,"-TEMPLATE or -P has been specified");
		}
		else if(adapterMode == 16
				|| adapterMode == 18
				)
		{
			if(m_cmdLine.file == null)
				throw new M4ExcelException(-8,"-FILE or -F must be specified");
		}

	    // These stored values are what get and put read back; put also reads the template directly
	    // from m_cmdLine.
	    setTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_FILE, 0, m_cmdLine.file);   
	    setTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_WORKSHEET, 0, m_cmdLine.worksheet);   
	    setTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_TEMPLATE, 0, m_cmdLine.template);
  	 
    } catch(MException me) {
    	
    	// An MException keeps its own code; it is traced and its code and message stored before it
    	// is rethrown unchanged.
    	reportException(me);
    	
    	throw me;
    } catch(Exception e) {    	
      //handle/report/convert/throw exception
      throw handleAndConvertException(e);
    } 

  }

  
	private boolean hasHost(URL url){
		
		String host;
		
		host = url.getHost();		
		if(host != null && !"".equals(host))
			return true;	
		
		return false;
		
	}

	private boolean isLocalFile(URL url){
	
		String scheme;
		
		scheme = url.getProtocol();		
				
		// Only a file: URL with no host counts as local; a file URL naming a host goes through
		// URLConnection like http and https.
		if("file".equalsIgnoreCase(scheme) && !hasHost(url))
			return true;	
	
		return false;
	
	}
	  
  /**
   * This method is called to perform the actual read operation, returning data into the data stream.
   */
  public int get(MConnection mconn) throws Exception{

	URL url = null;

	InputStream fis = null;
	
	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceEntry(getTrace(),"get");

	int rc = 0;
	
	// Both values come from validateProperties; a null or empty file means the document arrives in
	// the map input instead.
	String file = getTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_FILE,0);
	String worksheet = getTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_WORKSHEET,0);

    try {
		
    	if(file != null && file.length() > 0)
		{
    	
		    if(isRelative(file))
			{
		    	
		    	url = new URL("file:///" + expandPathToMapDir(file));
		    	
			}
		    else
		    {
		    	
		    	url = new URL(file);
		    	
		    }
		    
		    if(isLocalFile(url))
			{
		    	
		    	// Local files are opened by their URL path directly rather than through a
		    	// URLConnection.
		    	fis = new FileInputStream(url.getPath());				

			}
		    else
		    {
			
		    	// Remote documents are fetched over a read-only connection.
		    	URLConnection urlCon = url.openConnection();			
			
		    	urlCon.setDoOutput(false);
		    	urlCon.setDoInput(true);			
			
				fis = urlCon.getInputStream();				
				
		    }

		    if(!m_cmdLine.isTraceError)
		    	TRACE(getTrace(),"Excel document data has to be fetched from a file");

		}
    	else
    	{
    		
    		// The whole map input is read in one call into a buffer sized by getSize.
    		MStream in = getInputStream();    		
    		long sizeInput = in.getSize();    		
    		byte[] data = new byte[(int)sizeInput];	    	
			in.read(data);
			
			fis = new ByteArrayInputStream(data);
			
		    if(!m_cmdLine.isTraceError)
		    	TRACE(getTrace(),"Excel document data passed as GET parameter from the map");

    	}
    	
	    // WorkbookFactory detects the format from the stream, so both .xls and .xlsx documents can
	    // be read here, while put writes only .xlsx.
	    Workbook workbook = WorkbookFactory.create(fis);    
	
	    Sheet sheet = workbook.getSheet(worksheet);	

	    // The workbook is fully loaded at this point, so the stream can be closed before the sheet
	    // is read.
	    fis.close();

	    // A missing sheet and a sheet that yields no bytes both fail with code -3.
	    if(sheet == null)
	    	throw new M4ExcelException(-3);
	    
    	byte[] data = readSheet(sheet);
	    
	    if(data != null && data.length > 0)
	    {
	    	
	    	MStream out= getOutputStream();
	    	// The output is truncated to size 0 before writing so only this sheet's text reaches
	    	// the map.
	    	out.setSize(0);
	    	out.write(data);    	
	    	out.flush();
	    	
	    	if(m_cmdLine.isTraceVerbatim)
	    	{
	    		TRACE(getTrace(),"Excel document data passed to map follows: " + data.length + " bytes\n" + new String(data));	    
	    	}
	    	
		    if(!m_cmdLine.isTraceError)
		    	TRACE(getTrace(),"Excel document data has been successfully passed to map!");	    	
	    	
		    // Property 324 is set to 1 only after the data has been written to the map.
		    setIntegerProperty(324,0,1);
		    
	    }
	    else
	    {
	    	
	    	throw new M4ExcelException(-3);
	    	
	    }
	    
	}
    catch (FileNotFoundException fnf)
	{
	      // Reported as code -2 with the file error's message, while the original
	      // FileNotFoundException is rethrown.
	      reportException(mconn,new M4ExcelException(-2,fnf.getMessage()));		      
	      throw fnf;		      
	}
    catch (MException me)
	{
	      reportException(mconn,me);		      
	      throw me;		      
	}
    catch (Exception e)
	{
	      reportException(mconn,new M4ExcelException(-2,e.getMessage()));		      
	      throw e;		      
	}
    finally
	{
	      if(fis != null)
	    	  fis.close();
	}

	// rc is never changed, so a successful get returns 0.
	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceExit(getTrace(),"get",rc);
	
	return rc;

  }
  
  /**
   * This method is called to perform the actual write operation that sends data out to the external source
   * The document is EXCEL format
   */
  public void put(MConnection mconn) throws Exception {
 
	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceEntry(getTrace(),"put");

	int rc = 0;

	String file = getTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_FILE,0);
	String worksheet = getTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_WORKSHEET,0);

    URL url = null;
    InputStream fis = null;
    OutputStream fos = null;
    	    
    try {
	    
    	if(isRelative(file))
		{
	    	
	    	url = new URL("file:///" + expandPathToMapDir(file));
	    	
		}
	    else
	    {
	    	
	    	url = new URL(file);
	    	
	    }

	    // Local targets are written with FileOutputStream, replacing any existing file; other URLs
	    // receive the workbook over a connection.
	    if(isLocalFile(url))
		{
			    	
	    	// The whole map input is read into one buffer before anything is written.
	    	MStream in = getInputStream();	    	
	    	long sizeInput = in.getSize();	    	
	    	byte[] data = new byte[(int)sizeInput];	    	
			long sizeInputRead = in.read(data);
			
	    	// Verbatim tracing dumps the full text; otherwise only the byte count is traced,
	    	// unless tracing is error-only.
	    	if(m_cmdLine.isTraceVerbatim)
	    	{
	    		M4ExcelLogger.tracePrintLn(getTrace(),"Excel document data received from the map follows: " + sizeInputRead + " bytes\n" + new String(data));	    
	    	}
		    else if(!m_cmdLine.isTraceError)
		    {
		    	M4ExcelLogger.tracePrintLn(getTrace(),"Excel document data received from the map: " + sizeInputRead + " bytes");		    		    	
		    }
			
			// With a template, its workbook is loaded, the named sheet reused or created, the map
			// data merged in and the result written to the target even for empty data, which
			// leaves the target a copy of the template.
			if(m_cmdLine.template != null)
			{			
		    
				String templateFile = m_cmdLine.template;
				URL ut = null;			
			    
				// The template path gets the same relative-path handling, but is then opened as a
				// local file by its URL path.
				if(isRelative(templateFile))
				{
			    	
					ut = new URL("file:///" + expandPathToMapDir(templateFile));
			    	
				}
			    else
			    {
			    	
			    	ut = new URL(templateFile);
			    	
			    }
									
				fis = new FileInputStream(ut.getPath());			    
	
				// XSSFWorkbook reads only the .xlsx format, so the template has to be an .xlsx
				// document.
				Workbook workbook = new XSSFWorkbook(fis);
				Sheet sheet = workbook.getSheet(worksheet);

				// Tells parseData whether cells can be created fresh or existing template cells
				// must be looked up and reused.
				boolean newSheet = false;
				    
				if(sheet == null)
				{
					sheet = workbook.createSheet(worksheet);
					newSheet = true;
				}
				
			    parseData(data,sheet,newSheet);
					
				// The output stream is opened only after parsing succeeds, so a parse failure
				// leaves the target file untouched.
				fos = new FileOutputStream(url.getPath());    
				workbook.write(fos);
				fos.close();
				fis.close();
		
			}
			else
			{
				
				// Without a template, empty map data writes nothing and leaves any existing target
				// file as it is.
				if(data.length > 0)
				{
					
					XSSFWorkbook workbook = new XSSFWorkbook();
					Sheet sheet = workbook.createSheet(worksheet);
						    
					parseData(data,sheet,true);
					
					fos = new FileOutputStream(url.getPath());    
					workbook.write(fos);    
					fos.close();
					
				}
				
			}
			
		}
	    else
	    {
		    
	    	URLConnection urlCon = url.openConnection();
		    
	    	// Both directions are enabled because the workbook is sent first and the response is
	    	// read afterwards.
	    	urlCon.setDoOutput(true);
	    	urlCon.setDoInput(true);
		    
	    	fos = urlCon.getOutputStream();
		    
	    	MStream in = getInputStream();	    	
	    	long sizeInput = in.getSize();
	    	byte[] data = new byte[(int)sizeInput];		    	
			long sizeInputRead = in.read(data);
	    	
	    	if(m_cmdLine.isTraceVerbatim)
	    	{
	    		M4ExcelLogger.tracePrintLn(getTrace(),"Excel document data received from the map follows: " + sizeInputRead + " bytes\n" + new String(data));	    
	    	}
		    else if(!m_cmdLine.isTraceError)
		    {
		    	M4ExcelLogger.tracePrintLn(getTrace(),"Excel document data received from the map: " + sizeInputRead + " bytes");		    		    	
		    }
	    	
	    	// For a remote target the output stream is already open at this point. With empty data
	    	// it is not written to, and nothing is sent.
	    	if(data.length > 0)
			{
				
				XSSFWorkbook workbook = new XSSFWorkbook();//for xlsx
				Sheet sheet = workbook.createSheet(worksheet);
					    
				parseData(data,sheet,true);
		    
			    workbook.write(fos);
	
			    fos.flush();
			    fos.close();
			    // Reading the response is what sends the request.
			    urlCon.getInputStream().close();
			    
			}
			
	    }
    }
    catch (MException me)
	{
	      reportException(mconn,me);		      
	      throw me;		      
	}		
    catch (Exception e)
	{	
	      // Other exceptions are reported as code -2, printed to standard error and rethrown
	      // unchanged.
	      reportException(mconn,new M4ExcelException(-2,e.getMessage()));		      
		  e.printStackTrace();
	      throw e;		      
	}
    finally
	{
	      if(fis != null)
	    	  fis.close();
	      if(fos != null)
	    	  fos.close();
	}
    
	if(!m_cmdLine.isTraceError)
		M4ExcelLogger.traceExit(getTrace(),"put",rc);     

  }

  /**
   * Handles runtime notifications; traces the map instance number when verbose tracing is on.
   */

  public void onNotify(int event, int reserved, MBase param)
    throws Exception {
	  
    // Only events 1 and 3 are handled, and only to trace the map instance under verbatim tracing;
    // other events are ignored.
    switch(event) {
    
    case 1:
    case 3:

      if(m_cmdLine.isTraceVerbatim) {
        String TraceMessage = "Map instance number is: " + getMapInstance();
        TRACE(this.getTrace(),TraceMessage);
      }
      break;
    }

  }
  
  private void setDefaultProperties() throws MException
  {
	    // Called from the main constructor, before validateProperties supplies the real values.
	    setTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_FILE, 0, M4ExcelConstants.NULL_TEXT_PROPERTY);   
	    setTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_WORKSHEET, 0, M4ExcelConstants.NULL_TEXT_PROPERTY);   
	    setTextProperty(M4ExcelConstants.MPIP_ADAPTER_EXCEL_TEMPLATE, 0, M4ExcelConstants.NULL_TEXT_PROPERTY);   
  }

	private void reportException(MConnection conn,MException me) throws MException
	{
		// Traces the exception, then stores its code in property 0 and its message in property 1
		// on the adapter and, when conn is not null, on the connection too.
		M4ExcelLogger.traceException(this.getTrace(), me);
		M4ExcelLogger.tracePrintLn(this.getTrace(),"Error code: " + me.getRC() + " , Error message: " + me.getMessage());		
		this.setIntegerProperty(0, 0,me.getRC());
		this.setTextProperty(1, 0,me.getMessage());
	    if (conn != null) {
			conn.setIntegerProperty(0, 0,me.getRC());
			conn.setTextProperty(1,0,me.getMessage());
	    }
	}
		
	private void reportException(MConnection conn, Exception e) throws MException
	{
		// Same as the MException variant, but for exceptions without a code of their own, which
		// are given code -2.
		M4ExcelLogger.traceException(this.getTrace(), e);
		M4ExcelLogger.tracePrintLn(this.getTrace(),"Error code: -2 , Error message: " + e.getMessage());		
		this.setIntegerProperty(0, 0,-2);
		this.setTextProperty(1, 0,e.getMessage());
	    if (conn != null) {
			conn.setIntegerProperty(0, 0,-2);
			conn.setTextProperty(1,0,e.getMessage());
	    }
	}
	
	private void reportException(MException me) throws MException
	{
		// Used by validateProperties, where no connection exists, so only the adapter's properties
		// are set.
		M4ExcelLogger.traceException(this.getTrace(), me);
		M4ExcelLogger.tracePrintLn(this.getTrace(),"Error code: " + me.getRC() + " , Error message: " + me.getMessage());		
		this.setIntegerProperty(0, 0,me.getRC());
		this.setTextProperty(1, 0,me.getMessage());
	}
	
	/**
	 * Expands a relative file path against the map directory.
	 * @param path the file path
	 * @return the canonical path
	 * @throws MException
	 */
	protected String expandPathToMapDir(String path) throws MException, IOException 
	{	
		// E.g. with map file /maps/m.mmc, out/a.xlsx becomes /maps/out/a.xlsx and ../a.xlsx
		// becomes /a.xlsx, since getCanonicalPath resolves '..'.
		File pathObj = new File(path);
		// Absolute paths are only canonicalized
		if(pathObj.isAbsolute()) 
			return pathObj.getCanonicalPath();
		// If the map path has no parent this is null, and File(null, path) then resolves the path
		// on its own against the working directory.
		String mapPath = getMapDirectory();
		return new File(mapPath,path).getCanonicalPath();
	}
	
	/**
	 * Gets the map directory on file system.
	 * @return the directory containing the map file
	 * @throws MException
	 */
	protected String getMapDirectory() throws MException {
		
		String mapDir;
	
		MCard card = this.getCard();
		MMap map = card.getMap();
		
		// Text property 100 of the map is treated as a file path and its parent directory
		// returned, e.g. /maps for /maps/m.mmc.
		String mapFilePath = map.getTextProperty(100, 0);
		File mapFilePathObj = new File(mapFilePath);
		mapDir = mapFilePathObj.getParent();
		return mapDir;
	}	

	static void TRACE(MTrace t,  String msg)
	{
		// With no trace open, the message is dropped.
		if (t != null)
			M4ExcelLogger.tracePrintLn(t, msg);
	}
		
	/**
	 * Handle and convert Exception to MException.
	 * @return {@link MException} 
	 */
	protected MException handleAndConvertException(Exception e)
	{
		// Steps run in this order so the stack trace, status line and error properties are all
		// written before the trace closes; m_trace is then null and later TRACE calls do nothing.
		printStackTrace(m_trace,e);
		MException me = convertException(e);
		TRACE(m_trace, "STATUS: Failure! RC: " + me.getRC() + ", Message: " + me.getMessage());
		setErrorProperties(me);
		try {
			if(m_trace != null) {
				m_trace.close();
				m_trace = null;
			}
		} catch (Exception x) {
			// nothing
		}
		return me;
	}

	/**
	 * Convert Exception to MException.
	 * @return {@link MException} 
	 */
	static MException convertException(Exception e)
	{
		// An MException keeps its own code; anything else is wrapped in MUnexpectedException.
		if (e instanceof MException)
			return (MException)e;
		else
			return new MUnexpectedException(e);
	}
	
	/**
	 * Utility method to print stack trace in the trace file.
	 */
	static void printStackTrace(MTrace t, Throwable tt)
	{
		// Writes the exception line, then one 'at' line for each frame of this throwable only;
		// causes are not followed.
		if (t == null || tt == null)
			return;
		
		StackTraceElement arr[] = tt.getStackTrace();
		String msg;
		TRACE(t, "EXCEPTION: " + tt.toString());
		for (int i = 0; i < arr.length; i++) {
			msg = arr[i].toString();
			TRACE(t, "  at " + msg);
		}
	}

	/**
	 * Update Error related properties.
	 * @param e {@link MException} 
	 */
	protected void setErrorProperties(MException e)
	{
		// Failures to set either property are swallowed, so the caller can still throw the
		// original error.
		try {
			setTextProperty(1,0,e.getMessage());
			setIntegerProperty(0,0,e.getRC());
		} catch (MException x) {
		
		}
	}

	
	/**
	 * Builds rows and cells from map text, one line per row: a 1-based row number, then fields
	 * each closed by the column terminator, with the last field closed by the line end. Traced
	 * example: '3|a||b' CR LF gives row index 2, 'a' in column 0, column 1 untouched and 'b' in
	 * column 2.
	 */
	private void parseData(byte[] data, Sheet sheet, boolean newSheet)
	{

		int rowNum = 0;
		short colNum = 0;

		Row row = null;
		Cell cell = null;

		if(!m_cmdLine.isTraceError)
			TRACE(getTrace(),"Parsing map data for creating an Excel document...");
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// True until the first terminator of a line, which marks the collected bytes as the row
		// number rather than as a cell.
		boolean newRow = true;
		// Lets verbatim tracing name skipped rows, e.g. lines for rows 2 and then 5 trace rows 3
		// and 4 as having no data.
		int lastRow = 0;
		
		// Past the last byte, a pending field is ended as if by a line break.
		for(int i = 0 ; i < data.length || bos.size() > 0 ; i++)
		{
			
			switch(i < data.length ? data[i] : M4ExcelConstants.ROW_TERMINATOR_N)
			{
				case M4ExcelConstants.COL_TERMINATOR:
					{
					
						if(newRow)
						{
						
							newRow = false;
							
							// the first field of a line is the 1-based row number
							byte digits[] = bos.toByteArray();                                                                
							// The number is built digit by digit: each further digit multiplies
							// the value so far by DIGITS and adds its own value.
							rowNum = digits[0] - '0';
					        
							for(int count=1; count < bos.size(); count++) 
							{				         
								rowNum = rowNum*M4ExcelConstants.DIGITS + digits[count]-'0';                                                  				         
							}				                             
					        														      							
							// Rows are 1-based in the text and 0-based in the sheet, hence the -1;
							// an existing row is reused, so a template row keeps its other cells.
							row = sheet.getRow(rowNum -1);
		                                    
				            if(row == null)
				            {
				            	row = sheet.createRow(rowNum -1);
				            }
				            
				    		if(m_cmdLine.isTraceVerbatim)
				    		{
				    			int count = rowNum - (lastRow+1);
				    			
				    			for(int index=1; index<=count; index++)
				    			{	    						    			
				    				TRACE(getTrace(),"Row: " + (lastRow + index) + "  <No Data>");	    				    				
				    			}
				    						    			
				    			TRACE(getTrace(),"Row: " + rowNum + "  Column data follows...");
				    		}

				    		lastRow = rowNum;
				    		
					        bos.reset();   			        
					        // Column numbering restarts at 0 for each line.
					        colNum=0;

						}
						else
						{
							
							// An empty field only advances the column, so it leaves any existing
							// cell, e.g. one from a template, unchanged.
							if(bos.size() > 0)
							{
								
								// For a new sheet cells are created directly; otherwise an
								// existing cell is reused, so the style it has from the template
								// stays.
								if(newSheet)
								{
						        	cell = row.createCell(colNum);							
								}
								else
								{
									
						        	cell = row.getCell(colNum);
						        	
						            if(cell == null)
						            {
						            	cell = row.createCell(colNum);
						            }
						            
								}
								
								// Every value is stored as a string cell, so numbers and dates
								// from the map become text.
								cell.setCellValue(new String(bos.toByteArray(), StandardCharsets.UTF_8));										
	
					    		if(m_cmdLine.isTraceVerbatim)
					    		{
					    			TRACE(getTrace(),"Column: " + (colNum+1) + "  Cell Value: " + new String(bos.toByteArray()));
					    		}
								
							}
							else
							{
								
					    		if(m_cmdLine.isTraceVerbatim)
					    		{
					    			TRACE(getTrace(),"Column: " + (colNum + 1) + "  Cell Value: <No Data>");
					    		}
					    		
							}
								
					        bos.reset();
					        colNum++;							

						}
						
						break;
					}
					
				// A CR or LF (13 or 10), or the end of the data, ends the line and stores the last
				// field, which has no closing '|'. With CRLF the second byte finds the buffer empty
				// and only resets state, so both line ends work.
				case M4ExcelConstants.ROW_TERMINATOR_R:
				case M4ExcelConstants.ROW_TERMINATOR_N:					
					{

						newRow = true;
						
						if(bos.size() > 0)
						{
														
							if(newSheet)
							{
					        	cell = row.createCell(colNum);							
							}
							else
							{
								
					        	cell = row.getCell(colNum);
					        	
					            if(cell == null)
					            {
					            	cell = row.createCell(colNum);
					            }
					            
							}
							
							// Same cell lookup as for a field closed by the column terminator,
							// here for the last field of the line.
							cell.setCellValue(new String(bos.toByteArray(), StandardCharsets.UTF_8));
				    		
				    		if(m_cmdLine.isTraceVerbatim)
				    		{
				    			TRACE(getTrace(),"Column: " + (colNum+1) + "  Cell Value: " + new String(bos.toByteArray()));
				    		}

						}
			    		else if(m_cmdLine.isTraceVerbatim)
			    		{
			    			TRACE(getTrace(),"Row: " + rowNum + "  Total Columns: " + (colNum+1));
			    		}
							        
				        bos.reset();
	
					}
					
					break;
							
				default:

					// Bytes build up unchanged. The cell text is later decoded as UTF-8, the charset
					// readSheet writes string cells in.
					bos.write(data[i]);
			        
					break;

			}
			
		}
		
		if(!m_cmdLine.isTraceError)
			TRACE(getTrace(),"Parsing of map data has been completed successfully!");	
		
	}
	
	/**
	 * Returns the widest span between the first and last cell of a row, comparing rows from the
	 * first up to but not including the last row number; ties keep the earlier row. Example: cells
	 * in columns 2 to 4 give lastCellNum 5 minus firstCellNum 2 = 3.
	 */
	int getMaxCellCount(Sheet sheet)
	{
		int firstRow = sheet.getFirstRowNum();
		int lastRow = sheet.getLastRowNum();
		
		int rowCount = 0;
		int startCell = 0;
		int endCell = 0;
		
		int rowNumber = 0;
		
		Row rowObj = null;
		
		for(int row = firstRow; row < lastRow; row++)
		{
			
			rowObj = sheet.getRow(row);
			
			if(rowObj == null)
				continue;									
			
			startCell = rowObj.getFirstCellNum();
			endCell = rowObj.getLastCellNum();
			
			if(endCell - startCell > rowCount)
			{
				rowCount = endCell - startCell;
				rowNumber = row; 
			}
		}
		
		// The winning row is fetched again to compute its span; if no row had a positive span, row
		// 0 is used.
		Row row = sheet.getRow(rowNumber);
		
		int lastCell = row.getLastCellNum();
		int firstCell = row.getFirstCellNum();
		
		return (lastCell-firstCell);	
	}	
	
	/**
	 * Produces the text get passes to the map: for each row with cells, its 1-based number, then
	 * '|' and the cell text for each column from the row's first to its last cell, then CR LF.
	 * Example: row index 4 with 'x' in column 0, a blank in column 1 and 5 in column 2 gives
	 * '5|x||5' CR LF.
	 */
	private byte[] readSheet(Sheet sheet) throws IOException
	{	    
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataFormatter formatter = new DataFormatter();
		
		try
		{
			int firstRow = sheet.getFirstRowNum();
			int lastRow = sheet.getLastRowNum();
			
		    if(!m_cmdLine.isTraceError)
		    {
		    	TRACE(getTrace(),"Reading Excel document data from the worksheet...");	    	
				TRACE(getTrace(),"Total Rows in the Excel document: " + lastRow);
			}
			
			for(int row = firstRow; row <= lastRow; row++)
			{			
				
				Row therow = sheet.getRow(row);
				
				if(therow != null)
				{
					
					short firstCol = therow.getFirstCellNum();
					short lastCol = therow.getLastCellNum();
					
		    		if(m_cmdLine.isTraceVerbatim)
		    		{
		    			TRACE(getTrace(),"Row: " + (row+1) + "  Total Columns: " + lastCol);
		    		}
					
					// getFirstCellNum is -1 for a row with no cells, so such a row produces no
					// line.
					if(firstCol >= 0)
					{

						// Row numbers are written 1-based, matching the rowNum - 1 in parseData.
						bos.write(Integer.toString(row+1).getBytes());	
						
						for(short col = firstCol; col < lastCol; col++)
						{
	
							bos.write('|');
							
							String cellValue = null;
							
							Cell cell = therow.getCell(col);
							
							if(cell != null)
							{
								
								switch(cell.getCellType())
					            {
					                // For formulas only the cached result is used, nothing is
					                // recalculated; cached numbers and strings become text, and
					                // other cached types leave the field empty.
					                case Cell.CELL_TYPE_FORMULA:
					                    			                	

										switch(cell.getCachedFormulaResultType())
										{
							                case Cell.CELL_TYPE_NUMERIC:
							                	        
							                	String dateFmt = null;
							                	        
							                	if(cell.getCellStyle() != null)
							                	{
								                	dateFmt = cell.getCellStyle().getDataFormatString();
							                	}

												// Date-formatted numbers are rendered with the
												// cell's own format string. Other cached numbers go
												// through DataFormatter so they appear as Excel
												// displays them.
												if(HSSFDateUtil.isCellDateFormatted(cell))
												{

													Date date = cell.getDateCellValue();

													cellValue = new CellDateFormatter(dateFmt).format(date);

												}
												else
												{
													
													// formatRawCellContents formats the cached number
													// with the cell's format; formatCellValue would
													// return the formula text for a formula cell.
													cellValue = formatter.formatRawCellContents(cell.getNumericCellValue(), cell.getCellStyle().getDataFormat(), dateFmt);

												}
												
												if(m_cmdLine.isTraceVerbatim)
												{
													TRACE(getTrace(),"Column: " + (col+1) + "  Cell Value: " + cellValue);
												}
												
												bos.write(cellValue.getBytes());

							                    break;
							                    
							                case Cell.CELL_TYPE_STRING:					

												cellValue = cell.getStringCellValue();	
												
												if(!"".equals(cellValue))
												{
													
													if(m_cmdLine.isTraceVerbatim)
													{
														TRACE(getTrace(),"Column: " + (col+1) + "  Cell Value: " + cellValue);
													}
													
													bos.write(cellValue.getBytes("UTF-8"));
													
												}

							                    break;
										}

					                    break;
					                    
					                // A blank cell contributes only its '|', giving an empty
					                // field.
					                case Cell.CELL_TYPE_BLANK:
					                    
										if(m_cmdLine.isTraceVerbatim)
										{
											TRACE(getTrace(),"Column: " + (col+1) + "  <No Data>");
										}
										
					                	break;
					                	
					              case Cell.CELL_TYPE_STRING:					

										cellValue = cell.getStringCellValue();	
										
										if(m_cmdLine.isTraceVerbatim)
										{
											TRACE(getTrace(),"Column: " + (col+1) + "  Cell Value: " + cellValue);
										}
										
										bos.write(cellValue.getBytes("UTF-8"));

					                    break;
						                    
						              case Cell.CELL_TYPE_NUMERIC:
										        
					                	    String fmt = null;
					                	            
						                	if(cell.getCellStyle() != null)
						                	{
							                	fmt = cell.getCellStyle().getDataFormatString();
						                	}

											if(HSSFDateUtil.isCellDateFormatted(cell))
											{

												Date date = cell.getDateCellValue();

												cellValue = new CellDateFormatter(fmt).format(date);

											}
											else
											{
												
												// DataFormatter renders the number as Excel shows it
												// under the cell's format, e.g. 5 under General
												// gives 5 rather than 5.0.
												cellValue = formatter.formatCellValue(cell);

											}
												
											if(m_cmdLine.isTraceVerbatim)
											{
												TRACE(getTrace(),"Column: " + (col+1) + "  Cell Value: " + cellValue);
											}
											
											bos.write(cellValue.getBytes());

						                	break;
					                	
						              case Cell.CELL_TYPE_ERROR:
						            	  
						            	  bos.write(cell.getErrorCellValue());
						            	  
						            	  break;
						                    
							          case Cell.CELL_TYPE_BOOLEAN:
								                	
								                	boolean b = cell.getBooleanCellValue();
								                	// Booleans become the text true or false.
								                	cellValue = Boolean.toString(b);
								                	
													if(m_cmdLine.isTraceVerbatim)
													{
														TRACE(getTrace(),"Column: " + (col+1) + "  Cell Value: " + cellValue);
													}
													
													bos.write(cellValue.getBytes());
	
								                    break;					                    

								}
								
							}
							else
							{
								
								// A missing cell inside the row's span also yields an empty field.
								if(m_cmdLine.isTraceVerbatim)
								{								
									M4ExcelLogger.tracePrintLn(getTrace(),"Column: " + (col+1) + "  <No Data>");																	
								}
								
							}
							
						}								
						
						// Each line ends with CR LF; parseData treats either byte as a line end.
						bos.write(M4ExcelConstants.ROW_TERMINATOR_R);
						bos.write(M4ExcelConstants.ROW_TERMINATOR_N);
						
					}
					
				}
				else
				{
					
					if(m_cmdLine.isTraceVerbatim)
					{											
						M4ExcelLogger.tracePrintLn(getTrace(),"Row: " + (row+1) + "  <No Data>");																	
					}
					
				}
				
			}
			
		}
		catch(Throwable t)
		{
			// Any failure is traced and ends the get, so no partial rows reach the map.
			printStackTrace(getTrace(),t);
			throw new IOException(t);
		}

		// An empty result, when no row has cells, makes get fail with -3.
		return bos.toByteArray();		
		
	}
	
	// A path is relative unless it is an http:, https: or file: URL; null is not relative
	private boolean isRelative(String url) {
		
		if (url != null) {
			// empty path is also treated as relative
			if (url.indexOf("http:") != -1 || url.indexOf("https:") != -1 || url.indexOf("file:") != -1) {
				return false;
			}
			
			// E.g. data/in.xlsx and /data/in.xlsx both count as relative here; expandPathToMapDir
			// then only canonicalizes the absolute one.
			return true;
		}
		
		return false;
	}
	  
}
