package com.ibm.itx.amazon.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MCard;
import com.ibm.websphere.dtx.dtxpi.MConnection;
import com.ibm.websphere.dtx.dtxpi.MException;
import com.ibm.websphere.dtx.dtxpi.MMap;
import com.ibm.websphere.dtx.dtxpi.MMessage;
import com.ibm.websphere.dtx.dtxpi.MMessageCollection;
import com.ibm.websphere.dtx.dtxpi.MStream;
import com.ibm.websphere.dtx.dtxpi.MTrace;
import com.ibm.websphere.dtx.dtxpi.MUnexpectedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Adapter Implementation entry point.
 */
public class MAdapterImpl extends MAdapter {
	/**
	 * The Map Instance is used in determining the ending tracefile name in the
	 * Map Tooling for multi-instance maps.
	 */
	private int m_mapInstance = 0;

	/**
	 * Trace object.
	 */
	private MTrace m_trace;

	/**
	 * Lookup map used to translate an Adapter return code into a message.
	 */
	protected static HashMap s_errLookup;

	/**
	 * Stores the common trace enablement level.
	 */
	private int m_iCommonTraceSwitch = 0;

	/**
	 * Command line options for the adapter.
	 */
	private M4SQSCommandLineParser m_cmdLine;

	/** Whether or not to trace errors */
	protected boolean isTraceError = false;

	/** Whether or not the trace is used in connection */
	protected boolean _traceUsedInConnection = false;

	/** Queue aws access key */
	protected String accessKey = null;
	/** Queue aws secret key */	
	protected String secretKey = null;
	/**
	 * Amazon SQS queue name to be used
	 */
	protected String queueName = null;
	/**
	 * Amazon SQS queue url to be used
	 */
	protected String queueUrl = null;
	/** Amazon SQS direction set while putting the adapter in use */
	protected int direction;
	/**
	 * Amazon SQS queue region to be used  
	 */
	protected int region;
	/** Temporary data used while putting event */
	protected byte[] iData = null;
	/** The duration (in seconds) that the received messages are hidden from subsequent retrieve requests after being retrieved by a ReceiveMessage request. */
	protected Integer visibilityTimeout;
	/** Maximum number of messages to receive per request. */
	protected Integer numberOfMessages;
	/** if true not deleting message from queue (when message processed successfully) */
	protected boolean preserveMessages;
	/** listen interval in seconds. the listener sleeps for such period */
	protected long listen;
	/** The service endpoint; the region's endpoint when null */
	protected String endpoint;

	/** Message collection used during listen operation */
	private ArrayList<Message> events = new ArrayList<>();
	

	/**
	 * Initializes the error lookup map.
	 */
	static {
		try {
			s_errLookup = new HashMap();
		} catch (Exception e) {
		}
	}

	/**
	 * Constructor
	 * 
	 * @param card
	 * @param lReserved
	 * @throws Exception
	 */
	protected MAdapterImpl(MCard card, long lReserved) throws Exception {
		// REQUIRED
		super(lReserved);

		// Allocate property set. Identifies a set of properties this adapter
		// will support.
		newPropertySet(M4SQSConstants.MPIP_ADAPTER_TRACE, M4SQSConstants.M4STERLING_EDH_ADAPTER_PROPS.length,
				M4SQSConstants.M4STERLING_EDH_ADAPTER_PROPS);

		// Set after newPropertySet so the property set exists before it is written.
		setIntegerProperty(321, 0, 1);

		setDefaultProperties();
	}

	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public MAdapterImpl() throws Exception {
		// REQUIRED
		super(0);
	}

	/**
	 * Provides default property settings for Connector. Properties set here
	 * will be used as defaults if the user does not specify a value in the
	 * property tool.
	 */
	private void setDefaultProperties() {
	}

	/**
	 * @return common trace object
	 */
	protected MTrace getTrace() {
		// Null when no trace file is configured and before validateProperties runs; helpers such
		// as TRACE and traceExit accept null.
		return m_trace;
	}

	/**
	 * Determines the instance for the current map so that, if needed we can
	 * establish an error log for the Map Exception.
	 * 
	 * @return map instance
	 * @throws MException
	 */
	protected int getMapInstance() throws MException {
		// check if cached value
		if (m_mapInstance == 0) {
			// query it from map
			m_mapInstance = getCard().getMap().getIntegerProperty(
					101, 0);
		}

		// Zero marks "not yet queried", so a map that reports instance zero is queried again on
		// every call.
		return m_mapInstance;
	}// getMapInstance()

	/**
	 * Required
	 */
	@Override
	public int compareWatches(MAdapter arg0) throws Exception {
		// Returns -20 for every argument; the other adapter is never inspected.
		return -20;
	}

	/**
	 * Required
	 */
	@Override
	public int compareResources(MAdapter arg0) throws Exception {
		// Returns -2 for every argument; the other adapter is never inspected.
		return -2;
	}

	/**
	 * Required
	 */
	@Override
	public void endTransaction(MConnection c, int iTransAction)
			throws Exception {
		M4SQSStoreLogger.traceEntry(getTrace(), "endTransaction");

		// Zero commits: only then is the payload buffered by put() sent, so nothing reaches the
		// queue before commit. Any other value sends nothing. Either way the payload is dropped
		// afterwards, so it is sent at most once.
		if (iTransAction == 0) {
			// commit
			M4SQSStoreLogger.tracePrintLn(getTrace(), "COMMIT");

			// Send the data stored by put()
			if (iData != null) {
				
				// The connection must be an MConnectionImpl; it turns the bytes into a String
				// before sending.
				SendMessageResult result = ((MConnectionImpl)c).sendMessage(iData);
				System.out.println(result.getMessageId());
			}
			
		} else {
			// rollback (not transaction-ically speaking)
			M4SQSStoreLogger.tracePrintLn(getTrace(), "ROLLBACK");
			//Do nothing
		}
		iData = null;

		M4SQSStoreLogger.traceExit(getTrace(), "endTransaction", 0);
	}// endTransaction()

	/**
	 * Optional
	 */
	@Override
	public void beginTransaction(MConnection c) throws Exception {
		M4SQSStoreLogger.traceEntry(getTrace(), "beginTransaction");
		
		// Only the trace text depends on this value; no transaction state is kept here.
		int iOnFailure = getIntegerProperty(307, 0);
		
		if(iOnFailure == 1){
			M4SQSStoreLogger.tracePrintLn(getTrace(), "Starting transaction");
		} else {
			M4SQSStoreLogger.tracePrintLn(getTrace(), "Transactions disabled");
		}

		M4SQSStoreLogger.traceExit(getTrace(), "beginTransaction", 0);
	}// beginTransaction()

	/**
	 * Required
	 */
	@Override
	public int compareConnection(MConnection c) throws Exception {

		M4SQSStoreLogger.traceEntry(getTrace(), "compareConnection");

		int rc = -2;
		// Equal queue names or equal queue URLs, with an equal direction, give 0, otherwise -2.
		if (((queueName != null && queueName.equals(((MConnectionImpl)c).ad.queueName)) ||
				(queueUrl != null && queueUrl.equals(((MConnectionImpl)c).ad.queueUrl))) &&
				direction == ((MConnectionImpl)c).direction ) {
			rc = 0;
		}
		M4SQSStoreLogger.traceExit(getTrace(), "compareConnection", rc);
		return rc;
	}

	/**
	 * Optional. When listening, this is where collected input "events"
	 * are put to the map.
	 * @param c 
	 */
	@Override
	public synchronized int listen(MConnection c) throws Exception {

		M4SQSStoreLogger.traceEntry(getTrace(), "listen");
		
		MMessageCollection mc = (MMessageCollection) getMpiObjectProperty(
				316, 0);

		// Reset the delivered count first so a listen that delivers nothing reports 0.
		setIntegerProperty(324, 0, 0);
		// obtain acceptable tolerance (milliseconds) for this listen event
		long lsn = getIntegerProperty(315, 0) * 1000;
		// Property 315 is in seconds and is scaled to milliseconds, e.g. 5 becomes 5000; zero or
		// less falls back to one second.
		if (lsn < 1) {
			lsn = 1000; // default to a second for listen timeout
		}

		int qty = getIntegerProperty(314, 0);
		// A quantity below one still lets a single event through.
		if (qty < 1) {
			qty = 1; // at least one
		}
		int numMessages = 0;
		long startTime = System.currentTimeMillis();
		
		// Events leave from the head in arrival order. The loop ends when the list is empty, qty
		// events are delivered or the time budget from startTime runs out; time is checked only
		// between events.
		while (!events.isEmpty() && numMessages < qty && System.currentTimeMillis() < (startTime + lsn)){
				Message messageInfo = events.get(0);
				events.remove(0);
				// Null entries are dropped without counting toward qty. For the others the body is
				// encoded with the platform default charset and passed as the resource ID, which get
				// reads.
				if (messageInfo != null) {
					
					if (!isTraceError) {
						TRACE(m_trace, "Triggering " + messageInfo.getMessageId() +
								" with " + messageInfo.getBody());
					}
					
					//Store triggered message in event list
					mc.newMsg(messageInfo.getBody().getBytes(), messageInfo.getBody());
					// The count is published after each event, so it matches what was delivered
					// even if a later newMsg throws.
					numMessages++;
					setIntegerProperty(324, 0, numMessages);
					
				}			
		}
		//Recollecting unusable space
		events.trimToSize();

		M4SQSStoreLogger.traceExit(getTrace(), "listen",
				-20);
		return 0;
	}

	/**
	 * Optional
	 */
	
	@Override
	public int validateConnection(MConnection c) throws Exception {

		return 0;
	}

	/**
	 * Required
	 */
	@Override
	public void validateProperties() throws Exception {

		try {
			// Parse command line
			String cmdLineString = getTextProperty(318, 0);
			String traceFileName = null;
			
			MCard card = getCard();
			MMap map = card.getMap();
			m_iCommonTraceSwitch = map.getIntegerProperty(
					165, 0);

			if (m_iCommonTraceSwitch == 3) {
				traceFileName = map.getTextProperty(167,
						0);
			}
			m_cmdLine = new M4SQSCommandLineParser("m4jsqs.mtr");
			try {
				// A parse failure is reported like the other validation errors.
				m_cmdLine.parseCommandLine(cmdLineString, m_iCommonTraceSwitch, traceFileName);
			} catch (Exception e) {
				throw new MException(-9, "Invalid command option(s) specified in the command line");
			}

			// Set common properties from here
			isTraceError = m_cmdLine.isTraceError;
			accessKey = m_cmdLine.accessKey;
			secretKey = m_cmdLine.secretKey;			
			queueName = m_cmdLine.queueName;
			region = m_cmdLine.region;
			// Boxed from the parser's ints, visibilityTimeout and numberOfMessages are never null
			// after validation, so the listener always sets a visibility timeout.
			visibilityTimeout = m_cmdLine.visibilityTimeout;
			numberOfMessages = m_cmdLine.numberOfMessages;
			preserveMessages = m_cmdLine.preserveMessages;
			listen = m_cmdLine.listen;
			queueUrl = m_cmdLine.queueUrl;
			endpoint = m_cmdLine.endpoint;
			
			//If queue name or url is not available fail
			if(queueName == null && queueUrl == null){
				// Caught below and reported through the adapter's error properties;
				// validateProperties returns normally instead of propagating it, and direction and
				// the trace stay unchanged.
				throw new MException(-8, "Queue name or Queue URL must be specified");
			}

			//Get common tracefile from user
			traceFileName = m_cmdLine.iTraceFile;

			// The parser's trace file replaces any name read from the map. A relative name is
			// resolved against the map directory.
			if (traceFileName != null) {
				String expandedPath = expandPathToMapDir(traceFileName);
				// With trace switch 2 no trace is created and m_trace keeps its earlier value.
				if (m_iCommonTraceSwitch != 2) {
					m_trace = new MTrace(expandedPath,
							m_cmdLine.isTraceAppend ? 1 : 0,
									m_cmdLine.isTraceVerbatim ? Integer.MAX_VALUE : 1);
				}

			} else {
				m_trace = null;
			}

			// Dump the command line options
			m_cmdLine.dumpCommandOptions(m_trace);

			int context = getIntegerProperty(305, 0);
			// Property 305 maps 15 to listen, 14 or 17 to receive; any other value falls back to
			// sending.
			if (context == 15) {
				direction = M4SQSConstants.DIRECTION_LISTEN;
			} else if(context == 14 || 
					context == 17) {
				direction = M4SQSConstants.DIRECTION_RECIEVE;
			} else {
				direction = M4SQSConstants.DIRECTION_SEND;
			}

		} catch (MException me) {
			reportException(me);
			return;
		} catch (Exception e) {
			reportException(e);
			return;
		}
		
	}
	
	/**
	 * Once set, the stop notifications in onNotify leave the shared trace open, because a
	 * connection also writes to it.
	 */
	public void SetTraceUsedInConnection() {
		_traceUsedInConnection = true;
	}	

	/**
	 * Required
	 */
	@Override
	public void onNotify(int iID, int iParam, MBase Param) throws Exception {

		int rc = 0;		

		// The entry record is skipped for ID 9 under trace switch 3 and whenever isTraceError is
		// set; the exit test below repeats this so entry and exit records stay paired.
		if (!((m_iCommonTraceSwitch == 3 && iID == 9)
				|| isTraceError)) {

			TRACE(getTrace(), "onNotify");
		}

		// ----------------------------------------------------------------------
		// What was the notification?
		// ----------------------------------------------------------------------
		switch (iID) {
		case 1:
			if (!isTraceError) {
				TRACE(getTrace(), "OnNotify called for GETSTART");
			}
			break;
		case 2:
			if (!isTraceError) {
				TRACE(getTrace(), "OnNotify called for GETSTOP");
			}
			break;
		case 3:
			if (!isTraceError) {
				TRACE(getTrace(), "OnNotify called for PUTSTART");
			}
			break;
		case 4:
			if (!isTraceError) {
				TRACE(getTrace(), "OnNotify called for PUTSTOP");
			}
			break;
		case 8:
			if (!isTraceError) {
				TRACE(getTrace(), "OnNotify called for PREPARE_MAPABORT");
			}
			break;
		case 9:
			if (!isTraceError && m_iCommonTraceSwitch != 3) {
				TRACE(getTrace(), "OnNotify called for PREPARE_DESTROY");
			}
			break;
		} // switch(iID)


		// Only the stop notifications (2 and 4) close the trace, and only when no connection uses
		// it; otherwise they just write the exit record.
		if (iID == 2 || iID == 4){
					
			// close out trace file
			if (getTrace() != null) {
				if (_traceUsedInConnection == false) {
					if (!isTraceError) {
						TRACE(getTrace(),
								"Closing trace file and exiting function");
					} // if (!isTraceError)
					getTrace().close();
					getTrace().finalize();

				} else {
					if (!isTraceError) {
						traceExit(getTrace(), "onNotify", rc);
					} // if (!isTraceError)
				}
			}
			
		} else if (!(m_iCommonTraceSwitch == 3 && iID == 9)
				&& !isTraceError) {
			traceExit(getTrace(), "onNotify", rc);
		}
	}

	//
	// static helper methods
	//

	/**
	 * Write a trace "exit" record.
	 * 
	 * @param trace
	 *            The MTrace instance.
	 * 
	 * @param functionName
	 *            String name of function of caller.
	 * 
	 * @param rc
	 *            The return value.
	 */
	static void traceExit(MTrace trace, String functionName, int rc) {
		// Any Throwable from the trace is swallowed, so tracing never changes the caller's
		// outcome.
		try {
			// are we tracing ?
			if (trace != null) {
				// call the exit
				trace.exit(functionName, rc);
			}
		} catch (Throwable ignored) {
		}

	}

	/**
	 * Required
	 */
	@Override
	public int get(MConnection c) throws Exception {

		M4SQSStoreLogger.traceEntry(getTrace(), "get");
		int rc = 0;
		try {
			byte outdata[] = null;
			// In listen mode the payload is the resource ID of the first message in the collection
			// filled by listen(). Otherwise one receive runs and only the first message body is
			// used.
			if (direction == M4SQSConstants.DIRECTION_LISTEN) {

				MMessageCollection mc = (MMessageCollection) getMpiObjectProperty(
						316, 0);
				mc.gotoFirst();
				try {
					MMessage m = mc.getNext();
					
					outdata = m.getResourceID();
					
				} catch (Exception ex) {
					rc = -16;
					// ex has static type Exception, so the -2 overload is chosen even when ex is
					// an MException.
					reportException(c, ex);
					throw new M4SQSStoreException(rc);
				}
			} else {
				List<Message> messages = ((MConnectionImpl) c).recieveMessages();
				if(messages.size() > 0){
					outdata = messages.get(0).getBody().getBytes();
				}
			}

			// An empty receive leaves outdata null and therefore counts as a failure.
			if (outdata == null) {
				throw new M4SQSStoreException(-3,
						"ERROR: Failed marshalling java object");
			}

			if (outdata != null && outdata.length > 0) {
				MStream out = getOutputStream();
				// Truncate before writing so a shorter payload leaves no bytes from an earlier
				// one.
				out.setSize(0);
				out.write(outdata);
				out.flush();
			} else {
				// A zero-length payload still clears the output stream.
				MStream out = getOutputStream();
				out.setSize(0);
			}

			// success
			setIntegerProperty(324, 0, 1);

		} catch (Exception me) {
			// Every failure in get, including the -3 and -16 thrown above, ends here and is
			// reported and returned as -2 with the original message text.
			reportException(c, new M4SQSStoreException(-2, me.getMessage()));
			// Returns before the exit trace, so failed calls leave no exit record.
			return -2;
		}
		M4SQSStoreLogger.traceExit(getTrace(), "get", rc);
		return rc;
	}
	/**
	 * Reads the input data to be sent to SQS on commit.
	 * 
	 * @param conn
	 *            Current connection
	 * 
	 * @throws Exception
	 */
	public void put(MConnection conn) throws Exception {

		M4SQSStoreLogger.traceEntry(getTrace(), "put");

		int rc = 0;

		// Only buffers the payload; endTransaction sends it on commit. Errors are recorded on the
		// adapter and the connection, not thrown.
		try {
			// Get the data from the InputStream
			MStream in = getInputStream();
			long sizeInput = in.getSize();
			// The size is cast to int, so the whole input must fit in one array.
			iData = new byte[(int) sizeInput];
			in.read(iData);
			
		} catch (MException e) {
			reportException(conn, e);
			return;
		} catch (Exception e) {
			reportException(conn, e);
			return;
		}

		M4SQSStoreLogger.traceExit(getTrace(), "put", rc);

		return;
	}


	/**
	 * Report an MException.
	 * 
	 * If the connection is not null, the error information is also set into
	 * this connection.
	 * 
	 * The error information is set into the adapter regardless (for Setup Map
	 * issues).
	 * 
	 * @throws MException
	 */
	private void reportException(MConnection conn, MException ex)
			throws MException {

		// tracing
		M4SQSStoreLogger.traceException(getTrace(), ex);
		M4SQSStoreLogger.tracePrintLn(m_trace, "Error code: " + ex.getRC()
				+ " , Error message: " + ex.getMessage());
		
		// Setting errors on the adapter
		setIntegerProperty(0, 0, ex.getRC());
		setTextProperty(1, 0, ex.getMessage());

		// if connection is available setting errors on connection too
		if (conn != null) {
			conn.setIntegerProperty(0, 0,
					ex.getRC());
			conn.setTextProperty(1, 0,
					ex.getMessage());
		}

	}

	/**
	 * Report a general Exception with return code -2.
	 * 
	 * If the connection is not null, the error information is also set into
	 * this connection.
	 * 
	 * The error information is set into the adapter regardless (for Setup Map
	 * issues).
	 * 
	 * @throws MException
	 */
	private void reportException(MConnection conn, Exception ex)
			throws MException {

		// tracing
		M4SQSStoreLogger.traceException(getTrace(), ex);
		// Overloads are chosen by static type, so an MException passed as an Exception is also
		// reported here as -2.
		M4SQSStoreLogger.tracePrintLn(m_trace, "Error code: -2"
				+ " , Error message: " + ex.getMessage());

		// Setting errors on the adapter
		setIntegerProperty(0, 0, -2);
		setTextProperty(1, 0, ex.getMessage());

		// if connection is available setting errors on connection too
		if (conn != null) {
			conn.setIntegerProperty(0, 0,
					-2);
			conn.setTextProperty(1, 0,
					ex.getMessage());
		}
	}



	/**
	 * Report an MException.
	 * 
	 * The error information is set into the adapter.
	 * 
	 * @throws MException
	 */
	private void reportException(MException ex)
			throws MException {

		// tracing
		M4SQSStoreLogger.traceException(getTrace(), ex);
		M4SQSStoreLogger.tracePrintLn(m_trace, "Error code: " + ex.getRC()
				+ " , Error message: " + ex.getMessage());

		// Setting errors on the adapter
		setIntegerProperty(0, 0, ex.getRC());
		setTextProperty(1, 0, ex.getMessage());


	}

	/**
	 * Report a general Exception with return code -2.
	 * 
	 * The error information is set into the adapter.
	 * 
	 * @throws MException
	 */
	private void reportException(Exception ex)
			throws MException {

		// tracing
		M4SQSStoreLogger.traceException(getTrace(), ex);

		// Setting errors on the adapter
		setIntegerProperty(0, 0, -2);
		setTextProperty(1, 0, ex.getMessage());

	}

	/**
	 * Convert a path in a map as follows:
	 * <ol>
	 * <li>If the path is absolute, return the normalized path.
	 * <li>If the path is relative, it is assumed to be relative to the map
	 * directory, so a fully-qualified path is returned that reflects that.
	 * </ol>
	 * 
	 * @param path
	 *            The path to resolve.
	 * 
	 * @throws MException
	 * @throws IOException
	 */
	protected String expandPathToMapDir(String path) throws MException,
	IOException {
		// Extract a File object from it
		File pathObj = new File(path);

		// if it is absolute, just return the path
		if (pathObj.isAbsolute()) {
			// The canonical form resolves "." and ".." against the file system and can throw
			// IOException. For relative paths, a null map directory makes File(parent, child)
			// resolve against the working directory.
			return pathObj.getCanonicalPath();
		}

		// Place it in the map directory path.
		String mapPath = getMapDirectory();

		// return the relative path normalized on the map directory
		return new File(mapPath, path).getCanonicalPath();
	}// expandPathToMapDir()

	/**
	 * Gets the directory to the map file.
	 * 
	 * @throws MException
	 */
	protected String getMapDirectory() throws MException {
		// Get a reference to the Map Tooling
		MCard card = getCard();
		MMap map = card.getMap();

		// Get the map file path.
		String mapFilePath = map.getTextProperty(100, 0);

		// Turn it into a file object
		File mapFilePathObj = new File(mapFilePath);

		// and return the parent.
		return mapFilePathObj.getParent();
	}// getMapDirectory()	

	/**
	 * Write out a trace line (if the trace file exists).
	 * 
	 * @param trace
	 *            The trace object to use.
	 * @param text
	 *            The text to use for this line.
	 */
	static void TRACE(MTrace trace, String text) {
		// Only MException is swallowed; unlike traceExit, other exceptions from println propagate.
		try {
			// are we tracing?
			if (trace != null) {
				// save the trace record
				trace.println(text);
			}
		} catch (MException e) {
			// ignored
		}
	}

	/**
	 * Handle an Exception that occurs. This has a really broad scope.
	 * 
	 * @param e
	 *            The Exception to handle.
	 * @return The Adapter-specific exception that represents this Exception.
	 */
	protected MException handleAndConvertException(Exception e) {
		// trace the exception
		printStackTrace(m_trace, e);

		// now, convert the exception to an MException
		MException e1 = convertException(e);

		// output a note about failing with the return code
		TRACE(m_trace, "STATUS: Failure! RC: " + e1.getRC() + ", Message: "
				+ e1.getMessage());
		// output a summary of failure
		setErrorProperties(e1);

		// close the trace file, if not null.
		try {
			// Nulling after close turns later TRACE calls on m_trace into no-ops.
			if (m_trace != null) {
				m_trace.close();
				m_trace = null;
			}
		} catch (Exception e2) {
		}

		// return the exception we already converted above
		return e1;
	}// handleAndConvertException()

	/**
	 * Convert a general exception to an Adapter-specific exception. If it is an
	 * MException, we just use that.
	 * 
	 * @param e
	 *            The Exception to convert.
	 * @return The converted exception.
	 */
	static MException convertException(Exception e) {
		// if this is already an MException instance, just return a cast of this.
		if (e instanceof MException) {
			// An existing MException is returned as is and keeps its own return code; anything
			// else is wrapped.
			return (MException) e;
		}

		// wrap the exception in a Mercator Unexpected.
		return new MUnexpectedException(e);
	}// convertException()

	/**
	 * Dump out the exception stack.
	 * 
	 * @param trace
	 *            The trace instance.
	 * @param t
	 *            The exception.
	 */
	static void printStackTrace(MTrace trace, Throwable t) {
		// are we tracing?
		if (trace == null || t == null) // or an exception?
		{
			return;
		}

		// get the stack frames from the exception
		StackTraceElement[] stackFrames = t.getStackTrace();

		// output the stack information
		TRACE(trace, "EXCEPTION: " + t.toString());
		// One trace line per stack frame, outermost call last.
		for (int i = 0; i < stackFrames.length; i++) {
			String frameText = stackFrames[i].toString();
			TRACE(trace, "  at " + frameText);
		}// for all frames
	}// printStackTrace()

	/**
	 * Save the error text in the error and status output properties of the
	 * Adapter.
	 */
	protected void setErrorProperties(MException e) {
		// MException from the setters is ignored so error reporting cannot itself fail.
		try {
			// set the properties
			setTextProperty(1, 0, e.getMessage());
			setIntegerProperty(0, 0, e.getRC());
		} catch (MException ignored) {
		}
	}// setErrorProperties()

	/**
	 * Add Message to event collection 
	 */
	public synchronized void addEvent(Message m){
		// Called from the listener thread for each received message; listen() drains this list
		// from the head. Both hold the adapter's lock, so neither sees the list half changed.
		events.add(m);
	}

	/**
	 * Checks if the adapter actually listens or not.
	 * Useful for avoiding unnecessary checks. 
	 * @return true if the adapter listens
	 */
	protected boolean isListening(){
		boolean rc = false;
		
		if(direction == M4SQSConstants.DIRECTION_LISTEN){
			rc = true;
		}
		
		return rc;
	}

	/**
	 * @return the direction in which the adapter sends message to
	 */
	protected int getDirection(){
		return direction;
	}
	
}
