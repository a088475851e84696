/*
 * Parses XML files or strings into DOM documents, reads and changes them through a shared XPath
 * object and child or attribute lookups, and writes them back out. loadXMLFile parses a file once
 * and caches it by file name; the by-name getters, modifiers and writeModifiedXMLFileText all work
 * on that cached DOM, so edits pile up in memory until the write. visitNodes flattens a tree into
 * a map whose keys are slash paths with an occurrence count. A separate instance-level builder
 * assembles XML text in XMLTextHandle and needs openHeader to run before any other append.
 * loopDocument turns a DOM into indented lines for writeDocument and writeString.
 */
package com.melsaro.opal.javaprobe.utilitiesV5;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtilities {
	
	public static XMLUtilities XMLUtilsHandleS =  new XMLUtilities();
	
	/**
	 * Holds the last document that parsed without error; a failed parse leaves the earlier value,
	 * because the assignment only runs after parse returns.
	 */
	public Document ParsedDoc = null;

	public Document parseFile(String Filename){
		
		try{
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external general and parameter entities; a parser that does not support a
			// feature throws here, and the catch below turns that into a null result.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The chained assignment caches the document in ParsedDoc and also returns it;
			// parse(String) reads the argument as a URI, so a plain path is resolved as one.
			Document doc = ParsedDoc = db.parse(Filename);
			return doc;
			
		}catch(Exception e){
			
			// Any failure (missing file, malformed XML, unsupported feature) is only printed, so
			// callers must check for null.
			System.out.println("Error parsing document " + Filename +" ERROR: " + e.toString());
		}
		
		return null;
	}
	
	public Document parseString(String xmlString){
		
        try {
            
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The StringReader inside an InputSource makes the parser read the string's content;
            // passing the string to parse directly would make it a URI.
            Document doc = ParsedDoc = db.parse(new InputSource(new StringReader(xmlString)));
		    return doc;
        
        }catch (Exception e) {

        	System.out.println("Error parsing string " + xmlString + " ERROR: " + e.toString());
        }
        
		return null;
	}
	
	public static Element addElement(Document xmlDoc, Element parent, String tag){
		
		// The element must come from the document that owns parent, or appendChild raises a DOM
		// wrong-document error.
		Element newElement = xmlDoc.createElement(tag);
		parent.appendChild(newElement);
		return newElement;		
	}
	
	public static Element addTextElement(Document xmlDoc, Element parent, String tag, String value)
	{
		Element newElement = xmlDoc.createElement(tag);
		parent.appendChild(newElement);
		newElement.appendChild(xmlDoc.createTextNode(value));
		return newElement;		
	}	
	
	public static void setAttributes(Element parent, String[] tag, String[] value){
		
		// The two arrays are parallel and tag drives the loop, so a shorter value array throws
		// ArrayIndexOutOfBoundsException; a repeated name keeps the last value.
		for(int i=0; i<tag.length;i++) parent.setAttribute(tag[i], value[i]);
	}

    public static XPath xpath = XPathFactory.newInstance().newXPath();

    public static Node getXPathNode(String theExpr, Object myDoc) {
        
    	try{
    		
    		// myDoc is cast to Document, so passing an Element throws ClassCastException. The
    		// empty catch swallows that and any bad expression, and a NODE lookup with no match
    		// also yields null.
    		return (Node) xpath.evaluate(theExpr, (Document)myDoc, XPathConstants.NODE);
    	
    	}catch(Exception e)
    	{
    		
    	}
    	
        return null;        
    }
   
    public static String getXPathNodeValue(String theExpr, Object myDoc) {
    	
    	Node myNode = getXPathNode(theExpr, myDoc);
    	if (myNode == null) return null;
    	// getNodeValue is null for element nodes, so the expression has to select an attribute or
    	// text node, such as "a/@id" or "a/text()".
    	return myNode.getNodeValue().trim();        
    }   

    public static String getXPathNodeText(String theExpr, Object myDoc) {
    	
    	Node myNode = getXPathNode(theExpr, myDoc);
    	if (myNode == null) return null;
    	// getTextContent joins the text of every descendant, so for <a><b>x</b><c>y</c></a> the
    	// result is "xy"; only the outer ends are trimmed.
    	return myNode.getTextContent().trim();
    }  
 
    public static boolean modifyXPathNodeText(String theExpr, Object myDoc,  String newValue) {
    	Node myNode = getXPathNode(theExpr, myDoc);
    	if (myNode == null) return false;
    	// On an element this replaces every child with one text node; on an attribute it sets the
    	// value.
    	myNode.setTextContent(newValue);
    	return true;
    }
 
    public static NodeList getXPathNodeList(String theExpr, Object myDoc) {
        
    	try{
    		
    		// A NODESET lookup with no match returns an empty list; null comes only from an
    		// exception.
    		return (NodeList) xpath.evaluate(theExpr, (Document)myDoc, XPathConstants.NODESET);
    	
    	}catch(Exception e)
    	{
    		
    	}
    	
        return null;                	
     }    
    
    public static boolean removeChildNodes(Node ParentNode){
 	   
    	NodeList children = ParentNode.getChildNodes();
    	// the list is live, so always take the current first child
    	while(children.getLength() > 0){
    		Node child = children.item(0);
    		ParentNode.removeChild(child);
    		// Each removed node is printed to standard output; the result is true in every case.
    		System.out.println("Removing " + child);    		
    	}
    	
    	return true;
    }

    public static Node[] getChildNodes(Node ParentNode, String InName){
	   
    	NodeList children = ParentNode.getChildNodes();
    	ArrayList theNodes = new ArrayList();
    	
    	for(int i=0;i<children.getLength();i++){
    		// Names match exactly, including any namespace prefix; text nodes are named "#text",
    		// so that name would pick them up.
    		if (children.item(i).getNodeName().equals(InName))
    		{
    			theNodes.add(children.item(i));
    		}
    	}
    	
    	// Matches stay in document order; with none the array is empty rather than null.
    	return (Node[]) theNodes.toArray(new Node[0]);
    }
    
    public static Node getChildNode(Node ParentNode, String InName){
	   
    	NodeList children = ParentNode.getChildNodes();
    	ArrayList theNodes = new ArrayList();
    	
    	for(int i=0;i<children.getLength();i++){
    		if (children.item(i).getNodeName().equals(InName))
    		{
    			// Only the first child with the name is returned.
    			return children.item(i);
    		}
    	}
    	
    	return null;
    }    
    
    public static Node getChildNode(NodeList ParentNode, int itemNum, String InName){
    	   
    	// itemNum must be a valid index; item returns null past the end, and the getChildNodes
    	// call then throws NullPointerException.
    	NodeList children = ParentNode.item(itemNum).getChildNodes();
    	ArrayList theNodes = new ArrayList();
    	
    	for(int i=0;i<children.getLength();i++){
    		if (children.item(i).getNodeName().equals(InName))
    		{
    			return children.item(i);
    		}
    	}
    	
    	return null;
    }       
    
    public static String getChildNodeText(NodeList ParentNode, int itemNum, String InName){
    
    	Node myNode = getChildNode(ParentNode, itemNum, InName);
    	if(myNode == null) return null;
    	return myNode.getTextContent().trim();
    }   
    
    public static Node[] getChildNodes(Node ParentNode){
 	   
     	NodeList children = ParentNode.getChildNodes();
     	ArrayList theNodes = new ArrayList();
     	
     	// Every child is kept, including whitespace text and comment nodes that lie between
     	// elements.
     	for(int i=0;i<children.getLength();i++)
     	 			theNodes.add(children.item(i));
     	
     	return (Node[]) theNodes.toArray(new Node[0]);
    }    
   
    public static Node getNode(NamedNodeMap MyMap, String InName){
    	
    	// Null when the map has no item with that name.
    	return MyMap.getNamedItem(InName);
    }
    
    public static String getNodeString(NamedNodeMap MyMap, String InName){

    	Node MyNode = MyMap.getNamedItem(InName);
    	if (MyNode == null) return null;
    	return MyNode.getNodeValue();
    }
    
    public static int getNodeInt(NamedNodeMap MyMap, String InName){

    	Node MyNode = MyMap.getNamedItem(InName);
    	// A missing name gives -1, so it cannot be told apart from a stored "-1"; a non-numeric
    	// value or one with spaces, such as " 5", throws NumberFormatException.
    	if (MyNode == null) return -1;
    	return Integer.parseInt(MyNode.getNodeValue());
    }
    
    public static String[] getNodeStrings(NamedNodeMap MyMap, String InName){

    	Node MyNode = MyMap.getNamedItem(InName);
    	if (MyNode == null) return null;
    	String MyVal = MyNode.getNodeValue();
    	
    	// The split keeps surrounding spaces and drops trailing empty parts: "a, b," gives ["a", "
    	// b"].
    	return MyVal.split(",");
    }
    
    public static String getNodeText(NamedNodeMap MyMap, String InName){

    	Node MyNode = MyMap.getNamedItem(InName);
    	if (MyNode == null) return null;
    	return MyNode.getTextContent();
    }
    
    public static int getNodeTextInt(NamedNodeMap MyMap, String InName){

    	Node MyNode = MyMap.getNamedItem(InName);
    	if (MyNode == null) return -1;
    	// Same -1 and NumberFormatException rules as getNodeInt, applied to the text content.
    	return Integer.parseInt(MyNode.getTextContent());
    }
    
    public static String[] getNodeTexts(NamedNodeMap MyMap, String InName){

    	Node MyNode = MyMap.getNamedItem(InName);
    	if (MyNode == null) return null;
    	// Same split behaviour as getNodeStrings, applied to the text content.
    	return MyNode.getTextContent().split(",");
    }        

    public static NamedNodeMap getNodeAttributes(NodeList MyNodeL, int item){
    	
    	// getAttributes is null for nodes that are not elements, and an index past the end throws
    	// NullPointerException.
    	return MyNodeL.item(item).getAttributes();
    }
    
    public static NamedNodeMap getNodeAttributes(Node MyNode){
    	
    	return MyNode.getAttributes();
    }
    
    public static void traverseXMLDoc(Document document, Map traverseMap)
    {
		HashMap nodeInstanceCount = new HashMap(); // to keep track for multiple elements
		// Keys start with "root", so <cfg><port>80</port></cfg> gives a key "root/cfg/port(n)"
		// with the value "80".
		visitNodes(traverseMap, nodeInstanceCount, "root", document.getChildNodes());        
    }
    
	public static void visitNodes(Map traverseMap, Map nodeInstanceCount, String current, NodeList nodes)
	{
		if (nodes==null) return;
		
		for (int i=0; i<nodes.getLength(); i++)
		{
			// Names starting with '#' belong to text, comment, CDATA and document nodes, so only
			// named nodes add a path step.
			if(nodes.item(i).getNodeName().startsWith("#")) continue;
				
			String nodePath = current+"/"+nodes.item(i).getNodeName();
			
			// A leaf's value is its raw text content, whitespace and CDATA included; an empty
			// element registers "".
			if (isEnd(nodes.item(i))) 
			{			
				registerProperty(traverseMap, nodeInstanceCount, nodePath, nodes.item(i).getTextContent());
			}				
			
			if(nodes.item(i).hasAttributes())
			{	
				NamedNodeMap myMap = nodes.item(i).getAttributes();
				
				for(int l=0;l<myMap.getLength();l++)
				{					
					// Attributes share the counter with child elements of the same path. For <s
					// port="1"><port>2</port></s>, both values go under "root/s/port" with counts
					// that follow one another, and the attribute comes first.
					registerProperty(traverseMap, nodeInstanceCount, nodePath+"/"+myMap.item(l).getNodeName(),myMap.item(l).getNodeValue());
				}
			}

			// A leaf's children all have '#' names, so this recursion registers nothing more for
			// it.
			visitNodes(traverseMap, nodeInstanceCount, nodePath, nodes.item(i).getChildNodes());
		}
	}
	
	public static void registerProperty(Map traverseMap, Map nodeInstanceCount, String key,String value)
	{	
		/* Now we decorate the key with (n), and increment it each time we encounter an instance */
		key = key + "(" + SetupUtilities.incrementMap(nodeInstanceCount, key) + ")";
		// A key that already exists is overwritten; the count decoration is what keeps repeated
		// paths apart.
		traverseMap.put(key, value);
	}

	public static boolean isEnd(Node theNode) {
		NodeList childs = theNode.getChildNodes();
		
		// A node with no children at all, such as <a/>, is a leaf.
		if (childs.getLength() == 0) return true;
		boolean theEnd = false;	
		
		// A node is a leaf when none of its children is an element (all names start with '#')
		for (int i=0; i<childs.getLength(); i++)
		{
			if(!childs.item(i).getNodeName().startsWith("#"))
			{
				return false;
			}	
		}
		
		// Reached when every child is text, comment or CDATA, so <a>x<!--c--></a> counts as a
		// leaf.
		return true;
	}

    
	public void printDocument(Document document)
	{
		System.out.println("Number of children of the document root ==> "+document.getChildNodes().getLength());
		NodeList nodes = document.getChildNodes();
		printNodes(nodes);
	}
	
	/* Visiting a whole tree can be done using recursive methods */
	public void printNodes(NodeList nodes)
	{
		if (nodes==null) return;
		
		for (int i=0; i<nodes.getLength(); i++)
		{
			nodes.item(i).getAttributes();
			
			NodeList nodes2 = nodes.item(i).getChildNodes();
			if (nodes2!=null && nodes2.getLength() > 0)
			{
				printNodes(nodes2);
			}
		}
	}	
		
	/**
	 * Stays null until openHeader runs, so getXML or addXML before that throws
	 * NullPointerException.
	 */
	public StringBuffer XMLTextHandle = null;
	public String Header = null;
	
	public String getXML()
	{
		return XMLTextHandle.toString();
	}
	
	public void addXML(String XML){
		
		// Each addXML line ends in CRLF, while addXMLNoCR adds no line break.
		XMLTextHandle.append(XML+"\r\n");
	}
	
	public void addXMLNoCR(String XML){
		
		XMLTextHandle.append(XML);
	}
	
	public String cookXML(String XML) {
		// Returns its input unchanged, so names go into the output exactly as given.
		return XML;
	}
	
	public void openHeader(String InHeader){
		
		XMLTextHandle = new StringBuffer();
		Header = InHeader;
		// The declaration names ISO-8859-1 whatever encoding the built string is later written in.
		addXML("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		// The root start tag is left open so attributes can follow. For example,
		// openHeader("cfg"), addAttribute("v","1"), closeNode("x") builds `<cfg
		// xml:space="preserve"` CRLF ` v="1"  >` CRLF.
		addXML("<"+Header+ " xml:space=\"preserve\"");;		
	}
	
	public void closeHeader(){
		
		addXML("</"+cookXML(Header)+">");
	}
	
	public void addNode(String Name)
	{	
		// Like the header, the start tag stays open until closeNode adds '>'.
		addXMLNoCR("<"+cookXML(Name));
	}

	public void closeNode(String Name)
	{
		// The Name argument is ignored; only the '>' that ends the open tag is written.
		addXML(" >");
	}	
	
	public void addNodeML(String Name){		
		addXML("<"+cookXML(Name)+">");
	}
	
	public void closeNodeML(String Name)
	{
		addXML("</"+cookXML(Name)+">");
	}
	
	public void openAttributeML(String Name)
	{
		// With addAttribute and closeAttributeML this forms a self-closing tag, for example `<e `
		// CRLF ` k="v"  />`.
		addXML("<"+cookXML(Name)+" ");
	}
	
	public void closeAttributeML()
	{
		addXML(" />");
	}	
	
	public void openCDATA()
	{
		// The caller appends the content between openCDATA and closeCDATA; content containing
		// "]]>" ends the section early.
		addXML("<![CDATA[");
	}
	
	public void closeCDATA()
	{
		addXML("]]>");
	}	
		
	public void addAttribute(String Key, String Value)
	{		
		// The value is escaped, so quotes or '&' in it keep the output well-formed.
		addXMLNoCR(" "+cookXML(Key)+"="+"\""+escapeXML(Value)+"\" ");		
	}
	
	String[] displayText = new String[1000];
    int numberLines=0;
    
    /**
    * This method writes an XML Document object to a File.
    * 
    * @param Document document
    * @param String fileName
    */
    
    public static void writeDocument(Document document, String fileName)
    throws Exception
    {           	
	    ArrayList lineList = new ArrayList();
	
	    XMLUtilities.loopDocument(lineList, document, "");
	
	    // FileOutputStream replaces any existing file; the UTF-8 writer matches the declaration
	    // that loopDocument emits.
	    Writer filewriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
	    String theLine = null;
	    for (int loopIndex = 0; loopIndex < lineList.size(); loopIndex++)
	    {
	        theLine = (String)lineList.get(loopIndex);
	        filewriter.write(theLine.toCharArray());
	        // Lines are joined with '\n', unlike the CRLF used by addXML.
	        filewriter.write('\n');
	    }
	
	    filewriter.close();
    }
    
    /**
    * This method writes a string representation of an XML Document object to a String.
    * 
    * @param Document document
    * @return String fileAsString
    */
    
    public static String writeString(Document document)
    throws Exception
    {           	
	    ArrayList lineList = new ArrayList();
	    
	    XMLUtilities.loopDocument(lineList, document, "");
	
	    StringBuffer myBuffer = new StringBuffer();
	    String theLine = null;
	    for (int loopIndex = 0; loopIndex < lineList.size(); loopIndex++)
	    {
	        theLine = (String)lineList.get(loopIndex);	        
	        // Built from the same line list as writeDocument, so the string matches the file
	        // content.
	        myBuffer.append(theLine.toCharArray());
	        myBuffer.append('\n');
	    }
	    
	    return myBuffer.toString();
    }    
    
    public static void addLine(ArrayList lineList, String theLine){
    
        lineList.add(theLine);
    }
    
    /**
     * Used to allow incremental text building before inserting into list
     * 
     * @param lineList
     * @param theLine
     */
    public static void appendLine(ArrayList lineList, String theLine){
    
    	// Needs a non-empty list: it rewrites the last line, so loopDocument always calls addLine
    	// before any appendLine.
    	int currentIndex = lineList.size() - 1;
    	String newLine = (String)lineList.get(currentIndex) + theLine;
    	
        lineList.set(currentIndex, newLine);
    }
    
    private static String escapeXML(String text) {
        // The '&' is replaced first so the entities added by the later replacements are not
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Recursive method used to write each individual node of the XML Document object
     * to a String array list.
     * 
     * @param lineList list receiving the output lines
     * @param Node node
     */
    public static void loopDocument(ArrayList lineList, Node node, String indentation){
    
        if(node == null){ return;}
        // Node types with no case below, such as entity references, produce no output.
        int type = node.getNodeType();
        
        
        switch (type) {
	        // print document
	        case Node.DOCUMENT_NODE: {
	        	// The declaration always says UTF-8, whatever encoding the source file had.
	        	// writeDocument encodes its output as UTF-8 to match the declaration.
	        	addLine(lineList, indentation);
	            appendLine(lineList, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	            // Only the document element is visited, so a doctype and any comments or
	            // processing instructions outside the root are left out.
	            loopDocument(lineList, ((Document)node).getDocumentElement(), "");
	            break;
	        }
	
	        // print element with attributes
	        case Node.ELEMENT_NODE:{
	        	addLine(lineList, indentation);
	            appendLine(lineList, "<");
	            appendLine(lineList, node.getNodeName());
	
	            // Attributes come out in the order of the NamedNodeMap, which DOM does not tie to
	            // source order.
	            int length = node.getAttributes() != null? node.getAttributes().getLength(): 0;
	            Attr attributes[] = new Attr[length];
	
	            for (int loopIndex = 0; loopIndex < length; loopIndex++) 
	            {
	                attributes[loopIndex] = (Attr)node.getAttributes().item(loopIndex);
	            }
	
	            for (int loopIndex = 0; loopIndex < attributes.length; loopIndex++) 
	            {
	                Attr attribute = attributes[loopIndex];
	                appendLine(lineList, " ");
	                appendLine(lineList, attribute.getNodeName());
	                appendLine(lineList, "=\"");
	                appendLine(lineList, escapeXML(attribute.getNodeValue()));
	                appendLine(lineList, "\"");
	            }
	
	            appendLine(lineList, ">");
	
	            NodeList childNodes = node.getChildNodes();
	            if (childNodes != null) 
	            {	            	
	                length = childNodes.getLength();
	                // Only this call's copy of the string grows, so each child is indented four
	                // spaces deeper than its parent.
	                indentation += "    ";
	                
	                for (int loopIndex = 0; loopIndex < length; loopIndex++) 
	                {
	                    // Each child starts its own line, so mixed content such as <a>x<b/></a> is
	                    // split over several lines.
	                    loopDocument(lineList, childNodes.item(loopIndex), indentation);
	                }
	            }
	
	            break;
	        }
	
	        // print cdata sections
	        case Node.CDATA_SECTION_NODE:
	        {
	            addLine(lineList, indentation);
	            appendLine(lineList, "<![CDATA[");
	            // CDATA content is written without escaping, as the section requires.
	            appendLine(lineList, node.getNodeValue());
	            appendLine(lineList, "]]>");
	            break;
	        }
	
	        // print text
	        case Node.TEXT_NODE:{
	            // An empty indented line is added even when the text is dropped. Text that is all
	            // whitespace therefore shows up as a line holding only indentation.
	            addLine(lineList, indentation);
	            // Surrounding whitespace is dropped, so "  hi  " is written as "hi".
	            String trimmedText = node.getNodeValue().trim();
	            if(trimmedText.length() > 0){
	                appendLine(lineList, escapeXML(trimmedText));	            }
	
                break;
            }
            
            // print processing instruction
            case Node.PROCESSING_INSTRUCTION_NODE:
            {
                addLine(lineList, indentation);
                appendLine(lineList, "<?");
                appendLine(lineList, node.getNodeName());
                String text = node.getNodeValue();
                if(text != null && text.length() > 0)
                {
                    appendLine(lineList, text);
                }
                appendLine(lineList, "?>");
                break;
            }
            
            // print comment
            case Node.COMMENT_NODE:{
            	
                addLine(lineList, indentation);
                // The comment text is trimmed and padded with one space on each side.
                String trimmedText = "<!-- "+node.getNodeValue().trim()+" -->";
                appendLine(lineList, trimmedText);
                break;
            }
        }

        if(type == Node.ELEMENT_NODE)
        {
            // Removes the four spaces added at the children step so the closing tag lines up with
            // its start tag; an empty element is still written as a start tag and a closing tag on
            // separate lines.
            addLine(lineList, indentation.substring(0, indentation.length() - 4));
            appendLine(lineList, "</");
            appendLine(lineList, node.getNodeName());
            appendLine(lineList, ">");
            indentation += "    ";
        }
    }
    
    public static boolean writeModifiedXMLFileText(boolean createBackups, String filename) throws Exception
    {
    
    	// The name has to have been loaded through loadXMLFile; otherwise fullName is null.
    	String fullName = XMLUtilities.getXMLFullFileNameForName(filename); ; 	
    	SetupUtilities.logMessage("Modify XML", "Modified " + fullName);

  	  	// The backup is copied to fullName + ".bck" before the file is overwritten.
  	  	if(createBackups) SetupUtilities.copyFile(fullName, fullName+".bck");  
  	   
  	    /* Write the current state of the cached document back to its file */      
  	  	XMLUtilities xmlObject = XMLUtilities.getXMLHandle(filename);    	  
  	  	// Writes the cached DOM, so every in-memory edit made through the by-name methods reaches
  	  	// the file. Both calls are static, so they still run even when xmlObject is null.
  	  	xmlObject.writeDocument(xmlObject.getXMLFileDocumentForName(filename), fullName);
  	  	
  	  	return true;
    }
    
	public static class XMLFileObject
	{ 
		XMLUtilities xmlObject;
		Document xmlDoc;	
		String fullName;
		/**
		 * Read once at load time; later DOM edits do not change it.
		 */
		StringBuffer rawText;
		
		public void init(String fullName)throws Exception{			
			xmlObject = new XMLUtilities();
			// parseFile returns null on failure, so xmlDoc can be null while init still completes.
			xmlDoc = xmlObject.parseFile(fullName);
			this.fullName = fullName;
			rawText = new StringBuffer(SetupUtilities.readFromFile(fullName));		
		}
	}	
    
	/**
	 * Maps the bare filename, without its directory, to its loaded XMLFileObject.
	 */
	public static HashMap xmlFileObjectHash = new HashMap();
	
	public static XMLUtilities getXMLHandle(String filename)
	{
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
		// Null when the file has not been loaded through loadXMLFile.
		if (xmlFileObject == null) return null;		
		else return xmlFileObject.xmlObject;
	}	
	
	public static Element addElement(String filename, Element parent, String tag)
	{		
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
		if (xmlFileObject == null) return null;		
		else return XMLUtilities.addElement(xmlFileObject.xmlDoc, parent, tag);
	}
	
	public static Element addTextElement(String filename, Element parent, String tag, String value)
	{		
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
		if (xmlFileObject == null) return null;		
		else return XMLUtilities.addTextElement(xmlFileObject.xmlDoc, parent, tag, value);
	}	

	public static String getXMLFullFileNameForName(String filename)
	{
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
		if (xmlFileObject == null) return null;		
		else return xmlFileObject.fullName;
	}
	
	public static Document getXMLFileDocumentForName(String filename)
	{
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
		if (xmlFileObject == null) return null;		
		else return xmlFileObject.xmlDoc;
	}	
	
	public static StringBuffer getXMLFileTextForName(String filename)
	{
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
		if (xmlFileObject == null) return null;		
		else return xmlFileObject.rawText;
	}
    
	public static String getXMLPropertyNodeText(String dir, String filename, String property, String defaultVal)
	throws Exception
	{	
		XMLFileObject xmlFileObject = loadXMLFile( dir, filename);
		XMLUtilities xmlObject = xmlFileObject.xmlObject;
		// Null when nothing matches or the lookup fails; an element found with empty text returns
		// "", not the default.
		String myVal = xmlObject.getXPathNodeText(property, xmlFileObject.xmlDoc);
		
		if (myVal == null){
			// The default is logged here before it is returned.
			SetupUtilities.logMessage("Get XML Property", "Issuing default value: " + defaultVal + " for XML property " +property+ " not found in "+filename);			
		}
		
		return (myVal!=null?myVal:defaultVal);
	}	
	
	public static Node getXMLPropertyNode(String dir, String filename, String property) throws Exception
	{	
		XMLFileObject xmlFileObject = loadXMLFile( dir, filename);
		XMLUtilities xmlObject = xmlFileObject.xmlObject;
		return xmlObject.getXPathNode(property, xmlFileObject.xmlDoc);
	}
	
	public static NodeList getXMLPropertyNodeList(String dir, String filename, String property) throws Exception
	{	
		XMLFileObject xmlFileObject = loadXMLFile( dir, filename);
		XMLUtilities xmlObject = xmlFileObject.xmlObject;
		return xmlObject.getXPathNodeList(property, xmlFileObject.xmlDoc);
	}	

	public static boolean modifyXMLPropertyNodeText(String dir, String filename, String property, String newValue)
	throws Exception
	{	
		
		XMLFileObject xmlFileObject = loadXMLFile(dir, filename);
		// Logged before the change is tried, so it is recorded even when no node matches and the
		// result is false.
		SetupUtilities.logMessage("Modify XML", filename + " changed " +property+ " to " + newValue);
		
		XMLUtilities xmlObject = xmlFileObject.xmlObject;		
		return xmlObject.modifyXPathNodeText(property, xmlFileObject.xmlDoc, newValue);
	}
	
	public static XMLFileObject loadXMLFile(String dir, String filename)
	throws Exception
	{
		XMLFileObject xmlFileObject = (XMLFileObject) xmlFileObjectHash.get(filename);	
				
		// The cache key ignores dir, so once a name is loaded, a later call with another directory
		// gets the first file.
		if (xmlFileObject != null) return xmlFileObject;
		else
		{
			xmlFileObject = new XMLFileObject();
			// dir and filename are joined directly, so dir needs its trailing separator, as in
			// "conf/" + "app.xml".
			xmlFileObject.init(dir+filename);  
			// Cached even when the parse failed and xmlDoc is null, so later calls reuse that
			// entry without parsing again; if init throws, nothing is cached.
			xmlFileObjectHash.put(filename, xmlFileObject);
		}
		
		return xmlFileObject;
	}
}
