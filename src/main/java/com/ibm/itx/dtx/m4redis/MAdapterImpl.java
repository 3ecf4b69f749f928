package com.ibm.itx.dtx.m4redis;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The root object of the M4Redis integration adapter Java implementation.
 */
public class MAdapterImpl extends MAdapter {

	/** Per-map ID. */
	private int m_mapInstance = 0;
	/**
	 * Null when no trace file is named. TRACE and traceExit accept null.
	 */
	private MTrace m_trace;

	/**
	 * Trace placement read from the associated Map object. 2 = Don't output the
	 * trace. 3 = Output the trace to the map's trace file.
	 */
	private int m_iCommonTraceSwitch = 0;

	/** Tokenizes and Parses our Adapter's command line options */
	private M4RedisCommandLineParser m_cmdLine;

	/** Return code and error message lookup table */
	protected static HashMap s_errLookup = null;

	/** Enables error tracing */
	protected boolean isTraceError = false;

	/** Set when a connection uses the trace, so onNotify keeps it open */
	protected boolean _traceUsedInConnection = false;

	/** Direction of the card: 0 = send, 1 = receive, 2 = listen */
	protected int direction;

	/**
	 * The connection settings below are copied from the parsed command line in validateProperties
	 * and read by MConnectionImpl.connect.
	 */
	protected String hostName = null;
	protected String password = null;
	protected int port = 6379;
	protected String key = null;
	protected String channel = null;
	/**
	 * Bytes captured by put and written out only on commit in endTransaction, which drops them
	 * after a commit or a rollback.
	 */
	protected byte[] iData = null;
	protected long listen;
	/**
	 * FIFO queue: addEvent appends from the listener side, and listen removes from the front.
	 * Both hold the adapter's lock while they do.
	 */
	private ArrayList<String> events = new ArrayList<>();

	/** Creates the lookup table used by M4RedisException */
	static {
		try {
			s_errLookup = new HashMap();
		} catch (Exception x) {
		}
	}

	/**
	 * M4RedisAdapter: Creates the adapter and registers its extended properties.
	 * 
	 * @param card      -
	 *                    The card this adapter belongs to.
	 * @param lReserved -
	 *                    Passed on to the base-class constructor.
	 */
	protected MAdapterImpl(MCard card, long lReserved) throws Exception {
		super(lReserved);
		// Registers the extended property set using the ID list from M4RedisConstants.
		newPropertySet(M4RedisConstants.MPIP_ADAPTER_TRACE,
				M4RedisConstants.M4STERLING_EDH_ADAPTER_PROPS.length,
				M4RedisConstants.M4STERLING_EDH_ADAPTER_PROPS);
		setIntegerProperty(321, 0, 1);
		setDefaultProperties();
	}

	/**
	 * m4RedisAdapter: Default Constructor Constructs this object.
	 */
	public MAdapterImpl() throws Exception {
		// Unlike the card constructor, this one registers no property set and sets no defaults.
		super(0);
	}

	private void setDefaultProperties() {
    }

    /**
	 * getTrace: Returns the trace.
	 * 
	 * @return - The trace, or null when tracing is off.
	 */
	protected MTrace getTrace() {
		return m_trace;
	}

	/**
	 * getMapInstance: Returns the ID of the currently executing map, read once
	 * and cached.
	 * 
	 * @return - An integer map ID.
	 * @throws MException - When unexpected exception occurs.
	 */
	protected int getMapInstance() throws MException {
		// 0 means "not read yet", so a map ID of 0 is read again on every call.
		if (0 == m_mapInstance) {
			m_mapInstance = getCard().getMap().getIntegerProperty(101, 0);
		}

		return m_mapInstance;
	}

	public int compareWatches(MAdapter adapter) throws Exception {		
		return -20;
	}

	/**
	 * compareResources: Compares the resources of this adapter with another one.
	 * 
	 * @param adapter -
	 *                  The MAdapter object to compare.
	 * @return - Always -2.
	 */
	public int compareResources(MAdapter adapter) throws Exception {
		return -2;
	}

	/**
	 * endTransaction: Ends the ongoing transaction. On commit the data received by
	 * put is stored under the key or published to the channel.
	 * 
	 * @param c            - The connection instance.
	 * @param iTransAction - 0 to commit, anything else to roll back.
	 */
	public void endTransaction(MConnection c, int iTransAction) throws Exception {
		M4RedisStoreLogger.traceEntry(getTrace(), "endTransaction");
		if (iTransAction == 0) {
			M4RedisStoreLogger.tracePrintLn(getTrace(), "COMMIT");
			// Nothing is written when put never ran. setValue publishes when a channel is
			// configured, otherwise it sets the key. The data is decoded as UTF-8.
			if (iData != null) {
				((MConnectionImpl) c).setValue(key, new String(iData, StandardCharsets.UTF_8));
			}
		} else {
			M4RedisStoreLogger.tracePrintLn(getTrace(), "ROLLBACK");
		}
		iData = null;
		M4RedisStoreLogger.traceExit(getTrace(), "endTransaction", 0);
	}

	/**
	 * beginTransaction: Starts the transaction; only traces whether transactions
	 * are enabled.
	 * 
	 * @param connection - The connection instance.
	 */
	public void beginTransaction(MConnection connection) throws Exception {
		M4RedisStoreLogger.traceEntry(getTrace(), "beginTransaction");
		int iOnFailure = getIntegerProperty(307, 0);


		// The value only changes the trace text. No transaction state is kept.
		if (iOnFailure == 1) {
			M4RedisStoreLogger.tracePrintLn(getTrace(), "Starting transaction");
		} else {
			M4RedisStoreLogger.tracePrintLn(getTrace(), "Transactions disabled");
		}

		M4RedisStoreLogger.traceExit(getTrace(), "beginTransaction", 0);
	}

	/**
	 * compareConnection: Checks whether an existing connection can be shared.
	 * 
	 * @param connection -
	 *               Existing connection.
	 * @return - 0 when host, port and channel match, otherwise -2.
	 */
	public int compareConnection(MConnection connection) throws Exception {
		M4RedisStoreLogger.traceEntry(getTrace(), "compareConnection");
		// -2 means the connection cannot be shared. Host and channel compare ignoring case, and
		// two null channels match. Key and password take no part.
		int rc = -2;
		if ((hostName.compareToIgnoreCase(((MConnectionImpl) connection).hostName) == 0)
				&& (port == ((MConnectionImpl) connection).port)
				&& (channel == null ? ((MConnectionImpl) connection).channel == null
						: channel.equalsIgnoreCase(((MConnectionImpl) connection).channel))) {
			rc = 0;
		}
		M4RedisStoreLogger.traceExit(getTrace(), "compareConnection", rc);
		return rc;
	}

	/**
	 * listen: Called instead of get for a listener. Moves the events received from
	 * the subscription into the message collection, up to the configured count and
	 * within the configured timeout.
	 * 
	 * @param connection - Existing connection.
	 * @return int - Always 0.
	 * @throws Exception - Any unexpected exception.
	 */
	public synchronized int listen(MConnection connection) throws Exception {
		M4RedisStoreLogger.traceEntry(getTrace(), "listen");
		MMessageCollection mc = (MMessageCollection) getMpiObjectProperty(316, 0);
		// Reset the received count first, so an empty queue reports 0.
		setIntegerProperty(324, 0, 0);
		// Property 315 is taken as seconds. For example, 5 gives 5000 ms, and 0 or a negative
		// value falls back to 1000 ms.
		long lsn = 1000 * this.getIntegerProperty(315, 0);
		if (lsn < 1) {
			lsn = 1000;
		}
		// Take at least one message per call.
		int qty = getIntegerProperty(314, 0);
		if (qty < 1) {
			qty = 1;
		}
		int numMessages = 0;

		long startTime = System.currentTimeMillis();
		// Stops at the first of: queue empty, qty taken, or time used up. It never waits for new
		// events, so the timeout only bounds draining what is already queued.
		while (!events.isEmpty() && ((numMessages < qty) && (System.currentTimeMillis() < (startTime + lsn)))) {
			String messageInfo = events.get(0);
			events.remove(0);
			// Null payloads are dropped and not counted.
			if (messageInfo != null) {
				if (!isTraceError) {
					TRACE(m_trace, "Triggering " + messageInfo);
				}
				// The payload is both the message bytes and its resource ID. get reads it back
				// from the resource ID.
				mc.newMsg(messageInfo.getBytes(), messageInfo);
				numMessages++;
				// The count is updated after each message, so it stays correct if a later newMsg
				// throws.
				setIntegerProperty(324, 0, numMessages);
			}
		}
		// Releases the list capacity left after draining.
		events.trimToSize();
		M4RedisStoreLogger.traceExit(getTrace(), "validateConnection", -20);
		return 0;
	}

    public int validateConnection(MConnection connection) throws Exception {
        return 0;
    }
    
    /**
	 * validateProperties: Parses the command line, opens the trace and works out
	 * the direction of the card. Errors are reported through the result
	 * properties.
	 * 
	 * @see com.ibm.websphere.dtx.dtxpi.MBase#validateProperties()
	 */    
    public void validateProperties() throws Exception {
        try {
        	// getting properties from MPIP and storing in these variables, so they can be used in all functions in the MPIP
			String cmdLineString = getTextProperty(318, 0);

			// checking if the shared trace is turned on
			String traceFileName = null;
			MCard card = getCard();
			MMap map = card.getMap();
			// Only switch 3 passes the map's trace file name on to the parser.
			m_iCommonTraceSwitch = map.getIntegerProperty(165, 0);
			if (m_iCommonTraceSwitch == 3) {
				traceFileName = map.getTextProperty(167, 0);
			}

			m_cmdLine = new M4RedisCommandLineParser("m4redis.mtr");
			// A parse error is reported like the other validation errors.
			try {
				m_cmdLine.parseCommandLine(cmdLineString, m_iCommonTraceSwitch, traceFileName);
			} catch (Exception x) {
				throw new M4RedisException(-9, "Invalid command option(s) specified in the command line");
			}

			// copy the parsed options into fields so other functions can use them
			isTraceError = m_cmdLine.isTraceError;
			hostName = m_cmdLine.hostName;
			password = m_cmdLine.password;
			port = m_cmdLine.port;
			key = m_cmdLine.key;
			channel = m_cmdLine.channel;
			// The parser's trace file replaces the name read from the map above.
			traceFileName = m_cmdLine.iTraceFile;

			// At least one of key and channel is required. The -3 is caught below and only
			// recorded in the result properties.
			if (key == null && channel == null) {
				throw new M4RedisException(-3, "ERROR: " + "Key or a channel value must be specified");
			}

			if (traceFileName != null) {
				// open the trace file relative to the map directory
				String expandedPath = expandPathToMapDir(traceFileName);

				// With switch 2, m_trace keeps its earlier value even when a file is named.
				if (m_iCommonTraceSwitch != 2) {
					m_trace = new MTrace(expandedPath, m_cmdLine.isTraceAppend ? 1 : 0,
							m_cmdLine.isTraceVerbatim ? Integer.MAX_VALUE : 1);
				}
			} else {
				m_trace = null;
			}

			// Dumping contents of command line into trace file
			m_cmdLine.dumpCommandOptions(m_trace);

			// Context 15 means listen, 14 and 17 mean receive, and any other value falls to send.
			int context = getIntegerProperty(305, 0);
			if (context == 15) {
				direction = M4RedisConstants.DIRECTION_LISTEN;
			} else if (context == 14 || context == 17) {
				direction = M4RedisConstants.DIRECTION_RECIEVE;
			} else {
				direction = M4RedisConstants.DIRECTION_SEND;
			}
		} catch (MException x) {
			reportException(x);
		} catch (Exception xa) {
			reportException(xa);
		}
	}

	/**
	 * SetTraceUsedInConnection: Marks the trace as used by a connection, so that
	 * onNotify does not close it.
	 */
	public void SetTraceUsedInConnection() {
		_traceUsedInConnection = true;
	}

	/**
	 * onNotify: Handles notifications sent to the adapter.
	 * 
	 * @param iID    -
	 *                 The ID of the notification.
	 * @param iParam -
	 *                 Optional integer notification data.
	 * @param Param  -
	 *                 Optional notification data.
	 * @throws Exception - If unexpected exception occurs.
	 */
	public void onNotify(int iID, int iParam, MBase Param) throws Exception {
		int rc = 0;
		// Do not trace PREPARE_DESTROY when we output to the map's trace file
		if ((m_iCommonTraceSwitch != 3) || (iID != 9)) {
			if (!isTraceError) {
				TRACE(getTrace(), "onNotify");
			}
		}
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
			if (!isTraceError) {
				if (m_iCommonTraceSwitch != 3) {
					TRACE(getTrace(), "OnNotify called for PREPARE_DESTROY");
				}
			}
			break;
		}
		if ((iID == 2) || (iID == 4)) // GETSTOP and PUTSTOP close the trace
		{ // unless a connection still uses it
			if (getTrace() != null)
			{
				// A connection that has claimed the trace keeps it open here.
				// MConnectionImpl.disconnect closes the trace it took from getTrace.
				if (!_traceUsedInConnection) {
					if (!isTraceError) {
						TRACE(getTrace(), "Closing trace file and exiting function");
					}
					getTrace().close();
					getTrace().finalize();
				} else {
					if (!isTraceError) {
						traceExit(getTrace(), "onNotify", rc);
					}
				}
			}
		} else {
			// Do not trace PREPARE_DESTROY when we output to the map's trace file
			if ((m_iCommonTraceSwitch != 3) || (iID != 9)) {
				if (!isTraceError) {
					traceExit(getTrace(), "onNotify", rc);
				}
			}
		}
	}

	/**
	 * traceExit: Writes a function exit record to the trace.
	 * 
	 * @param trace    -
	 *                   The trace, may be null.
	 * @param function -
	 *                   The specified function.
	 * @param rc       -
	 *                   The return code.
	 */
	static void traceExit(MTrace trace, String function, int rc) {
		// Any Throwable is swallowed, so writing the trace never breaks the caller.
		try {
			if (trace != null)
				trace.exit(function, rc);
		} catch (Throwable x) {
		}
	}

	/**
	 * get: Reads data on the source side. A listener takes the resource ID of the
	 * first message, otherwise the value of the key is read.
	 * 
	 * @param c - The connection.
	 * @return int - 0 on success, -2 on failure.
	 */
	public int get(MConnection c) throws Exception {
		M4RedisStoreLogger.traceEntry(getTrace(), "get");
		int rc = 0;
		try {
			byte[] outdata = null;

			if (direction == M4RedisConstants.DIRECTION_LISTEN) {
				MMessageCollection mc = (MMessageCollection) this.getMpiObjectProperty(316, 0);
				// An empty collection ends in the catch below.
				mc.gotoFirst();
				MMessage m;
				try {
					m = mc.getNext();
					outdata = m.getResourceID();
				} catch (Exception x) {
					rc = -16;
					reportException(c, x);
					// The outer catch turns this into -2, so callers see -2, not -16.
					throw new M4RedisException(rc);
				}

			} else {
				// A missing key gives null. It is thrown as -3 below and returned as -2 by the
				// outer catch.
				String s = ((MConnectionImpl) c).getValue(key);
				
				if (s != null) {
					outdata = s.getBytes();
				}

			}

			if (outdata == null) {
				throw new M4RedisException(-3, "ERROR: " + "Failed to access Key");
			}

			// An existing key with an empty value still empties the output and counts as one
			// message.
			if (outdata != null && outdata.length > 0) {
				MStream out = getOutputStream();
				// Clears earlier content before writing.
				out.setSize(0);

				out.write(outdata);
				out.flush();
			} else {
				// empty resource
				MStream out = getOutputStream();
				out.setSize(0);
			}

			// report one message received
			setIntegerProperty(324, 0, 1);

		} catch (Exception x) { // Catch all for any unexpected errors.
			reportException(c, new M4RedisException(-2, x.getMessage()));
			return -2;
		}

		M4RedisStoreLogger.traceExit(getTrace(), "get", rc);
		return rc;
	}

	/**
	 * put: Writes data on the target side. The input is kept until the
	 * transaction is committed.
	 * 
	 * @param conn - The connection.
	 */
    public void put( MConnection conn ) throws Exception {
        M4RedisStoreLogger.traceEntry(getTrace(), "put");
        int rc = 0;
        try {
            MStream in;
            long sizeInput;
            in = getInputStream();
            sizeInput = in.getSize();
            // The size is cast to int and the whole input is held in one array. A later put
            // replaces the data of an earlier one before commit.
            iData = new byte[(int) sizeInput];
            in.read(iData);
            
        } catch (MException x) {
            reportException( conn, x );
            return;
        } catch (Exception x) {
            reportException( conn, x );
            return;
        }

        M4RedisStoreLogger.traceExit(getTrace(), "put", rc);
    }

	/**
	 * reportException: Reports an MException to the adapter and the connection.
	 * 
	 * @param c - The connection, may be null.
	 * @param x - Contains the error code and message.
	 */
	public void reportException(MConnection c, MException x) throws MException {
		// Code and text go to the adapter's result properties and, when given, the connection's.
		M4RedisStoreLogger.traceException(getTrace(), x);
		M4RedisStoreLogger.tracePrintLn(m_trace, "Error code: " + x.getRC() + " , Error message: " + x.getMessage());

		setIntegerProperty(0, 0, x.getRC());
		setTextProperty(1, 0, x.getMessage());

		if (c != null) {
			c.setIntegerProperty(0, 0, x.getRC());
			c.setTextProperty(1, 0, x.getMessage());
		}
	}

	/**
	 * reportException: Reports any exception with error code -2 to the adapter and
	 * the connection.
	 * 
	 * @param c - The connection, may be null.
	 * @param x - Contains the error message.
	 */
	public void reportException(MConnection c, Exception x) throws MException {

		// Every non-MException is reported as -2, whatever its type.
		M4RedisStoreLogger.traceException(getTrace(), x);
		M4RedisStoreLogger.tracePrintLn(m_trace, "Error code: -2 , Error message: " + x.getMessage());

		setIntegerProperty(0, 0, -2);
		setTextProperty(1, 0, x.getMessage());

		if (c != null) {
			c.setIntegerProperty(0, 0, -2);
			c.setTextProperty(1, 0, x.getMessage());
		}
	}

	/**
	 * reportException: Reports an MException to the adapter.
	 * 
	 * @param x - Contains the error code and message.
	 */
	private void reportException(MException x) throws MException {
		
		M4RedisStoreLogger.traceException(getTrace(), x);
		M4RedisStoreLogger.tracePrintLn(m_trace, "Error code: " + x.getRC() + " , Error message: " + x.getMessage());
		
		setIntegerProperty(0, 0, x.getRC());
		setTextProperty(1, 0, x.getMessage());
	}

	/**
	 * reportException: Reports any exception with error code -2 to the adapter.
	 * 
	 * @param x - Contains the error message.
	 */
	private void reportException(Exception x) throws MException {
        // Unlike the other overloads, this one writes no code and message line to m_trace.
        M4RedisStoreLogger.traceException(getTrace(), x);
        setIntegerProperty(0, 0, -2);
        setTextProperty(1, 0, x.getMessage());
    }

    /**
     * expandPathToMapDir: Get the full absolute path, expanding a relative path against the map directory.
     * 
     * @param path Path to expand
     * @return Expanded path
     * @throws MException -
     *             When getTextProperty fails.
     * @throws IOException -
     *             When the canonical path cannot be resolved.
     */
	protected String expandPathToMapDir(String path) throws MException, IOException {
		// Absolute paths are only canonicalised. Relative ones resolve against the map directory:
		// "logs/a.mtr" with map /maps/x.mmc gives /maps/logs/a.mtr.
		File pathObj = new File(path);

		if (pathObj.isAbsolute()) {
			return pathObj.getCanonicalPath();
		}

		String mapPath = getMapDirectory();

		return new File(mapPath, path).getCanonicalPath();
	}

	/**
	 * getMapDirectory: Get the directory that contains the map file.
	 *
	 * @return The parent directory of the map file.
	 * @throws MException -
	 *             When getMap or getTextProperty fails.
	 */
	protected String getMapDirectory() throws MException {
		MCard card = getCard();
		MMap map = card.getMap();

		// Read the map's path and return its directory.
		String mapFilePath = map.getTextProperty(100, 0);
		File mapFilePathObj = new File(mapFilePath);

		// getParent is null for a bare file name. new File(null, path) then resolves against the
		// working directory.
		return mapFilePathObj.getParent();
	}

	/**
	 * TRACE: Prints a text to the specified trace file.
	 * 
	 * @param file - The specified trace file
	 * @param s    - The text that will be printed to the trace.
	 */
	static void TRACE(MTrace file, String s) {
		try {
			if (file != null)
				file.println(s);
		} catch (MException x) {
		}
	}

    /**
	 * HandleAndConvertException: Records the exception in the trace and the error
	 * properties, closes the trace and returns the exception as MException.
	 * 
	 * @param x (Exception) - Generic Exception to be converted.
	 */
	protected MException handleAndConvertException(Exception x) {
		// Make sure the stack trace is in the trace file.
		printStackTrace(m_trace, x);

		// Log and return the exception as MException to the map logic.
		MException e = convertException(x);
		TRACE(m_trace, "STATUS: Failure! RC: " + e.getRC() + ", Message: " + e.getMessage());

		setErrorProperties(e);

		// Finish the trace file.
		try {
			if (m_trace != null) {
				// Clearing m_trace makes later TRACE calls through it do nothing.
				m_trace.close();

				// Release the trace object.
				m_trace = null;
			}
		} catch (Exception ex) {
		}

		return e;
	}

    /**
     * convertException: convert a given exception into an MException, which is returned.
     * 
     * @param x Exception to convert
     * 
     * @return The given x exception, or, a new exception object that embeds the given x exception.
     */
    static MException convertException(Exception x) {
        // An MException is returned as is, so its code is kept. Anything else is wrapped.
        if (x instanceof MException) {
            return (MException) x;
        }

        return new MUnexpectedException(x);
    }

    /**
     * printStackTrace: prints stack trace to provided trace writer.
     * 
     * @param aTrace MTrace to write to.
     * @param aThrowable Any exception (throwable).
     */
    static void printStackTrace(MTrace aTrace, Throwable aThrowable) {
        // Nothing is traced when either argument is null.
        if ((aTrace == null) || (aThrowable == null)) {
            return;
        }

        StackTraceElement[] stackFrames = aThrowable.getStackTrace();

        TRACE(aTrace, "EXCEPTION: " + aThrowable.toString());

        for (int i = 0; i < stackFrames.length; i++) {
            String frameText = stackFrames[i].toString();

            TRACE(aTrace, "  at " + frameText);
        }
    }

    /**
     * setErrorProperties: Sets error return code and message on the adapter's result properties.
     * 
     * @param e MException to store
     */
    protected void setErrorProperties(MException e) {
        // A failure to set either property is ignored, so this never throws.
        try {
            setTextProperty(1, 0, e.getMessage());
            setIntegerProperty(0, 0, e.getRC());
        } catch (MException xx) {
            // Ignore.
        }
    }

    /**
     * Called on the listener thread through MConnectionImpl.process.
     */
    public synchronized void addEvent(String m) {
    	events.add(m);
    }
    
    protected boolean isListening() {
    	boolean rc = false;
    	if (direction == M4RedisConstants.DIRECTION_LISTEN) 
    		rc = true;
    	return rc;
    }

	protected int getDirection() {
		return direction;
	}
}
