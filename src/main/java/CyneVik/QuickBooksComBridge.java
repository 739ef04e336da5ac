/*
 * Turns command text from the server into qbXML requests and runs them against a QuickBooks
 * company file through the QBXMLRP2 request processor, reached over COM with JACOB. commandReply
 * reads the ACTION element and gets a request in one of three ways: from generateQBXMLQuery, from
 * inline markup, or from an XML file in the working directory. It then passes the request to
 * sendRequest, which opens a connection and session when needed and returns the response XML or an
 * error fragment. isSessionOpen and sessionToken persist across calls, so paged item and customer
 * exports can keep one session open until closeSession ends it.
 */
package CyneVik;

import AccuServerBase.Utility;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class QuickBooksComBridge {

	/**
	 * Gives local date and time followed by a zone offset such as +02:00, the form used for the
	 * FromModifiedDate and ToModifiedDate filters built below.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	/**
	 * Base directory for the prepared request files that getFilePath resolves.
	 */
	String userDir = System.getProperty("user.dir");
	CyneVik_2 parent;
	Dispatch requestProcessor;
	/**
	 * Connection type passed to OpenConnection2; omDontCare below is the file open mode passed to
	 * BeginSession.
	 */
	Variant ctLocalQBD = new Variant(1);
	Variant omDontCare = new Variant(2);

	/**
	 * True only while commandReply is handling a command.
	 */
	boolean requestInProgress = false;
	/**
	 * The token from BeginSession is kept here and reused by ProcessRequest and EndSession for as
	 * long as isSessionOpen stays true.
	 */
	boolean isSessionOpen = false;
	String sessionToken = null;

	/**
	 * A ComFailException while creating the dispatch means the request processor could not be
	 * created; it is rethrown as a plain Exception with a fixed message.
	 */
	public QuickBooksComBridge(CyneVik_2 parent) throws Exception {
		this.parent = parent;
		try {
			requestProcessor = new Dispatch("QBXMLRP2.RequestProcessor");
		} catch (ComFailException ex) {
			throw new Exception("QBXMLRP2 not initialized");
		}
	}

	/**
	 * @param fileData
	 *            command from the server
	 * @param qbFile
	 *            QuickBooks file
	 * @return response based on query to QB
	 */
	public String commandReply(String fileData, String qbFile) {
		requestInProgress = true;
		// By default the session is ended after each request; only the paged export branches clear
		// this.
		boolean closeSession = true;
		// Stays null for an unknown action; GET_VERSION and SETPATH return an empty string without
		// contacting QuickBooks.
		String result = null;
		String action = Utility.getElement("ACTION", fileData);
		String qbXml = null;
		if (action.equals("GET_VERSION")) {
			result = "";
		} else if (action.equals("EXECUTE_QBXML")) {
			qbXml = Utility.getElement("QBXML_CONTENT", fileData);
		} else if (action.equals("EXPORT_HOST_INFO")) {
			qbXml = generateQBXMLQuery("HostQuery");
		} else if (action.equals("SETPATH")) {
			result = "";
		} else if (action.equals("EXPORT_PRICE_LEVELS")) {
			String from = "";
			String to = "";
			String fromTimestamp = Utility.getElement("DateModifiedFrom", fileData);
			// The literal text "null" counts as absent, just like an empty value; any other value
			// must be in the format Timestamp.valueOf accepts.
			if (!fromTimestamp.isEmpty() && !fromTimestamp.equals("null")) {
				Timestamp fromTs = Timestamp.valueOf(fromTimestamp);
				from = dateTimeFormat.format(fromTs);
				// The upper bound is the current time, so the filter covers everything modified
				// since the given timestamp.
				to = dateTimeFormat.format(new Timestamp(System.currentTimeMillis()));
			}
			qbXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<?qbxml version=\"12.0\"?>\n" + "<QBXML>\n"
					+ "  <QBXMLMsgsRq onError=\"continueOnError\">\n" + "    <PriceLevelQueryRq>\n";
			// The date filter is added only when both bounds were set; otherwise the query asks
			// for all price levels.
			if (!(from.isEmpty() || to.isEmpty())) {
				qbXml += "     <FromModifiedDate>" + from + "</FromModifiedDate>\n"
						+ "     <ToModifiedDate>" + to + "</ToModifiedDate>\n";
			}
			qbXml += "\t  </PriceLevelQueryRq>\n" + "   </QBXMLMsgsRq>\n" + "</QBXML>";
		} else if (action.equals("EXPORT_ITEMS")) {
			String maxReturned = Utility.getElement("MAX", fileData);
			String iterator = Utility.getElement("ITERATOR", fileData);
			String iteratorId = Utility.getElement("ITERATORID", fileData);
			// Keeping the session open lets the next page of an iterator query run in the same
			// session, under the same token.
			closeSession = false;
			// metaData becomes attributes of the request tag; for example, ITERATOR "Start" with
			// MAX "100" gives ItemQueryRq with iterator="Start" and a MaxReturned of 100.
			String metaData = "";
			if (!iterator.isEmpty())
				metaData += " iterator=\"" + iterator + "\"";
			if (!iteratorId.isEmpty())
				metaData += " iteratorID=\"" + iteratorId + "\"";
			String queryContent = "";
			if (!maxReturned.isEmpty())
				queryContent += "<MaxReturned>" + maxReturned + "</MaxReturned>";
			queryContent += "<ActiveStatus>All</ActiveStatus><OwnerID>0</OwnerID>";

			qbXml = generateQBXMLQuery("ItemQuery", queryContent, metaData);
		} else if (action.equals("EXPORT_ITEM")) {
			String itemName = Utility.getElement("NAME", fileData);
			String queryContent = "<FullName>" + itemName + "</FullName>";
			qbXml = generateQBXMLQuery("ItemQuery", queryContent);
		} else if (action.equals("EXPORT_CUSTOMERS")) {
			String maxReturned = Utility.getElement("MAX", fileData);
			String iterator = Utility.getElement("ITERATOR", fileData);
			String iteratorId = Utility.getElement("ITERATORID", fileData);
			closeSession = false;
			String metaData = "";
			if (!iterator.isEmpty())
				metaData += " iterator=\"" + iterator + "\"";
			if (!iteratorId.isEmpty())
				metaData += " iteratorID=\"" + iteratorId + "\"";
			String queryContent = "";
			if (!maxReturned.isEmpty())
				queryContent += "<MaxReturned>" + maxReturned + "</MaxReturned>";
			queryContent += "<ActiveStatus>All</ActiveStatus>";
			qbXml = generateQBXMLQuery("CustomerQuery", queryContent, metaData);
		} else if (action.equals("EXPORT_CUSTOMER")) {
			String customerName = Utility.getElement("NAME", fileData);
			String queryContent = "<FullName>" + customerName + "</FullName>";
			qbXml = generateQBXMLQuery("CustomerQuery", queryContent);
		} else if (action.equals("EXPORT_GLNUMBER")) { // Get GL Account
			String name = Utility.getElement("NAME", fileData);
			String queryContent = "<FullName>" + name + "</FullName>";
			qbXml = generateQBXMLQuery("AccountQuery", queryContent);
		} else if (action.equals("EXPORT_CLASSES")) {
			qbXml = generateQBXMLQuery("ClassQuery");
		} else if (action.equals("IMPORT_GL_ACCOUNTS")) {
			// Each IMPORT_ action sends the contents of its named file in the working directory
			// unchanged as the request.
			qbXml = Utility.getXml(getFilePath("QbNewGLAccounts.xml"));
		} else if (action.equals("EXPORT_PO")) {
			String name = Utility.getElement("NAME", fileData);
			String queryContent = "<FullName>" + name + "</FullName>";
			qbXml = generateQBXMLQuery("PurchaseOrderQuery", queryContent);
		} else if (action.equals("EXPORT_EMPLOYEES")) {
			qbXml = generateQBXMLQuery("EmployeeQuery");
		} else if (action.equals("EXPORT_PAYMENT_ITEMS")) {
			qbXml = generateQBXMLQuery("ItemPaymentQuery");
		} else if (action.equals("EXPORT_PAYROLL_ITEMS")) {
			qbXml = generateQBXMLQuery("PayrollItemWageQuery");
		} else if (action.equals("IMPORT_EMPLOYEE_TIMES")) {
			qbXml = Utility.getXml(getFilePath("QbEmployeeTimes.xml"));
		} else if (action.equals("IMPORT_SALES")) {
			qbXml = Utility.getXml(getFilePath("QBSales.xml"));
		} else if (action.equals("IMPORT_INVENTORY_ADJUSTMENTS")) {
			qbXml = Utility.getXml(getFilePath("QBInventoryAdjustments.xml"));
		} else if (action.equals("IMPORT_INVENTORY_RECEIPTS")) {
			qbXml = Utility.getXml(getFilePath("QBInventoryReceipts.xml"));
		} else if (action.equals("IMPORT_LIVE_SALES")) {
			qbXml = Utility.getXml(getFilePath("QbLiveSales.xml"));
		} else if (action.equals("VOID_LIVE_INVOICE")) {
			// The RefNumber element supplies the TxnID of the invoice to void; generateQBXMLQuery
			// wraps this in a TxnVoidRq element.
			String txnId = Utility.getElement("RefNumber", fileData);
			String queryContent = "<TxnVoidType>Invoice</TxnVoidType>\n" + "<TxnID>" + txnId + "</TxnID>\n";
			qbXml = generateQBXMLQuery("TxnVoid", queryContent);
		} else if (action.equals("GET_LIVE_INVOICE")) {
			String txnId = Utility.getElement("TxnID", fileData);
			String queryContent = "      <TxnID>" + txnId + "</TxnID>\n";
			qbXml = generateQBXMLQuery("InvoiceQuery", queryContent);
		} else if (action.equals("GET_VENDORS")) {
			qbXml = generateQBXMLQuery("VendorQuery");
		} else if (action.equals("IMPORT_CLASS")) {
			String className = Utility.getElement("CLASSNAME", fileData);
			// Uses qbXML 10.0 with stopOnError and no XML declaration, unlike the generated
			// queries.
			qbXml = "<?qbxml version=\"10.0\"?>\n" + "<QBXML>\n" + "   <QBXMLMsgsRq onError=\"stopOnError\">\n"
					+ "       <ClassAddRq>\n" + "           <ClassAdd>\n" + "               <Name>" + className
					+ "</Name>\n" + "           </ClassAdd>\n" + "       </ClassAddRq>\n" + "   </QBXMLMsgsRq>\n"
					+ "</QBXML>";
		} else if (action.equals("EXPORT_TAXCODES")) {
			qbXml = generateQBXMLQuery("SalesTaxCodeQuery");
		} else if (action.equals("GET_MODIFIED_ITEMS_CUSTOEMRS")) {
			String from = "";
			String to = "";
			String fromTimestamp = Utility.getElement("DateModifiedFrom", fileData);
			if (!fromTimestamp.isEmpty() && !fromTimestamp.equals("null")) {
				Timestamp fromTs = Timestamp.valueOf(fromTimestamp);
				from = dateTimeFormat.format(fromTs);
				to = dateTimeFormat.format(new Timestamp(System.currentTimeMillis()));
			}
			qbXml = getModifiedItemsAndCustomersQBXMLQuery(from, to);
		} else if (action.equals("GET_ITEMS_BY_LISTID")) {
			// LISTID is a semicolon-separated list; "A;B" yields two ListID elements inside one
			// ItemQueryRq.
			String listIds = Utility.getElement("LISTID", fileData);
			String[] array = listIds.split(";");
			qbXml = "<?qbxml version=\"10.0\"?>\n" + "<QBXML>\n" + "   <QBXMLMsgsRq onError=\"stopOnError\">\n"
					+ "       <ItemQueryRq>\n";
			for (int i = 0; i < array.length; i++) {
				qbXml += "            <ListID>" + array[i] + "</ListID>\n";
			}
			qbXml += "       </ItemQueryRq>\n" + "   </QBXMLMsgsRq>\n" + "</QBXML>";
		} else {
			// qbXml stays null here, so no request is sent and the method returns null.
			System.out.println("Action Not Found for" + fileData);
		}
		if (qbXml != null) {
			result = sendRequest(qbXml, qbFile, closeSession);
		}
		requestInProgress = false;
		return result;
	}

	/**
	 * This method send request to QB and returns the response from QB
	 * 
	 * @param qbXMLRequest
	 *            XML request
	 * @param qbFile
	 *            QuickBooks file
	 * @return responseXML
	 */
	@SuppressWarnings("finally")
	String sendRequest(String qbXMLRequest, String qbFile, boolean closeSession) {
		String qbResult = "";
		Variant ticket = null;
		Variant response = null;
		try {
			// A session left open by an earlier paged export is reused with its stored token;
			// otherwise a new connection and session are started.
			if (!isSessionOpen) {
				sessionToken = null;
				// Arguments are an empty application ID, the application name, and the connection
				// type.
				Dispatch.call(this.requestProcessor, "OpenConnection2", "", "AccuLINK adapter", this.ctLocalQBD);
				// Start a session against the company file; the returned
				// ticket is kept for later requests in this session
				ticket = Dispatch.call(this.requestProcessor, "BeginSession", qbFile, this.omDontCare);
				System.out.println(ticket);
				isSessionOpen = true;
				sessionToken = ticket.getString();
			}
			response = Dispatch.call(this.requestProcessor, "ProcessRequest", sessionToken, qbXMLRequest);

			qbResult = response.getString();
			System.out.println(response);

		} catch (ComFailException e) {
			String message = e.getMessage();
			// Keeps only the text after "Description:" and wraps it, together with the HRESULT in
			// hex, into hresult and message elements returned in place of response XML; an HRESULT
			// of -2147220472 prints as 0x80040408.
			int idx = message.indexOf("Description:");
			message = message.substring(idx + "Description:".length());
			String hresult = "0x" + Integer.toHexString(e.getHResult());
			qbResult = "<hresult>" + hresult + "</hresult><message>" + message + ". Could not connect to Quickbooks.</message>";

			parent.addToText("QB Error " + hresult + " - " + message);
			System.out.println(qbResult);
			parent.addToLog(qbResult);
			parent.addToLog(e.getLocalizedMessage());
			parent.addToLog(e.getSource());
			parent.addToLog(e);
			e.printStackTrace();
		} finally {
			try {
				// EndSession runs only when a session is open and should close. CloseConnection
				// also runs when no session opened, for example after BeginSession failed, while a
				// kept paging session leaves the connection open.
				if (isSessionOpen && closeSession) {
					Dispatch.call(this.requestProcessor, "EndSession", sessionToken);
				}
				if (closeSession || !isSessionOpen) {
					Dispatch.call(this.requestProcessor, "CloseConnection");
				}
			} catch (ComFailException ex) {
				parent.addToText("Coult not close QB connection.");
				ex.printStackTrace();
			}
			// The flag is cleared only when closing, so paged calls keep reusing sessionToken on
			// later requests.
			if(closeSession)
			isSessionOpen = false;
			// Releases the COM variants held for the ticket and response.
			if (ticket != null)
				ticket.safeRelease();
			if (response != null)
				response.safeRelease();
		}

		return qbResult;
	}

	public void closeSession() {
		// Each step has its own try, so a failing EndSession still lets the flag reset and
		// CloseConnection run.
		try {
			if (isSessionOpen)
				Dispatch.call(this.requestProcessor, "EndSession", sessionToken);
		} catch (ComFailException e) {
			parent.addToText("Coult not close QB session.");
			e.printStackTrace();
		}
		try {
			isSessionOpen = false;
			Dispatch.call(this.requestProcessor, "CloseConnection");
		} catch (ComFailException e) {
			parent.addToText("Coult not close QB connection.");
			e.printStackTrace();
		}
	}

	/**
	 * @param fileName
	 *            name of a file
	 * @return path to the file in the working directory
	 */
	String getFilePath(String fileName) {
		return userDir + java.io.File.separator + fileName;
	}

	String generateQBXMLQuery(String qbAction) {
		// No body content and, through the next overload, empty request attributes.
		return generateQBXMLQuery(qbAction, null);
	}

	String generateQBXMLQuery(String qbAction, String queryContent) {
		return generateQBXMLQuery(qbAction, queryContent, "");
	}

	String generateQBXMLQuery(String qbAction, String queryContent, String metaData) {
		String qbXML = "";
		// Adds the suffix "Rq" to the action name, so "HostQuery" becomes a HostQueryRq element,
		// and places metaData after a space inside the opening tag; null or empty content leaves
		// the element body empty.
		qbXML += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<?qbxml version=\"13.0\"?>\n" + "<QBXML>\n"
				+ "   <QBXMLMsgsRq onError=\"continueOnError\">\n" + "       <" + qbAction + "Rq " + metaData
				+ ">\n";

		if (queryContent != null && !queryContent.isEmpty())
			qbXML += queryContent;
		qbXML += "       </" + qbAction + "Rq>\n";
		qbXML += "   </QBXMLMsgsRq>\n" + "</QBXML>";
		return qbXML;
	}

	/**
	 * Builds xml for QuickBooks query request based on the specified from to
	 * date range.
	 * 
	 * @param fromTimestamp
	 *            start of the modification range, empty for no range
	 * @param toTimestamp
	 *            end of the modification range, empty for no range
	 * @return item and customer query request
	 */
	String getModifiedItemsAndCustomersQBXMLQuery(String fromTimestamp, String toTimestamp) {
		// Puts an item query and a customer query in one message set. Both request every active
		// status and OwnerID 0, and both get the same date filter only when neither bound is
		// empty.
		String qbXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<?qbxml version=\"12.0\"?>\n" + "<QBXML>\n"
				+ "  <QBXMLMsgsRq onError=\"continueOnError\">\n" + "    <ItemQueryRq>\n"
				+ "         <ActiveStatus>All</ActiveStatus>";
		if (!fromTimestamp.isEmpty() && !toTimestamp.isEmpty()) {
			qbXML += "     <FromModifiedDate>" + fromTimestamp + "</FromModifiedDate>\n"
					+ "     <ToModifiedDate>" + toTimestamp + "</ToModifiedDate>\n";
		}
		qbXML += "\t <OwnerID>0</OwnerID>\n" + "    </ItemQueryRq>\n" + "     <CustomerQueryRq>         <ActiveStatus>All</ActiveStatus>\n";
		if (!fromTimestamp.isEmpty() && !toTimestamp.isEmpty()) {
			qbXML += "     <FromModifiedDate>" + fromTimestamp + "</FromModifiedDate>\n"
					+ "     <ToModifiedDate>" + toTimestamp + "</ToModifiedDate>\n";
		}
		qbXML += "\t <OwnerID>0</OwnerID>\n" + "</CustomerQueryRq>\n" + "  </QBXMLMsgsRq>\n" + "</QBXML>";
		return qbXML;
	}
}
