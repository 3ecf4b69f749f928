package com.ibm.itx.amazon.sns;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MCard;
import com.ibm.websphere.dtx.dtxpi.MConnection;
import com.ibm.websphere.dtx.dtxpi.MException;
import com.ibm.websphere.dtx.dtxpi.MMap;
import com.ibm.websphere.dtx.dtxpi.MStream;
import com.ibm.websphere.dtx.dtxpi.MTrace;
import com.ibm.websphere.dtx.dtxpi.MUnexpectedException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Adapter that buffers the data from put and publishes it to an SNS topic when the transaction
 * commits. get and listen always return -20.
 */
public class MAdapterImpl extends MAdapter {

	private int m_mapInstance = 0;  

	private MTrace m_trace;

	/**
	 * Created empty in the static block and handed to every M4SNSStoreException.
	 */
	protected static HashMap s_errLookup;

	static {
		try {
			s_errLookup = new HashMap();
		} catch (Exception e) {
		
		}
	}

	private int m_iCommonTraceSwitch = 0;
	
	private M4SNSCommandLineParser m_cmdLine;
        
	protected boolean isTraceError = false;
        
	protected boolean _traceUsedInConnection = false;
        
	protected String accessKey = null;
	protected String secretKey = null;
	protected String topicName = null;

	//Byte array to hold data
	private byte[] iData = null;

	AmazonSNSClient  snsClient = null;
	CreateTopicRequest   iTopicRequest = null;
	CreateTopicResult iTopicResult  = null;
	/**
	 * Set by validateProperties. endTransaction refuses to publish while it is null.
	 */
	String iTopicArn=null;

	protected MAdapterImpl(MCard card, long lReserved) throws Exception {
		// Call this parent class method to set the reserved data
		// in the base class.
        super(lReserved);

        // Create the property set specific for our list of properties.
		newPropertySet(M4SNSConstants.MPIP_ADAPTER_TRACE, M4SNSConstants.M4STERLING_EDH_ADAPTER_PROPS.length, M4SNSConstants.M4STERLING_EDH_ADAPTER_PROPS);

        setIntegerProperty(321,0,1);

	setDefaultProperties();
}

	public MAdapterImpl() throws Exception {
		super(0L);
	}

	private void setDefaultProperties()  {

	}

	// Retrieve the trace from the adapter.
	protected MTrace getTrace() {
		return m_trace;
	}

	/**
	 * Retrieve the map's instance number from the property and cache it. 
	 */
	protected int getMapInstance() throws MException {
		// Zero means the instance number has not been read yet. A stored instance of 0 is read
		// again on every call.
		if (m_mapInstance == 0)
			m_mapInstance = getCard().getMap().getIntegerProperty(101, 0);
		return m_mapInstance;
	}

	/**
	  Compare two watches.
	  @param adapter The adapter that this instance is comparing to.
	  @return An integer describing the relationship of this watch to <code>adapter</code>.
	*/
	public int compareWatches(MAdapter adapter) throws Exception {
		return -20;
	}
	
	/**
	Compare two resource objects.
	@param adapter The resource to be compared against this one.
	  @return An integer that describes the relationship of this adapter to <code>adapter</code>.
	*/
	public int compareResources(MAdapter adapter) throws Exception {
		return -2;
	}
	
	/**
	 *  Terminates a transaction. On commit the collected data is
	 *  published to the SNS topic.
	 */  
	public void endTransaction(MConnection c, int iTransAction) throws Exception {
		M4SNSStoreLogger.traceEntry(getTrace(), "endTransaction");

		// Only 0 publishes. Any other value is logged as a rollback. Either way the buffer is
		// cleared, so the next transaction publishes only what its own put gives.
		if (iTransAction == 0) {

			PublishResult  publishResult = null;

			if ( iTopicArn == null )
			{
				throw new MException(-2, "Topic Arn is NULL");
			}
			
			// Publish exceptions are printed to stderr and end the commit as MException -2 with
			// their message.
			try {
				// The buffer is decoded as UTF-8. A null buffer, when no put has run, throws here
				// and ends up as the -2 error.
				PublishRequest publishRequest = new PublishRequest(iTopicArn, new String(iData, StandardCharsets.UTF_8));
				publishResult = snsClient.publish(publishRequest);
			} catch(Exception exi) {
				exi.printStackTrace();
				throw new MException(-2, "Unable to publish Data to the connection: " + exi.getMessage());
			}
			if ( publishResult == null )
			{
				throw new MException(-2, "Unable to publish Data to the connection");
			}
			M4SNSStoreLogger.tracePrintLn(getTrace(),"COMMIT");
		}
		else
			M4SNSStoreLogger.tracePrintLn(getTrace(),"ROLLBACK");
		iData = null;
		
		M4SNSStoreLogger.traceExit(getTrace(), "endTransaction", 0);
	}

	/**
	  Starts a transaction for this adapter. If the transaction control
	  property is 1, the transaction is started; otherwise transactions
	  are disabled.
	  @param connection An active connection.
	@exception Thrown if any errors occur.
	@see MAdapter#endTransaction
	*/
	public void beginTransaction(MConnection connection) throws Exception {
		M4SNSStoreLogger.traceEntry(getTrace(), "beginTransaction");

		// Property 307 only chooses which trace message is written. Nothing else changes.
		int iOnFailure = getIntegerProperty(307, 0);
		if (iOnFailure == 1) {
			M4SNSStoreLogger.tracePrintLn(getTrace(),"Starting transaction");
		} else {
			M4SNSStoreLogger.tracePrintLn(getTrace(),"Transactions disabled");
		}

		M4SNSStoreLogger.traceExit(getTrace(), "beginTransaction", 0);
	}

	/**
	  Compare this resource object to a connection by topic name.
	  @param connection The connection to be compared against.
	@return An integer that describes the relationship of this adapter to <code>connection</code>.  
	@see MConnection#connect
	@see MConnection#disconnect
	 */
	public int compareConnection(MConnection connection) throws Exception {
		// Assumes validateProperties has set topicName and that the connection is an
		// MConnectionImpl. Returns 0 when the names match ignoring case, and -2 otherwise.
		if (topicName.compareToIgnoreCase(((MConnectionImpl)connection).topicName) == 0) {
			return 0;
		}
		else {
			return -2;
		}
	}

	/**
	listen is not supported by this adapter.
	@param connection The connection to listen on.
	@return An error code.
	*/
	public int listen(MConnection connection) throws Exception {
		M4SNSStoreLogger.traceExit(getTrace(), "validateConnection", -20);
		return -20;
	}

	/**
	Validates the connection.
	@param connection A <code>MConnection</code> object.
	@return Always 0.
	*/
	public int validateConnection(MConnection connection) throws Exception {

		return 0;
	}

	/**
	Validates the adapter properties, sets up the trace and creates the
	SNS client and topic. Errors are reported through the adapter's
	error properties.
	*/
	public void validateProperties() throws Exception {

		try {

			String cmdLineString = getTextProperty(318, 0);
			String traceFileName = null;

			MCard card = getCard();

			MMap map = card.getMap();
			m_iCommonTraceSwitch = map.getIntegerProperty(165, 0);
			if (m_iCommonTraceSwitch == 3) {
				// The map's trace file name is read only when trace switch 165 is 3.
				traceFileName = map.getTextProperty(167, 0);
			}

			m_cmdLine = new M4SNSCommandLineParser("m4jsqs.mtr");
			// A parse failure is reported like the other validation errors.
			try {
				m_cmdLine.parseCommandLine(cmdLineString, m_iCommonTraceSwitch, traceFileName);
			} catch (Exception exc) {
				throw new MException(-9, "Invalid command option(s) specified in the command line");
			}

			isTraceError = m_cmdLine.isTraceError;
			
			accessKey = m_cmdLine.accessKey;
			secretKey = m_cmdLine.secretKey;
			topicName = m_cmdLine.topicName;

			if ( topicName == null )
			{
				// The catch at the end of this method absorbs this error. It reaches the caller
				// only through error properties 0 and 1.
				throw new MException(-8, "Topic name must be specified");
			}

			
			// The parser's trace file replaces the map's. The trace is opened only when the switch
			// is not 2. Append maps to 1 or 0, and verbatim raises the level from 1 to
			// Integer.MAX_VALUE.
			traceFileName = m_cmdLine.iTraceFile;
			if (traceFileName != null) {
				String expandedPath = expandPathToMapDir(traceFileName);
					
				if ( m_iCommonTraceSwitch != 2 ) {
					m_trace = new MTrace(expandedPath, (m_cmdLine.isTraceAppend ? 1 : 0), (m_cmdLine.isTraceVerbatim ? Integer.MAX_VALUE : 1));
				}
			} else {
				m_trace = null;
			}

			m_cmdLine.dumpCommandOptions(m_trace);

			AWSCredentials credentials = null;

			// Explicit keys are used only when both are given. Otherwise the credentials come from
			// the local AWS profile.
			if ( ( accessKey != null ) &&  ( secretKey != null ) ) {
				credentials =  new BasicAWSCredentials(accessKey, secretKey);
			}
			else {
				credentials =  new ProfileCredentialsProvider().getCredentials();
			}


			// A client from an earlier validation is shut down before it is replaced.
			if (snsClient != null)
				snsClient.shutdown();
			snsClient = new AmazonSNSClient(credentials);

			if (snsClient != null )
			{
				// The region is fixed to US East 1; -ENDPOINT names another endpoint.
				snsClient.setRegion(Region.getRegion(MQSNSRegions.MQSQS_US_EAST_1));
				if (m_cmdLine.endpoint != null)
					snsClient.setEndpoint(m_cmdLine.endpoint);
				iTopicRequest = new CreateTopicRequest().withName(topicName);
				// SNS CreateTopic returns the existing ARN when the topic already exists, so a
				// repeated validation reuses the same topic.
				iTopicResult = snsClient.createTopic(iTopicRequest);
				iTopicArn = iTopicResult.getTopicArn();
			}

		} catch (MException mexc) {
			// Errors are recorded in adapter properties 0 and 1, and the method returns normally.
			reportException(mexc);
		} catch (Exception exc) {
			reportException(exc);
		}

	}

	/**
	 * Once this is set, onNotify leaves the trace open when a get or put stops.
	 */
	public void SetTraceUsedInConnection() {
			_traceUsedInConnection = true;
	}

	/**
	Monitors events in the runtime system and closes the trace at the end
	of a get or put.
	@param iID An integer that identifies the event.
	@param iParam An integer parameter of the event.
	@param Param A parameter of the event.
	*/

	public void onNotify(int iID, int iParam, MBase Param) throws Exception {
		int rc = 0;

		// Event 9 with trace switch 3 gets no entry or exit trace at all.
		if ((m_iCommonTraceSwitch != 3) || (iID != 9)) {
			if ( isTraceError == false )
				TRACE(getTrace(), "onNotify");
		}

		switch (iID)
		{
		case 1 :
			if ( isTraceError == false )
				TRACE(getTrace(), "OnNotify called for GETSTART");
			break;

		case 2 :
			if ( isTraceError == false )
				TRACE(getTrace(), "OnNotify called for GETSTOP");
			break;

		case 3 :
			if ( isTraceError == false )
				TRACE(getTrace(), "OnNotify called for PUTSTART");
			break;

		case 4 :
			if ( isTraceError == false )
				TRACE(getTrace(), "OnNotify called for PUTSTOP");
			break;

		case 8 :
			if ( isTraceError == false )
				TRACE(getTrace(), "OnNotify called for PREPARE_MAPABORT");
			break;

		case 9 :
			if ( ( isTraceError == false ) && ( m_iCommonTraceSwitch != 3 ) )
				TRACE(getTrace(), "OnNotify called for PREPARE_DESTROY");
			break;

		default:
			break;
		}

		// Events 2 and 4 close the trace unless a connection still uses it. m_trace keeps the
		// closed object.
		if ((iID == 2) || (iID == 4)) {
			if (getTrace() != null) { // If Trace is enabled, disable it.
				if ( _traceUsedInConnection == false ) {
					if ( isTraceError == false )
						TRACE(getTrace(), "Closing trace file and exiting function");
					getTrace().close();
					getTrace().finalize();
				}
				else {
					if ( isTraceError == false )
						traceExit(getTrace(), "onNotify", rc);
				}
			}
		} else {
			if ((m_iCommonTraceSwitch != 3) || (iID != 9)) {
				if ( isTraceError == false )
					traceExit(getTrace(), "onNotify", rc);
			}
		}
	}

	/**
	 * Swallows every Throwable so that tracing can never fail the caller.
	 */
	static void traceExit(MTrace trace, String functionName, int returnCode) {
		try {
			if (trace != null) {
				trace.exit(functionName, returnCode);
			}
		} catch (Throwable t) {
		}
	}

	/**
	  Get is not supported by this adapter.
	  @param c The source connection.
	  @return An error code.
	@exception Thrown if an unexpected error occurs.
	*/

	public int get(MConnection c) throws Exception {

		M4SNSStoreLogger.traceEntry(getTrace(), "get");

		int rc = -20;

		M4SNSStoreLogger.traceExit(getTrace(), "get", rc);
		return rc;
	}

	@SuppressWarnings("resource")
	public void put(MConnection conn) throws Exception {
		M4SNSStoreLogger.traceEntry(getTrace(), "put");

		int rc = 0;

		try {
			MStream in = getInputStream();

			long sizeInput = in.getSize();
			// The cast wraps sizes above Integer.MAX_VALUE. A negative result makes the allocation
			// throw, which is reported as -2.
			iData = new byte[(int) sizeInput];

			in.read(iData);
		}
		catch (MException exc) {
			// The error is recorded on both the adapter and the connection. put returns without
			// writing its exit trace.
			reportException(conn,exc);
			return;
		} catch (Exception exc) {
			reportException(conn,exc);
			return;
		}

		M4SNSStoreLogger.traceExit(getTrace(), "put", rc);
		return;
	}

	/**
	 * Keeps the exception's own return code. The connection's error properties are set only when
	 * one is given.
	 */
	private void reportException(MConnection c, MException e) throws MException {

		M4SNSStoreLogger.traceException(getTrace(), e);
		M4SNSStoreLogger.tracePrintLn(m_trace, "Error code: " + e.getRC() + " , Error message: " + e.getMessage());
		setIntegerProperty(0, 0, e.getRC());
		setTextProperty(1, 0, e.getMessage());

		if (c != null) {
			c.setIntegerProperty(0, 0, e.getRC());
			c.setTextProperty(1, 0, e.getMessage());
		}

	}

	/**
	 * Any exception other than MException is reported with code -2.
	 */
	private void reportException(MConnection c, Exception e) throws MException {

		M4SNSStoreLogger.traceException(getTrace(), e);
		M4SNSStoreLogger.tracePrintLn(m_trace, "Error code: -2 , Error message: " + e.getMessage());
		setIntegerProperty(0, 0, -2);
		setTextProperty(1, 0, e.getMessage());

		if (c != null) {
			c.setIntegerProperty(0, 0, -2);
			c.setTextProperty(1, 0, e.getMessage());
		}

	}

	private void reportException(MException e) throws MException {

		M4SNSStoreLogger.traceException(getTrace(), e);
		M4SNSStoreLogger.tracePrintLn(m_trace, "Error code: " + e.getRC() + " , Error message: " + e.getMessage());
		setIntegerProperty(0, 0, e.getRC());
		setTextProperty(1, 0, e.getMessage());

	}

	/**
	 * Unlike the MException variant, this writes no error-code line to the trace.
	 */
	private void reportException(Exception e) throws MException {

		M4SNSStoreLogger.traceException(getTrace(), e);
		setIntegerProperty(0, 0, -2);
		setTextProperty(1, 0, e.getMessage());
	}

	/**
	Expands the path with respect to the map directory. If the given path
	is absolute, it is used as is; otherwise it is taken as relative to the
	map's directory.
	@param path An absolute path or a map-relative path to a file.
	@return The canonical path to the file as a string.
	@exception MException Thrown if the map's directory cannot be obtained.
	@exception IOException Thrown if the canonical path cannot be resolved.
	*/
	protected String expandPathToMapDir(String path) throws MException, IOException {
		// Relative paths resolve against the map's directory. For example, trace.mtr with the map
		// at /maps/a.mmc gives /maps/trace.mtr. A map path without a parent resolves against the
		// working directory.
		File pathObj = new File(path);
		if (pathObj.isAbsolute()) {
			return pathObj.getCanonicalPath();
		} else {
			String mapPath =getMapDirectory();
			return new File(mapPath, path).getCanonicalPath();
		}
	}

	protected String getMapDirectory() throws MException {
		MCard card = getCard();
		MMap map = card.getMap();
		String mapFilePath = map.getTextProperty(
				100, 0);
		File mapFilePathObj = new File(mapFilePath);
		return mapFilePathObj.getParent();
	}

	/**
	 * Trace write errors are ignored so that tracing cannot change the outcome.
	 */
	static void TRACE(MTrace trace, String text) {
		try {
			if (trace != null) {
				trace.println(text);
			}
		} catch (MException me) {
		}

	}

	@SuppressWarnings("unused")
	protected MException handleAndConvertException(Exception e) {
		printStackTrace(m_trace, e);

		MException e1 = convertException(e);
		TRACE(m_trace, "STATUS: Failure! RC: " + e1.getRC() + ", Message: " + e1.getMessage());

		setErrorProperties(e1);

		try {
			if (m_trace != null) {
				m_trace.close();
				m_trace = null;
			}
		} catch (Exception e2) {
			// Failed to close trace -- there's nowhere to report it.
		}

		return (e1);
	}

	/**
	 * An MException passes through unchanged. Anything else is wrapped in MUnexpectedException.
	 */
	static MException convertException(Exception e) {
		if (e instanceof MException)
			return (MException) e;

		return new MUnexpectedException(e);
	}

	static void printStackTrace(MTrace trace, Throwable t) {
		if ((trace == null) || (t == null)) {
			return;
		}

		StackTraceElement[] stackFrames = t.getStackTrace();

		TRACE(trace, "EXCEPTION: " + t.toString());

		for (int i = 0; i < stackFrames.length; i++) {
			String frameText = stackFrames[i].toString();
			TRACE(trace, "  at " + frameText);
		}
	}

	/**
	 * Failures while setting the properties are ignored, because there is nowhere left to report
	 * them.
	 */
	protected void setErrorProperties(MException e) {
		try {
			setTextProperty(1, 0, e.getMessage());
			setIntegerProperty(0, 0, e.getRC());
		} catch (MException setExc) {
			// Failed to update the adapter's error properties
		}
	}
}
