/*
 * Stand-in for JACOB's Dispatch together with QuickBooks' request processor
 * "QBXMLRP2.RequestProcessor", neither of which can run here. It answers
 * OpenConnection2, BeginSession, ProcessRequest, EndSession and
 * CloseConnection for a company file that exists on disk, as an empty
 * QuickBooks company: one status for each request of the qbXML it is sent.
 * With QuickBooks on Windows the real JACOB jar
 * (net.sf.jacob-project:jacob:1.14.3 with its DLL) takes the place of this folder.
 */
package com.jacob.com;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dispatch {

    static final String REQUEST_PROCESSOR = "QBXMLRP2.RequestProcessor";

    boolean connected = false;
    String ticket = null;

    public Dispatch(String progId) {
        if (!progId.equals(REQUEST_PROCESSOR))
            throw new ComFailException(0x800401f3, "Invalid class string");
    }

    public static Variant call(Dispatch dispatch, String name, Object... args) {
        return dispatch.invoke(name, args);
    }

    Variant invoke(String name, Object[] args) {
        if (name.equals("OpenConnection2")) {
            connected = true;
        }
        else if (name.equals("CloseConnection")) {
            connected = false;
        }
        else if (name.equals("BeginSession")) {
            if (!connected || !new File((String) args[0]).isFile())
                throw new ComFailException(0x80040408, "Could not start QuickBooks.");
            ticket = UUID.randomUUID().toString();
            return new Variant(ticket);
        }
        else if (name.equals("EndSession")) {
            ticket = null;
        }
        else if (name.equals("ProcessRequest")) {
            if (ticket == null || !ticket.equals(args[0]))
                throw new ComFailException(0x80040402, "The ticket parameter is invalid.");
            return new Variant(processRequest((String) args[1]));
        }
        else
            throw new ComFailException(0x80020006, "Unknown name.");
        return new Variant(null);
    }

    String processRequest(String request) {
        if (!request.contains("<QBXMLMsgsRq"))
            throw new ComFailException(0x80040400, "QuickBooks found an error when parsing the provided XML text stream.");
        String response = "<?xml version=\"1.0\" ?>\n<QBXML>\n<QBXMLMsgsRs>\n";
        Matcher matcher = Pattern.compile("<(\\w+)Rq[\\s>]").matcher(request);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (name.equals("QBXMLMsgs"))
                continue;
            if (name.endsWith("Query"))
                response += "<" + name + "Rs statusCode=\"1\" statusSeverity=\"Info\" "
                        + "statusMessage=\"A query request did not find a matching object in QuickBooks\"/>\n";
            else
                response += "<" + name + "Rs statusCode=\"0\" statusSeverity=\"Info\" statusMessage=\"Status OK\"/>\n";
        }
        return response + "</QBXMLMsgsRs>\n</QBXML>\n";
    }
}
