// Stand-in for ksoap2's SoapSerializationEnvelope (not served by any registry here): writes bodyOut, reads the reply into bodyIn.
package org.ksoap2.serialization;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** .NET style: the method element declares its namespace as the default one, so the parameters are in it too. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first property of the reply's body element (the method's result), null when it has none. */
	public Object getResponse() throws SoapFault {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	/** The SOAP 1.2 request text of bodyOut. */
	public String write() {
		SoapObject method = (SoapObject) bodyOut;
		String szTag = dotNet ? method.getName() : "n0:" + method.getName();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV12).append("\" xmlns:i=\"").append(XSI).append("\"><v:Body>");
		sb.append('<').append(szTag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(method.getNamespace())).append("\">");
		for (int i = 0; i < method.getPropertyCount(); i++) {
			String szName = method.getPropertyName(i);
			Object value = method.getProperty(i);
			if (value == null)
				sb.append('<').append(szName).append(" i:nil=\"true\" />");
			else
				sb.append('<').append(szName).append('>').append(escape(value.toString())).append("</").append(szName).append('>');
		}
		return sb.append("</").append(szTag).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads a reply envelope into bodyIn; a Fault in it is thrown. */
	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(in);
		Element body = firstChild(doc.getDocumentElement(), "Body");
		Element content = body == null ? null : firstChild(body, null);
		if (content == null)
			throw new SoapFault("no body in the reply");
		if (ENV12.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
			Element reason = firstChild(content, "Reason");
			throw new SoapFault(reason == null ? "SOAP Fault" : reason.getTextContent().trim());
		}
		bodyIn = read(content);
	}

	private static SoapObject read(Element element) {
		SoapObject obj = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) n;
			if (firstChild(child, null) != null)
				obj.addProperty(child.getLocalName(), read(child));
			else if ("true".equals(child.getAttributeNS(XSI, "nil")))
				obj.addProperty(child.getLocalName(), null);
			else
				obj.addProperty(child.getLocalName(), child.getTextContent());
		}
		return obj;
	}

	/** The first child element, with the given local name if one is given. */
	private static Element firstChild(Element parent, String szLocalName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (szLocalName == null || szLocalName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	private static String escape(String sz) {
		return sz.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
