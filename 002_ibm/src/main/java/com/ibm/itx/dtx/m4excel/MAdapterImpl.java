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
 * Implementation class for the M4ExcelAdapter custom adapter
 */
public class MAdapterImpl extends MAdapter {

  private int m_mapInstance = 0; 	// Map Instance
  private MTrace m_trace; 			// Trace information
  private int m_iCommonTraceSwitch = 0;	// Trace Option specified via the Mapper advanced dialog
  /**
   * Set only by validateProperties. get, put, beginTransaction, endTransaction and onNotify
   * dereference it, so that method must have run before any of them.
   */
  private M4ExcelCommandLineParser m_cmdLine; 	// Command Line parameters passed by the user (if any)

  /**
   * Interface class constructor
   * @param card MCard The MCard provides access to information about the adapter's target or source map
   * @param version long Reserved value passed to the superclass
   * @exception Exception Thrown if an error occurs
   */
  protected MAdapterImpl(MCard card, long version) throws Exception {

    super(version);

    // Create adapter properties using the properties provided in the M4ExcelConstants class
    newPropertySet(1000, M4ExcelConstants.M4EXCEL_ADAPTER_PROPS.length, M4ExcelConstants.M4EXCEL_ADAPTER_PROPS);

    setIntegerProperty(321, 0, 1);

    // set the property values to defaults
    setDefaultProperties();

  } // constructor(MCard, long)

  /**
   * Interface class constructor
   * @exception Exception Thrown if an error occurs
   */
  protected MAdapterImpl() throws Exception {
    // pass this data to the super class constructor
    super(0L);

  } // constructor()

  /**
   * @return The trace
   */
  protected MTrace getTrace() {

    return m_trace;
  } // getTrace()

  /**
   * Provides the map instance to trace messages
   * @return The map instance
   * @exception MException Thrown if an error occurs
   */
  protected int getMapInstance() throws MException {

    // The instance is fetched once and cached. Zero serves as "not yet fetched", so a map that
    // returns 0 is queried again on every call.
    if ( m_mapInstance == 0 ) {
      // Get the card and the map
      // Extract the Map Instance from the MMap object
      MMap map = getCard().getMap();
      m_mapInstance = map.getIntegerProperty( 101, 0 );
    } // if m_mapInstance == 0

    return m_mapInstance;
  } // getMapInstance

  /**
   * Compare watches between adapters in the current map
   * @param otherMAdapter MAdapter The Other MAdapter to compare
   * @return -20 always
   * @exception Exception thrown if an unrecoverable error occurs
   */
  public int compareWatches(MAdapter otherMAdapter) throws Exception {
    return -20;
    
  } // compareWatches()

  /**
   * Compare resources between adapters in the map
   * @param otherAdapter MAdapter The other MAdapter to compare against
   * @return -2 always
   * @exception Exception Thrown if a required exception occurs
   */
  public int compareResources(MAdapter otherAdapter) throws Exception {
    return -2;

  } // compareResources()

  /**
   * Ends a transaction in the resource commitment phase of a two phase commit
   * @param connection MConnection The MConnection object that has a transaction ID property set
   * @param transAction int specifies whether the transaction should be committed or rolled back
   * @exception Exception thrown if the transaction cannot be committed
   */
  public void endTransaction(MConnection connection, int transAction) throws Exception {
   if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceEntry(m_trace, "endTransaction");
    }

   //no implementation
    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceExit(m_trace, "endTransaction", 0);
    }

  } // endTransaction()

  /**
   * Begins a transaction in the resource preparation phase of a two phase commit.
   * @param connection MConnection which transaction was initiated against
   * @exception Exception thrown if the transaction cannot be prepared.
   */
  public void beginTransaction(MConnection connection) throws Exception {

    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceEntry(m_trace, "beginTransaction");
    }

    //no implementation
    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceExit(m_trace, "beginTransaction", 0);
    }

  } // beginTransaction()

  /**
   * Compares the passed connection with this connection.
   * All connections are treated as equal.
   * @param otherConnection MConnection which connection should be compared with this connection
   * @return 0 always
   */
  public int compareConnection(MConnection otherConnection) throws Exception {
    return 0;
    
  } // compareConnection()

  /**
   * Listen for an Excel document update
   * Note: Currently, no notification support for the Excel document updates
   * @param connection MConnection
   * @return -20 always
   * @exception Exception Thrown if an error occurs
   */
  public int listen(MConnection connection) throws Exception {
    // Log the trace information on entry
    M4ExcelLogger.traceEntry(m_trace, "listen");
    // Trace the message to the log
    M4ExcelLogger.tracePrintLn(m_trace, "Listening for events not supported" );

    M4ExcelLogger.traceExit(m_trace, "listen", -20);
    // return that the operation was unsuccessful
    return -20;

  } // listen()

  /**
   * The MCE calls this method to determine if the given connection is
   * valid. If a connection is discovered to be invalid it will not be used.
   * @param connection MConnection The connection to validate
   * @return 0 if the connection is valid
   * @exception Exception Thrown if an error occurs and the connection
   * should not be used
   */
  public int validateConnection(MConnection connection) throws Exception {
    // return that validation is a success no matter what
    return 0;
    
  } // validateConnection()

  /**
   * The purpose of this method is to allow the properties to be validated before the adapter uses them.
   * @exception Exception Thrown if a required property is either missing or invalid
   */
  public void validateProperties() throws Exception {
    // Trace setup comes before the property checks so that their failures reach the trace.
    try {
      // Pick up the command line parameters specified by the user on the Advanced dialog
      String cmdLineString = getTextProperty( 318, 0 );

      // Setup the trace object
      String traceFileName = null;
      MCard card = getCard();
      // Get the Map from the MCard class
      MMap map = card.getMap();
      // extract the trace option
      m_iCommonTraceSwitch = map.getIntegerProperty( 165, 0 );

      // If tracing to a file has been switched on
      if (m_iCommonTraceSwitch == 3 ) {
        // pick up the trace filename
        traceFileName = map.getTextProperty( 167, 0 );
      } // if m_iCommonTraceSwitch == 3

      m_cmdLine = new M4ExcelCommandLineParser( "m4excel.mtr" );
      try {
      	// parse the command line parameters together with
      	// the trace option (if set) and the trace filename (if set)
      	m_cmdLine.parseCommandLine( cmdLineString, m_iCommonTraceSwitch, traceFileName );
      } catch (Exception e) {
		// Any parse failure becomes -9 with a fixed message; the original cause is not kept.
		throw new MException(-9, "Invalid command option(s) specified in the command line");
      }
      // If the trace option has been set in the command line
      traceFileName = m_cmdLine.iTraceFile;
      // A relative trace file path is resolved against the map directory.
      if ( traceFileName != null ) {
        // make sure that the trace filename path is absolute
        String expandedPath = expandPathToMapDir ( traceFileName );
        // With a trace switch of 2, no MTrace is created even when a trace file is named, so
        // m_trace keeps its current value.
        if ( m_iCommonTraceSwitch != 2 ) {
        	// Create the MTrace object
        	m_trace = new MTrace( expandedPath, m_cmdLine.isTraceAppend ? 1 : 0, m_cmdLine.isTraceVerbatim ? Integer.MAX_VALUE : 1);
        }
      } else {
        // set the trace object to null
        m_trace = null;
      } // if traceFileName != null

      // dump the command options to the trace file if set to verbatim param
      m_cmdLine.dumpCommandOptions(m_trace);

      // Validation of the Command Line parameters
      // WORKSHEET is required in all contexts
      // TEMPLATE is not allowed for source contexts, FILE is required for target contexts
      if ( m_cmdLine.worksheet == null ) {
    	// The user has not specified a worksheet
        throw new M4ExcelException( -6, "Worksheet name must be specified" );
      }
      int adapterContext = getIntegerProperty(305, 0);
      // For 14 and 17 a template is rejected, and for 16 and 18 a file is required. Any other
      // value skips both checks.
      if ( adapterContext == 14 || adapterContext == 17) {
        if ( m_cmdLine.template != null ) {
          throw new M4ExcelException(-9, "-TEMPLATE or -P has been specified");
        }
      } else if ( adapterContext == 16 || adapterContext == 18 ) {
        if ( m_cmdLine.file == null ) {
          throw new M4ExcelException(-8, "-FILE or -F must be specified");
        } // if m_cmdLine.file = null
      } // if adapterContext

      // set the file, worksheet and template properties
      setTextProperty(1000, 0, m_cmdLine.file);
      // get and put read the file and worksheet back from properties 1000 and 1001. put takes the
      // template from m_cmdLine directly.
      setTextProperty(1001, 0, m_cmdLine.worksheet);
      setTextProperty(1002, 0, m_cmdLine.template);

    } catch (MException mex) {
      // An MException keeps its code and is rethrown as is. Anything else is converted and traced,
      // and the trace is closed, by handleAndConvertException.
      reportException(mex);
      throw mex;
    } catch (Exception e) {
      throw handleAndConvertException(e);
    } // try catch
  } // validateProperties()

  private boolean hasHost(URL url) {
    String host = url.getHost();
    if ((host == null) || ("".equals(host)))
      return false;
    return true;
  }

  private boolean isLocalFile(URL url) {
    String scheme = url.getProtocol();
    if ("file".equalsIgnoreCase(scheme) && !hasHost(url))
      return true;
    return false;
  }

  /**
   * <PRE>Reads the configured worksheet of an Excel document and passes
   * its data to the map. The document is taken from the file property
   * if set, otherwise from the map's input stream.
   * The MAdapter superclass provides the map's input and output streams
   * which provide access to the data that the engine is exchanging with
   * the map</PRE>
   * @param connection MConnection The connection used to obtain data
   * @return 0 if the get succeeds
   * @exception Exception Thrown if an error occurs
   */
  public int get(MConnection connection) throws Exception {
    // Log the trace information on entry
    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceEntry(m_trace, "get");
    }

    InputStream fis = null;
    URL url = null;

    // pick up the methods return code
    int returnCode = 0;
    // get the filename and the worksheet from the adapter properties
    String file = getTextProperty(1000, 0);
    String worksheet = getTextProperty(1001, 0);

    try {
        // A null or empty file property means the workbook is read from the map's input stream
        // instead.
        if (((file != null) && (file.length()>0)) ) {
	         // If the document data is to be fetched from a file
            // Create the URL
            if (isRelative (file) ) {
               url = new URL("file:///" + expandPathToMapDir(file));
            }
            else {
            url = new URL (file);
            }
            
            if (isLocalFile(url)) {
              fis = new FileInputStream(url.getPath());
            } 
            else {
              URLConnection urlCon = url.openConnection();
              urlCon.setDoOutput(false);
              urlCon.setDoInput(true);
              fis = urlCon.getInputStream();
            }        
            
          if ( ! m_cmdLine.isTraceError ) {
            TRACE ( m_trace, "Excel document data has to be fetched from a file" );
          }
        }
        else {
        // If the document data is to be fetched from the map
          MStream in = getInputStream();
      	  long sizeInput = in.getSize ();
      	  byte[] data = new byte [ (int) sizeInput];
      	  in.read (data);      	  
      	  fis = new ByteArrayInputStream(data);

          if ( ! m_cmdLine.isTraceError ) {
            TRACE ( m_trace, "Excel document data passed as GET parameter from the map" );
          }
        } // if file != null

		// create the workbook instance
		Workbook wb = WorkbookFactory.create(fis);
	      //get the sheet by name
		Sheet oSheet = wb.getSheet(worksheet);
		fis.close();
	      //if the sheet is null notify the user
		  if (oSheet == null) {
	        // A missing worksheet and a sheet that yields no bytes both fail with -3.
	        throw new M4ExcelException( -3 );
	      }

	      // Process Data from the Excel document and feed it back to the MCE
		byte[] data = readSheet(oSheet);
		if ( (data != null) && (data.length > 0) ) {
        	MStream out = getOutputStream();
        	out.setSize(0);
        	out.write ( data );
        	out.flush();
        	if (m_cmdLine.isTraceVerbatim == true)
        	{
        	   TRACE ( m_trace, "Excel document data passed to map follows: " + data.length + " bytes\n" + new String ( data ) );
        	}
        	if ( ! m_cmdLine.isTraceError ) {
               TRACE ( m_trace, "Excel document data has been successfully passed to map!" );
        	}
	      } else {
        // we couldn't read the sheet
        	throw new M4ExcelException( -3 );
      	} // if data.length > 0

      // Set the DOC_UPDATED property to 1
      setIntegerProperty(324, 0, 1);

    } // finished reading the file

        catch (FileNotFoundException fnf) {

	  // This is handled like every other exception, with code -2. The original exception is
	  // rethrown unchanged. It must be caught before Exception, or the catch would not compile.
	  reportException(
	    connection,
	    new M4ExcelException(-2, fnf.getMessage()));
	  throw fnf;

	} // catch FileNotFoundException


    catch (Exception e ) {
      // Log the exception to the trace
      reportException(
        connection,
        new M4ExcelException(-2, e.getMessage()));
      throw e;

    } // catch... exception

    // return that the operation was successful
    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceExit(m_trace, "get", returnCode);
    }
    return returnCode;
  } // get()

  /**
   * The purpose of this method is to be able to put the values from
   * the map to an Excel document
   * The file name and worksheet to be formatted are picked up from
   * the adapter properties.
   * @param connection MConnection The connection to which the data is
   * written to
   * @exception Exception Thrown if an error occurs within the method
   */
  public void put(MConnection connection) throws Exception {

    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceEntry(m_trace, "put");
    }

    // pick up the methods return code
    int returnCode = 0;

    // get the filename from the file property
    String file = getTextProperty(1000, 0);
    //Obtain worksheet name from the properties
    String worksheet = getTextProperty(1001, 0);

    try {
       URL url = null;
      if (isRelative (file) ) {
       	url = new URL("file:///" + expandPathToMapDir(file));
      }
      else {
    	url = new URL (file);
      }
     
     
      if (isLocalFile(url)) {
			MStream in = getInputStream();
			long sizeInput = in.getSize();
			byte[] data = new byte[(int) sizeInput];
			long sizeInputRead = in.read(data);
	
			if ( m_cmdLine.isTraceVerbatim ) {
			  M4ExcelLogger.tracePrintLn( m_trace, "Excel document data received from the map follows: " + 
					sizeInputRead + " bytes\n" + new String(data));
			}
			else if ( ! m_cmdLine.isTraceError ) {
			  M4ExcelLogger.tracePrintLn( m_trace, "Excel document data received from the map: " + 
					sizeInputRead + " bytes");
			}
		
			// The template is opened as an XSSFWorkbook, so it must be in .xlsx format. It is only
			// read. The result is written to the file property path, and this happens even when
			// the map data is empty.
			if (m_cmdLine.template != null) {
				  // Fill the data into a copy of the template workbook
				  String tempFile = m_cmdLine.template;
				  URL ut = null;
				  if (isRelative(tempFile) ) {
				  	ut = new URL("file:///" + expandPathToMapDir(tempFile));
				  }
				  else {
				  	ut = new URL(tempFile);
				  }
					
				  FileInputStream tempFileStream = new FileInputStream(ut.getPath());
			// create instance of XSSFWorkbook
				  Workbook wb = new XSSFWorkbook(tempFileStream);
					
				  Sheet oSheet = wb.getSheet(worksheet);
									
	
				  // This is true only when the sheet was just created. Otherwise parseData reuses
				  // the existing template rows and cells.
				  boolean worksheetCreated = false;
				  if (oSheet == null) {
						oSheet = wb.createSheet(worksheet);
						worksheetCreated = true;
				  }
				  // Parsing happens before the output file is opened. A parse failure therefore
				  // leaves an existing target file untouched, since opening a FileOutputStream
				  // truncates it.
				  parseData(data, oSheet, worksheetCreated);
	

				  //Write the XLSX worksheet object to file
				  FileOutputStream fileOut = new FileOutputStream ( url.getPath());
				  wb.write(fileOut);
				  fileOut.close();
				  tempFileStream.close();
				} //end template check
			// an empty input does not produce a document
			else if(data.length > 0)
			{	
				XSSFWorkbook wb = new XSSFWorkbook();			
				Sheet oSheet = wb.createSheet(worksheet);			
				parseData(data, oSheet, true);			
				//Write the XLSX worksheet object to file
				FileOutputStream fileOut = new FileOutputStream(url.getPath());
				wb.write(fileOut);
				fileOut.close();
			} //end parse and write action    
    } else {
      	URLConnection urlCon = url.openConnection();
      	// URLConnection.getOutputStream throws unless doOutput was set to true first.
      	urlCon.setDoOutput(true);
      	urlCon.setDoInput(false);
      	OutputStream fout = urlCon.getOutputStream();
	
		  MStream in = getInputStream();
	
		  long sizeInput = in.getSize();
	
		  byte[] data = new byte[(int) sizeInput];
	
		  long sizeInputRead = in.read(data);
	
	
	
		  if ( m_cmdLine.isTraceVerbatim ) {
		    M4ExcelLogger.tracePrintLn( m_trace, "Excel document data received from the map follows: " + 
		                                  sizeInputRead + " bytes\n" + new String(data));
		  }
		  else if ( ! m_cmdLine.isTraceError ) {
		    M4ExcelLogger.tracePrintLn( m_trace, "Excel document data received from the map: " + 
		                                  sizeInputRead + " bytes");
		  }
	
		 // an empty input does not produce a document
		 if(data.length > 0)
		 {
		
			//Create a new worksheet in the XLSX format
			XSSFWorkbook wb = new XSSFWorkbook();			
			Sheet oSheet = wb.createSheet(worksheet);			
			parseData(data, oSheet, true);
			//Write the XLSX worksheet object to the connection
			wb.write(fout);
			fout.flush();    
			fout.close();
	
		} //end parse and write action

    } //else if not file

    } //try
    catch ( MException me ) {

      // report the exception
      reportException(connection, me);
      // rethrow the exception to be caught and re-reported by the mapping environment
      throw me;

    } // catch mexception
    catch (Exception e ) {
      // log the exception to the trace information
      reportException(connection, new M4ExcelException(-2, e.getMessage()));
      // rethrow the exception
      e.printStackTrace();
      // MException is caught first, so it is reported with its own code. Any other exception is
      // reported as -2 and rethrown unchanged.
      throw e;
    } // catch exception

    // return that the operation was successful
    if ( ! m_cmdLine.isTraceError ) {
      M4ExcelLogger.traceExit (m_trace, "put", returnCode);
    }

  } // put()

  /**
   * <PRE>The purpose of this method is to display the current instance
   * number of the map</PRE>
   * @param what int The event that is raising the notification
   * @param errorCode int The notification parameter
   * @param errorDetails MBase
   * @exception Exception Thrown if an error occurs
   */
  public void onNotify(int what, int errorCode, MBase errorDetails) throws Exception {

    switch(what){
      case 1:
      case 3:
        // If Verbatim tracing has been set, we will trace the map instance
        if (m_cmdLine.isTraceVerbatim == true) {
          String message = "Map instance number is: " +
                           new Integer(getMapInstance()).toString();
          TRACE ( getTrace(), message);
        } // if
        break;
      default:
        break;
    } // switch onNotify
  } // onNotify()

  /**
   * Set the default properties values
   * @exception MException Thrown if an error occurs
   */
  private void setDefaultProperties() throws MException {
    // Empty defaults make get read from the map stream until validateProperties sets a file.
    setTextProperty(1000, 0, "");
    setTextProperty(1001, 0, "");
    setTextProperty(1002, 0, "");
  } // setDefaultProperties()

  /**
   * Reports an exception to the MConnection, MAdapter and the trace
   * @param connection MConnection
   * @param err MException Exception thrown
   * @exception MException Thrown if an error occurs
   */
  private void reportException(MConnection connection, MException err) throws MException {
    // log the exception to the trace
    M4ExcelLogger.traceException(m_trace, err );
    M4ExcelLogger.tracePrintLn ( m_trace, "Error code: " + err.getRC()
                                 + " , Error message: " + err.getMessage() );
    // Set the AdapterCard properties
    setIntegerProperty( 0, 0, err.getRC() );
    setTextProperty( 1, 0, err.getMessage() );
    // Set the MConnection properties
    if ( connection != null ) {
      connection.setIntegerProperty (0, 0, err.getRC() );
      connection.setTextProperty( 1, 0, err.getMessage() );
    } // if connection null

  } // reportException()
   /**
     * Reports an exception to the MConnection, MAdapter and the trace
     * @param connection MConnection
     * @param err Exception Exception thrown
     * @exception MException Thrown if an error occurs
     */
    private void reportException(MConnection connection, Exception err) throws MException {
      // log the exception to the trace
      M4ExcelLogger.traceException(m_trace, err );
      // This variant always records -2, whatever the exception type.
      M4ExcelLogger.tracePrintLn ( m_trace, "Error code: -2 , Error message: " + err.getMessage() );
      // Set the AdapterCard properties
      setIntegerProperty( 0, 0, -2 );
      setTextProperty( 1, 0, err.getMessage() );
      // Set the MConnection properties
      if ( connection != null ) {
        connection.setIntegerProperty (0, 0, -2 );
        connection.setTextProperty( 1, 0, err.getMessage() );
      } // if connection null

    } // reportException()

  /**
   * Reports an exception to the MAdapter and the trace
   * @param err MException Exception thrown
   * @exception MException Thrown if an error occurs
   */
  private void reportException (MException err) throws MException {
    M4ExcelLogger.traceException(m_trace, err );
    M4ExcelLogger.tracePrintLn ( m_trace, "Error code: " + err.getRC()
                                 + " , Error message: " + err.getMessage() );
    // Set the AdapterCard properties
    setIntegerProperty( 0, 0, err.getRC() );
    setTextProperty( 1, 0, err.getMessage() );
  } // reportException

  /** 
   * Expands the path passsed to this method to be fully qualified. 
   * The path passed is expected to be relative to the directory of the map. 
   * @param path java.lang.String
   * @return java.lang.String fully qualified path. 
   * @exception IOException
   * @exception MException
   */ 
  protected String expandPathToMapDir(String path) throws MException, IOException {
     File pathObj = new File(path);
     // Absolute paths are only made canonical. Relative ones are first resolved against the map's
     // directory.
     if (pathObj.isAbsolute()) {
 		return pathObj.getCanonicalPath();
     }
     String mapPath = getMapDirectory();
     return new File(mapPath, path).getCanonicalPath();
  }


  protected String getMapDirectory() throws MException {
  	// Get the MMap and from it the map file name
  	MCard card = getCard();
  	MMap map = card.getMap();
  	String mapFilePath = map.getTextProperty( 100, 0 );
  	File mapFilePathObj = new File(mapFilePath);
  	// getParent returns null when the map path has no directory part. new File(null, path) then
  	// resolves the path against the working directory.
  	return mapFilePathObj.getParent();
  } //getMapDirectory()

static void TRACE(MTrace trace, String message)
{
  // A null trace makes tracing a no-op, which is why callers of TRACE need no null check.
  if (trace != null)
    M4ExcelLogger.tracePrintLn(trace, message);
}


protected MException handleAndConvertException(Exception exception)
{ 
 
  // The stack and status are traced before the trace is closed. Afterwards m_trace is null, so
  // later TRACE calls do nothing. Close failures are ignored so that the converted exception is
  // always returned.
  printStackTrace (m_trace, exception);
  MException e1 = convertException(exception);
  TRACE (m_trace, "STATUS: Failure! RC: " + e1.getRC()
    + ", Message: " + e1.getMessage());
  setErrorProperties (e1);
  try
  {
    if (m_trace != null)
    {
      m_trace.close();
      m_trace = null;
    }
  }
  catch(Exception e)
  {
  }
  return e1;
}

static MException convertException(Exception exception)
{
  // An MException passes through with its own code; anything else is wrapped in
  // MUnexpectedException.
  if ( exception instanceof MException )
    return (MException)exception;  
  else return
    new MUnexpectedException(exception);
}

static void printStackTrace(MTrace trace, Throwable t)
{
  if (trace != null && t != null)
  {
    StackTraceElement[] stackFrames = t.getStackTrace();
    TRACE (trace, "EXCEPTION: " + t.toString());
    for (int i = 0; i < stackFrames.length; i++)
    {
      String frameText = stackFrames[i].toString();
      TRACE (trace, "  at " + frameText);
    }
  }
}


	protected void setErrorProperties (MException e) {
		// Failures while setting the properties are ignored, so error reporting never replaces the
		// original error.
		try {
			setTextProperty (1, 0, e.getMessage() );
      			setIntegerProperty (0, 0, e.getRC() );
		}
		catch(MException me)
		{
		}
	}

	/**
	 * Parses map data of the form "rowNumber|cell|cell...\r\n" into the sheet
	 */
	private void parseData ( byte[] byteData, Sheet oSheet, boolean isWorksheetCreated )
  {
    //Defining handles and parameters for Excel application
    int rowNum = 0;
    int cellNum = 0;   
    
    Row row = null;
    
    Cell cell = null;    

  	if ( ! m_cmdLine.isTraceError ) {
    	TRACE( m_trace, "Parsing map data for creating an Excel document...");
  	}
    
    ByteArrayOutputStream cellData = new ByteArrayOutputStream();
    boolean newRow = true;
    int lastRow = 0;
    // Each line has the form "rowNumber|cell|cell...". For "3|a|b\r\n", the first '|' selects
    // sheet row index 2, the next '|' writes "a" to column 0, and '\r' writes "b" to column 1. A
    // final field not followed by '\r' or '\n' is never written, so the data must end with a line
    // terminator.
    for ( int i=0; i < byteData.length; i++ ) 
    { 
  	switch(byteData[i])
  	{
  	  case '|': //Column separator
    		if ( newRow ) 
    		{
      		newRow = false;
      		// The data before the first separator is the row number
      		byte[] rowNumData = cellData.toByteArray();
      		// The row number is built from ASCII digits by subtracting 48, the code of '0'. For
      		// "12" this gives 1*10+2 = 12. The field must be non-empty and all digits: an empty
      		// field has no byte at index 0, and other characters give a wrong number.
      		rowNum = rowNumData[0] - 48;
      		for (int k = 1; k < cellData.size(); k++)
      		{
        		rowNum = rowNum*10 + rowNumData[k] - 48;
      		}

      		// Row numbers in the data are 1-based and sheet rows are 0-based, so row 1 maps to
      		// index 0. An existing row is reused, so its template content stays.
      		row = oSheet.getRow(rowNum-1);
      		if ( row == null )
        	{
           	row = oSheet.createRow(rowNum-1);
         }
			if ( m_cmdLine.isTraceVerbatim ) {
        		// When rows jump, for example from 2 to 5, rows 3 and 4 are traced as having no
        		// data. When the number does not increase, the loop does not run.
        		for ( int skipped = 1, missing = rowNum - (lastRow + 1); skipped <= missing; skipped++ ) 
        		{
          		TRACE( m_trace, "Row: " + (lastRow + skipped) + "  <No Data>");
        		}
        		TRACE( m_trace,  "Row: " + rowNum + "  Column data follows...");
      		}
			lastRow = rowNum;
      cellData.reset();
      cellNum = 0;
    }
    else 
    {
      // An empty field writes no cell, so any existing template value in that position is left as
      // it was. The column still advances.
      if ( cellData.size() > 0 ) 
      {     
        // A sheet created for this call has no cells, so cells are created directly. Otherwise the
        // existing cell is reused, and setting its value keeps its template style.
        if ( isWorksheetCreated ) 
         cell = row.createCell(cellNum);       
        else {
         cell = row.getCell(cellNum);
         if ( cell == null ){
           cell = row.createCell(cellNum);
         }
        }
      // Create Cell with value
      cell.setCellValue( new String(cellData.toByteArray()) );
      if (m_cmdLine.isTraceVerbatim == true)
      {
      	TRACE( m_trace, "Column: " + (cellNum+1) + "  Cell Value: " + new String(cellData.toByteArray()) );
      }
    }
    else 
    {
      if ( m_cmdLine.isTraceVerbatim ) {
        TRACE( m_trace, "Column: " + (cellNum+1) + "  Cell Value: <No Data>");
      }
    }
    cellData.reset();
    cellNum++;
    }
    
    break;
    
    // With "\r\n", the '\r' ends the last field and the '\n' finds an empty buffer, so in verbatim
    // mode the total-column line is traced there. cellNum is not reset here; the next row's first
    // '|' resets it.
    case '\n':  // Last column for a row 
    case '\r':
    newRow = true;
    if ( cellData.size() > 0 ) 
    {
    	if ( isWorksheetCreated ) 
    	cell = row.createCell(cellNum);            	
    	else {
    		cell = row.getCell(cellNum);
    		if ( cell == null )
    				{cell = row.createCell(cellNum);}
    			}
    		cell.setCellValue( new String(cellData.toByteArray()) );
    		if (m_cmdLine.isTraceVerbatim == true) {
    			TRACE( m_trace, "Column: " + (cellNum+1) + "  Cell Value: " + new String(cellData.toByteArray()) );
    		}
    	}
    	else 
    	{
if ( m_cmdLine.isTraceVerbatim ) {
  TRACE( m_trace,  "Row: " + rowNum + "  Total Columns: " + (cellNum+1));
}
} 
cellData.reset();             	
break;
    default: // All other characters are treated as data
    	cellData.write( byteData[i] );
    }
  }
  if ( ! m_cmdLine.isTraceError ) {
    TRACE( m_trace, "Parsing of map data has been completed successfully!");
  }
  } // parseData()

  /**
   * Width is getLastCellNum minus getFirstCellNum: cells in columns B to D give 4 - 1 = 3. The
   * loop stops before lastRow, so the last row is not examined.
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

   for (int row = firstRow; row < lastRow; row++)
   {
     rowObj = sheet.getRow(row);
     if (rowObj != null)
     {
       startCell = rowObj.getFirstCellNum();
       endCell = rowObj.getLastCellNum();
       if ( (endCell - startCell) > rowCount )
       {
         rowCount = endCell - startCell;
         rowNumber = row;
       }
     }
   }
   // Return the maximum column count using the above row 
   Row row = sheet.getRow(rowNumber);
   int lastCol = row.getLastCellNum();
   int firstCol = row.getFirstCellNum();         
   return (lastCol - firstCol);
 }

 /**
  * Reads the sheet into data of the form "rowNumber|cell|cell...\r\n"
  */
 private byte[] readSheet ( Sheet sheet ) throws IOException
 { 
   ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
   DataFormatter formatter = new DataFormatter();   
   try
   { 
     Row therow;
     Cell cell;
     int firstRow = sheet.getFirstRowNum();
     int lastRow = sheet.getLastRowNum();
     if ( ! m_cmdLine.isTraceError ) {
       TRACE( m_trace,  "Reading Excel document data from the worksheet..." );
       TRACE( m_trace,  "Total Rows in the Excel document: " + lastRow);
     }   
     // Row indexes are 0-based and include getLastRowNum. Rows with no Row object produce no line,
     // so the numbers in the output can skip, as in "1|a\r\n3|b\r\n", and parseData keeps the gap.
     for (int row = firstRow; row <= lastRow; row++)
     {
       therow = sheet.getRow(row);
       if (therow != null)
       {
        int firstCol = therow.getFirstCellNum();
        int lastCol = therow.getLastCellNum();
        if (m_cmdLine.isTraceVerbatim) {
          TRACE( m_trace, "Row: " + (row+1) + "  Total Columns: " + lastCol );
        }
        if ( firstCol >= 0) { // The first column number is negative incase no data could be read from a row
        	byteStream.write((new Integer(row + 1)).toString().getBytes());
        	// Fields start at the row's first defined cell, not at column A: a row whose cells
        	// begin in column C emits C's value as its first field. getLastCellNum is one past the
        	// last index, so col < lastCol still covers the last cell.
        	for (int col = firstCol; col < lastCol; col++) {
          	 byteStream.write('|');
          	 String cellValue = null;

         	cell = therow.getCell(col);
         	if (cell != null) 
         		{
				   switch (cell.getCellType())
            		{
              			case Cell.CELL_TYPE_NUMERIC:
              			{
              				// Dates are formatted using the format of the cell
              				String dateFmt = null;
              				if (cell.getCellStyle() != null) {
              					dateFmt = cell.getCellStyle().getDataFormatString();
              				}
              				if (HSSFDateUtil.isCellDateFormatted(cell)) {
              					Date date = cell.getDateCellValue();
              					// Date-formatted numbers are rendered with the cell's own format
              					// string rather than through DataFormatter.
              					cellValue = new CellDateFormatter(dateFmt).format(date);
              				}
              				else {
              					cellValue = formatter.formatCellValue(cell);
              				}
              				if (m_cmdLine.isTraceVerbatim) {
              					TRACE( m_trace, "Column: " + (col+1) + "  Cell Value: " + cellValue );
              				}
              				// Numeric, date and boolean text is encoded with the platform default
              				// charset, while string cells are written as UTF-8.
              				byteStream.write( cellValue.getBytes() );
              				break;
              			}
              			case Cell.CELL_TYPE_STRING:
              				   cellValue = cell.getStringCellValue();
            				   if (m_cmdLine.isTraceVerbatim) {
               				    TRACE( m_trace, "Column: " + (col+1) + "  Cell Value: " + cellValue);
            				    }
               				byteStream.write(cellValue.getBytes("UTF-8"));
              					break;
              			case Cell.CELL_TYPE_FORMULA:
                			switch(cell.getCachedFormulaResultType())
                			{
                				case Cell.CELL_TYPE_NUMERIC:
                				{
                					String dateFmt1 = null;
                					if (cell.getCellStyle() != null) {
                						dateFmt1 = cell.getCellStyle().getDataFormatString();
                					}
                					if (HSSFDateUtil.isCellDateFormatted(cell)) {
                						Date date = cell.getDateCellValue();
                						cellValue = new CellDateFormatter(dateFmt1).format(date);
                					}
                					else {
                						cellValue = formatter.formatCellValue(cell);
                					}
                					if (m_cmdLine.isTraceVerbatim) {
                						TRACE( m_trace, "Column: " + (col+1) + "  Cell Value: " + cellValue );
                					}
                					byteStream.write( cellValue.getBytes() );
                					break;
                				}
                				case Cell.CELL_TYPE_STRING:
                					cellValue = cell.getStringCellValue();
                					// An empty cached formula string writes nothing, which leaves
                					// an empty field between two separators.
                					if ( ! "".equals(cellValue) ) {
                						if (m_cmdLine.isTraceVerbatim) {
                							TRACE( m_trace, "Column: " + (col+1) + "  Cell Value: " + cellValue);
                						}
                						byteStream.write(cellValue.getBytes("UTF-8"));
                					}
                					break;
                				default:
                					break;
                			}//End Switch Formula Result Type 
                			 break;
              			case Cell.CELL_TYPE_BLANK:
              				if (m_cmdLine.isTraceVerbatim) 
              				{
                				TRACE( m_trace, "Column: " + (col+1) + "  <No Data>");                                
              				}              
              				break;
              			case Cell.CELL_TYPE_BOOLEAN:
              				boolean b = cell.getBooleanCellValue();
              				cellValue = Boolean.valueOf(b).toString();
              				if (m_cmdLine.isTraceVerbatim) {
                    				TRACE( m_trace, "Column: " + (col+1) + "  Cell Value: " + cellValue );
                				}              
                					byteStream.write( cellValue.getBytes() );
                				break;
              			case Cell.CELL_TYPE_ERROR:
                				// write(int) keeps only the low eight bits, so an error cell
                				// contributes its raw error code as a single byte, not as text.
                				byteStream.write( cell.getErrorCellValue() );
                			break;
              				default:
              					break;
            		}
            
        	}
        	else 
        	{
          		if ( m_cmdLine.isTraceVerbatim ) {
       				M4ExcelLogger.tracePrintLn( m_trace, "Column: " + (col+1) + "  <No Data>");
          		}       
        	}
      		}
       
        // Every emitted row ends with "\r\n", the terminator parseData expects.
        byteStream.write('\r');
        byteStream.write('\n');    
      } // firstCol >= 0
    }
    else {
      if ( m_cmdLine.isTraceVerbatim ) {
      M4ExcelLogger.tracePrintLn( m_trace, "Row: " + (row + 1) + "  <No Data>");
      }       
    }
    } // for row
  } catch (Throwable e) {  
   // Any failure stops reading the sheet. The bytes collected so far are still returned, and the
   // error goes only to the trace. If nothing was collected, get fails with -3.
   printStackTrace (m_trace, e);
 }
 return byteStream.toByteArray();

} // readSheet()
 
private boolean isRelative(String url) {
	boolean relative = false;
	// Only the substrings "http:" and "file:" mark a string as a URL. Any other string is taken as
	// a path relative to the map directory, and null is never relative.
	if ((url != null) && ( (url.indexOf("http:") == -1) && (url.indexOf("file:") == -1)) ) {
		relative = true;
	}
    return relative;
}//isRelative


} // class
